/*
 * A three-step picker for province, then city, then area, reading each level from
 * MainService.DAO_BIZ. Each step swaps in a new adapter and item listener on the same ListView,
 * and the title bar grows with each choice. The chosen names are kept in fields and returned as
 * "province", "city" and "area" extras with RESULT_OK. Picking the Hong Kong or Macau entry ends
 * the choice at the city step, with an empty area.
 */
package com.misatro.mitun.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.misatro.mitun.R;
import com.misatro.mitun.entity.BankAddress;
import com.misatro.mitun.service.MainService;

import java.util.ArrayList;

public class AddressListActivity extends BaseActivity {
	private ListView list;
	private ArrayAdapter<String> adapter;
	private String province, city, area;
	private ArrayList<BankAddress> mProvinces, mCitys;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		setView();
		// The adapter is rebuilt on every pass over the same growing list, so afterwards it holds
		// every name. If no provinces are returned, no adapter is ever created.
		mProvinces = MainService.DAO_BIZ.getProvince();
		ArrayList<String> strs = new ArrayList<String>();
		for (BankAddress province : mProvinces) {
			strs.add(province.getName());
			adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, strs);
		}
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
				province = adapter.getItem(postion);
				setBarTitle(province + "-");
				// The click position indexes mProvinces directly because the names were added in
				// the same order.
				setCitys(mProvinces.get(postion).getId());
			}
		});
	}

	private void setView() {
		list = (ListView) findViewById(R.id.list);
	}

	private void setCitys(int cityID) {
		ArrayList<String> strs = new ArrayList<String>();
		// The parameter holds the chosen province's id, used as the parent id for the city lookup.
		mCitys = MainService.DAO_BIZ.getCityByPid(cityID);
		for (BankAddress city : mCitys) {
			strs.add(city.getName());
		}
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, strs);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
				city = adapter.getItem(postion);
				// These two names have no area level, so the result is returned at once with area
				// set to "".
				if ("澳门特别行政区".equals(city) || "香港特别行政区".equals(city)) {
					Intent intent = new Intent();
					intent.putExtra("province", province);
					intent.putExtra("city", city);
					intent.putExtra("area", "");
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					setArea(mCitys.get(postion).getId());
					setBarTitle(province + "-" + city + "-");
				}
			}
		});
	}

	private void setArea(int areaID) {
		// The area lookup returns names directly, so no id list is kept at this last level.
		ArrayList<String> mAreas = MainService.DAO_BIZ.getAreaByPid(areaID);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mAreas);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int postion, long id) {
				area = adapter.getItem(postion);
				Intent intent = new Intent();
				intent.putExtra("province", province);
				intent.putExtra("city", city);
				intent.putExtra("area", area);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

	}

	/**
	 * Finishes without calling setResult, so the caller receives RESULT_CANCELED and no extras.
	 */
	public void doClick(View v) {
		finish();
	}

}
