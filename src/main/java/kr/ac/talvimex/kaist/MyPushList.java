/*
 * Shows the signed-in user's push message history as a paged list, loading each page from the
 * GetMyPushMessageList endpoint of the server. onResume checks connectivity, resets the page
 * counter and the shared row list, and starts the first download. The scroll listener raises the
 * page number and downloads again whenever scrolling stops with the last row visible. Each
 * download runs in ReadMyPushMessage_AsyncTask, whose onPostExecute appends parsed rows to mylist
 * and binds a new ListViewAdapter over that same list.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPushList extends Activity implements View.OnClickListener{

	LCCommon LC = new LCCommon();
	SharedPreference prefs = new SharedPreference();
	
	//멤버정보
	String userID = "";
	
	private ListView listview;
	private ListViewAdapter mAdapter;
	/**
	 * Rows shared by every page load and by the adapter; each map holds l_id, l_date, l_title and
	 * l_message strings, and the list only grows by appending until onResume clears it.
	 */
	private ArrayList<HashMap<String,Object>> mylist;
	
	/**
	 * 1-based page number sent as the p query parameter; each resume resets it to 1 and each
	 * scroll to the bottom adds one.
	 */
	int page=1;
	int totalItemCount=0;
	/**
	 * Set by onScroll when the final row is on screen, and read when scrolling stops to decide
	 * whether to fetch the next page.
	 */
	boolean lastItemVisibleFlag = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LC.MenuSetting(this);
		ClickerMain.actList.add(MyPushList.this);
		LC.actLists = ClickerMain.actList;
		
		LoginDBAdapter loginDB = new LoginDBAdapter(MyPushList.this);
		userID = loginDB.SelectLoginData("l_user_id");
		// Falls back to LC's stored user record when the login table gives a null or blank ID.
		if(LC.isNullOrWhiteSpace(userID)){
			userID = LC.GetUserRead(MyPushList.this, "userid");
		}
		
		listview=(ListView)findViewById(android.R.id.list);
		mylist=new ArrayList<HashMap<String, Object>>();	    
		
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItemVisibleFlag) {		          
		            page++;		            
		            ReadMyPushMessage();
		        }
		    }   
			@Override
		    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,  int totalItemCount) {
				// True only for a non-empty list whose visible window reaches the end: with 50
				// rows, first visible 42 and 8 visible, 42 + 8 >= 50, so the next idle state loads
				// another page. The totalItemCount parameter here shadows the field of the same
				// name.
				lastItemVisibleFlag = (totalItemCount > 0) && (firstVisibleItem + visibleItemCount >= totalItemCount);
		    }
		});
		
		//홈으로가기
		Button homeBtn = (Button)findViewById(R.id.homeBtn);
		homeBtn.setOnClickListener(this);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Without a connected network nothing is cleared or fetched, so rows from before the pause
		// stay on screen.
		if(!GetNetworkInfo()){
			LC.clickerToast(MyPushList.this, LC.getLocaleStringResource(R.string.networkConnCheck, MyPushList.this));
		}else{
			// Restarting at page 1 with an emptied list keeps rows loaded before the pause from
			// being appended a second time.
			page = 1;
			mylist.clear();
			ReadMyPushMessage();
		}
	}
	
	private void ReadMyPushMessage() {
		LibtechGlobal libraryURL = ((LibtechGlobal)this.getApplication());
		// Builds the request from the application-wide server base URL, with the user ID and
		// current page as query parameters.
		String jsonURL = libraryURL.GLOBAL_CLICKER_URL+"/PushService/GetMyPushMessageList?Userid="+userID+"&p="+page;
		new ReadMyPushMessage_AsyncTask().execute(new String[] {jsonURL});
	}

	/**
	 * Returns true only when the connectivity service exists and its active network reports
	 * CONNECTED; no active network, or one still connecting, gives false.
	 */
	public boolean GetNetworkInfo() {

		boolean isConnectSuccess = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivityManager != null) {

			if (connectivityManager.getActiveNetworkInfo() != null) {
				if (connectivityManager.getActiveNetworkInfo().getState() == NetworkInfo.State.CONNECTED) {
					isConnectSuccess = true;
				}
			}
		}

		return isConnectSuccess;
	}
	
	private class ReadMyPushMessage_AsyncTask extends
			AsyncTask<String, Integer, JSONObject> {
		JSONObject jsonobject = null;

		@Override
		protected JSONObject doInBackground(String... params) {
			// If the download throws, the exception is only logged and the still-null field is
			// returned, which onPostExecute reports as a poor connection.
			try {
				// 푸시 메시지 목록 불러오기
				JSONmethod json = new JSONmethod();
				jsonobject = json.downloadUrl(params[0], MyPushList.this);

			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}

			return jsonobject;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					
					totalItemCount= result.getInt("pushMsgCount");
					
					// A missing _MyPushData, or a row lacking any key read below, throws
					// JSONException and shows the no-messages toast; rows parsed before the
					// failure stay in mylist.
					JSONArray js = result.getJSONArray("_MyPushData");
					if(js != null){
						
						for (int i=0;i<js.length();i++)
						{
							HashMap<String, Object> hm = new HashMap<String, Object>();

							JSONObject c = js.getJSONObject(i);
							// substring below needs at least 16 characters; a shorter value throws
							// StringIndexOutOfBoundsException, which is not a JSONException.
							String PushStringId = c.getString("PushStringId");
							
							//날짜 문자열을 앞 16자로 자르고 '시'를 ':'로 바꿈
							PushStringId = PushStringId.substring(0, 16);
							PushStringId = PushStringId.replace("시", ":");
							
							hm.put("l_id", c.getString("PushMsgId"));
							hm.put("l_date", PushStringId);
							hm.put("l_title", c.getString("PushStringTitle"));						
							hm.put("l_message", c.getString("PushStringMessage"));						
							mylist.add(hm);

						}
						
						// A fresh adapter is bound after every page over the same mylist, so the
						// list shows all pages loaded so far.
						mAdapter = new ListViewAdapter(MyPushList.this,mylist);
						mAdapter.notifyDataSetChanged();
						listview.setAdapter(mAdapter);
						// Jumps to the first row of the page just added, counting 50 rows per
						// page: after page 3 loads, row 100 is selected.
						listview.setSelection((page-1)*50);
					}

				} catch (JSONException e) {
					LC.clickerToast(MyPushList.this, LC.getLocaleStringResource(R.string.noMsgList, MyPushList.this));
				}
			} else {
				LC.clickerToast(MyPushList.this, LC.getLocaleStringResource(R.string.networkConnNotGood, MyPushList.this));
			}
		}

	}
	
	
	/**
	 * Binds each map in the shared list to a pushmsglistview row. The message body is rendered as
	 * HTML, with HtmlImageGetter handling img tags and LinkMovementMethod making links tappable.
	 */
	public class ListViewAdapter extends BaseAdapter{
		private List<HashMap<String, Object>> mData=new ArrayList<HashMap<String,Object>>();   
		public ListViewAdapter(Context c,List<HashMap<String, Object>> data){
			mData = data;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

				// Each call inflates a fresh row, so nothing from a recycled view carries over.
				convertView = getLayoutInflater().inflate(R.layout.pushmsglistview, parent, false);
				
				TextView pushid = (TextView) convertView.findViewById(R.id.text_pushid);
				TextView pushDate = (TextView) convertView.findViewById(R.id.text_pushDate);
				TextView pushTitle = (TextView) convertView.findViewById(R.id.text_pushtitle);
				TextView pushMsg = (TextView) convertView.findViewById(R.id.text_pushmessage);


				pushid.setText(mData.get(position).get("l_id").toString());
				pushDate.setText(mData.get(position).get("l_date").toString());
				pushTitle.setText(mData.get(position).get("l_title").toString());
				
				HtmlImageGetter imgGetter = new HtmlImageGetter(MyPushList.this, pushMsg);		
				pushMsg.setMovementMethod(LinkMovementMethod.getInstance());
				pushMsg.setText(Html.fromHtml(mData.get(position).get("l_message").toString(), imgGetter, null));
			
				
				return convertView;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		// The home button only finishes this activity, returning to whatever lies below it in the
		// task.
		case R.id.homeBtn:{
			finish();
			break;
		}
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Boolean onkey = true;
		switch (keyCode) {
		// Back opens ClickerMain and returns true, so the default back handling, which would
		// finish this activity, does not run.
		case KeyEvent.KEYCODE_BACK:{
			Intent intent = new Intent(MyPushList.this, ClickerMain.class);
			startActivity(intent);
			break;
		}
		default:
			return super.onKeyDown(keyCode, event);
		}
		return onkey;
	}

}
