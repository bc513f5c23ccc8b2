/*
 * Shows one message's title and body, taken from the "title" and "msg" intent extras, under an
 * orange bar.
 */
package com.misatro.mitun.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.misatro.mitun.R;

/**
 * 消息详情界面
 * 
 */
public class MessageActivity extends BaseActivity {

	//消息
	private TextView msgTV;
	//标题
	private TextView titleTV;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		setBarTitle("消息详情");
		setBarColor(getResources().getColor(R.color.orange));
		// The text comes only from the intent; nothing is loaded or fetched here.
		msgTV=(TextView)findViewById(R.id.message_msg);
		titleTV=(TextView)findViewById(R.id.message_title);
		//获取传过来的要显示的消息
		String msg=getIntent().getStringExtra("msg");
		//获取标题
		String title=getIntent().getStringExtra("title");
		//设置标题
		titleTV.setText(title);
		//设置显示的消息
		msgTV.setText(msg);
	}

}
