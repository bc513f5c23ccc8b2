/*
 * Shows the details of one store message passed in the "adv" Intent extra: its title, content,
 * creation time and image. Tapping the store area opens StoreActivity for the message's supplier
 * id. The extra must be present, because init reads it without a null check.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.misatro.mitun.R;
import com.misatro.mitun.entity.ShareAdv;
import com.misatro.mitun.view.CircularImage;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessageStoreActivity extends BaseActivity implements View.OnClickListener {
	
	private CircularImage storeImg;
	private RelativeLayout storeLayout;
	private TextView storeTitle;
	private TextView storeTime;
	private TextView barShare;
	private TextView msg;
	private SimpleDateFormat sdf;
	private ShareAdv adv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_store);
		setBarColor(getResources().getColor(R.color.orange));
		setBarTitle("消息详情");
		setView();
		init();
	}

	private void setView() {
		storeImg = (CircularImage)findViewById(R.id.message_store_img);
		storeTitle = (TextView)findViewById(R.id.message_store_title);
		storeTime = (TextView)findViewById(R.id.message_store_time);
		barShare = (TextView)findViewById(R.id.include_action_btn);
		msg = (TextView)findViewById(R.id.message_store_msg);
		storeLayout = (RelativeLayout)findViewById(R.id.message_store_layout);
		
		barShare.setText("分享");

		storeLayout.setOnClickListener(this);
		barShare.setOnClickListener(this);
	}
	
	private void init() {
		// Times are shown in the device's default locale, as year-month-day hour:minute.
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.getDefault());
		adv = (ShareAdv)getIntent().getSerializableExtra("adv");
		storeTitle.setText(adv.getTitle());
		msg.setText(adv.getContent());
		// create_time is in seconds and is multiplied by 1000L to get milliseconds. The long
		// literal keeps the multiplication from overflowing an int.
		storeTime.setText(sdf.format(new Date(adv.getCreate_time()*1000L)));
		// Uses the application context so the image load is not tied to this activity instance.
		Glide.with(getApplicationContext())
        .load(adv.getAdver_img())
        .centerCrop()
        .crossFade()
        .into(storeImg);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.message_store_layout:
			Intent intent = new Intent(MessageStoreActivity.this,StoreActivity.class);
			intent.putExtra("id", adv.getSupplier_id());
			startActivity(intent);
			break;

		default:
			break;
		}
	}
}
