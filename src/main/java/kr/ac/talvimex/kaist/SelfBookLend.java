/*
 * Runs a self-service book loan over NFC for the stored user. Each onResume sends a gate check for
 * the user and then turns on NFC reader mode, and onPause turns reader mode off. When a tag is
 * found it is connected, and after the user confirms, an AsyncTask reads the registration number
 * from tag blocks 1 to 3, fetches an API key and asks the library server for the loan info. Only
 * when that reply leaves msg blank does NfcWriteAFI send a command to the tag, close it and
 * request the loan itself. The fields RegNum, tagUid, nfcvTag and msg carry state across the
 * callback, task and UI threads, and each outcome the task handles ends in the handler, which
 * shows msg on the UI thread and closes the tag.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SelfBookLend extends Activity {
	/**
	 * Holds the most recently created dialog; several cancel buttons cancel whatever this field
	 * points to at click time, not necessarily their own dialog.
	 */
	NewClickerDialog ShowAlert;
	LCCommon LC;
	NfcAdapter nfcAdapter;
	/**
	 * The connected tag, shared by the reader callback, the lending task and ShowMessage, which
	 * closes it.
	 */
	NfcV nfcvTag = null;
	String RegNum = "";
	/**
	 * Result text for the final dialog: the lending steps set it on the background thread,
	 * ShowMessage reads it on the UI thread, and a blank value means no dialog.
	 */
	String msg = "";
	/**
	 * UID of the last tag found; every tag command copies its first 8 bytes into the command at
	 * offset 2.
	 */
	byte[] tagUid = null;
	public SelfBookLend(){
		LC = new LCCommon();
		nfcvTag = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LC.MenuSetting(this);

		ClickerMain.actList.add(this);
		LC.actLists = ClickerMain.actList;

		// The permissive thread policy lets GateConfirm, which onResume calls on the main thread,
		// make its HTTP request without StrictMode stopping it.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		//user id check
		String userid = LC.GetUserRead(this, "userid");
		// With no stored user id the activity opens ClickerMain and returns before setting a
		// content view; onResume still follows and runs GateConfirm.
		if (userid.equals("")) {
			LC.clickerToast(this, LC.getLocaleStringResource(R.string.notFindUser, this));
			Intent intent = new Intent(SelfBookLend.this, ClickerMain.class);
			startActivity(intent);
			return;
		}
		else {
			Window window = this.getWindow();
			window.setContentView(R.layout.selfbooklend);

			//change lang
			ImageView step4Img = (ImageView)findViewById(R.id.step4Img);
			SharedPreference localeCheck = new SharedPreference();
			String language = localeCheck.getSharedPreference(this, "languageType");
			// Only the step-4 image has an English variant here; any other language value keeps
			// the layout's default image.
			if (language.equals("en")) {
				step4Img.setImageResource(R.drawable.selflend_step4_eng);
			}

			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			LinearLayout whitePage = (LinearLayout)inflater.inflate(R.layout.whitepage_point, null);
			// The inflated whitePage layout is laid over the whole window, on top of the step
			// layout set above.
			window.addContentView(whitePage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Each visit to the screen starts with no pending result text.
		msg = "";
		GateConfirm();
	}



	/**
	 * Sends the gate-confirm request with the encoded user id, then sets up NFC. Both steps share
	 * one try block, so if the request throws, reader mode is never enabled on this resume and a
	 * gateCheckFail popup is shown instead.
	 */
	private void GateConfirm() {
		String gateConfirmUrl = ((LibtechGlobal)this.getApplication()).GLOBAL_CLICKER_URL + "/Clicker/KaistUserConfirmGate?userid=" + LCCommon.TxtEncodeer(LC.GetUserRead(this, "userid"));
		HttpClient CientGC = new DefaultHttpClient();
		HttpGet HGetGC = new HttpGet(gateConfirmUrl);
		HttpResponse responseGC = null;

		try {
			responseGC = CientGC.execute(HGetGC);
			HttpEntity entityGC = responseGC.getEntity();
	        if (entityGC != null) {
	        	// the response body is read and discarded
	        	convertStreamToString(entityGC.getContent());

	        }

            //NFC 태깅
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            // A device with no NFC adapter only gets a toast; one with NFC switched off gets a
            // dialog whose settings button opens the NFC settings screen, and coming back from
            // there resumes the activity, which calls GateConfirm again.
            if(nfcAdapter != null){
                if (!nfcAdapter.isEnabled()) {
                    ShowAlert = new NewClickerDialog.Builder(this).setTitle(R.string.nfcConnMsg)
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
                }
                else{

                    Bundle extras = new Bundle();
                    // Makes the reader check every 1000 ms that the tag is still in the field.
                    extras.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);

                    // Every listed technology is accepted, and the skip-NDEF flag delivers the tag
                    // without the platform first probing it for NDEF data. The callback runs on a
                    // thread other than the UI thread, so the dialogs it raises go through
                    // runOnUiThread or ShowPopup.
                    nfcAdapter.enableReaderMode(this, new NfcAdapter.ReaderCallback() {
                            @Override
                            public void onTagDiscovered(Tag tag) {
                                // RegNum is cleared for each new tag and the UID kept for the
                                // block commands the task sends later.
                                RegNum = "";
                                tagUid = tag.getId();
                                nfcvTag = NfcV.get(tag);

                                try {
                                    // The tag stays connected while the confirm dialog is open:
                                    // the lend button leaves it open for the task, and the cancel
                                    // button closes it.
                                    nfcvTag.connect();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            NewClickerDialog.Builder info = new NewClickerDialog.Builder(SelfBookLend.this);
                                            info.setTitle(R.string.requestLend)
                                                .setPositiveButton(R.string.lendTitle, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The null arguments are unused; the task works from
                                                        // the tagUid, nfcvTag and RegNum fields.
                                                        new NfcCirculationProcess().execute(null, null, null);
                                                    }
                                                })
                                                .setNegativeButton(R.string.cancelTitle, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            nfcvTag.close();
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                        ShowAlert.cancel();
                                                    }
                                                });

                                            ShowAlert = info.create();
                                            ShowAlert.show();
                                        }
                                    });

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    ShowPopup(LC.getLocaleStringResource(R.string.reTouchPhone, SelfBookLend.this));
                                }
                            }

                        }, NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F
                                | NfcAdapter.FLAG_READER_NFC_BARCODE | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, extras);
                }
            }
            else{
                LC.clickerToast(this, LC.getLocaleStringResource(R.string.reTaggingNfc, this));
            }
		}
		catch (Exception e)	{
			e.printStackTrace();
			ShowPopup(LC.getLocaleStringResource(R.string.gateCheckFail, SelfBookLend.this));
		}
	}

	/**
	 * Reads the stream line by line and joins the lines with no separator, so "a\nb" becomes "ab".
	 * A read error returns what was read so far, and the stream is closed either way.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Runs the lending steps off the UI thread: read the registration number, get an API key,
	 * check the loan info, and only then write to the tag and request the loan.
	 */
	private class NfcCirculationProcess extends AsyncTask<Tag, Void, Void>{
		@Override
		protected Void doInBackground(Tag... args){
			String regnum = GetRegNumFromNFC();
			// A blank number means the block reads failed or gave nothing; the handler then shows
			// whatever msg GetRegNumFromNFC set and closes the tag.
			if(LC.isNullOrWhiteSpace(regnum)){
				handler.sendEmptyMessage(0);
			}
			else{
                // Cleared so the blank check below reflects only this loan-info reply.
                msg = "";
        		String key = GetApiKey();
        		if(!LC.isNullOrWhiteSpace(key)){
        			// @1 takes the API key, @2 the stored user id passed through
        			// GetSpongeDecryptString and then TxtEncodeer, and @3 the RegNum field.
        			String strUrl = ((LibtechGlobal)SelfBookLend.this.getApplication()).GLOBAL_LIBRARY_URL +
        					  "/openAPI/rfidLoanBookInfoX.do?key=@1&argLibUserID=@2&argMNGID=0000ilips&argAcsNO=@3";
        			strUrl = strUrl.replace("@1", key);
        			strUrl = strUrl.replace("@2", LCCommon.TxtEncodeer(LC.GetSpongeDecryptString(LC.GetUserRead(SelfBookLend.this, "userid"))));
        			strUrl = strUrl.replace("@3", RegNum);
        			URL url;
        			try {
        				url = new URL(strUrl);
        				Document doc = null;
        				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        				DocumentBuilder db = dbf.newDocumentBuilder();
        				doc = db.parse(new InputSource(url.openStream()));
        				doc.getDocumentElement().normalize();
        				NodeList nodeList = doc.getElementsByTagName("resultSet");
        				// When the first resultSet's Message element has no text, msg stays blank
        				// and the loan goes ahead below; any Message text stops it and is shown as
        				// it stands. A reply with no resultSet gives notFindBook.
        				if(nodeList.getLength() > 0){
        					Element fstElmntProc = (Element)nodeList.item(0);
        					NodeList nameSuccess = fstElmntProc.getElementsByTagName("Success");
        					Element nameSuccessElement = (Element)nameSuccess.item(0);
        					nameSuccess = nameSuccessElement.getChildNodes();
        					String lendSuccess = nameSuccess.item(0).getNodeValue();

        					NodeList nameMessage = fstElmntProc.getElementsByTagName("Message");
        					if(nameMessage.item(0).getChildNodes().item(0) != null){
        						 msg = nameMessage.item(0).getChildNodes().item(0).getNodeValue();
        					}
        				}
        				else{
        					msg = LC.getLocaleStringResource(R.string.notFindBook, SelfBookLend.this);
        				}

        			} catch (MalformedURLException e) {
        				// MalformedURLException is caught ahead of IOException because it is a
        				// subclass of it; each of these failures sets lendStatusError.
        				msg = LC.getLocaleStringResource(R.string.lendStatusError, SelfBookLend.this);

        			} catch (ParserConfigurationException e) {
        				msg = LC.getLocaleStringResource(R.string.lendStatusError, SelfBookLend.this);

        			} catch (IOException e) {
        				msg = LC.getLocaleStringResource(R.string.lendStatusError, SelfBookLend.this);

        			} catch (SAXException e) {
        				msg = LC.getLocaleStringResource(R.string.lendStatusError, SelfBookLend.this);
        			}
        			// A blank msg is the only case that leads on to the tag write and the loan
        			// request.
        			if(LC.isNullOrWhiteSpace(msg)){
        				NfcWriteAFI(key);
        			}
        			else{
        				handler.sendEmptyMessage(0);
        			}
        		}
        		else{
        			// GetApiKey has told the user; the tag is closed
        			handler.sendEmptyMessage(0);
        		}
			}

			return null;
		}
	}

	/**
	 * The handler is created while the activity is constructed on the main thread, so
	 * handleMessage runs there; the Message itself is ignored and the text comes from the msg
	 * field.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			ShowMessage();
		}
	};

	public void ShowMessage() {

		// A blank msg shows no dialog, but the tag is still closed below.
		if(!LC.isNullOrWhiteSpace(msg)){
	        NewClickerDialog.Builder builder = new NewClickerDialog.Builder(this);
	        builder.setTitle(msg)
		        	.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
		        		@Override
		        		public void onClick(DialogInterface dialog, int which) {
		        			dialog.cancel();
		        		}
		        	});
			ShowAlert = builder.create();
			ShowAlert.show();
		}

		try {
			nfcvTag.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Sends a fixed command carrying the tag UID, closes the tag, then requests the loan with the
	 * same placeholders as the loan-info URL. A Success text equal to "true" in any letter case
	 * gives successLend, otherwise the reply's Message text is shown; no resultSet gives
	 * notFindBook. Parser errors give failLendProcess, while any IOException, including a bad URL
	 * or a failed tag command, gives failNfcTask, and the handler is signalled after each of
	 * these.
	 */
	private void NfcWriteAFI(String key){
		byte[] afi = { (byte)0x20, (byte)0x27, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte)0xC2 };
		try {
			// The UID's first 8 bytes overwrite the eight zero bytes at positions 2 to 9, between
			// the two leading bytes and the final one.
			System.arraycopy(tagUid, 0, afi, 2, 8);
            nfcvTag.transceive(afi);
            // The tag command is sent before the server loan request, and a failure of that
            // request does not undo it.
            nfcvTag.close();
			String strUrl = ((LibtechGlobal)SelfBookLend.this.getApplication()).GLOBAL_LIBRARY_URL +
					  "/openAPI/rfidLoanBookXII.do?key=@1&argLibUserID=@2&argMNGID=099000027&argAcsNO=@3";
			strUrl = strUrl.replace("@1", key);
			strUrl = strUrl.replace("@2", LCCommon.TxtEncodeer(LC.GetSpongeDecryptString(LC.GetUserRead(SelfBookLend.this, "userid"))));
			strUrl = strUrl.replace("@3", RegNum);
			URL url;
			try {
				url = new URL(strUrl);
				Document doc = null;
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				doc = db.parse(new InputSource(url.openStream()));
				doc.getDocumentElement().normalize();
				NodeList nodeList = doc.getElementsByTagName("resultSet");
				if(nodeList.getLength() > 0){
					Element fstElmntProc = (Element)nodeList.item(0);
					NodeList nameSuccess = fstElmntProc.getElementsByTagName("Success");
					Element nameSuccessElement = (Element)nameSuccess.item(0);
					nameSuccess = nameSuccessElement.getChildNodes();

			    	NodeList nameMessage = fstElmntProc.getElementsByTagName("Message");
					if(nameSuccess.item(0).getNodeValue().toLowerCase().equals("true")){
		    			msg = LC.getLocaleStringResource(R.string.successLend, SelfBookLend.this);
		    		}
		    		else{
		    			msg = nameMessage.item(0).getChildNodes().item(0).getNodeValue();
		    		}
				}
				else{
					msg = LC.getLocaleStringResource(R.string.notFindBook, SelfBookLend.this);
				}
			} catch (ParserConfigurationException e) {
				msg = LC.getLocaleStringResource(R.string.failLendProcess, SelfBookLend.this);
			} catch (SAXException e) {
				msg = LC.getLocaleStringResource(R.string.failLendProcess, SelfBookLend.this);
			}
		}
		catch (IOException e){
			msg = LC.getLocaleStringResource(R.string.failNfcTask, SelfBookLend.this);
		}

		handler.sendEmptyMessage(0);
	}


	// reads blocks 1 to 3 of the tag and joins them into the registration number
	public String GetRegNumFromNFC(){
		// The three commands differ only in their last byte, the block number 1, 2 or 3, with the
		// UID copied into bytes 2 to 9. Each reply becomes a String in the default charset and is
		// trimmed; replies reading "0000", "1234" and "5678" join to "000012345678", which the
		// strip below turns into "12345678".
		try {
			byte[] command = { (byte)0x20, (byte)0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte)0x01 };
			System.arraycopy(tagUid, 0, command, 2, 8);
			byte[] buf = nfcvTag.transceive(command);
			String RegNum1 = new String(buf);
			RegNum1 = RegNum1.trim();

			command = new byte[]{ (byte)0x20, (byte)0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte)0x02 };
			System.arraycopy(tagUid, 0, command, 2, 8);
			buf = nfcvTag.transceive(command);
			String RegNum2 = new String(buf);
			RegNum2 = RegNum2.trim();

			command = new byte[]{ (byte)0x20, (byte)0x20, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte)0x03 };
			System.arraycopy(tagUid, 0, command, 2, 8);
			buf = nfcvTag.transceive(command);
			String RegNum3 = new String(buf);
			RegNum3 = RegNum3.trim();

			RegNum = RegNum1 + RegNum2 + RegNum3;
		} catch (IOException e) {
			// If any of the three reads fails, the number is blank and msg asks the user to tag
			// again; the task then shows that message.
			RegNum = "";
            msg = LC.getLocaleStringResource(R.string.reTaggingNfc, SelfBookLend.this);
		}
		// Leading zeros are stripped only from a non-blank number; an all-zero number such as
		// "0000" becomes empty, which the task treats as a failed read.
		if(!LC.isNullOrWhiteSpace(RegNum)){
			RegNum = RegNum.replaceAll("^0+","");
		}
		return RegNum;
	}

	/**
	 * Asks outLoginCheck.do for a key, sending a fixed prefix followed by the first 12 characters
	 * of GetNowTime, and returns the text of the first KEY inside the first DATA element. A reply
	 * with no DATA element, or a parse or I/O failure, shows apiKeyError and returns an empty
	 * string.
	 */
	public String GetApiKey(){
		String result = "";
		String LOGINAPIKEY = "app<>";
		try {
			String strKey = LOGINAPIKEY + LC.GetNowTime().substring(0,12);
			String strUrl = ((LibtechGlobal)SelfBookLend.this.getApplication()).GLOBAL_LIBRARY_URL + "/openAPI/outLoginCheck.do?key=" + strKey;
			URL url = new URL(strUrl);
			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new InputSource(url.openStream()));
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("DATA");
			if(nodeList.getLength() > 0){
				Element fstElmntProc = (Element)nodeList.item(0);
				NodeList nameKey = fstElmntProc.getElementsByTagName("KEY");
				result = nameKey.item(0).getChildNodes().item(0).getNodeValue();
			}
			else{
				ShowPopup(LC.getLocaleStringResource(R.string.apiKeyError, SelfBookLend.this));
			}
		} catch (ParserConfigurationException e) {
			ShowPopup(LC.getLocaleStringResource(R.string.apiKeyError, SelfBookLend.this));
		} catch (IOException e) {
			ShowPopup(LC.getLocaleStringResource(R.string.apiKeyError, SelfBookLend.this));
		} catch (SAXException e) {
			ShowPopup(LC.getLocaleStringResource(R.string.apiKeyError, SelfBookLend.this));
		}

		return result;
	}

	/**
	 * The confirm button cancels ShowAlert as it stands at click time, which is this popup unless
	 * another dialog has been created since.
	 */
	public void ShowPopup(final String message) {
		// the tag callback and the lending task call this off the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        NewClickerDialog.Builder info = new NewClickerDialog.Builder(SelfBookLend.this);
		        info.setTitle(message)
			        	.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			        		@Override
			        		public void onClick(DialogInterface dialog, int which) {
			        			ShowAlert.cancel();
			        		}
			        	});
				ShowAlert = info.create();
				ShowAlert.show();
			}
		});
	}

	public void topFooterMenuClickEvent(View v){
		LC.topFooterMenuClickEvent(v);
	}

    /**
     * Turning reader mode off here pairs with GateConfirm turning it on in onResume, so tags reach
     * the callback only while the screen is in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null)
            nfcAdapter.disableReaderMode(this);
    }


    /**
     * Hex digit table indexed by a nibble value from 0 to 15.
     */
    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Turns each byte into two uppercase hex digits, high nibble first. Masking with 0xFF keeps
     * negative bytes positive, so (byte)0xFF becomes 255 and gives "FF", and 0x0A gives "0A"; an
     * empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
