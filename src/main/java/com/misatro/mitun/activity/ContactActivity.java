/*
 * Lists the phone's contacts sorted by letter, with a side index and a search box, and lets the
 * user tick several. Each row's name packs "name&phone", and the number is recovered by splitting
 * on "&". Every change to the search text rebuilds the adapter through show(). show() first folds
 * the current ticks into picked, so a selection survives while its row is filtered out and is
 * ticked again when the row reappears. doClick returns the numbers to the caller as
 * comma-separated "phones", or, when the screen was opened normally, opens an SMS invite to them.
 */
package com.misatro.mitun.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.misatro.mitun.R;
import com.misatro.mitun.adapter.PhoneAdapter;
import com.misatro.mitun.bll.DaoBIZ;
import com.misatro.mitun.entity.ContactMember;
import com.misatro.mitun.entity.SortModel;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.CharacterParser;
import com.misatro.mitun.util.HttpConnUtil;
import com.misatro.mitun.util.PinyinComparator;
import com.misatro.mitun.view.ClearEditText;
import com.misatro.mitun.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 手机联系人: 多选后短信邀请；以 startActivityForResult 打开时返回所选号码(extra "phones"，逗号分隔)。
 */
public class ContactActivity extends BaseActivity {
	private ListView list;
	private PhoneAdapter adapter;
	/** 全部联系人, 行名为 "姓名&号码" */
	private List<SortModel> source = new ArrayList<SortModel>();
	/** 当前显示的行 */
	private List<SortModel> shown;
	/** 不在当前显示中的已选号码 */
	private Set<String> picked = new LinkedHashSet<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		setBarTitle("邀请手机联系人");
		setBarColor(getResources().getColor(R.color.orange));
		list = (ListView) findViewById(R.id.contact_list);
		// getCallingActivity is non-null only when the screen was started for a result, so the
		// button then reads as a confirm.
		if (getCallingActivity() != null) {
			((Button) findViewById(R.id.contact_btn)).setText("确定");
		}
		for (ContactMember item : DaoBIZ.getInstance(getApplicationContext()).getContact()) {
			SortModel model = new SortModel();
			model.setId(item.getId());
			model.setName(item.getName() + "&" + item.getPhone());
			// Any sort key that is not a single capital letter, for example "3", is filed under
			// "#".
			model.setSortLetters(item.getSortKey().matches("[A-Z]") ? item.getSortKey() : "#");
			source.add(model);
		}
		// Sorted once here. Filtered lists keep this order because they are built by walking
		// source.
		Collections.sort(source, new PinyinComparator());
		show(source, "");

		SideBar sideBar = (SideBar) findViewById(R.id.contact_sidebar);
		sideBar.setTextView((TextView) findViewById(R.id.contact_dialog));
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// Jumps to the first row for the touched letter. When the adapter returns -1, the
				// list stays where it is.
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					list.setSelection(position);
				}
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Toggles the tick on that row inside the adapter; selected() reads the ticks back
				// through adapter.getList().
				adapter.listviewOnclick(position);
			}
		});
		((ClearEditText) findViewById(R.id.contact_search)).addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String f = s.toString();
				List<SortModel> filtered = new ArrayList<SortModel>();
				for (SortModel model : source) {
					// A row matches when the typed text appears anywhere in "name&phone", so
					// digits match the number, or when the pinyin of that string starts with it.
					// An empty filter matches every row.
					if (model.getName().contains(f)
							|| CharacterParser.getInstance().getSelling(model.getName()).startsWith(f)) {
						filtered.add(model);
					}
				}
				show(filtered, f);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	/** 换成新的显示列表，保留已选的号码 */
	private void show(List<SortModel> rows, String filter) {
		// Must run before shown and adapter are replaced, because selected() reads the outgoing
		// rows and their ticks.
		picked = selected();
		shown = rows;
		adapter = new PhoneAdapter(this, rows, true, false);
		// Ticks again each row whose number was already picked. A number picked, then filtered
		// out, then brought back by clearing the search is therefore still ticked.
		for (int i = 0; i < rows.size(); i++) {
			if (picked.contains(rows.get(i).getName().split("&")[1])) {
				adapter.listviewOnclick(i);
			}
		}
		// The filter text goes only to the adapter; the third argument is true whenever something
		// has been typed.
		adapter.updateListView(rows, filter, !TextUtils.isEmpty(filter));
		list.setAdapter(adapter);
	}

	/**
	 * Builds the current selection. It starts from picked, removes every number on the rows now
	 * shown (their state lives in the adapter), then adds the adapter's ticked numbers. Before the
	 * first adapter exists it only copies picked. The LinkedHashSet keeps pick order and drops
	 * duplicates.
	 */
	private Set<String> selected() {
		Set<String> phones = new LinkedHashSet<String>(picked);
		if (adapter != null) {
			for (SortModel model : shown) {
				phones.remove(model.getName().split("&")[1]);
			}
			phones.addAll(adapter.getList());
		}
		return phones;
	}

	public void doClick(View v) {
		Set<String> phones = selected();
		// With nothing ticked, the screen only shows a toast and stays open.
		if (phones.isEmpty()) {
			showToast(this, "请选择联系人");
		} else if (getCallingActivity() != null) {
			setResult(RESULT_OK, new Intent().putExtra("phones", TextUtils.join(",", phones)));
			finish();
		} else {
			String url = MainService.SHORT_URL_FRIEND;
			// Prefers the short friend link. Otherwise it builds a link from the share base plus
			// the base64 id, and with neither available the message is sent without a link.
			if (url == null && MainService.SHARE_URL_FRIEND != null && MainService.USER != null) {
				url = MainService.SHARE_URL_FRIEND + HttpConnUtil.getBase64ID();
			}
			// All numbers go into one smsto: URI, separated by commas.
			Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(",", phones)));
			sms.putExtra("sms_body", MainService.SHARE_MSG_FRIEND + (url == null ? "" : url));
			startActivity(sms);
			finish();
		}
	}
}
