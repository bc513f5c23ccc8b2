/*
 * Shows the user's consume records in a pull-to-refresh list, filtered by a date range of at most
 * 31 days and by a status value, and lets records be deleted. Each query or delete runs on
 * MainService's thread pool: it opens a socket, sends one AES-encrypted JSON line and decrypts the
 * whole reply. Results come back to the UI as handler messages, which handleMessage routes: 1 and
 * -1 for queries, 201 to start a delete, and 210 and -210 for delete results. loadConsume merges
 * each page into consumes and the adapter. setView must run before init, because init uses the
 * list, menu and date buttons that setView finds.
 */
package com.misatro.mitun.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.aigestudio.datepicker.cons.DPMode;
import cn.aigestudio.datepicker.views.DatePicker;

import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.R;
import com.misatro.mitun.adapter.CommentAdapter;
import com.misatro.mitun.adapter.ConsumeAdapter;
import com.misatro.mitun.entity.Consume;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.util.AESUtil;
import com.misatro.mitun.view.XListView;
import com.misatro.mitun.util.HttpConnUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 消费记录列表界面
 */
public class ConsumeListActivity extends BaseActivity implements XListView.IXListViewListener
{
	private Button					startDate;
	private Button					endDate;

	private XListView				list;
	private ConsumeAdapter			adapter;

	/**
	 * Rows now shown. Load-more pages are appended here, and a refresh replaces it.
	 */
	private ArrayList<Consume>		consumes;

	/**
	 * Set while a pull refresh or load-more is in flight, so a second gesture sends no overlapping
	 * request. Cleared by message 1 or -1.
	 */
	private boolean					rolling;

	/**
	 * Value sent as transactionStatus. It starts as "00" in init and is changed by the menu
	 * entries in doClick.
	 */
	private String					state;

	/**
	 * Page number of the last non-empty result. loadConsume compares the next page against it to
	 * choose between appending and replacing.
	 */
	private int						indexPage	= 1;
	/**
	 * Lets onResume skip the first resume, since onCreate has already queried page 1.
	 */
	private boolean					isFirst		= true;

	private Handler					handler;

	private Dialog					dialog;
	/**
	 * Parses the picker's date strings, so the strings must be in yyyy-MM-dd form.
	 */
	private DateFormat				fmt			= new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	private LinearLayout			menuLayout;
	private boolean					isShowMenu;
	@SuppressWarnings("unused")
	private boolean					isConsume;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_consume_list);
		setBarTitle("消费查询");
		setBarColor(getResources().getColor(R.color.orange));
		setView();
		init();
		socketCheckOrder(1);
	}

	private void setView()
	{
		View header = getLayoutInflater().inflate(R.layout.search_for_date, list, false);
		TextView userAccount = (TextView) header.findViewById(R.id.consume_user_account);
		userAccount.setText("账户：" + MainService.USER.getUser_email());
		startDate = (Button) header.findViewById(R.id.consume_start_date);
		endDate = (Button) header.findViewById(R.id.consume_end_date);
		list = (XListView) findViewById(R.id.consume_list);
		menuLayout = (LinearLayout) findViewById(R.id.consume_menuLayout);
		// Explicit AbsListView params make the header full width with content height inside the
		// list.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		header.setLayoutParams(layoutParams);
		list.addHeaderView(header);
		// Interim adapter, so the header shows before loadConsume installs a ConsumeAdapter.
		list.setAdapter(new CommentAdapter(this, null));
	}

	@Override
	protected void handleMessage(Message msg)
	{
		// Replies that arrive after the activity starts finishing are dropped, so no views are
		// touched.
		if (isFinishing())
		{
			return;
		}
		stopPro();
		switch (msg.what)
		{
		case 1:
			JSONObject obj = (JSONObject) msg.obj;
			rolling = false;
			list.stopRefresh();
			list.stopLoadMore();
			try
			{
				// A total of 0 clears the list through loadConsume's empty branch.
				if (obj.getInt("total") == 0)
				{
					showToast(this, "没有查询到信息..");
					loadConsume(-1, -1, null);
				} else
				{
					ArrayList<Consume> consumess = MainService.GSON.fromJson(obj.getString("rows"),
							new TypeToken<List<Consume>>()
							{
							}.getType());
					// Ceiling of total / 10, because each query asks for 10 rows. For example, 25
					// gives 2 + 1 = 3 pages, and 30 gives 3.
					int p = obj.getInt("total") % 10 == 0 ? obj.getInt("total") / 10 : obj.getInt("total") / 10 + 1;
					loadConsume(obj.getInt("page"), p, consumess);
				}
			} catch (Exception e)
			{
				showToast(this, "未知错误，查询失败..");
				e.printStackTrace();
			}
			break;
		case -1:
			rolling = false;
			list.stopRefresh();
			list.stopLoadMore();
			showToast(this, "未知错误，查询失败..");
			break;
		// msg.obj carries the order id to delete. The adapter receives the handler, so it can post
		// this message.
		case 201:
			deleteConsume((String) msg.obj);
			break;
		// After a delete succeeds, page 1 is reloaded to show the change.
		case 210:
			socketCheckOrder(1);
			break;
		case -210:
			showToast(this, "删除失败！");
			break;
		}
	}

	private void init()
	{
		state = "00";
		// Any touch on the list hides the status menu. Returning false lets the list still scroll
		// and click.
		list.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				isShowMenu = false;
				menuLayout.setVisibility(View.GONE);
				return false;
			}
		});
		handler = new IncomingHandler(this);

		final DatePicker picker = new DatePicker(this);
		Calendar c = Calendar.getInstance();
		// Calendar months start at 0, so 1 is added for the picker.
		picker.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
		picker.setMode(DPMode.MULTIPLE);
		picker.setOnDateSelectedListener(new DatePicker.OnDateSelectedListener()
		{
			@Override
			public void onDateSelected(List<String> date)
			{
				Date d1;
				Date d2;
				// Only the first two selected dates are used, and fewer than two keeps the dialog
				// open.
				if (date.size() < 2)
				{
					showToast(ConsumeListActivity.this, "请选择起止两个日期！");
					return;
				}
				try
				{
					d1 = fmt.parse(date.get(0));
					d2 = fmt.parse(date.get(1));
				} catch (ParseException e)
				{
					e.printStackTrace();
					showToast(ConsumeListActivity.this, "日期格式有误！");
					return;
				}
				Date now = new Date();
				// A future date clears the selection.
				if (now.before(d1) || now.before(d2))
				{
					picker.clearDays();
					showToast(ConsumeListActivity.this, "查询时间不能超过今日！");
					return;
				}
				boolean isCheck;
				boolean isBefore;
				// The dates may be picked in either order. The earlier one goes to the start
				// button and the later to the end button.
				if (d1.before(d2))
				{
					isCheck = checkDate(d1, d2);
					isBefore = true;
				} else
				{
					isCheck = checkDate(d2, d1);
					isBefore = false;
				}
				if (isCheck)
				{
					if (isBefore)
					{
						startDate.setText(date.get(0));
						endDate.setText(date.get(1));
					} else
					{
						startDate.setText(date.get(1));
						endDate.setText(date.get(0));
					}
					dialog.dismiss();
				} else
				{
					picker.clearDays();
					showToast(ConsumeListActivity.this, "只能查询一个月区间消费记录");
					return;
				}
			}
		});
		dialog = new Dialog(this);
		dialog.setContentView(picker);
		dialog.setTitle("请选择时间");

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Positions below 2 are header rows, so position 2 maps to consumes index 0.
				if (consumes != null && position >= 2)
				{
					Intent intent = new Intent(ConsumeListActivity.this, ConsumeActivity.class);
					intent.putExtra("consume", consumes.get(position - 2));
					startActivity(intent);
				}
			}
		});
		list.setXListViewListener(this);
		// Load-more stays off until loadConsume sees more pages remaining.
		list.setPullLoadEnable(false);
	}

	private boolean checkDate(Date d1, Date d2)
	{
		// Whole days between the dates, truncated by integer division. 31 days passes and 32
		// fails.
		return Math.abs((d1.getTime() - d2.getTime()) / (24 * 3600 * 1000)) <= 31;
	}

	public void doClick(View v)
	{
		switch (v.getId())
		{
		case R.id.consume_menu_img:
			if (isShowMenu)
			{
				isShowMenu = false;
				menuLayout.setVisibility(View.GONE);
			} else
			{
				isShowMenu = true;
				menuLayout.setVisibility(View.VISIBLE);
			}
			break;
		// Each status entry hides the menu, sets the filter value and reloads from page 1. The id
		// suffixes differ from the values they set.
		case R.id.consume_state_00:
			isShowMenu = false;
			menuLayout.setVisibility(View.GONE);
			state = "11";
			socketData(1);
			break;
		case R.id.consume_state_01:
			isShowMenu = false;
			menuLayout.setVisibility(View.GONE);
			state = "00";
			socketData(1);
			break;
		case R.id.consume_state_02:
			isShowMenu = false;
			menuLayout.setVisibility(View.GONE);
			state = "1";
			socketData(1);
			break;
		case R.id.consume_state_03:
			isShowMenu = false;
			menuLayout.setVisibility(View.GONE);
			state = "";
			socketData(1);
			break;
		// Both date buttons open the same range dialog.
		case R.id.consume_start_date:
			dialog.show();
			break;
		case R.id.consume_end_date:
			dialog.show();
			break;
		case R.id.consume_search:
			socketData(1);
			break;
		}
	}

	/**
	 * An empty or null page clears the adapter without changing consumes or indexPage.
	 */
	public void loadConsume(int page, int page_total, ArrayList<Consume> consumes)
	{
		if (consumes == null || consumes.isEmpty())
		{
			// 加载到空数据
			if (adapter == null)
			{
				adapter = new ConsumeAdapter(this, new ArrayList<Consume>(), handler);
				list.setAdapter(adapter);
			} else
			{
				adapter.setConsumes(new ArrayList<Consume>());
			}
			list.setPullLoadEnable(false);
			return;
		}
		list.setRefreshTime(MainService.LIST_TIME_FORMAT.format(System.currentTimeMillis()));
		// A page past indexPage came from load-more and is appended. Any other page replaces the
		// list.
		if (page > indexPage)
		{
			// 上拉，加载更多
			this.consumes.addAll(consumes);
		} else
		{
			// 下拉，重新加载
			this.consumes = consumes;
		}
		indexPage = page;
		if (adapter == null)
		{
			adapter = new ConsumeAdapter(this, consumes, handler);
			list.setAdapter(adapter);
		} else
		{
			adapter.setConsumes(this.consumes);
		}
		// Load-more is disabled on the last page. For example, page 3 of 3 turns it off.
		if (page == page_total || consumes.isEmpty())
		{
			list.setPullLoadEnable(false);
		} else
		{
			list.setPullLoadEnable(true);
		}
	}

	public void socketCheckOrder(final int page)
	{
		// With no logged-in user or a shut-down pool, nothing is sent and no progress dialog
		// appears.
		if (MainService.USER == null || MainService.mThreadPool.isShutdown())
		{
			return;
		}
		showPro(this, true);
		MainService.mThreadPool.submit(new Runnable()
		{
			@Override
			public void run()
			{
				Socket socket = null;
				PrintWriter out = null;
				BufferedReader br = null;
				JSONObject obj = new JSONObject();
				// The key is the uid zero-padded to 16 digits. For example, uid 42 gives
				// "0000000000000042".
				String key = String.format("%016d", MainService.USER.getUid());
				try
				{
					socket = new Socket(HttpConnUtil.SOCKET_HOST, 5566);
					out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "utf-8")), true);
					br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// 传参
					obj.put("user_id", MainService.USER.getUid());
					obj.put("memberPhone", MainService.USER.getUser_email());
					obj.put("user_type", "queryTransactionOrder");
					// While a button still shows its placeholder text, an empty date is sent.
					obj.put("start_date", !startDate.getText().toString().equals("开始时间") ? startDate.getText().toString() : "");
					obj.put("end_date", !endDate.getText().toString().equals("截止时间") ? endDate.getText().toString() : "");
					obj.put("minValue", 0);
					obj.put("maxValue", 0);
					obj.put("transactionNo", "");
					obj.put("transactionType", "");
					obj.put("merchant_id", 0);
					obj.put("transactionStatus", state);
					obj.put("rows", 10);
					obj.put("page", page);

					String data = AESUtil.encrypt(obj.toString(), key);
					// The request is one line: the plain key, then the ciphertext.
					out.println(key + data);

					String rev = "";
					String str = "";
					// The reply is read until the server closes the stream. Lines are joined
					// without separators, then decrypted with the same key.
					while ((str = br.readLine()) != null)
					{
						rev += str;
					}
					data = AESUtil.decrypt(rev, key);

					JSONObject obj2 = new JSONObject(data);

					Message msg = Message.obtain();
					msg.what = 1;
					msg.obj = obj2;
					// Success and failure both go through the handler, because views may only be
					// touched on the UI thread.
					handler.sendMessage(msg);
				} catch (Exception e)
				{
					handler.sendEmptyMessage(-1);
					e.printStackTrace();
				} finally
				{
					// Each resource is closed separately, so one failing close does not skip the
					// others.
					if (out != null)
					{
						try
						{
							out.close();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					if (br != null)
					{
						try
						{
							br.close();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					if (socket != null)
					{
						try
						{
							socket.close();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	/**
	 * 删除消费记录
	 */
	public void deleteConsume(final String order_id)
	{
		if (MainService.USER == null || MainService.mThreadPool.isShutdown())
		{
			return;
		}
		showPro(this, true);
		MainService.mThreadPool.submit(new Runnable()
		{
			@Override
			public void run()
			{
				Socket socket = null;
				PrintWriter out = null;
				BufferedReader br = null;
				JSONObject obj = new JSONObject();
				String key = String.format("%016d", MainService.USER.getUid());
				try
				{
					socket = new Socket(HttpConnUtil.SOCKET_HOST, 5566);
					out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "utf-8")), true);
					br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// 传参
					obj.put("order_id", order_id);
					obj.put("user_type", "deleteOrder");
					obj.put("orderState", "01");

					String data = AESUtil.encrypt(obj.toString(), key);
					out.println(key + data);

					String rev = "";
					String str = "";
					while ((str = br.readLine()) != null)
					{
						rev += str;
					}
					data = AESUtil.decrypt(rev, key);

					JSONObject obj2 = new JSONObject(data);
					Message msg = Message.obtain();
					msg.what = 210;
					msg.obj = obj2;
					handler.sendMessage(msg);
				} catch (Exception e)
				{
					// Any failure, including a reply that cannot be parsed, is reported as -210.
					handler.sendEmptyMessage(-210);
					e.printStackTrace();
				} finally
				{
					if (out != null)
					{
						try
						{
							out.close();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					if (br != null)
					{
						try
						{
							br.close();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					if (socket != null)
					{
						try
						{
							socket.close();
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		});
	}

	@Override
	public void onRefresh()
	{
		// Refresh always reloads page 1, and it is ignored while a request is in flight.
		if (!rolling)
		{
			rolling = true;
			socketData(1);
		}
	}

	@Override
	public void onLoadMore()
	{
		if (!rolling)
		{
			rolling = true;
			// Requests the page after the last loaded one, and the result is appended in
			// loadConsume.
			socketData(indexPage + 1);
		}
	}

	private void socketData(int page)
	{
		socketCheckOrder(page);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Later resumes reload page 1, for example after returning from ConsumeActivity.
		if (isFirst)
		{
			isFirst = false;
		} else
		{
			socketData(1);
		}
	}

}
