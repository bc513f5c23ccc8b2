/*
 * Shows the user's paged withdrawal history in a pull-to-refresh list. socketQueryTakeMoneyList
 * sends a JSON query over a socket on a pooled thread and posts the parsed reply or a -1 error
 * code through handler. handleMessage then turns the reply into a page count and hands the rows to
 * loadTakeMoney, which merges them into the shown list. The rolling flag keeps a refresh and a
 * load-more from running at the same time.
 */
package com.misatro.mitun.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.misatro.mitun.R;
import com.misatro.mitun.adapter.TakeMoneyAdapter;
import com.misatro.mitun.entity.TakeMoney;
import com.misatro.mitun.service.MainService;
import com.misatro.mitun.view.XListView;
import com.misatro.mitun.util.HttpConnUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TakeMoneyHistory extends BaseActivity implements XListView.IXListViewListener
{
	private XListView list;
	private TakeMoneyAdapter adapter;
	private ArrayList<TakeMoney> takeMoneys;
	private TextView emptyView;
	/**
	 * True while a refresh or load-more query is outstanding; cleared by both the success and the
	 * error branch of handleMessage.
	 */
	private boolean rolling;
	/**
	 * Page number of the last non-empty result loaded; starts at 0, so the first page 1 result is
	 * appended to the empty list.
	 */
	private int indexPage;
	private Handler handler;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xlist);
		setBarColor(getResources().getColor(R.color.orange));
		setBarTitle("提现记录");
		setView();
		
		takeMoneys = new ArrayList<TakeMoney>();
		handler = new IncomingHandler(this);
		
		socketQueryTakeMoneyList(1);
	}
	
	@Override
	protected void handleMessage(Message msg)
	{
		// Replies that arrive after the activity has started finishing are dropped, so views are
		// not touched after teardown.
		if(!isFinishing())
		{
			switch (msg.what)
			{
				case -1:
					rolling = false;
					list.stopRefresh();
					list.stopLoadMore();
					showToast(TakeMoneyHistory.this, "未知错误，查询失败..");
					break;
					
				case 1:
					rolling = false;
					list.stopRefresh();
					list.stopLoadMore();
					JSONObject obj = (JSONObject) msg.obj;
					try
					{
						// A zero total shows the empty view and leaves the current list and
						// pull-load setting as they were.
						if(obj.getInt("total") == 0)
						{
							loadTakeMoney(-1, -1, null);
						} else
						{
							ArrayList<TakeMoney> takeMoneys = MainService.GSON.fromJson(obj.getString("rows"), new TypeToken<List<TakeMoney>>()
							{
							}.getType());
							int size = obj.getInt("total");
							// Ceiling division by the page size of 10 sent in the request: a total
							// of 23 gives 3 pages, while 20 gives 2.
							int page_total = size % 10 == 0 ? size / 10 : (size / 10 + 1);
							loadTakeMoney(obj.getInt("page"), page_total, takeMoneys);
						}
					} catch (Exception e)
					{
						showToast(TakeMoneyHistory.this, "返回数据格式错误，查询失败..");
						e.printStackTrace();
					}
					
					break;
			}
		}
	}
	
	private void setView()
	{
		list = (XListView) findViewById(R.id.xlist_list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				
			}
		});
		list.setPullLoadEnable(false);
		list.setXListViewListener(this);
		emptyView = new TextView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		emptyView.setLayoutParams(layoutParams);
		emptyView.setTextSize(16);
		emptyView.setText("暂无提现记录!");
		emptyView.setTextColor(getResources().getColor(R.color.orange));
		((RelativeLayout) list.getParent()).addView(emptyView);
		list.setEmptyView(emptyView);
		// Starts hidden; loadTakeMoney shows it only when a query returns no rows.
		emptyView.setVisibility(View.GONE);
	}
	
	public void loadTakeMoney(int page, int page_total, ArrayList<TakeMoney> takeMoneys)
	{
		if (takeMoneys == null || takeMoneys.isEmpty())
		{
			emptyView.setVisibility(View.VISIBLE);
			return;
		} else
		{
			emptyView.setVisibility(View.GONE);
		}
		
		list.setRefreshTime(MainService.LIST_TIME_FORMAT.format(System.currentTimeMillis()));
		// A higher page than the last one is appended, as with load-more; page 1 from a refresh
		// replaces the list, since page 1 is never greater than indexPage once data is loaded.
		if (page > this.indexPage)
		{
			this.takeMoneys.addAll(takeMoneys);
		} else
		{
			this.takeMoneys = takeMoneys;
		}
		
		this.indexPage = page;
		if (adapter == null)
		{
			adapter = new TakeMoneyAdapter(this, takeMoneys);
			list.setAdapter(adapter);
		} else
		{
			adapter.setTakeMoneys(this.takeMoneys);
		}

		// Load-more stays on until the last page arrives: page 2 of 3 enables it, while page 3 of
		// 3 disables it.
		if(page != page_total && !takeMoneys.isEmpty())
		{
			list.setPullLoadEnable(true);
		}else
		{
			list.setPullLoadEnable(false);
		}
	}
	
	public void socketQueryTakeMoneyList(final int page)
	{
		// After the shared pool is shut down, the query is silently skipped and no message is
		// posted, so rolling would stay true.
		if(!MainService.mThreadPool.isShutdown())
		{
			MainService.mThreadPool.submit(new Runnable()
			{
				
				@Override
				public void run()
				{
					Socket socket = null;
					PrintWriter out = null;
					BufferedReader br = null;
					try
					{
						socket = new Socket(HttpConnUtil.SOCKET_HOST, 5288);
						out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "utf-8")), true);
						br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						
						JSONObject obj = new JSONObject();
						obj.put("user_type", "findWithdraw");
						obj.put("uid", MainService.USER.getUid());
						obj.put("type", "00");//提现类型
						obj.put("state", "");//状态
						obj.put("createdateStart", "");//创建开始时间
						obj.put("createdateEnd", "");//创建结束时间
						obj.put("sortBy", "createTime");//排序字段
						obj.put("sortDir", "desc");//排序方式
						obj.put("page", page);
						obj.put("rows", "10");
						
						// The request is a single JSON line. The reply is read until the server
						// closes the stream, and its lines are joined without separators.
						out.println(obj.toString());
						String rev = "";
						String str;
						while((str = br.readLine()) != null)
						{
							rev += str;
						}
						
						JSONObject obj1 = new JSONObject(rev);
						Message msg = Message.obtain();
						msg.what = 1;
						msg.obj = obj1;
						handler.sendMessage(msg);
					} catch (Exception e)
					{
						// Any failure, including a connection error or a reply that is not JSON,
						// ends in the -1 branch, which also clears rolling.
						handler.sendEmptyMessage(-1);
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

					if (null != socket)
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
			});
		}
	}

	@Override
	public void onRefresh()
	{
		// Pull gestures made while a query is running are ignored, not queued.
		if(!rolling)
		{
			rolling = true;
			socketQueryTakeMoneyList(1);
		}
	}
	@Override
	public void onLoadMore()
	{
		if(!rolling)
		{
			rolling = true;
			// Requests the page after the last loaded one. If loadTakeMoney later gets an empty
			// result, indexPage does not advance.
			socketQueryTakeMoneyList((indexPage+1));
		}
	}
}
