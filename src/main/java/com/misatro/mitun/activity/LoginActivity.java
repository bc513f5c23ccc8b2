/*
 * Login form that checks the account and password on the device and then asks the in-app service
 * to log in by broadcast, not by calling it directly. The reply comes back as a broadcast on the
 * receiver registered in onCreate. The receiver closes the progress dialog and either finishes on
 * success or shows a busy message. It is unregistered in onDestroy.
 */
package com.misatro.mitun.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.CheckTextUtil;
import com.misatro.mitun.view.NoDoubleClickListener;

/**
 * 登录
 *
 */
public class LoginActivity extends BaseActivity
{

	private Button doLogin;
	private TextView forgetPW;
	private Button loginText;
	private EditText etPhone, etPassword;
	private RelativeLayout parent_layout;
	private ImageView logo;//图片
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		 
		//设置标题
		setBarTitle("登录");
		//设置状态栏颜色
		setBarColor(getResources().getColor(R.color.orange_hover));
		//广播
		receiver = new LoginBroadcastReceiver();
		// Only these two actions reach the receiver, and the permission argument limits which
		// senders it accepts.
		IntentFilter filter = new IntentFilter();
		filter.addAction("action_activity_login_succeed");
		filter.addAction("action_activity_network_error");
		registerReceiver(receiver, filter, MainService.BROADCAST_PERMISSION, null);
		setView();
	}
	/**
	 * 初始化界面
	 */
	public void setView(){
		parent_layout=(RelativeLayout)findViewById(R.id.parent_layout);
		etPhone = (EditText) findViewById(R.id.login_account);
		etPassword = (EditText) findViewById(R.id.login_password);
		doLogin = (Button) findViewById(R.id.login_btn_dologin);
		loginText = (Button) findViewById(R.id.login_register);
		forgetPW = (TextView) findViewById(R.id.login_forgetPassword);
		logo= (ImageView) findViewById(R.id.login_imge);
		logo.setBackgroundResource(R.drawable.logo);
		parent_layout.setBackgroundColor(getResources().getColor(R.color.orange));
		// Tapping the background hides the soft keyboard.
		parent_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
		        imm.hideSoftInputFromWindow(view.getWindowToken(),0); //强制隐藏键盘  
			}
		});
		// 跳转到忘记密码
		forgetPW.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,ForgetPwdAct.class);
				startActivity(intent);
			}
		});
		// 跳转到注册
		loginText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,RegisterActivity.class);
				startActivity(intent);
			}
		});
		// 登录
		doLogin.setOnClickListener(new NoDoubleClickListener() {

			// NoDoubleClickListener filters out a quick second tap, so one press sends one login
			// broadcast.
			@Override
			public void onNoDoubleClick(View v)
			{
				// The checks run in order: both fields must be non-empty, the account must pass
				// the phone or WX account check, and the password must pass checkPassword. Each
				// failure shows its own toast.
				String phone = etPhone.getText().toString();
				String password = etPassword.getText().toString();
				// 检查是否输入用户名
				if (!"".equals(phone) && !"".equals(password)){
				// 检查输入是否正确
				if (CheckTextUtil.checkPhone(phone)||CheckTextUtil.checkWXAccount(phone)){
					// 检查密码是否正确
					if (CheckTextUtil.checkPassword(password))
					{
						showPro(LoginActivity.this, true);
						// 发送广播
						Intent intent = new Intent("action_service_login");
						// The account goes out under "account" whichever format it matched.
						intent.putExtra("account",phone);
						intent.putExtra("pwd",password);
						// setPackage limits delivery to receivers in this app.
						intent.setPackage(getPackageName());
						sendBroadcast(intent);
					} else
						showToast(LoginActivity.this, "密码只限于6位,无特殊符号!");
				} else
				showToast(LoginActivity.this, "账户有误,请重新输入!");
						
				}
				else
					showToast(LoginActivity.this, "请输入用户名或者密码!");

			}
		});
	}

	private class LoginBroadcastReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any reply closes the progress dialog, including a failed login that leaves the
			// screen open.
			stopPro();
			String action = intent.getAction();
			if("action_activity_login_succeed".equals(action)){
				// The screen closes only when "state" is true; a missing extra counts as false.
				boolean state = intent.getBooleanExtra("state", false);
				if(state)
					finish();
			}
			else if("action_activity_network_error".equals(action))
			{
					showToast(LoginActivity.this, "服务器繁忙，请稍后重试...");
			}
		}
	}

	/* 广播 */
	private LoginBroadcastReceiver receiver;

	@Override
	protected void onDestroy()
	{
		// receiver is set in onCreate, so the null check only matters if creation stopped before
		// that.
		super.onDestroy();
		// 注销广播
		if (receiver != null)
			unregisterReceiver(receiver);
	}
}
