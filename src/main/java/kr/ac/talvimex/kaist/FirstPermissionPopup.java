/*
 * Shows a permission guide dialog at startup. When its OK text is tapped, it checks a phone
 * permission and a location permission chosen by Android version. If both are already held, GoMain
 * opens LoginPage and finishes. Otherwise the system request with code 1000 comes back to
 * onRequestPermissionsResult, which opens LoginPage on success or shows a toast and finishes.
 */
package kr.ac.talvimex.kaist;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class FirstPermissionPopup extends Activity {
    LCCommon LC = new LCCommon();
    SharedPreference share = new SharedPreference();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        ClickerMain.actList.add(this);
        LC.actLists = ClickerMain.actList;

        View layout = View.inflate(this, R.layout.permission_guide, null);
        AlertDialog show = new AlertDialog.Builder(this).show();
        // green with zero alpha, i.e. fully transparent
        show.getWindow().setBackgroundDrawable(new ColorDrawable(0x0000FF00));
        show.setContentView(layout);

        // 레이아웃 셋팅
        TextView okText = (TextView) layout.findViewById(R.id.okTextview);

        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckPermission();
            }
        });
    }

    public void CheckPermission(){

        // Above Android 10 the pair is READ_PHONE_NUMBERS with fine location; on 10 it is
        // READ_PHONE_STATE with fine location; below 10 it is READ_PHONE_STATE with coarse
        // location. The checks compare against PERMISSION_DENIED, so any other result counts as
        // held.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.Q){
            if(checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_DENIED && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED) {
                GoMain();
            }else {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_NUMBERS,Manifest.permission.ACCESS_FINE_LOCATION}, 1000);

            }
        }else if(Build.VERSION.SDK_INT==Build.VERSION_CODES.Q){
            if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_DENIED && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_DENIED) {
                GoMain();
            }else {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.ACCESS_FINE_LOCATION}, 1000);

            }
        }else {
            if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_DENIED && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_DENIED) {
                GoMain();
            }else {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.ACCESS_COARSE_LOCATION}, 1000);

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // allGranted starts as null, so an empty permissions array, as when the request is
        // cancelled, leaves it null and ends in the denial path.
        Boolean allGranted = null;
        String permission_name = "";
        if(requestCode == 1000){
            for(int i=0;i<permissions.length;i++){
                // If the first result is not granted, the entry is marked false and
                // permission_name stays empty, so the generic message is shown.
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                    if(checkSelfPermission(permissions[i]) == PackageManager.PERMISSION_GRANTED){
                        if(allGranted==null||!allGranted){
                            allGranted = true;
                        }
                    }else{
                        permission_name = permissions[i];
                        allGranted = false;
                    }
                }else{
                    allGranted = false;
                }
            }
            if(allGranted != null && allGranted){
                // Unlike GoMain, this path opens LoginPage without finishing the popup.
                startActivity(new Intent(this, LoginPage.class));
            }else{
                // Names are compared in lower case, so a denial of either ACCESS_FINE_LOCATION or
                // ACCESS_COARSE_LOCATION picks the location message.
                if(permission_name.toLowerCase().contains("location")){

                    LC.clickerToast(this, "비콘을 사용하기 위해선 위치 권한을 허용하셔야 합니다.\n 앱을 다시 실행한 후, 위치 권한을 허용해주시기 바랍니다.");

                }else{
                    LC.clickerToast(this, "필수 권한을 허용하지 않았습니다.");
                }
                finish();

            }
        }

    }

    /**
     * Used when both permissions are already held: opens LoginPage and removes this popup from the
     * back stack.
     */
    public void GoMain(){
        startActivity(new Intent(this, LoginPage.class));
        finish();
    }
}
