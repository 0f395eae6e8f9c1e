/*
 * Shows the push-registration dialog that matches an action string, and turns push delivery on or
 * off through MyFirebaseInstanceIDService. PushCheck picks a dialog for "new", "add" or "cancle".
 * Each button calls PushService with its on/off value, then StartMainPage to open ClickerMain.
 * "hide" unregisters at once with no dialog and no navigation, and any other action does nothing.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

public class PushMsgCheck {

    public Activity LoginActivity;
    LCCommon LC = new LCCommon();
    SharedPreference share = new SharedPreference();


    public void PushCheck(final Activity LoginActivity, String action){

        // The activity is kept in a field so the anonymous button listeners can reach it through
        // PushMsgCheck.this.
        this.LoginActivity = LoginActivity;
        NewClickerDialog.Builder pushDialog = new NewClickerDialog.Builder(LoginActivity);

        // "new" offers both choices: cancel unregisters and confirm registers. Either way the main
        // page opens next.
        if(action.equals("new")){

            pushDialog.SetCenterText(true).setTitle(R.string.registerPush).
            setNegativeButton(R.string.cancelTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                PushService(PushMsgCheck.this.LoginActivity,false);
                StartMainPage(PushMsgCheck.this.LoginActivity);
            }
        }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton){
                PushService(PushMsgCheck.this.LoginActivity,true);
                StartMainPage(PushMsgCheck.this.LoginActivity);
            }
             });
            pushDialog.create().show();

        }else if(action.equals("add")){

            // "add" has only a confirm button, which registers and opens the main page.
            pushDialog.SetCenterText(true).setTitle(R.string.setupPush).
            setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton){
                PushService(PushMsgCheck.this.LoginActivity,true);
                StartMainPage(PushMsgCheck.this.LoginActivity);
            }
        });
            pushDialog.create().show();

        }else if(action.equals("cancle")){
        // The title here is fixed text rather than a string resource. Confirming still unregisters
        // before opening the main page.
        pushDialog.SetCenterText(true).setTitle("PUSH 서비스가 해제되었습니다.").
        setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton){
                PushService(PushMsgCheck.this.LoginActivity,false);
                StartMainPage(PushMsgCheck.this.LoginActivity);

            }
        });

        pushDialog.create().show();
        }else if(action.equals("hide")){
            PushService(LoginActivity, false);
        }
    }

    public void StartMainPage( Activity LoginActivity )
    {
            Intent intentApp = new Intent(LoginActivity, ClickerMain.class);
            // ClickerMain is started from whichever activity was passed in, as a new task.
            intentApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            LoginActivity.startActivity(intentApp);
    }

    /**
     * PushCheck is a boxed Boolean, so null would throw on unboxing. A new service object is made
     * on each call.
     */
    public void PushService(Activity LoginActivity, Boolean PushCheck){
        MyFirebaseInstanceIDService firebaseIDService = new MyFirebaseInstanceIDService();
            if(PushCheck){
                firebaseIDService.sendRegistrationToServer();

            }else{
                // Unregistration is sent with an empty string argument.
                firebaseIDService.sendUnRegistrationToServer("");
            }
    }
}
