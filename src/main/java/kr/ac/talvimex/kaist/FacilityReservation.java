/*
 * Shows the reading rooms of one of two groups, fetched as JSON from the clicker server, and sends
 * a tapped room either to a Bluetooth beacon scan screen or to a web view. onCreate loads the
 * stored credentials and wires two tabs that change groupCode and reload the list. onResume reads
 * the Wi-Fi identity, starts the load through GetReadingRooms, ReadRooms and an AsyncTask,
 * installs the row click handler and turns on NFC reader mode. A row click copies the row's hidden
 * text fields into the param_ fields, which BeaconProcess and WifiProcess read later, so those
 * fields must be set before either runs. A scanned NFC tag's hex ID goes to a web view when
 * credentials exist.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on the seat sticker image through its own onClick. List rows, tabs and dialogs
 * use anonymous listeners instead.
 */
public class FacilityReservation extends Activity implements View.OnClickListener {

    NfcAdapter nfcAdapter;
    /**
     * Shared helper for toasts, network checks, Wi-Fi lookups and IP range checks, used by nearly
     * every method here.
     */
    LCCommon LC = new LCCommon();
    SharedPreference preference = new SharedPreference();

    /**
     * Passed to the scan screen as "gateconfirm". WifiProcess runs the Wi-Fi gate action only when
     * it equals "1".
     */
    private String strGateConfirm = "";
    /**
     * One field holds every dialog this screen shows. The cancel handlers call ShowAlert.cancel(),
     * so they act on whichever dialog was assigned to it last.
     */
    private NewClickerDialog ShowAlert;

    private ListView listview;
    /**
     * One map per room, keyed by the JSON field names. The list is reused across reloads:
     * onPostExecute clears it, then refills it.
     */
    private ArrayList<HashMap<String, Object>> mylist;
    private ListViewAdapter mAdapter;

    /**
     * Selects which room group the server returns. ReadRooms reads it when it builds the URL, so
     * the tab clicked last decides the request. It starts on the first tab's code.
     */
    private String groupCode = "";
    /**
     * Sent to the web view as the "beaconid" extra by WifiProcess.
     */
    private String beaconID = "";
    /**
     * These four fields are filled by the row click handler from the tapped row's hidden text
     * views. They are then read by BeaconProcess and WifiProcess.
     */
    private String param_id = "";
    private String param_title = "";
    private String param_ipList = "";
    private String param_beaconGruop = "";

    private ImageView seatImg;

    BluetoothAdapter btAdapter;

    /**
     * Becomes true once both Bluetooth permissions are granted, or always on API levels below 31.
     * When true, BeaconProcess may run.
     */
    boolean btPermission = false;
    String struserid = "";
    String struserpassword = "";
    String strToken = "";
    /**
     * Holds either the Wi-Fi MAC address or the SSID without quotes, depending on the app flag. It
     * stays null if neither branch in onResume assigns it.
     */
    String strWiFi;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relaxes the thread policy so that disk or network work done on the UI thread is not
        // flagged by StrictMode.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        LC.MenuSetting(this);
        // Adds this activity to the app-wide activity list and gives LC the same list instance.
        ClickerMain.actList.add(this);
        LC.actLists = ClickerMain.actList;

        // 사용자 ID, Password Read
        LoginDBAdapter loginDbAdapter = new LoginDBAdapter(this);
        // Credentials come from the login database first. Each value falls back to LC.GetUserRead
        // when the database returns null or an empty string.
        struserid = loginDbAdapter.SelectLoginData("l_user_id");
        struserpassword = loginDbAdapter.SelectLoginData("l_user_pw");
        if(struserid == null || struserid.equals("")) { struserid = LC.GetUserRead(this,"userid"); }
        if(struserpassword == null || struserpassword.equals("")) { struserpassword = LC.GetUserRead(this,"userpassword"); }

        listview = (ListView) findViewById(android.R.id.list);
        mylist = new ArrayList<HashMap<String, Object>>();

        // 클리커 API 토큰값 조회
        if(((LibtechGlobal)getApplication()).Flag_Token_Secure.equals("true")) {
            // A token is fetched only when the app's Flag_Token_Secure setting is the string
            // "true".
            strToken = LC.GetClickerToken(this);
        }

        seatImg = (ImageView) findViewById(R.id.seatSticker);
        seatImg.setOnClickListener(this);
        // This default must match the first tab's code, so the first load shows the same group as
        // the highlighted tab.
        groupCode = "20180206111722589";

        final TextView libraryTab1 = (TextView)findViewById(R.id.libraryTab1);
        final TextView libraryTab2 = (TextView)findViewById(R.id.libraryTab2);

        // Each tab highlights itself, greys the other, swaps groupCode and reloads. Padding is set
        // again after every background change so both tabs keep the same 5/15 insets.
        libraryTab1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                libraryTab1.setBackgroundResource(R.drawable.shape_blue_border);
                libraryTab1.setPadding(5, 15, 5, 15);
                libraryTab2.setBackgroundColor(Color.rgb(125, 124, 124));
                libraryTab2.setPadding(5, 15, 5, 15);
                groupCode = "20180206111722589";
                GetReadingRooms();
            }
        });
        libraryTab2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                libraryTab1.setBackgroundColor(Color.rgb(125, 124, 124));
                libraryTab1.setPadding(5, 15, 5, 15);
                libraryTab2.setBackgroundResource(R.drawable.shape_blue_border);
                libraryTab2.setPadding(5, 15, 5, 15);
                groupCode = "20180206111844988";
                GetReadingRooms();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The Wi-Fi identity is the MAC address when the app flag is "true". Otherwise it is the
        // SSID, read only while Wi-Fi is connected.
        if(((LibtechGlobal)getApplication()).Return_Wifi_Mac_Address.equals("true")) {
            strWiFi = LC.GetWifiMacAddress(this);
        } else {
            // Wifi 연결 시 SSID 조회
            if(LC.CheckWifiConnection(this)) {
                NetInfo info = new NetInfo(this);
                strWiFi = info.getWiFiSSID();
                // Strips the double quotes from the SSID text, so a value shown as "Lib" is stored
                // as Lib.
                strWiFi = strWiFi.replaceAll("\"","");
            }
        }

        // Without a network the list is not loaded at all; only a toast is shown. GetReadingRooms
        // checks again on its own thread.
        if (!LC.GetNetworkInfo(this)) {
            LC.clickerToast(this, LC.getLocaleStringResource(R.string.networkConnCheck, this));
        } else {
            GetReadingRooms();
        }
        // The listener is installed again on every resume. Each call replaces the previous one.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // A row's values are not taken from mylist. They are read back from the text views
                // that getView filled, including the hidden group code, IP list and beacon flag.
                TextView strId = (TextView)view.findViewById(R.id.item_room_id);
                TextView strTitleName = (TextView)view.findViewById(R.id.item_room_name);
                TextView strGroupCode = (TextView)view.findViewById(R.id.item_group_code);
                TextView strIpList = (TextView)view.findViewById(R.id.item_ip_list);
                TextView strBleValidation = (TextView)view.findViewById(R.id.item_beacon_validation);

                String strBleValue = strBleValidation.getText().toString();

                param_id = strId.getText().toString().trim();
                param_title = strTitleName.getText().toString().trim();
                param_ipList = strIpList.getText().toString().trim();
                param_beaconGruop = strGroupCode.getText().toString().trim();

                // 블루투스 Validation 여부에 따라 BLE screen으로 이동시킬지 여부 결정
                if (!LC.isNullOrWhiteSpace(struserid) && strBleValue.equals("true") && !LC.isNullOrWhiteSpace(param_beaconGruop)) {
                    // The beacon path is taken only when a user id exists, the row's beacon flag
                    // is exactly "true" and its group code is not blank. Rows that lacked the flag
                    // key hold "" and go to WifiProcess.
                    btAdapter = BluetoothAdapter.getDefaultAdapter();
                    // When Bluetooth is off or turning off, a dialog asks first. Confirm leads to
                    // the permission check and then to BeaconProcess, which enables the adapter;
                    // cancel falls back to the Wi-Fi flow.
                    if (btAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF || btAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                        NewClickerDialog.Builder builder = new NewClickerDialog.Builder(FacilityReservation.this)
                                .setTitle(R.string.bluetoohConnCheck)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        BluetoothPermissionCheck();
                                    }
                                })
                                .setNegativeButton(R.string.cancelTitle, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ShowAlert.cancel();
                                        WifiProcess();
                                    }
                                });
                        ShowAlert = builder.create();
                        ShowAlert.show();
                    } else { BluetoothPermissionCheck(); }
                } else {
                    WifiProcess();
                }
            }
        });

        // NFC Enable Check
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // A device with no NFC adapter only gets a toast, and reader mode is never set up.
        if (nfcAdapter != null) {
            if (!nfcAdapter.isEnabled()) {
                // This dialog is built against the activity returned by getParent(), not against
                // this activity.
                ShowAlert = new NewClickerDialog.Builder(getParent())
                        .setTitle(R.string.nfcConnMsg)
                        .setPositiveButton(R.string.settingTitle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                            }
                        })
                        .setNegativeButton(R.string.cancelTitle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ShowAlert.cancel();
                            }
                        }).create();
                ShowAlert.show();
            } else {
                if (nfcAdapter.isEnabled()) {
                    Bundle options = new Bundle();
                    // Sets the presence check delay to 1000 ms, which is how often reader mode
                    // checks that a tag is still present.
                    options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);

                    // NFC reader callbacks run off the UI thread. Any exception while reading the
                    // tag ID is printed and the tag is otherwise ignored.
                    NfcAdapter.ReaderCallback readerCallback = new NfcAdapter.ReaderCallback() {
                        @Override
                        public void onTagDiscovered(Tag tag) {
                            try {
                                byte[] rfidTag = tag.getId();
                                // The tag's raw ID bytes are turned into a hex string by LC before
                                // being handed to setNoteBody.
                                String strTagID = LC.ByteArrayToHexString(rfidTag);
                                setNoteBody(strTagID);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }

                    };
                    // Reader mode listens for all listed tag technologies, skips the NDEF check
                    // and mutes platform sounds. It is enabled again on every resume while NFC is
                    // on.
                    nfcAdapter.enableReaderMode(this, readerCallback, NfcAdapter.FLAG_READER_NFC_A
                            | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F
                            | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE
                            | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, options);
                }
            }

        } else {
            LC.clickerToast(this, LC.getLocaleStringResource(R.string.reTaggingNfc, this));
        }

    }

    /**
     * Checks connectivity on a new worker thread. On failure it shows a dialog on the UI thread
     * whose confirm button closes the activity. On success it calls ReadRooms from that worker
     * thread.
     */
    private void GetReadingRooms() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checking Network Connectivity
                if (!LC.GetNetworkInfo(FacilityReservation.this)) {
                    // the dialog is built on the UI thread: this thread has no looper
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NewClickerDialog.Builder builder = new NewClickerDialog.Builder(FacilityReservation.this)
                                    .setTitle(R.string.networkConnCheck)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                            ShowAlert = builder.create();
                            ShowAlert.show();
                        }
                    });
                } else {
                    ReadRooms();
                }
            }
        }).start();
    }

    /**
     * The request URL is the app's base clicker URL plus the brief-information endpoint, with
     * "?groupcode=" and the current groupCode appended. For example, the first tab ends in
     * ?groupcode=20180206111722589.
     */
    private void ReadRooms() {

        String strFullUrl = ((LibtechGlobal)getApplication()).GLOBAL_CLICKER_URL + ((LibtechGlobal)getApplicationContext()).g_clicker_get_reading_room_brief_information;
        String strRequestUrl = strFullUrl+"?groupcode="+groupCode;

        new ReadRooms_AsyncTask().execute(strRequestUrl);
    }

    /**
     * Adapts the list of room maps to rows. getItem returns the position itself, not the map, and
     * getView reads every value from mData by position.
     */
    public class ListViewAdapter extends BaseAdapter {
        private List<HashMap<String, Object>> mData;

        public ListViewAdapter(Context c, List<HashMap<String, Object>> d) {
            mData = d;
        }

        @Override
        public int getCount() {
            return (mData.size());
        }

        @Override
        public Object getItem(int index) {
            return index;
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call and convertView is never reused. This lets
            // listViewHeightSet call getView with null for each row.
            View currentView = getLayoutInflater().inflate(R.layout.roomlistviews4, parent, false);

            TextView roomId = (TextView) currentView.findViewById(R.id.item_room_id);
            TextView roomName = (TextView) currentView.findViewById(R.id.item_room_name);
            roomName.setTextSize(12);
            TextView total = (TextView) currentView.findViewById(R.id.item_room_count);
            TextView occupied = (TextView) currentView.findViewById(R.id.item_occupied);
            final TextView closed = (TextView) currentView.findViewById(R.id.item_room_status);
            TextView strGroupCode = (TextView) currentView.findViewById(R.id.item_group_code);
            TextView strIpList = (TextView) currentView.findViewById(R.id.item_ip_list);
            TextView strBleValidation = (TextView) currentView.findViewById(R.id.item_beacon_validation);

            ProgressBar progress = (ProgressBar)currentView.findViewById(R.id.item_progressbar);

            int chk;
            // The fill percentage is parsed only if isNumeric accepts it; otherwise it counts as
            // 0.
            String tempNum = (String) mData.get(index).get("l_percentage_integer");
            boolean isInt = isNumeric(tempNum);
            if (isInt == true) {
                chk = Integer.parseInt((String) mData.get(index).get("l_percentage_integer"));
            }
            else {
                chk = 0;
            }
            // Chooses the bar color: above 79 uses bg3, 50 to 79 uses bg2, and 49 or less uses
            // bg1. For example, 80 gives bg3, 50 gives bg2 and 49 gives bg1.
            if (chk > 79) {
                progress.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg3));
            }
            else if (chk > 49) {
                progress.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg2));
            }
            else {
                progress.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_bg1));
            }
            progress.setProgress(chk);

            roomId.setText((String) mData.get(index).get("l_id"));

            // The English room name is shown only when the stored language preference is exactly
            // "en". A blank or any other value shows the Korean name.
            if(LC.isNullOrWhiteSpace(preference.getSharedPreference(FacilityReservation.this,"languageType")) == false) {
                if(preference.getSharedPreference(FacilityReservation.this,"languageType").equals("en")) {
                    roomName.setText((String) mData.get(index).get("l_room_name_eng"));
                } else {
                    roomName.setText((String) mData.get(index).get("l_room_name"));
                }
            } else {
                roomName.setText((String) mData.get(index).get("l_room_name"));
            }

            total.setText((String) mData.get(index).get("l_count"));
            occupied.setText((String) mData.get(index).get("l_occupied"));

            // 열람실 이용 불가 시 상태 텍스트 표시 (Full/휴실중/정비중)
            if(mData.get(index).get("l_open_mode").toString().equals("운영중")) {
                if (Integer.parseInt(mData.get(index).get("l_count").toString()) > 0 && mData.get(index).get("l_absent").toString().equals("0")) {
                    closed.setVisibility(View.VISIBLE);
                    closed.setText("Full");
                    closed.setTextColor(Color.rgb(255, 0, 18));
                } else {
                    closed.setVisibility(View.GONE);
                }
            } else if(mData.get(index).get("l_open_mode").toString().contains("휴실중")) {
                closed.setVisibility(View.VISIBLE);
                closed.setText("휴실중");
                closed.setTextColor(Color.rgb(165, 0, 0));
                currentView.setBackgroundColor(Color.rgb(247, 248, 249));
            } else if(mData.get(index).get("l_open_mode").toString().contains("정비중")) {
                closed.setVisibility(View.VISIBLE);
                closed.setText("정비중");
                closed.setTextColor(Color.rgb(165, 0, 0));
                currentView.setBackgroundColor(Color.rgb(247, 248, 249));
            } else {
                closed.setVisibility(View.GONE);
            }

            // These hidden fields are what the row click handler reads back to choose between the
            // beacon flow and the Wi-Fi flow.
            strGroupCode.setText((String) mData.get(index).get("l_group_code"));
            strIpList.setText((String) mData.get(index).get("l_ip_group_permit"));
            strBleValidation.setText((String) mData.get(index).get("l_flag_beacon_validation"));

            return currentView;
        }

    }

    /**
     * Downloads the room list in the background and rebuilds the adapter on the UI thread in
     * onPostExecute.
     */
    private class ReadRooms_AsyncTask extends AsyncTask<String, Integer, JSONObject> {
        JSONObject jsonobject = null;

        @Override
        protected JSONObject doInBackground(String... param) {
            try {
                JSONmethod object = new JSONmethod();
                // Any exception is only logged. jsonobject then stays null, onPostExecute skips
                // everything and the list on screen is left as it was.
                jsonobject = object.downloadUrl(param[0], FacilityReservation.this);
            } catch (Exception e) {
                Log.d("Background Task", e.toString());
            }
            return jsonobject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if (result != null) {
                try {

                    // The list is cleared before refilling, so switching tabs replaces the rows
                    // instead of adding to them.
                    mylist.clear();
                    // A missing array key throws JSONException, which the catch turns into a
                    // "network not good" toast.
                    JSONArray array = result.getJSONArray("_Model_lg_clicker_reading_room_brief_list");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            HashMap<String, Object> item = new HashMap<String, Object>();

                            JSONObject object = array.getJSONObject(i);
                            // getString throws when a required key is absent. That ends parsing at
                            // that room, and the adapter is not rebuilt for that response.
                            item.put("l_id", object.getString("l_id"));
                            item.put("l_room_name", object.getString("l_room_name"));
                            item.put("l_room_name_eng", object.getString("l_room_name_eng"));
                            item.put("l_order", object.getString("l_order"));
                            item.put("l_count", object.getString("l_count"));
                            item.put("l_occupied", object.getString("l_occupied"));
                            item.put("l_open_mode", object.getString("l_open_mode"));
                            item.put("l_absent", object.getString("l_absent"));
                            item.put("l_percentage", object.getString("l_percentage"));
                            item.put("l_class", object.getString("l_class"));
                            item.put("l_location_note", object.getString("l_location_note"));
                            item.put("l_tooltip", object.getString("l_tooltip"));
                            item.put("l_percentage_integer", object.getString("l_percentage_integer")); // 좌석 퍼센트 시각화용
                            // The last three keys are optional. opt returns null when a key is
                            // absent, and that case stores "" so getView and the click handler
                            // always find a string.
                            if(object.opt("l_group_code")!=null){
                                item.put("l_group_code", object.getString("l_group_code"));
                            } else {
                                item.put("l_group_code", "");
                            }
                            if(object.opt("l_ip_group_permit")!=null){
                                // The permitted IP list is trimmed, so stray spaces do not reach
                                // the range check in WifiProcess.
                                item.put("l_ip_group_permit", object.getString("l_ip_group_permit").trim());
                            } else {
                                item.put("l_ip_group_permit", "");
                            }
                            if(object.opt("l_flag_beacon_validation")!=null){
                                item.put("l_flag_beacon_validation", object.getString("l_flag_beacon_validation"));
                            } else {
                                item.put("l_flag_beacon_validation", "");
                            }

                            mylist.add(item);
                        }
                    }

                    // A new adapter is built for each response. The list's height is then
                    // recalculated so that all rows fit.
                    mAdapter = new ListViewAdapter(FacilityReservation.this, mylist);
                    mAdapter.notifyDataSetChanged();
                    listview.setAdapter(mAdapter);
                    listViewHeightSet(mAdapter, listview);

                } catch (JSONException e) {
                    Log.e("log_tag", "Error parsing data " + e.toString());
                    LC.clickerToast(FacilityReservation.this, LC.getLocaleStringResource(R.string.networkConnNotGood, FacilityReservation.this));
                }
            }
        }
    }

    /**
     * Sums every row's natural height, then adds one divider per gap between rows. For example, 3
     * rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px. measure(0, 0) passes
     * UNSPECIFIED specs, so each row reports the height it wants.
     */
    public void listViewHeightSet(Adapter mAdapter, ListView listView) {
        int totalHeight = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View listItem = mAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Removes every run of digits with an optional sign and accepts only if nothing is left. "42"
     * and "-7" pass, "12.5" leaves "." and "50%" leaves "%", so both fail. An empty string also
     * passes.
     */
    public boolean isNumeric(String str) {
        str = str.replaceAll("[+-]?\\d+", "");
        return str.equals("");
    }

    /**
     * Passes header and footer menu taps straight to LC.
     */
    public void topFooterMenuClickEvent(View clickedView) {
        LC.topFooterMenuClickEvent(clickedView);
    }

    /**
     * The seat sticker does not read tags itself; tags are read by the reader callback set in
     * onResume. The sticker only reports NFC state: a settings prompt when NFC is off, a success
     * dialog when it is on, and a toast when there is no adapter.
     */
    public void onClick(View mView) {

        switch (mView.getId()) {
            case R.id.seatSticker: {
                if (nfcAdapter != null) {
                    if (!nfcAdapter.isEnabled()) {
                        ShowAlert = new NewClickerDialog.Builder(getParent())
                                .setTitle(R.string.nfcConnMsg)
                                .setPositiveButton(R.string.settingTitle, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                                    }
                                })
                                .setNegativeButton(R.string.cancelTitle, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ShowAlert.cancel();
                                    }
                                }).create();
                        ShowAlert.show();
                    } else {
                        ShowAlert = new NewClickerDialog.Builder(getParent())
                                .setTitle(R.string.nfcConnSuccess)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ShowAlert.cancel();
                                    }
                                }).create();
                        ShowAlert.show();
                    }
                } else {
                    LC.clickerToast(this, LC.getLocaleStringResource(R.string.reTaggingNfc, this));
                }
                break;
            }
        }

    }

    /**
     * Opens the NFC mode of the web view with the tag's hex ID. This happens only when both the
     * user id and the password are non-empty.
     */
    private void setNoteBody(String passTag) {
        if(!struserid.equals("") && !struserpassword.equals("")) {
            Intent intent = new Intent(this, ClickerWebview.class);
            intent.putExtra("searchpoint", LC.TypeReadingNFC);
            intent.putExtra("nfctaguid", passTag);
            startActivity(intent);
        } else {
            LC.clickerToast(this, LC.getLocaleStringResource(R.string.possibleLoginUser, this));
        }
    }

    ///////////////////////////////// BLE //////////////////////////////////////////////////////////////////
    public void BluetoothPermissionCheck() {
        // On API 31 and above, BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions. If a
        // request is made, BeaconProcess runs from onRequestPermissionsResult instead of here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Both permissions must be something other than denied before btPermission is set.
            // Otherwise both are requested together under code 1000.
            if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_DENIED && checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_DENIED) {
                btPermission = true;
            } else {
                requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN}, 1000);
            }
        } else {
            btPermission = true;
        }

        if (btPermission) { BeaconProcess(); }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, which is BLUETOOTH_CONNECT, the first permission
        // requested. An empty result or a denial shows how to allow the permission in settings,
        // then falls back to the Wi-Fi flow.
        if (requestCode == 1000) {
            if(grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                btPermission = false;
                LC.clickerLongToast(this, "블루투스 스캔/연결 권한을 허용하지 않아 열람실 비콘을 스캔할 수 없습니다.\n휴대폰 설정 → 애플리케이션 관리 → " + ((LibtechGlobal)getApplication()).g_clicker_library_title + " → 권한 → 근처기기를 허용해주시기 바랍니다.");
                WifiProcess();
            } else {
                btPermission = true;
                LC.clickerLongToast(this, "권한이 허용되었습니다.");
                BeaconProcess();
            }
        }
    }

    public void BeaconProcess() {
        // Relies on btAdapter having been set by the row click handler. It enables Bluetooth, then
        // waits 1500 ms before opening the scan screen so the adapter has time to come up.
        btAdapter.enable();
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(FacilityReservation.this, SeatListBleScan.class);
                intent.putExtra("searchpoint", LC.TypeReadingRoom);
                intent.putExtra("customtitle", param_title);
                intent.putExtra("id", param_id);
                intent.putExtra("beacongroup", param_beaconGruop);
                intent.putExtra("gateconfirm", strGateConfirm);
                intent.putExtra("iplist", param_ipList);
                // NO_HISTORY keeps the scan screen out of the back stack once the user leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        }, 1500);
    }

    /**
     * Identifies the device by Wi-Fi MAC or IP, depending on the app flag, and checks it against
     * the room's permitted IP list. A match shows a toast, and the gate action also runs when
     * strGateConfirm is "1". The web view opens whether or not there is a match.
     */
    public void WifiProcess() {
        String strWifiMacAdress = "";

        if (((LibtechGlobal) getApplication()).Return_Wifi_Mac_Address.equals("true")) {
            strWifiMacAdress = LC.GetWifiMacAddress(FacilityReservation.this);
        } else {
            strWifiMacAdress = LC.WifiIpAddress(FacilityReservation.this);
        }

        if (LC.IsValidIpRange(this, param_ipList, strWifiMacAdress)) {
            LC.clickerToast(this, LC.getLocaleStringResource(R.string.libraryWifiConnn, this));
            if (strGateConfirm.equals("1")) {
                LC.DoClickerWifiAction(this, param_beaconGruop);
            }
        }

        Intent intent = new Intent(FacilityReservation.this, ClickerWebview.class);
        intent.putExtra("searchpoint", LC.TypeReadingRoom);
        intent.putExtra("customtitle", param_title);
        intent.putExtra("id", param_id);
        intent.putExtra("beaconid", beaconID);
        // NO_HISTORY keeps the web view out of the back stack. CLEAR_TOP clears activities above
        // an existing instance of it in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
