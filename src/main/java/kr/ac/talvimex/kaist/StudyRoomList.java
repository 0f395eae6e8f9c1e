/*
 * Lists study rooms fetched as JSON from the clicker server and opens the chosen room in
 * StudyRoomWebview. onCreate calls GetSpaceList, which shows a loading indicator and starts an
 * AsyncTask. The task downloads on a background thread, then in onPostExecute on the UI thread
 * copies each _SpaceList entry into a map, binds the list through ListViewAdapter and hides the
 * indicator. Each row keeps its room id in a hidden TextView, and the click listener reads it back
 * from the row view to build the intent.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudyRoomList extends Activity {
	private ListView listview;
	private ListViewAdapter mAdapter;
	/**
	 * Row data, one map per room; the adapter receives this same list object, so rows appended
	 * here are the rows it shows.
	 */
	private ArrayList<HashMap<String, Object>> arrayList;

	LCCommon LC;
	/**
	 * Read on every getView call to choose which room-name field to display.
	 */
	SharedPreference preference;

	public StudyRoomList() {
		LC = new LCCommon();
		preference = new SharedPreference();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LC.MenuSetting(this);

		ClickerMain.actList.add(this);
		LC.actLists = ClickerMain.actList;

		listview = (ListView)findViewById(R.id.Listview);
		arrayList = new ArrayList<HashMap<String, Object>>();
		GetSpaceList();

		// The id and name come from the clicked row's own TextViews, the id being the hidden one
		// filled in getView, so the intent matches what that row displays.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TextView listid = (TextView) v.findViewById(R.id.listId);
				TextView listname = (TextView) v.findViewById(R.id.listname);

				String id_text = listid.getText().toString();
				String name_text = listname.getText().toString();

				Intent intent = new Intent(StudyRoomList.this, StudyRoomWebview.class);
				intent.putExtra("searchpoint", LC.TypeStudyroomSpace);
				intent.putExtra("id", id_text);
				intent.putExtra("customtitle", name_text);
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void topFooterMenuClickEvent(View v){
		LC.topFooterMenuClickEvent(v);
	}

	private void GetSpaceList() {
		CDialog.showLoading(StudyRoomList.this);
		String studyRoomUrl = ((LibtechGlobal)this.getApplication()).GLOBAL_CLICKER_URL + "/Clicker/getSpaceRoomList/";
		new GetSpaceList_AsyncTask().execute(studyRoomUrl);
	}

	/**
	 * getItem returns the position rather than the row map; rows are read straight from mData.
	 */
	public class ListViewAdapter extends BaseAdapter{
		private List<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();

		public ListViewAdapter(Context mContext, List<HashMap<String, Object>> listArray) {
			super();
			mData = listArray;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row view is inflated for each call; the id view is hidden but still holds l_id
			// for the click listener.
			convertView = getLayoutInflater().inflate(R.layout.default_listview_item, parent, false);
			TextView Listid = (TextView)convertView.findViewById(R.id.listId);
			TextView Listname = (TextView)convertView.findViewById(R.id.listname);
			Listid.setVisibility(View.GONE);
			Listname.setVisibility(View.VISIBLE);

			Listid.setText((String)mData.get(position).get("l_id"));

			// The English name is used only when languageType is exactly "en"; a blank or any
			// other value falls back to l_room_name.
			if(!LC.isNullOrWhiteSpace(preference.getSharedPreference(StudyRoomList.this, "languageType"))
					&& preference.getSharedPreference(StudyRoomList.this, "languageType").equals("en")){
				Listname.setText((String)mData.get(position).get("l_room_name_eng"));
			}
			else{
				Listname.setText((String)mData.get(position).get("l_room_name"));
			}

			return convertView;
		}
	}

	/**
	 * Any exception from downloadUrl is logged and leaves the result null, which onPostExecute
	 * reports as a poor network connection.
	 */
	private class GetSpaceList_AsyncTask extends AsyncTask<String, Integer, JSONObject> {
		JSONObject jsonobject = null;
		@Override
		protected JSONObject doInBackground(String... urls) {
			try {
				jsonobject = new JSONmethod().downloadUrl(urls[0], StudyRoomList.this);
			} catch (Exception e) {
				Log.d("Background Task", e.toString());
			}
			return jsonobject;
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			if (result != null) {
				try {
					// getString throws JSONException when an entry lacks one of the four keys; the
					// toast is then shown and no adapter is set, though entries parsed before it
					// stay in arrayList.
					JSONArray Array = result.getJSONArray("_SpaceList");
					if (Array != null) {
						for (int i = 0; i < Array.length(); i++) {
							HashMap<String,Object> map = new HashMap<String, Object>();
							JSONObject tarSpace = Array.getJSONObject(i);
							map.put("l_id", tarSpace.getString("l_id"));
							map.put("l_room_name", tarSpace.getString("l_room_name"));
							map.put("l_room_name_eng", tarSpace.getString("l_room_name_eng"));
							map.put("l_order", tarSpace.getString("l_order"));
							arrayList.add(map);
						}
					}
					mAdapter = new ListViewAdapter(StudyRoomList.this,arrayList);
					mAdapter.notifyDataSetChanged();
					listview.setAdapter(mAdapter);
				}catch(JSONException e){
					LC.clickerToast(StudyRoomList.this, LC.getLocaleStringResource(R.string.networkConnNotGood, StudyRoomList.this));
				}
			} else {
				LC.clickerToast(StudyRoomList.this, LC.getLocaleStringResource(R.string.networkConnNotGood, StudyRoomList.this));
			}
			// The loading indicator shown in GetSpaceList is hidden on success, on a JSON error
			// and on a null result alike.
			CDialog.hideLoading(StudyRoomList.this);
		}
	}
}
