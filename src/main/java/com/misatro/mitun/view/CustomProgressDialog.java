/*
 * A dialog built from a themed layout whose image spins without end. createDialog sets the content
 * view, and the animation later looks up the image in it by id.
 */
package com.misatro.mitun.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.misatro.mitun.R;

/**
 * 全局加载对话框：居中的旋转圆环。
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context, boolean cancelable) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.custom_progress_dialog);
		dialog.setCancelable(cancelable);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return dialog;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Each time the dialog starts, a new one-second linear rotation about the image's centre
		// begins, so showing the dialog again restarts the spin.
		onWindowFocusChanged();
	}

	/** 重新开始旋转动画 */
	public void onWindowFocusChanged() {
		RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setInterpolator(new LinearInterpolator());
		findViewById(R.id.custom_progress_dialog_img).startAnimation(rotate);
	}
}
