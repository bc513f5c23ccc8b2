/*
 * Entry screen that, on the first run, shows a three-image swipe guide, and on later runs shows a
 * fading splash image before MainActivity. A shared-preferences flag picks the path and is cleared
 * at once. The guide pager sends a message through a handler; message 1 opens the city list with
 * isFirst. On the splash, the optional left and right buttons set toAction and open a web page.
 * toAction stops the jump when the fade ends, and onResume sends the user to MainActivity on
 * return.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.adapter.LaunchPagerAdapter;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.Bimp;

import java.io.File;

/**
 * 首次使用界面
 */
public class LaunchActivity extends BaseActivity {

	//图片集
	private int[] ids = { R.drawable.wellcome01,
			R.drawable.wellcome02, R.drawable.wellcome03 };
	/**
	 * Set when a splash button is tapped; it stops the jump at the end of the animation, and
	 * onResume uses it to go on to MainActivity after the web page closes.
	 */
	private boolean toAction;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//去标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		//检测是否第一次使用
		//获取SharedPereference的存储数据
		Boolean user_first= getSharedPreferences("LAUNCH", MODE_PRIVATE).getBoolean("FIRST", true);  
		//第一次使用应用
		getSharedPreferences("LAUNCH", MODE_PRIVATE).edit().putBoolean("FIRST", false).apply();  
		// The flag is read before it is written as false, so only the first launch after the
		// preferences are created gets the guide.
		if(user_first){//第一次
			ShowViewpager();
			
		}else{//不是第一次
			showScreen();
		}
		
	}
	
	/**
	 * 第一次使用应用，显示viewpager进行引导
	 */
	private void ShowViewpager(){
		setContentView(R.layout.launch_viewpager);
		ViewPager vp = (ViewPager) findViewById(R.id.launch_viewpager);
		//图片数组
		ImageView[] imgs = new ImageView[ids.length];
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
		for (int i = 0; i < imgs.length;i++) {
			imgs[i] = new ImageView(this);
			imgs[i].setLayoutParams(params);
			//载入图片
			imgs[i].setImageBitmap(Bimp.readBitMap(this, ids[i]));	
		}
		
		// The pager adapter gets this handler so that the guide pages can post the message that
		// handleMessage acts on.
		Handler handler = new IncomingHandler(this);
		LaunchPagerAdapter vpAdapter = new LaunchPagerAdapter(imgs, handler);
		vp.setAdapter(vpAdapter);
		
	}
	
	@Override
	protected void handleMessage(Message msg) {
		// Messages that arrive while the activity is finishing are ignored, so the next screen is
		// not opened twice.
		if(!isFinishing()){
			switch (msg.what) {
			//启动第一个界面
			case 1:
				Intent intent = new Intent(LaunchActivity.this,
						CitySortListActivity.class);
				intent.putExtra("isFirst", true);
				startActivity(intent);
				finish();
				break;
			}
		}
	}
	
	 public boolean onKeyDown(int keyCode, KeyEvent event) {  
	        // Back is consumed on both the guide and the splash, so the user cannot leave from
	        // here.
	        if (keyCode == KeyEvent.KEYCODE_BACK) {  
	            return true;  
	        }  
	        return super.onKeyDown(keyCode, event);  
	    }  
	
	
	/**
	 * 显示启动界面
	 */
	private void showScreen(){
		//假的启动界面
		setContentView(R.layout.launch_screen);
		ImageView launchImg = (ImageView)findViewById(R.id.launch_img);
		// A downloaded launch.jpg in MainService.codeTempFile takes priority over the bundled
		// launch2 drawable.
		File launchImgFile=new File(MainService.codeTempFile,"launch.jpg");
		if(launchImgFile.exists()){
			launchImg.setImageBitmap(Bimp.getSmallBitmap(launchImgFile.getAbsolutePath()));
		}else
			launchImg.setImageBitmap(Bimp.readBitMap(this, R.drawable.launch2));
        // The image fades from 30% to full opacity over 1.5 seconds, and the end of that fade
        // opens MainActivity.
        AlphaAnimation aa = new AlphaAnimation(0.3f, 1.0f);  
        aa.setDuration(1500);  
        launchImg.startAnimation(aa);  
        aa.setAnimationListener(new Animation.AnimationListener() {  
            @Override  
            public void onAnimationEnd(Animation arg0) {  
                // After a button tap the web page is in front, so the splash does not jump;
                // onResume takes over when the user comes back.
                if (toAction) return;
                Intent intent = new Intent(LaunchActivity.this,MainActivity.class);  
                startActivity(intent);  
                finish();  
            }  
            @Override  
            public void onAnimationRepeat(Animation animation) {  
            }  
            @Override  
            public void onAnimationStart(Animation animation) {  
            }  
        });  
		// The left and right buttons come from MainService values; type 1 or 2 tells
		// WebActionActivity which side was tapped.
		showAction(R.id.launch_left, MainService.SHOW_LEFT, MainService.TITLE_LEFT, 1);
		showAction(R.id.launch_right, MainService.SHOW_RIGHT, MainService.TITLE_RIGHT, 2);
	}

	/** 启动页左右按钮(更新XML的showLeft/leftTitle/actionLeft...): 打开网页列表, 回来后进主界面 */
	private void showAction(int id, boolean show, String title, final int type) {
		TextView btn = (TextView) findViewById(id);
		btn.setVisibility(show ? View.VISIBLE : View.GONE);
		btn.setText(title);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toAction = true;
				startActivity(new Intent(LaunchActivity.this, WebActionActivity.class).putExtra("type", type));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On a normal first start toAction is false, so this only acts when the user returns from
		// WebActionActivity.
		if (toAction) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
	}

}
