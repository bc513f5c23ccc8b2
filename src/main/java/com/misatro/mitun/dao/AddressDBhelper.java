/*
 * Reads a bundled text asset once, on first use, into a three-level province, city and district
 * lookup. Each getter calls load before reading and returns a copy, so callers may change the
 * lists they get. Cities are looked up by the province's 1-based id and districts by the city's
 * 1-based id, which runs on across all provinces instead of restarting for each one.
 */
package com.misatro.mitun.dao;

import android.content.Context;

import com.misatro.mitun.entity.BankAddress;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 省/市/区县地址库，数据来自 assets/address.txt：
 * 不含":"的行是省，其后的 "市:区县1,区县2,..." 行是该省的市。省、市的id按出现顺序从1编号
 */
public class AddressDBhelper {
	private final Context context;
	private ArrayList<BankAddress> provinces;
	private final ArrayList<ArrayList<BankAddress>> citys = new ArrayList<ArrayList<BankAddress>>();
	private final ArrayList<ArrayList<String>> areas = new ArrayList<ArrayList<String>>();

	public AddressDBhelper(Context context) {
		this.context = context.getApplicationContext();
	}

	private synchronized void load() {
		// Synchronized and guarded by provinces, so concurrent first callers parse the file only
		// once; provinces is assigned last, so a non-null value means parsing has ended.
		if (provinces != null) {
			return;
		}
		ArrayList<BankAddress> list = new ArrayList<BankAddress>();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(context.getAssets().open("address.txt"), "UTF-8"));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					int colon = line.indexOf(':');
					if (line.trim().length() == 0) {
						continue;
					} else if (colon < 0) {
						list.add(address(list.size() + 1, line.trim()));
						citys.add(new ArrayList<BankAddress>());
					} else {
						areas.add(new ArrayList<String>());
						// A city joins the last province read, so the file must begin with a
						// province line. E.g. P1, C1:a,b, C2:, P2, C3:c gives C3 id 3 under
						// province 2 and areas [[a,b],[],[c]].
						citys.get(citys.size() - 1).add(address(areas.size(), line.substring(0, colon)));
						String names = line.substring(colon + 1).trim();
						if (names.length() > 0) {
							// Names are split on commas without trimming, so spaces after a comma
							// stay part of the name.
							areas.get(areas.size() - 1).addAll(Arrays.asList(names.split(",")));
						}
					}
				}
			} finally {
				br.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Set even after a read error, so whatever was parsed is kept and the file is not read
		// again.
		provinces = list;
	}

	private static BankAddress address(int id, String name) {
		BankAddress a = new BankAddress();
		a.setId(id);
		a.setName(name);
		return a;
	}

	public ArrayList<BankAddress> getProvince() {
		load();
		return new ArrayList<BankAddress>(provinces);
	}

	public ArrayList<BankAddress> getCityByPid(int provinceId) {
		load();
		return provinceId < 1 || provinceId > citys.size() ? new ArrayList<BankAddress>() : new ArrayList<BankAddress>(citys.get(provinceId - 1));
	}

	/** 区县名称，香港、澳门为空 */
	public ArrayList<String> getAreaByPid(int cityId) {
		load();
		return cityId < 1 || cityId > areas.size() ? new ArrayList<String>() : new ArrayList<String>(areas.get(cityId - 1));
	}
}
