/*
 * Lists titled web actions and opens the chosen one. The type extra selects MainService's left or
 * right action list, and that list's titles fill the ListView. A tap passes the chosen entry's url
 * and title to WebActivity. The same type test is used to build the rows and to resolve a tap,
 * which keeps row positions equal to list indexes.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.misatro.mitun.R;
import com.misatro.mitun.entity.WebAction;
import com.misatro.mitun.service.MainService;

import java.util.ArrayList;

/***
 * 选择web行为的list
 *
 */
public class WebActionActivity extends BaseActivity{
	private ListView list;
	/**
	 * A value of 1 selects the left list. Any other value, including the -1 default when the extra
	 * is missing, selects the right list and its title.
	 */
	private int type;
	private ArrayList<String> data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		type = getIntent().getIntExtra("type", -1);
		setView();
	}
	
	private void setView(){
		list = (ListView) findViewById(R.id.list);
		setBarColor(getResources().getColor(R.color.orange));
		data = new ArrayList<String>();
		if(type == 1){
			setBarTitle(MainService.TITLE_LEFT);
			for (WebAction item : MainService.ACTION_LEFT) {
				data.add(item.getTitle());
			}
		}else{
			setBarTitle(MainService.TITLE_RIGHT);
			for (WebAction item : MainService.ACTION_RIGHT) {
				data.add(item.getTitle());
			}
		}
		// Each title is bound to the item_webAction_name TextView inside an item_web_action row.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_web_action, R.id.item_webAction_name, data);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int postion,long id) {
				Intent intent = new Intent(WebActionActivity.this, WebActivity.class);
				if(type == 1){
					// The position indexes the same list the rows were built from, so the third
					// row (position 2) opens ACTION_LEFT.get(2).
					intent.putExtra("url", MainService.ACTION_LEFT.get(postion).getUrl());
					intent.putExtra("title", MainService.ACTION_LEFT.get(postion).getTitle());
				}else{
					intent.putExtra("url", MainService.ACTION_RIGHT.get(postion).getUrl());
					intent.putExtra("title", MainService.ACTION_RIGHT.get(postion).getTitle());
				}
				startActivity(intent);
			}
		});
	}
	
	/**
	 * This has the public void (View) form that a layout's android:onClick attribute requires; it
	 * only closes the screen.
	 */
	public void doClick(View v){
		finish();
	}
	

}
