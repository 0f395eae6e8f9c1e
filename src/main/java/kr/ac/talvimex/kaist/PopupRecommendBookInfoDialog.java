/*
 * Shows one randomly chosen recommended book in a dialog, after logging that the popup opened.
 * onCreate relaxes the StrictMode thread policy and lets the window appear over the lock screen
 * when the screen is off. It then registers itself in ClickerMain.actList and calls InsertLogData
 * with type "11". InsertLogData posts the user id and type to the clicker server and, when the
 * reply has a body, calls GetBookData. GetBookData fetches an XML list of books, picks one entry
 * and builds a BookInformationDialog from it. Caught exceptions, an empty list and each dialog
 * button all end in finish.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.StrictMode;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PopupRecommendBookInfoDialog extends Activity {
    LCCommon LC = new LCCommon();
    SharedPreference share = new SharedPreference();

    String xmlCode = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Permits every operation on the UI thread, network access included. InsertLogData and
        // GetBookData make synchronous HTTP requests from onCreate, which Android would otherwise
        // reject with NetworkOnMainThreadException.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // PowerManager.isScreenOn is deprecated, which is why the warning is suppressed here.
        @SuppressWarnings("deprecation")
        boolean isScreenOn = pm.isScreenOn();


        // Only when the screen is off, the window is flagged to dismiss a non-secure keyguard,
        // show above the lock screen and turn the screen on, so the popup is seen at once.
        if(!isScreenOn){
            getWindow().addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // requestWindowFeature must come before any content is set, and this class sets none
        // before this point.
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        // Adds this activity to the shared list and gives LC that same list object.
        ClickerMain.actList.add(this);
        LC.actLists = ClickerMain.actList;
        // Starts the log-then-show chain straight from onCreate; the "11" type code is sent
        // unchanged.
        InsertLogData("11");
    }

    public void InsertLogData(String type)
    {
        try
        {
            HttpClient httpClient = new DefaultHttpClient();
            // The endpoint is built from the application's GLOBAL_CLICKER_URL, so the application
            // must be a LibtechGlobal; a failed cast lands in the catch below and finishes the
            // activity.
            HttpPost httpPost = new HttpPost(((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL + "/Clicker/InsertBeaconPopupTime");

            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            // Both values are sent as UTF-8 text parts of a browser-compatible multipart body, and
            // the user id is read through LC.GetUserRead.
            reqEntity.addPart("userid", new StringBody(LC.GetUserRead(this, "userid"), Charset.forName("UTF-8")));
            reqEntity.addPart("type", new StringBody(type, Charset.forName("UTF-8")));

            httpPost.setEntity(reqEntity);
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();
            // The response body is only logged. Whether a body exists decides if the book data is
            // fetched at all.
            if (resEntity != null)
            {
                Log.i("RESPONSE",EntityUtils.toString(resEntity));
                // GetBookData runs inside this try block, so any runtime exception it throws also
                // reaches the catch below and finishes the activity.
                GetBookData();
            }
            // Reached only after GetBookData has returned and its dialog has been shown.
            httpClient.getConnectionManager().shutdown();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            finish();
        }
    }


    public void GetBookData()
    {
        // Requests the books with strType=LendDepart for the encoded user id. The reply is read
        // through a plain URL stream, separate from the HttpClient used for logging.
        String requestURl = ((LibtechGlobal) getApplication()).GLOBAL_CLICKER_URL + "/Clicker/GetBookData?strType=LendDepart&userid=" + LCCommon.TxtEncodeer(LC.GetUserRead(this, "userid"));

        try
        {
            URL url = new URL(requestURl);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputStream in = url.openStream();
            Document doc = db.parse(new InputSource(in));
            in.close();
            // normalize merges adjacent text nodes, so the later item(0) reads on child nodes get
            // an element's whole text.
            doc.getDocumentElement().normalize();

            // Each libtech element is one book. With none, the else branch shows a toast and
            // closes.
            NodeList nodeList = doc.getElementsByTagName("libtech");

            int iCount = nodeList.getLength();
            if(iCount > 0)
            {
                // pick one recommended book at random
                int idx = (int)(Math.random() * iCount);

                // Math.random is in [0, 1), so idx runs from 0 to iCount - 1. For example, with 3
                // books and 0.7, 0.7 * 3 = 2.1 truncates to 2, the third element.
                Element nodeListElement = (Element) nodeList.item(idx);

                // Only the first TITLE, AUTHOR, PUBLISHER and strimageUrl element of the chosen
                // book is read.
                NodeList titleNL = nodeListElement.getElementsByTagName("TITLE");
                Element titleElement = (Element) titleNL.item(0);
                NodeList title = titleElement.getChildNodes();

                NodeList authorList = nodeListElement.getElementsByTagName("AUTHOR");
                NodeList publisherList = nodeListElement.getElementsByTagName("PUBLISHER");
                NodeList strimageUrlList = nodeListElement.getElementsByTagName("strimageUrl");
                NodeList locationNameList = nodeListElement.getElementsByTagName("LOCATION_NAME");

                // An empty strimageUrl element has no child text node, so item(0) is null and the
                // else branch passes an empty image URL instead. The two branches differ only in
                // that argument.
                if(strimageUrlList.item(0).getChildNodes().item(0) != null)
                {
                    new BookInformationDialog.Builder(this).setTitle("추천도서")
                            .setNeutralButton("오늘 그만 보기", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Stores the first eight characters of LC.GetNowTime under
                                    // StopRecommendBookToday, then closes.
                                    share.putSharedPreference(PopupRecommendBookInfoDialog.this, "StopRecommendBookToday", LC.GetNowTime().substring(0, 8));
                                    finish();
                                }
                            }).setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton){
                            finish();
                        }
                    }).setBookInfo(title.item(0).getNodeValue(),
                            authorList.item(0).getChildNodes().item(0).getNodeValue(),
                            publisherList.item(0).getChildNodes().item(0).getNodeValue(),
                            strimageUrlList.item(0).getChildNodes().item(0).getNodeValue(),
                            "")
                            .create().show();
                }
                else
                {

                    new BookInformationDialog.Builder(this).setTitle("추천도서")
                            .setNeutralButton("오늘 그만 보기", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    share.putSharedPreference(PopupRecommendBookInfoDialog.this, "StopRecommendBookToday", LC.GetNowTime().substring(0, 8));
                                    finish();
                                }
                            }).setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    }).setBookInfo(title.item(0).getNodeValue(),
                            authorList.item(0).getChildNodes().item(0).getNodeValue(),
                            publisherList.item(0).getChildNodes().item(0).getNodeValue(),
                            "",
                            "")
                            .create().show();

                }
            }
            else
            {
                // No book entries: the user is told so and the activity closes.
                LC.clickerToast(PopupRecommendBookInfoDialog.this, "추천도서 정보가 없습니다.");
                finish();
            }

        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            finish();
        }
        catch (ParserConfigurationException e)
        {
            e.printStackTrace();
            finish();
        }
        catch (SAXException e)
        {
            e.printStackTrace();
            finish();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            finish();
        }
    }
}
