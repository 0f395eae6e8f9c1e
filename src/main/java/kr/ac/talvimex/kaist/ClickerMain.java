/*
 * Builds the main tabbed screen: seven tabs, each backed by its own activity, plus a home grid of
 * menu icons that is visible only while the LC.BlankTab tab is selected. A tap on the grid reads
 * the item's code and starts the screen at the same index in MENU_SCREENS. onCreate also acts on
 * intent extras from the caller (a tab to open, a chatbot call, an isbn to look up). It then
 * starts or stops BeaconScanService from the bluetoothAutoConn setting.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ClickerMain extends TabActivity {
	/**
	 * Every screen adds itself here in onCreate and assigns the same list to its LCCommon; being
	 * static, the list outlives any single activity instance.
	 */
	public static ArrayList<Activity> actList = new ArrayList<Activity>();
	LCCommon LC = new LCCommon();
	SharedPreference preference = new SharedPreference();

	// 홈 메뉴 (코드, 이름, 아이콘, 화면)
	static final String[] MENU_CODES = { "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17" };
	/**
	 * Index i here, in MENU_ICONS and in MENU_SCREENS describes the same item as MENU_CODES[i];
	 * all four arrays must keep one length and order, or the loops below read past an end or pair
	 * a code with the wrong screen.
	 */
	static final int[] MENU_TITLES = { R.string.newbook, R.string.bestbook, R.string.recommendBook, R.string.notice,
			R.string.readQR, R.string.gate, R.string.seatDetail, R.string.msgList, R.string.popupReceiveTitle, R.string.msg,
			R.string.requestExtend };
	static final int[] MENU_ICONS = { R.drawable.plus, R.drawable.check, R.drawable.checkicon, R.drawable.list,
			R.drawable.qr_icon, R.drawable.location_icon, R.drawable.seat_white, R.drawable.phone_icon, R.drawable.setting, R.drawable.sort,
			R.drawable.seat_yellow };
	/**
	 * The first four codes all open GetBookInformation, which receives the code as an extra to
	 * tell the lists apart.
	 */
	static final Class<?>[] MENU_SCREENS = { GetBookInformation.class, GetBookInformation.class, GetBookInformation.class,
			GetBookInformation.class, ScanQR.class, GateManagement.class, MySeatInfomationWebview.class, MyPushList.class,
			BeaconPopupReceiveSetting.class, MsgSortDialog.class, SeatListBleScan.class };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LC.MenuSetting(this);
		actList.add(this);
		LC.actLists = actList;

		// 탭 (LCCommon의 탭 순서)
		TabHost tabHost = getTabHost();
		((LibtechGlobal) getApplication()).mainTabHost = tabHost;
		// Each tab's index is the order of these addTab calls, and setCurrentTab(LC.QnaTab) below
		// treats the constant as that index, so the calls must follow the constants' values.
		addTab(tabHost, LC.BlankTab, R.string.library, new Intent(this, BlankActivity.class));
		addTab(tabHost, LC.IdcardTab, R.string.idcard, new Intent(this, NativeIDcard.class));
		addTab(tabHost, LC.SelfLendTab, R.string.selflend, new Intent(this, SelfBookLend.class));
		addTab(tabHost, LC.FacilityTab, R.string.readingroom, new Intent(this, FacilityReservation.class));
		// The Q&A tab reuses BlankActivity and is set apart only by the searchpoint extra.
		addTab(tabHost, LC.QnaTab, R.string.qna, new Intent(this, BlankActivity.class).putExtra("searchpoint", LC.TypeQna));
		addTab(tabHost, LC.studyroomTab, R.string.study, new Intent(this, StudyRoomList.class));
		addTab(tabHost, LC.MyclickerTab, R.string.myclicker, new Intent(this, MyClickerWebview.class));

		// 홈 메뉴는 첫 탭에서만 보임
		final GridView menuView = (GridView) findViewById(R.id.clickerMainView);
		// Each map is one grid cell; SimpleAdapter copies image, title and code, in that order,
		// into the three view ids given, the code landing in a hidden TextView.
		ArrayList<HashMap<String, Object>> menuList = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < MENU_CODES.length; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("image", MENU_ICONS[i]);
			item.put("title", LC.getLocaleStringResource(MENU_TITLES[i], this));
			item.put("code", MENU_CODES[i]);
			menuList.add(item);
		}
		menuView.setAdapter(new SimpleAdapter(this, menuList, R.layout.iconmenu_display, new String[] { "image", "title", "code" },
				new int[] { R.id.grid_item_image, R.id.grid_item_title, R.id.grid_item_title_gone }));
		menuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The code is read back from the hidden grid_item_title_gone view, not from
				// position; e.g. a cell whose hidden text is 11 matches index 4 and starts ScanQR.
				String code = ((TextView) view.findViewById(R.id.grid_item_title_gone)).getText().toString();
				for (int i = 0; i < MENU_CODES.length; i++) {
					if (MENU_CODES[i].equals(code)) {
						Intent intent = new Intent(ClickerMain.this, MENU_SCREENS[i]);
						// Only the book list screen gets the code, and only SeatListBleScan gets
						// the seat-extend searchpoint.
						if (MENU_SCREENS[i] == GetBookInformation.class) intent.putExtra("code", code);
						if (MENU_SCREENS[i] == SeatListBleScan.class) intent.putExtra("searchpoint", LC.TypeSeatExtend);
						startActivity(intent);
					}
				}
			}
		});
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Tab ids are strings, so the constant is turned into one before comparing.
				menuView.setVisibility(tabId.equals(String.valueOf(LC.BlankTab)) ? View.VISIBLE : View.GONE);
			}
		});

		// 다른 화면에서 넘어온 요청
		Intent intent = getIntent();
		// setupTab arrives as text and is parsed as the tab index; a non-numeric value makes
		// parseInt throw NumberFormatException.
		if (intent.getStringExtra("setupTab") != null) {
			tabHost.setCurrentTab(Integer.parseInt(intent.getStringExtra("setupTab")));
		}
		// Putting the literal first keeps a missing call extra from throwing; running after the
		// setupTab check, this one decides the tab when both are present.
		if ("qnachatbot".equals(intent.getStringExtra("call"))) {
			tabHost.setCurrentTab(LC.QnaTab);
		}
		// An isbn extra opens ClickerWebview in QR reading mode with the isbn as the QR uid, above
		// the main screen.
		if (intent.getStringExtra("isbn") != null) {
			Intent qrIntent = new Intent(this, ClickerWebview.class);
			qrIntent.putExtra("searchpoint", LC.TypeReadingQrcode);
			qrIntent.putExtra("qrcodeuid", intent.getStringExtra("isbn"));
			startActivity(qrIntent);
		}

		// 비콘 자동 연결
		Intent service = new Intent(this, BeaconScanService.class);
		// An unset setting reads as an empty string, so by default the service is stopped, with
		// serviceStop written as true first.
		if (preference.getSharedPreference(this, "bluetoothAutoConn").equals("true")) {
			startService(service);
		} else {
			preference.putSharedPreference(this, "serviceStop", "true");
			stopService(service);
		}
	}

	/**
	 * The tab constant becomes the tab's id string, which onTabChanged compares against.
	 */
	private void addTab(TabHost tabHost, int tab, int title, Intent content) {
		tabHost.addTab(tabHost.newTabSpec(String.valueOf(tab))
				.setIndicator(LC.getLocaleStringResource(title, this)).setContent(content));
	}

	/**
	 * Passes the tapped view on to LCCommon.topFooterMenuClickEvent.
	 */
	public void topFooterMenuClickEvent(View v) {
		LC.topFooterMenuClickEvent(v);
	}
}
