/*
 * Shows another user's profile using only what the launching Intent carries. The name, avatar and
 * signature extras fill the bar title, the text views and the avatar image. No request is made
 * beyond Glide's image load.
 */
package com.misatro.mitun.activity;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.misatro.mitun.R;

public class UserDetailActivity extends BaseActivity {
	
	private TextView nameTV;
	private TextView signatureTV;
	private ImageView avatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_detail);
		// The name extra also serves as the bar title; getStringExtra returns null when the key is
		// missing.
		setBarTitle(getIntent().getStringExtra("name"));
		setView();
	}
	
	
	private void setView(){
		nameTV = (TextView) findViewById(R.id.userDetail_name);
		signatureTV = (TextView) findViewById(R.id.userDetail_signature);
		avatar = (ImageView) findViewById(R.id.userDetail_avatar);
		RelativeLayout bar = (RelativeLayout) findViewById(R.id.include_top);
		bar.setBackgroundColor(getResources().getColor(R.color.orange));
		
		final String name = getIntent().getStringExtra("name");
		getIntent().getIntExtra("id", 0);
		final String avatarUrl = getIntent().getStringExtra("avatar");
		final String signature = getIntent().getStringExtra("signature");
		nameTV.setText(name);
		signatureTV.setText(signature);
		// The image is loaded with the application context, so Glide does not tie the load to this
		// activity's lifecycle. centerCrop fills the view and crops any overflow.
		Glide
		.with(getApplicationContext())
		.load(avatarUrl)
		.centerCrop()
		.crossFade()
		.into(avatar);
		
	}
	
}
