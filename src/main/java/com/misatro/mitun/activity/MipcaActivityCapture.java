package com.misatro.mitun.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.misatro.mitun.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * 二维码扫描: takes a picture (the camera's "data" bitmap) and decodes the QR code in it. Finishes with
 * RESULT_OK and the text as "result"; stays (button to retry) when no code is found.
 */
public class MipcaActivityCapture extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		setBarTitle("扫一扫");
		setBarColor(getResources().getColor(R.color.orange));
		if (savedInstanceState == null) {
			takePicture(null);
		}
	}

	public void takePicture(View v) {
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != 1 || resultCode != RESULT_OK) {
			return;
		}
		Bitmap bitmap = data == null ? null : (Bitmap) data.getParcelableExtra("data");
		String text = bitmap == null ? null : decode(bitmap);
		if (text == null) {
			Toast.makeText(this, "未识别到二维码，请重新拍摄", Toast.LENGTH_SHORT).show();
		} else {
			Intent result = new Intent();
			result.putExtra("result", text);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	/** The text of the QR code in the picture, or null when none is found. */
	private static String decode(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints).getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
