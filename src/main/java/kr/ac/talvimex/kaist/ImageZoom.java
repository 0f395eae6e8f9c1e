/*
 * Shows the text in the barcodeID extra as a 600 by 600 QR code, drawn with
 * NativeIDcard.encodeAsBitmap. If encoding throws WriterException, the image stays empty and a
 * toast asks the user to try again.
 */
package kr.ac.talvimex.kaist;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

public class ImageZoom extends Activity {
	LCCommon LC = new LCCommon();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LC.MenuSetting(this);
		ClickerMain.actList.add(this);
		LC.actLists = ClickerMain.actList;

		ImageView zoomImg = (ImageView) findViewById(R.id.zoomImg);
		try {
			zoomImg.setImageBitmap(NativeIDcard.encodeAsBitmap(getIntent().getStringExtra("barcodeID"), BarcodeFormat.QR_CODE, 600, 600));
		} catch (WriterException e) {
			LC.clickerToast(this, "QR코드를 생성하는데 오류가 발생하였습니다. 다시 시도하시기 바랍니다.");
		}
	}
}
