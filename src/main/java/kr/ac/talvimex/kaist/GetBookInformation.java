/*
 * Shows a list picked by the "code" extra: "7" new books, "8" popular books, "9" must-read books,
 * "10" library notices. onCreate reads the code, sets the title and calls a parser that downloads
 * an XML feed synchronously, turns each entry into a HashMap in bookArrayList, wraps the list in
 * ListViewAdapter and sizes the ListView to fit every row. The adapter reads the same code to lay
 * out rows: notice rows open their page in a browser, book rows show publisher and year. Any other
 * code leaves the list empty.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GetBookInformation extends Activity implements View.OnClickListener{
	LCCommon LC = new LCCommon();

	/**
	 * Defaults to "" so the equals checks work when the extra is absent.
	 */
	String code = "";

	private ListView listview;
    /**
     * Filled by both parsers; the adapter holds this same list, not a copy.
     */
    private ArrayList<HashMap<String, Object>> bookArrayList;
    private ListViewAdapter mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	LC.MenuSetting(GetBookInformation.this);
    	
    	ClickerMain.actList.add(GetBookInformation.this);
    	LC.actLists = ClickerMain.actList;
    	
    	listview = (ListView) findViewById(R.id.bookList);

    	//ArrayList 초기화
        bookArrayList = new ArrayList<>();
		LinearLayout lendNoticeLayout = (LinearLayout)findViewById(R.id.lendNoticeLayout);
    	lendNoticeLayout.setVisibility(View.GONE);
		Button homeBtn = (Button)findViewById(R.id.homeBtn);
		homeBtn.setOnClickListener(this);
		TextView requestLendBookTxt = (TextView)findViewById(R.id.requestLendBook);
		requestLendBookTxt.setVisibility(View.GONE);
        Intent intent = getIntent();
        if (intent != null){
			if(intent.getStringExtra("code") != null){
				code = intent.getStringExtra("code");
			}
		}
		TextView title = (TextView)findViewById(R.id.adminRoomTitle);
		// Code "9" sets a fixed Korean title rather than a string resource, unlike the others.
		if(code.equals("7")){
			//신착도서
			title.setText(R.string.newbook);
			BooksXmlPasing("NewBook");
		}else if(code.equals("8")){
			//인기도서
			title.setText(R.string.bestbook);
			BooksXmlPasing("BestBook");
		}else if(code.equals("9")){
		    //필독도서
		    title.setText("필독도서");
	        BooksXmlPasing("MustReadBook");
		}else if(code.equals("10")){
			//공지사항
			title.setText(R.string.notice);
			NoticeXmlPasing();
		}
	}

	public void BooksXmlPasing(String strType){
		// strType is appended as given; onCreate passes "NewBook", "BestBook" or "MustReadBook".
		String url_list = "http://app.univ.example/Clicker/GetBookData?strType="+strType;
		try {
			URL url = new URL(url_list);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references stay as nodes in the tree instead of being replaced by their text.
			factory.setExpandEntityReferences(false);
			DocumentBuilder db = factory.newDocumentBuilder();
			InputStream in = url.openStream();
			Document doc = db.parse(new InputSource(in));
			in.close();
			// normalize merges adjacent text nodes, so an element's whole text is its first child,
			// which item(0) and firstText read.
			doc.getDocumentElement().normalize();

			NodeList nList = doc.getElementsByTagName("libtech");
			if(nList.getLength() > 0) {
				int nListLen = nList.getLength();
				// At most 15 entries are shown; a feed with 20 libtech elements gives rows for the
				// first 15 only.
				if(nListLen > 15) nListLen = 15;
				for(int s=0; s<nListLen; s++) {
					HashMap<String, Object> map = new HashMap<>();
					Element fstElmnt = (Element) nList.item(s);
					// Every entry needs a strTitle element; an empty one gives a "" title.
					Element fel1Elmnt = (Element) fstElmnt.getElementsByTagName("strTitle").item(0);
					NodeList strTitle = fel1Elmnt.getChildNodes();
					NodeList strAuthor = fstElmnt.getElementsByTagName("strAuthor");
					// The publisher field is read from the strIssue tag.
					NodeList strPublisher = fstElmnt.getElementsByTagName("strIssue");

					NodeList strIssueyear = fstElmnt.getElementsByTagName("strIssueYear");
					NodeList strimageUrl = fstElmnt.getElementsByTagName("strimageUrl");
					
					map.put("title", strTitle.item(0) != null ? strTitle.item(0).getNodeValue() : "");
					map.put("author", firstText(strAuthor));
					map.put("publisher", firstText(strPublisher));
					map.put("year", firstText(strIssueyear));
					map.put("imageurl", firstText(strimageUrl));
					bookArrayList.add(map);
				}
				//어댑터 생성
				mAdapter = new ListViewAdapter(GetBookInformation.this, bookArrayList);
				mAdapter.notifyDataSetChanged(); //어댑터 갱신
				listview.setAdapter(mAdapter); // 리스트 뷰에 어댑터 등록
				// Sizes the list to the sum of its rows so every row is laid out at once.
				listViewHeightSet(mAdapter, listview);
			}else{
				// Only codes 7 to 9 reach this method, so notices never get this message.
				if(code.equals("7")){
					LC.clickerToast(GetBookInformation.this, "신착도서 정보가 없습니다.");
				}else if(code.equals("8")){
					LC.clickerToast(GetBookInformation.this, "인기도서 정보가 없습니다.");
				}else if(code.equals("9")){
                    LC.clickerToast(GetBookInformation.this, "필독도서 정보가 없습니다.");
                }
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/** 첫 요소의 글자 (빈 요소는 "") */
	private static String firstText(NodeList elements) {
		Node text = elements.item(0).getChildNodes().item(0);
		return text != null ? text.getNodeValue() : "";
	}

    /**
     * Inflates each row through the adapter, measures it unconstrained, and sums the heights plus
     * one divider per gap. For 3 rows of 100px with a 2px divider: 300 + 2 × 2 = 304. An empty
     * adapter would give minus one divider, but callers only reach it with at least one row.
     */
    public void listViewHeightSet(Adapter mAdapter, ListView myListView) 
    {
        View listViewItem = null;
        int totalHeight = 0;
        for(int i=0;i<mAdapter.getCount();i++)
        {
            //listview의 item 인 layout을 inflate
            listViewItem = mAdapter.getView(i, null, myListView);
            // measure(0, 0) passes MeasureSpec UNSPECIFIED with size 0 both ways, so each row
            // takes its wanted size.
            listViewItem.measure(0, 0);
            totalHeight += listViewItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams myListViewParams = myListView.getLayoutParams();
        myListViewParams.height = totalHeight + (myListView.getDividerHeight() * (mAdapter.getCount()-1));
        myListView.setLayoutParams(myListViewParams);
    }
	
	public void NoticeXmlPasing(){
		String url_list = "http://lib.univ.example/openapi/notice?verb=list&bbs_id=1&pn=1&cp=10&apikey=YOUR_API_KEY";
		try {
			URL url = new URL(url_list);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			DocumentBuilder db = factory.newDocumentBuilder();
			InputStream in = url.openStream();
			Document doc = db.parse(new InputSource(in));
			in.close();
			doc.getDocumentElement().normalize();

			NodeList nList = doc.getElementsByTagName("item");
			if(nList.getLength() > 0){
				// Unlike the book lists, notices have no 15-entry cap.
				for(int s=0; s<nList.getLength(); s++) {
					HashMap<String, Object> map = new HashMap<>();
					Element fstElmnt = (Element) nList.item(s);
					Element fel1Elmnt = (Element) fstElmnt.getElementsByTagName("content_id").item(0);
					NodeList strId = fel1Elmnt.getChildNodes();
					NodeList strTitle = fstElmnt.getElementsByTagName("title");
					NodeList strAuthor = fstElmnt.getElementsByTagName("author");

					// The id must have text; it has no "" fallback and is later used to build the
					// notice page URL.
					map.put("id", strId.item(0).getNodeValue());
					map.put("title", firstText(strTitle));
					map.put("author", firstText(strAuthor));
					bookArrayList.add(map);
				}
				//어댑터 생성
				mAdapter = new ListViewAdapter(GetBookInformation.this, bookArrayList);
				mAdapter.notifyDataSetChanged(); //어댑터 갱신
				listview.setAdapter(mAdapter); // 리스트 뷰에 어댑터 등록
				listViewHeightSet(mAdapter, listview);
			}else{
				LC.clickerToast(GetBookInformation.this, "공지사항 정보가 없습니다.");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    @Override
    public void onClick(View v) {            	
        // Home only finishes this screen, while the back key also starts ClickerMain.
        switch(v.getId()){
	        case R.id.homeBtn:
	        	finish();
	        break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen and starts ClickerMain.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			finish();
			Intent intent = new Intent(
					GetBookInformation.this, ClickerMain.class
			);
			startActivity(intent);
			return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	//Adapter
    public class ListViewAdapter extends BaseAdapter{
    	/**
    	 * Points to the list passed in, so rows reflect later changes to bookArrayList after a
    	 * notify.
    	 */
    	private List<HashMap<String, Object>> mData;

		public ListViewAdapter(Context c, List<HashMap<String, Object>> data){
			super();
			this.mData = new ArrayList<>();
			mData = data;
		}

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the row's map; row data is read from mData
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position ;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
                // A new row view is inflated on each call and convertView is not reused;
                // listViewHeightSet also relies on getView accepting null.
                View customView = getLayoutInflater().inflate(R.layout.listview_item, parent, false);
					
                TextView authorTxt = (TextView) customView.findViewById(R.id.authorTxt);
	            TextView titleTxt = (TextView) customView.findViewById(R.id.bookTitle);
				titleTxt.setText((String)mData.get(position).get("title"));
				authorTxt.setText((String)mData.get(position).get("author"));

				TextView mLoanDateTxt = (TextView)customView.findViewById(R.id.loanDateTxt);
				mLoanDateTxt.setVisibility(View.GONE);

				ImageView mBookImg = (ImageView) customView.findViewById(R.id.bookImg);

				// Notice rows hide the cover image and make the info area open the notice page;
				// book rows show publisher and year instead.
				if(code.equals("10")){
        			mBookImg.setVisibility(View.GONE);
        			RelativeLayout mBookLayout = (RelativeLayout)customView.findViewById(R.id.bookInfoLayout);
     	
	                mBookLayout.setOnClickListener(new View.OnClickListener() {
	            		@Override
	            		public void onClick(View v)
	            		{
	            			// The page URL ends in "1_" followed by the notice's content_id.
	            			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://lib.univ.example/bbs/content/1_"+mData.get(position).get("id")));
    						startActivity(intent);
	            		}
	            	});
				}else{
	                TextView publisherTxt = (TextView) customView.findViewById(R.id.publisherTxt);
 	                publisherTxt.setVisibility(View.VISIBLE);
	                TextView yearTxt = (TextView) customView.findViewById(R.id.yearTxt);
 	                yearTxt.setVisibility(View.VISIBLE);
					publisherTxt.setText((String)mData.get(position).get("publisher"));
					yearTxt.setText((String)mData.get(position).get("year"));
                }
            return customView;
        }
    }

}
