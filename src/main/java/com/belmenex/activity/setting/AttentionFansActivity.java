/*
 * Shows a paged list of followed users or of followers, chosen by the "type" extra. Every
 * onResume, and every pull-down, runs getAttentionFans0, which fetches from index 0 and replaces
 * the adapter data. Pull-up runs getAttentionFans_S, which fetches the page after the rows already
 * shown and appends it. Both worker threads parse the JSON into AttentionFans and post to
 * my_Handler: 1 for a refresh, 2 for more rows, 5 for a failure. Context-menu actions send follow
 * or unfollow requests and post 3 or 4, with the row position in arg1 and the new state in arg2.
 * Tapping a row opens that user's homepage.
 */
package com.belmenex.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.activity.HomepageAcivity;
import com.belmenex.adapter.AttentionFansAdapter;
import com.belmenex.bean.AttentionFans;
import com.belmenex.http.HttpUtil;
import com.belmenex.pull.PullToRefreshLayout;
import com.belmenex.view.MyListView;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 关注列表 和 粉丝列表
 * 
 *         type => "attention" ; 
 *         type => "fans" ;
 */
public class AttentionFansActivity extends BackActivity {
	private String TAG = "AttentionFansActivity";
	/**
	 * Only "attention" selects the following list; any other value, including a missing extra,
	 * shows fans.
	 */
	private CharSequence type;
	private MyListView listview;
	private AttentionFansAdapter afadapter;
	/**
	 * Page size sent as "len" by both loaders.
	 */
	private int LEN = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.attention_fans_layout);
		super.setBack();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate reloads the first page every time the screen comes
		// back to the front.
		initData();
	}

	private void initView() {
		type = getIntent().getCharSequenceExtra("type");
		super.setVisable(TextUtils.equals(type, "attention") ? R.string.attention_label_title
				: R.string.fans_label_title);
		// The loading view is hidden again by handler case 1 once a refresh result arrives.
		super.showLoading();

		PullToRefreshLayout pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.show_refresh_view);
		attentionFansListener attlistener = new attentionFansListener();
		pullToRefreshLayout.setOnRefreshListener(attlistener);
		// The handler keeps this same listener so it can end the layout's refresh or load-more
		// animation. It must exist before onResume starts the first load.
		my_hander = new my_Handler(attlistener, this);
		// 初始化适配
		listview = (MyListView) findViewById(R.id.show_content_view);
		afadapter = new AttentionFansAdapter(this);
		listview.setAdapter(afadapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long arg3) {
				AttentionFans af = (AttentionFans) afadapter.getItem(position);
				Intent in = new Intent();
				in.putExtra("id", af.getId());// 指定用户id
				in.putExtra("name", af.getName());// 指定名称

				in.putExtra("face", af.getFace());
				in.setClass(AttentionFansActivity.this, HomepageAcivity.class);
				startActivity(in);
			}
		});
		ItemOnLongClick();

	}

	private void initData() {
		new Thread(getAttentionFans0).start();
	}

	/**
	 * 设置Item长按事件
	 */
	private void ItemOnLongClick() {
		listview.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View arg1,
					ContextMenu.ContextMenuInfo arg2) {
				// Adds one item, id 1 (unfollow), which maps to case 1 in onContextItemSelected.
				menu.add(0, 1, 0, R.string.noLike_title);
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Final so the worker threads below can read the long-pressed position.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case 0: // 关注
			new Thread(new Runnable() {
				public void run() {
					AttentionFans af = (AttentionFans) afadapter
							.getItem(info.position);
					HttpUtil httputil = new HttpUtil();
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("id", user.getId() + ""));
					params.add(new BasicNameValuePair("puserid", af.getId()
							+ ""));
					// Follow request; the reply is posted as what 3, with arg2 = 1 as the row's
					// new state, after 100 ms.
					String result = httputil.createGet("cd/attention/add", params);
					Message msg = new Message();
					msg.what = 3;
					msg.arg1 = info.position;
					msg.arg2 = 1;
					msg.obj = result;
					my_hander.sendMessageDelayed(msg, 100);
				}
			}).start();
			break;
		case 1: // 取消关注
			new Thread(new Runnable() {
				public void run() {
					AttentionFans af = (AttentionFans) afadapter
							.getItem(info.position);
					HttpUtil httputil = new HttpUtil();
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("id", user.getId() + ""));
					params.add(new BasicNameValuePair("puserid", af.getId()
							+ ""));
					// Unfollow request; posted as what 4 with arg2 = 0.
					String result = httputil.createGet("cd/attention/remove", params);
					Message msg = new Message();
					Log.d("setting", "  " + result);
					msg.what = 4;
					msg.arg1 = info.position;
					msg.arg2 = 0;
					msg.obj = result;
					my_hander.sendMessageDelayed(msg, 100);
				}
			}).start();
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onClick(View arg0) {
		super.onClick(arg0);
		switch (arg0.getId()) {
		}
	}

	private my_Handler my_hander;

	/**
	 * Remembers the layout from the latest gesture so the handler can call refreshFinish or
	 * loadmoreFinish on it.
	 */
	public class attentionFansListener implements PullToRefreshLayout.OnRefreshListener {
		private PullToRefreshLayout pullToRefreshLayout;

		public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
			this.pullToRefreshLayout = pullToRefreshLayout;
			new Thread(getAttentionFans0).start();
		}

		public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
			this.pullToRefreshLayout = pullToRefreshLayout;
			new Thread(getAttentionFans_S).start();
		}
	}

	/**
	 * Both loaders use the same endpoint choice as the title in initView.
	 */
	private String getUrl() {
		return TextUtils.equals(type, "attention") ? "cd/attention/getAttentionsUser"
				: "cd/attention/getFansUser";
	}

	/**
	 * 下拉刷新 加载记录
	 */
	Runnable getAttentionFans0 = new Runnable() {
		public void run() {
			try {
				HttpUtil httputil = new HttpUtil();
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				// A refresh always starts at index 0: with LEN 20, the first 20 users.
				params.add(new BasicNameValuePair("index", "0"));
				params.add(new BasicNameValuePair("len", LEN + ""));
				String url = getUrl();
				String result = httputil.createGet(url, params);
				Message msg = new Message();
				// Stays empty unless parsing succeeds, and is attached as obj even for failure
				// code 5.
				List<AttentionFans> aflist = new ArrayList<AttentionFans>();
				Log.d(TAG, "刷新加载：" + result);
				try {
					if (result != null) {
						JSONObject json = new JSONObject(result);
						JSONObject header = json.getJSONObject("header");
						boolean reg = header.getBoolean("result");
						if (reg) {
							JSONObject data = json.getJSONObject("result");
							JSONArray users = data.getJSONArray("users");
							int length = users.length();
							for (int i = 0; i < length; i++) {
								JSONObject js = users.getJSONObject(i);
								AttentionFans af = new AttentionFans();
								af.setId(js.getLong("id"));
								af.setFace(js.getLong("face"));
								af.setName(js.getString("nickname"));
								aflist.add(af);
							}
							msg.what = 1;
						} else {
							msg.what = 5;
						}
					} else {
						msg.what = 5;
					}
				} catch (Exception e) {
					Log.e(TAG, "json解析异常", e);
					msg.what = 5;
				}
				msg.obj = aflist;
				// Posted after 200 ms.
				my_hander.sendMessageDelayed(msg, 200);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 加载更多记录
	 */
	Runnable getAttentionFans_S = new Runnable() {
		public void run() {
			try {
				// The next page starts after the rows already held: with 20 shown, it requests
				// index 20, len 20, i.e. users 20 to 39.
				int index = afadapter.getCount();
				HttpUtil httputil = new HttpUtil();
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("index", index + ""));
				params.add(new BasicNameValuePair("len", LEN + ""));
				String url = getUrl();
				String result = httputil.createGet(url, params);
				Message msg = new Message();
				List<AttentionFans> aflist = new ArrayList<AttentionFans>();
				Log.d(TAG, "加载更多记录：" + result);
				try {
					if (result != null) {
						JSONObject json = new JSONObject(result);
						JSONObject header = json.getJSONObject("header");
						boolean reg = header.getBoolean("result");
						if (reg) {
							JSONObject data = json.getJSONObject("result");
							JSONArray users = data.getJSONArray("users");
							int length = users.length();
							for (int i = 0; i < length; i++) {
								JSONObject js = users.getJSONObject(i);
								AttentionFans af = new AttentionFans();
								af.setId(js.getLong("id"));
								af.setFace(js.getLong("face"));
								af.setName(js.getString("nickname"));
								aflist.add(af);
							}
							msg.what = 2;
						} else {
							msg.what = 5;
						}
					} else {
						msg.what = 5;
					}
				} catch (Exception e) {
					Log.e(TAG, "json解析异常", e);
					msg.what = 5;
				}
				msg.obj = aflist;
				my_hander.sendMessageDelayed(msg, 200);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Keeps weak references to the listener and the activity; messages are ignored once the
	 * activity is gone.
	 */
	private static class my_Handler extends Handler {
		WeakReference<attentionFansListener> mListenerReference;
		WeakReference<Activity> mActivity;

		my_Handler(attentionFansListener listener, Activity act) {
			mListenerReference = new WeakReference<attentionFansListener>(
					listener);
			mActivity = new WeakReference<Activity>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			attentionFansListener listener = mListenerReference.get();
			AttentionFansActivity activity = (AttentionFansActivity) mActivity
					.get();
			if (activity != null) {
				switch (msg.what) {
				case 1: // 加载刷新
					if (msg.obj instanceof List) {
						List<AttentionFans> aflist = (List<AttentionFans>) msg.obj;
						// An empty refresh result keeps the old rows, because setData is skipped.
						if (aflist.size() > 0) {
							activity.afadapter.setData(aflist);
						}
					}
					// The layout is null when the load came from onResume, since no pull gesture
					// has stored it yet.
					if (listener.pullToRefreshLayout != null)
						listener.pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
					activity.hideLoading();
					break;
				case 2: // 加载更多记录
					if (msg.obj instanceof List) {
						List<AttentionFans> aflist = (List<AttentionFans>) msg.obj;
						if (aflist.size() > 0) {
							activity.afadapter.appendTo(aflist);
						}
					}
					// Appends the page and ends the pull-up animation.
					listener.pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);
					break;
				case 3: {
					String result = (String) msg.obj;
					if (result != null) {
						try {
							JSONObject header = new JSONObject(result)
									.getJSONObject("header");
							boolean reg = header.getBoolean("result");
							if (reg) {
								Toast.makeText(activity, "关注", Toast.LENGTH_SHORT)
										.show();
							} else {
								String reson = header.getString("reason");
								Log.e("setting", reson);
								Toast.makeText(activity, reson,
										Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Log.e("setting", "粉丝数", e);
						}
					}
					// Applied once the reply has been handled, whatever the server answered, even
					// when the result is null.
					activity.afadapter.changeAtttionFans(msg.arg1, msg.arg2);
				}
					break;
				case 4: {
					String results = (String) msg.obj;
					if (results != null) {
						try {
							JSONObject header = new JSONObject(results)
									.getJSONObject("header");
							boolean reg = header.getBoolean("result");
							if (reg) {
								Toast.makeText(activity, "取消关注",
										Toast.LENGTH_SHORT).show();
								// Unfollow changes the row only when the server reports success.
								activity.afadapter.changeAtttionFans(msg.arg1, msg.arg2);
							} else {
								String reson = header.getString("reason");
								Toast.makeText(activity, reson,
										Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							Log.e("setting", "粉丝数", e);
						}
					}
				}
					break;
				// The failure toast leaves the list, the loading view and the pull animation as
				// they are.
				case 5:
					Toast.makeText(activity, "数据加载失败", Toast.LENGTH_SHORT)
							.show();
					break;
				}
			}
		}
	}


}
