/*
 * Starts QnAChatBot when launched with a searchpoint extra equal to lccommon.TypeQna; a blank or
 * different extra starts nothing.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BlankActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        LCCommon lccommon = new LCCommon();
        Intent intent	=	getIntent();
        if(intent != null){
   		 // isNullOrWhiteSpace screens out a missing extra, so the equals call below never runs on
   		 // null.
   		 if(!	lccommon.isNullOrWhiteSpace( intent.getStringExtra("searchpoint"))){
     		 String value = intent.getStringExtra("searchpoint");
     		 if(value.equals(lccommon.TypeQna)){
     			 Intent i=new Intent(BlankActivity.this,QnAChatBot.class);
     			 startActivity(i);
     		 }
   		  }
         }
    }
    
}
