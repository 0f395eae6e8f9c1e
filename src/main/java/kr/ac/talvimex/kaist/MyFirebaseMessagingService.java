/*
 * Turns each incoming Firebase data message into a system notification. onMessageReceived reads
 * the "title" and "body" fields and passes them to sendNotification. That method picks the
 * activity the notification opens and strips HTML from the body for the text. When the body
 * contains a .jpg or .png image tag, it downloads the image with getBitmap and shows it in
 * big-picture style. On Android O and later the notification goes to the "channel-01" channel.
 */
package kr.ac.talvimex.kaist;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Map<String, String> data = message.getData();
        String title = data.get("title");
        String bodyMsg = data.get("body");
        sendNotification(title, bodyMsg);
    }

    private void sendNotification(String title, String bodyMsg) {

        LCCommon LC = new LCCommon();

        SharedPreference prefs = new SharedPreference();
        // Branches are tried in order. A recommendation keyword in the title or body opens the
        // popup, but only when userSsoId is stored and the stop-today preference differs from the
        // first eight characters of LC.GetNowTime(). Otherwise a title containing "Q&A" opens
        // Chatting, and anything else opens MyPushList.
        Intent intent;
        //도서 추천 알림은 로그인되어 있을 때만 추천 도서 팝업으로 연결 ('오늘 그만 보기'를 누른 날은 메시지함으로)
        if( title!=null && (title.contains("추천") || bodyMsg.contains("추천"))
                && !LC.isNullOrWhiteSpace(LC.GetContextUserRead(MyFirebaseMessagingService.this,"userSsoId"))
                && !prefs.getSharedPreference(this, "StopRecommendBookToday").equals(LC.GetNowTime().substring(0, 8)) ){
            intent = new Intent(this, PopupRecommendBookInfoDialog.class);
        }
        else if(title!=null && title.contains("Q&A")){
            intent = new Intent(this, Chatting.class);
            // Everything after the first comma becomes chatCode, with all commas removed, and the
            // title keeps only the part before it. For example, "Q&A,123" gives chatCode "123" and
            // title "Q&A". With no comma, or a comma at index 0, chatCode stays empty.
            int pos = title.indexOf(",");
            String chatCode = "";
            if(pos>0) {
                chatCode = title.substring(pos, title.length()).replace(",", "");
                title =title.substring(0, pos);
            }
            intent.putExtra("chatCode", chatCode);
        }
        else{
            intent = new Intent(this, MyPushList.class);
        }


        // setFlags replaces any earlier flags; with CLEAR_TOP, a running instance of the target
        // activity has the activities above it cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            notificationManager.createNotificationChannel(
                    new NotificationChannel("channel-01", "도서관 알림메시지", NotificationManager.IMPORTANCE_HIGH));
        }

        // The current time in milliseconds, cut to int, serves as the request code, so this
        // PendingIntent differs from those of earlier notifications with other codes.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            builder = new Notification.Builder(this, "channel-01");
        }
        else
        {
            builder = new Notification.Builder(this);
        }

        String image_tag = bodyMsg;
        if(image_tag.contains("img src") && (image_tag.contains(".jpg") || image_tag.contains(".png")))
        {
            // Example: for a body holding <img src="/f/a.jpg">, the start skips the nine
            // characters of img src=" and the end falls just past .jpg. That gives /f/a.jpg, which
            // is then prefixed with GLOBAL_CLICKER_URL. When both extensions appear, the .jpg
            // position is used.
            image_tag = image_tag.substring(image_tag.indexOf("img src") + 9, image_tag.contains(".jpg") ? image_tag.indexOf(".jpg") + 4 : image_tag.indexOf(".png")+4);
            image_tag = ((LibtechGlobal) this.getApplication()).GLOBAL_CLICKER_URL + image_tag;
        }
        else
            image_tag = "";
        String convertmsg;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            convertmsg = Html.fromHtml(bodyMsg,Html.FROM_HTML_MODE_LEGACY).toString();
        }
        else
        {
            convertmsg = Html.fromHtml(bodyMsg).toString();
        }

        convertmsg = convertmsg.replace("\uFFFC",""); // img가 알수없는 문자로 변형됨.. 그래서 뺌..

        // Big-picture style is used only when an image URL was extracted; a failed download passes
        // a null bitmap.
        if (!LC.isNullOrWhiteSpace(image_tag))
        {
            NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle().bigPicture(getBitmap(image_tag));

            builder.setContentTitle(title)
                    .setContentText(convertmsg)
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.icon)
                    .setContentIntent(pendingIntent)
                    .setStyle(new Notification.BigPictureStyle().bigPicture(getBitmap(image_tag)));
        }
        else
        {
            builder.setContentTitle(title).setContentText(convertmsg).setAutoCancel(true).setSmallIcon(R.mipmap.icon).setContentIntent(pendingIntent);
        }

        Notification notification = builder.build();

        // The id is a random value from 0 to 199; a repeated id replaces the notification already
        // shown under it.
        notificationManager.notify((int) (Math.random() * 200), notification);

    }
    /**
     * Returns null on any exception. The connection is closed in finally, after decodeStream has
     * read the stream.
     */
    private Bitmap getBitmap(String url){
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try{
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true);
            conn.connect();
            bitmap = BitmapFactory.decodeStream(conn.getInputStream());
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }finally{
            if(conn != null) conn.disconnect();
        }
        return bitmap;
    }

}
