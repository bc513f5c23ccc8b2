/*
 * Shows the user's direct, indirect and third-level member counts from MainService.USER. Tapping a
 * row opens JuniorListActivity, and the type extra tells it which level to list.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.service.MainService;

public class JuniorDetailActivity extends BaseActivity {

	private TextView firstCount;
	private TextView secondCount;
	private TextView thirdCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_juniors);
		setView();
	}

	private void setView() {
		firstCount=(TextView) findViewById(R.id.Mine_Layout_vip1_count);
		secondCount=(TextView) findViewById(R.id.Mine_Layout_vip2_count);
		thirdCount=(TextView) findViewById(R.id.Mine_Layout_vip3_count);
		setBarTitle("我的会员");
		setBarColor(getResources().getColor(R.color.orange));
		// With no user loaded, the three counts keep whatever text the layout gives them.
		if(MainService.USER!=null){
			firstCount.setText(String.valueOf(MainService.USER.getMember_total_direct()));
			secondCount.setText(String.valueOf(MainService.USER.getMember_total_indirect()));
			thirdCount.setText(String.valueOf(MainService.USER.getMember_total_third()));
		}
	}

	/**
	 * Each of the three rows passes its own type: the first 2, the second 3 and the third 4. Any
	 * other view id does nothing.
	 */
	public void doClick(View v){
		switch(v.getId()){
			case R.id.Mine_Layout_vip1:{
				Intent intent=new Intent(this, JuniorListActivity.class);
				intent.putExtra("type", 2);
				startActivity(intent);
				break;
			}
			case R.id.Mine_Layout_vip2:{
				Intent intent=new Intent(this, JuniorListActivity.class);
				intent.putExtra("type", 3);
				startActivity(intent);
				break;
			}
			case R.id.Mine_Layout_vip3:{
				Intent intent=new Intent(this, JuniorListActivity.class);
				intent.putExtra("type", 4);
				startActivity(intent);
				break;
			}
			default:break;
		}
	}
	
}
