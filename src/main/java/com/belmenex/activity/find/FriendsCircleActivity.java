/*
 * Shows a feed of posts with their replies and likes, kept in a local SQLite cache, and lets the
 * user reply, like and delete. onCreate builds the views and starts ReceiverService. The service's
 * COMPLETE and PUSH broadcasts trigger database reloads on worker threads. Network posts for
 * replies, likes and deletions also run on worker threads, and all results reach find_Handler as
 * numbered messages that update the adapter on the UI thread. The reply target in replyb and the
 * last tapped like views are shared between the adapter callbacks and the handler, so their order
 * of use matters.
 */
package com.belmenex.activity.find;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.activity.show.SendShowActivity;
import com.belmenex.adapter.FriendsCircleAdapter;
import com.belmenex.bean.FriendsCricle;
import com.belmenex.bean.Reply;
import com.belmenex.common.FaceCommmon;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.db.Sqlite3;
import com.belmenex.http.HttpUtil;
import com.belmenex.pull.PullToRefreshLayout;
import com.belmenex.service.ReceiverService;
import com.belmenex.util.ImageCache;
import com.belmenex.util.ImageUtil;
import com.belmenex.view.MyEditText;
import com.belmenex.view.ReplyListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Receives pull-to-refresh and load-more events, emoji button clicks from MyEditText, and the
 * adapter's comment, like, reply, delete and long-press callbacks, all on the UI thread.
 */
public class FriendsCircleActivity extends BackActivity implements PullToRefreshLayout.OnRefreshListener,
		MyEditText.OnFaceClickListener, FriendsCircleAdapter.onFriendsCircle {
	private String TAG = "FriendsCircleActivity";

	/**
	 * The layout passed to the latest onRefresh or onLoadMore; the handler and receiver call
	 * loadmoreFinish or refreshFinish on it, so it stays null until one of those callbacks has
	 * run.
	 */
	private PullToRefreshLayout pullToRefreshLayout;// 下拉刷新
	private ProgressBar loadding;// 等待提示
	private FriendsCircleAdapter fcadapter;
	private DisplayImageOptions options;// 图片显示配置

	private PullToRefreshLayout pullrefresh;// 下拉刷新
	private ReplyListView listView;// 列表View
	/**
	 * Created in initView on the UI thread, so every message from a worker thread is handled on
	 * the UI thread; message codes run from 1 to 14.
	 */
	private find_Handler handler;// 消息处理器

	private ImageView fc_face_iv;
	private TextView fc_noread_count;// 未读条数
	private LinearLayout fc_unread_layout;

	private LinearLayout friendsc_edit_layout;// 输入框layout
	private MyEditText inputSms_et;

	private Button send_sms;
	private LinearLayout chat_face_container;

	/**
	 * Overlay made visible while the reply bar is open; touching it closes the bar and drops the
	 * reply target (see hide).
	 */
	private View blocked_view;// 屏蔽

	/**
	 * 点赞图标
	 */
	private ImageView like_im;
	/**
	 * 点赞数量
	 */
	private TextView like_count_tv;

	/**
	 * Registered in onStart only while null, so a second onStart does not register it twice.
	 */
	private FCBroadcastReceiver receiver;

	/**
	 * Target of the reply being typed: onComment sets theme and position, and onReplyComment adds
	 * the replied-to reply and person; the send worker thread reads it when building the request.
	 */
	private Reply replyb = new Reply();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		setContentView(R.layout.friends_circle_layout);
		super.setBack();

		// ReceiverService's COMPLETE broadcast is handled by FCBroadcastReceiver, which is
		// registered later in onStart.
		initView();
		loadSerice();
	}

	private void initView() {
		Drawable d = this.getResources().getDrawable(R.drawable.icon_circle_send);

		super.setRightImage(d);
		// Hidden again by handler case 6 or 9 once a database load arrives.
		super.showLoading();
		super.setHeadTitle(R.string.find_friends_circle);
		options = ImageCache.getOptions();

		pullrefresh = (PullToRefreshLayout) this.findViewById(R.id.refresh_view_layout);
		pullrefresh.setOnRefreshListener(this);

		listView = (ReplyListView) findViewById(R.id.listview);
		friendsc_edit_layout = (LinearLayout) findViewById(R.id.friendsc_edit_layout);

		handler = new find_Handler(this);

		inputSms_et = (MyEditText) findViewById(R.id.input_sms);
		loadding = (ProgressBar) findViewById(R.id.loading);
		send_sms = (Button) findViewById(R.id.send_sms);

		fc_face_iv = (ImageView) findViewById(R.id.fc_face_iv);
		fc_noread_count = (TextView) findViewById(R.id.fc_noread_count);
		fc_unread_layout = (LinearLayout) findViewById(R.id.fc_unread_layout);

		// These clicks go to this activity's onClick, which first passes each one to
		// BackActivity.onClick.
		send_sms.setOnClickListener(this);
		fc_face_iv.setOnClickListener(this);
		inputSms_et.setOnClickListener(this);
		fc_unread_layout.setOnClickListener(this);
		inputSms_et.setListener(this);

		fcadapter = new FriendsCircleAdapter(this);

		// Universal Image Loader pauses loading while the list scrolls and while it flings (both
		// flags true).
		this.listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
		this.listView.setAdapter(fcadapter);
		// user comes from BackActivity and is passed to the adapter only when present.
		if (user != null) {
			fcadapter.setId(user.getId());
		}
		this.listView.setSelection(0);
		fcadapter.setListener(this);

		// Builds the emoji panel bound to inputSms_et; OnFaceClick and the focus listener toggle
		// its visibility.
		FaceCommmon fcommon = new FaceCommmon(this, inputSms_et);
		chat_face_container = fcommon.getFaceLayout();

		// Giving the input focus hides the emoji panel and puts the normal emoji icon back at its
		// right edge.
		inputSms_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					chat_face_container.setVisibility(View.GONE);
					noClickExpression();
				}
			}
		});

		inputSms_et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (TextUtils.isEmpty(s)) {

				} else {

				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		blocked_view = this.findViewById(R.id.friendscricle_rlayout);
		// Only the blocked view gets the dismiss-on-touch listener.
		hide(blocked_view);
	}

	private void loadSerice() {
		startSerive();
	}

	/**
	 * EditText and Button are skipped so typing or pressing send does not close the bar. The
	 * listener returns false, so the touch is not consumed and the view still handles it.
	 */
	private void hide(View view) {
		if (!(view instanceof EditText) && !(view instanceof Button)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					chat_face_container.setVisibility(View.GONE);
					friendsc_edit_layout.setVisibility(View.GONE);
					hideSoftInputView();

					inputSms_et.setText("");
					blocked_view.setVisibility(View.GONE);
					replyb = new Reply();

					return false;
				}
			});
		}
	}

	/**
	 * Checks visibility first so the view is only changed when it actually differs.
	 */
	private void showUnread() {
		if (fc_unread_layout.getVisibility() != View.VISIBLE) {
			fc_unread_layout.setVisibility(View.VISIBLE);
		}
	}

	private void hideUnread() {
		if (fc_unread_layout.getVisibility() != View.GONE) {
			fc_unread_layout.setVisibility(View.GONE);
		}
	}

	/**
	 * 消息推送和完成下拉刷新后查询
	 */
	private void initData() {
		// Reloads the first page (cursor 0) off the UI thread; case 6 replaces the adapter data,
		// or empties it when the list is empty.
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<FriendsCricle> fcts = getDataByDb(0);

				Message msg = new Message();
				msg.what = 6;
				msg.obj = fcts;

				handler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * 页面恢复显示时查询
	 */
	private void initDataOnResume() {
		// Same query as initData, but case 9 sets data only when rows exist, so an empty result
		// leaves the list as it was.
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<FriendsCricle> fcts = getDataByDb(0);

				Message msg = new Message();
				msg.what = 9;
				msg.obj = fcts;

				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public void onClick(View arg0) {

		super.onClick(arg0);
		switch (arg0.getId()) {

		// Item 0 opens SendShowActivity and item 1 opens VideRecordedActivity, both with type 2
		// and request code 1; dismissing the dialog starts nothing.
		case R.id.finish_btn:
			CharSequence[] items = { "图片", "视频" };
			AlertDialog.Builder bu = new AlertDialog.Builder(this);
			bu.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Intent in = new Intent();
					if (arg1 == 0) {
						in.putExtra("type", 2);
						in.setClass(FriendsCircleActivity.this, SendShowActivity.class);
					} else if (arg1 == 1) {
						in.putExtra("type", 2);
						in.setClass(FriendsCircleActivity.this, VideRecordedActivity.class);
					}

					startActivityForResult(in, 1);
				}
			});
			bu.show();
			break;

		case R.id.input_sms:
			// Tapping the input while the emoji panel is open closes the panel and restores the
			// icon.
			if (chat_face_container.getVisibility() == View.VISIBLE) {

				noClickExpression();
				chat_face_container.setVisibility(View.GONE);
			}
			break;
		// Empty input shows a toast. Otherwise message 3 echoes the reply in the list at once, and
		// the worker posts it as fid = theme id, t = text, rid = replyb's p_id and pid = replyb's
		// s_id.
		case R.id.send_sms:
			final CharSequence str = inputSms_et.getText();
			if (TextUtils.isEmpty(str)) {
				Toast.makeText(this, "输入不能为空", Toast.LENGTH_LONG).show();
			} else {
				if (replyb != null) {
					Message msg = new Message();
					msg.what = 3;
					msg.obj = str.toString();
					handler.sendMessage(msg);

					new Thread(new Runnable() {
						@Override
						public void run() {

							HttpUtil httputil = new HttpUtil();
							List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
							params.add(new BasicNameValuePair("fid", "" + replyb.getThemeId()));
							params.add(new BasicNameValuePair("t", "" + str));
							params.add(new BasicNameValuePair("rid", "" + replyb.getP_id()));
							params.add(new BasicNameValuePair("pid", "" + replyb.getS_id()));

							// A null result is a failure too (7).
							String result = httputil.createPost("cd/cof/addReply", params);
							Message msg = new Message();
							msg.what = 7;
							// A response is treated as success only when it parses as JSON and its
							// "header" object has boolean "result" true, e.g.
							// {"header":{"result":true}} gives code 4. A false result sends 7 with
							// header "reason" in obj, which case 7 does not show.
							if (result != null) {// 返回结果不为空
								try {
									JSONObject json = new JSONObject(result);
									JSONObject json2 = json.getJSONObject("header");
									boolean reg = json2.getBoolean("result");
									Log.d(TAG, "xxxx" + result);
									if (reg) {
										msg.what = 4;
									} else {
										msg.what = 7;
										String reson = json2.getString("reason");
										msg.obj = reson;
									}
								} catch (Exception e) {
									Log.e(TAG, "解析json格式错误", e);
									msg.what = 7;
								}
							}
							handler.sendMessage(msg);
						}
					}).start();
				}
			}
			break;
		// Opens the unread-notice screen; the unread count is recounted in onResume when the user
		// comes back.
		case R.id.fc_unread_layout:
			Intent ins = new Intent();
			ins.setClass(this, FCUnreadActivity.class);
			startActivity(ins);
			break;
		case R.id.fc_face_iv:
			Intent in = new Intent();
			in.setClass(this, MyFriendsCricleActivity.class);
			startActivity(in);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "朋友圈暂停");

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, user + "朋友圈onResume启动");

		// Expects user to be set; unlike initView, there is no null check here.
		ImageUtil.setFace(fc_face_iv, user.getFace(), options);
		// checkUnread and initDataOnResume each run on their own thread, so messages 10 and 9 can
		// arrive in either order.
		checkUnread();
		initDataOnResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (receiver == null) {
			receiver = new FCBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.belmenex.intent.ACTION_FRIENDSCRICLE_COMPLETE");
			intentFilter.addAction("com.belmenex.intent.ACTION_FRIENDSCRICLE_PUSH");
			registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "朋友圈销毁");
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	/**
	 * 获取本地数据
	 */
	private List<FriendsCricle> getDataByDb(long datetime) {
		Sqlite3 sql = new Sqlite3(this);
		List<FriendsCricle> fcts = sql.getThemes(datetime);
		int size = fcts.size();
		for (int i = 0; i < size; i++) {
			FriendsCricle fc = fcts.get(i);
			long themeid = fc.getThemeId();

			List<Reply> res = sql.getReply(themeid);

			fc.setReply(res);
		}

		sql.closeDB();

		return fcts;
	}

	/**
	 * 查询未读消息条数
	 */
	private void checkUnread() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Sqlite3 sql = new Sqlite3(FriendsCircleActivity.this);
				long count = sql.unRead();
				Log.d(TAG, "未读条数统计:" + count);

				Message msg = new Message();
				msg.what = 10;
				msg.obj = count;

				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		this.pullToRefreshLayout = pullToRefreshLayout;
		Message msg = new Message();
		msg.what = 1;
		handler.sendMessage(msg);
	}

	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		this.pullToRefreshLayout = pullToRefreshLayout;
		int size = fcadapter.getCount();
		long d = 0;
		if (size > 0) {
			FriendsCricle f = (FriendsCricle) fcadapter.getItem(size - 1);
			d = f.getTimestamp();
		}

		List<FriendsCricle> list = getDataByDb(d);
		Message msg = new Message();
		msg.what = 2;
		msg.obj = list;
		handler.sendMessage(msg);
	}

	@Override
	public void OnFaceClick() {
		hideSoftInputView();
		if (chat_face_container.getVisibility() == View.VISIBLE) {
			chat_face_container.setVisibility(View.GONE);
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					chat_face_container.setVisibility(View.VISIBLE);
				}
			}, 300L);
		}

	}

	/**
	 * @Title: hideSoftInputView
	 * @Description: 隐藏手机软键盘
	 */
	@SuppressWarnings("deprecation")
	private void hideSoftInputView() {
		InputMethodManager manager = ((InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE));

		// Skipped when the window's soft input mode is STATE_HIDDEN, and also when no view has
		// focus to supply a window token.
		if (this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 动态显示软键盘
	 */
	public void showSoftInputView() {
		InputMethodManager imm = (InputMethodManager) inputSms_et.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(inputSms_et, 0);
	}

	@Override
	public void onComment(Object obj) {
		FriendsCricle fc = (FriendsCricle) obj;
		inputSms_et.setFocusable(true);
		inputSms_et.setFocusableInTouchMode(true);
		inputSms_et.requestFocus();
		inputSms_et.setHint("回复:" + fc.getName());
		friendsc_edit_layout.setVisibility(View.GONE);
		blocked_view.setVisibility(View.VISIBLE);

		if (friendsc_edit_layout.getVisibility() != View.VISIBLE) {
			friendsc_edit_layout.setVisibility(View.VISIBLE);
		}

		showSoftInputView();// 弹出软键盘
		// Scrolls the list to the post being answered, using the position the adapter stored on
		// it.
		listView.setSelection(fc.getPosition());
		replyb = new Reply();
		replyb.setThemeId(fc.getThemeId());
		replyb.setPosition(fc.getPosition());
	}

	/**
	 * 更新点赞
	 * 
	 * @param themeid
	 * @param islike
	 */
	private void updateLike(final long themeid, final int islike) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Sqlite3 sql = new Sqlite3(FriendsCircleActivity.this);
				sql.updateIslike(themeid, islike);
				sql.closeDB();
			}
		}).start();
	}

	/**
	 * 点赞
	 */
	private int like() {
		Drawable d;
		int tag = (Integer) like_im.getTag();

		if (tag == 0) {
			d = this.getResources().getDrawable(R.drawable.icon_like_pressed);
			like_im.setTag(1);
			tag = 1;
		} else {
			d = this.getResources().getDrawable(R.drawable.icon_like_nrom);
			tag = 0;
			like_im.setTag(0);
		}

		like_im.setImageDrawable(d);

		return tag;
	}

	/**
	 * 点赞总数
	 * 
	 * @param count
	 */
	private long likeCount(long count) {
		long c = 0;
		int tag = (Integer) like_im.getTag();
		if (tag == 0) {
			c = count + 1;
			like_count_tv.setText("(" + c + ")");
		} else {
			if (count - 1 > 0) {
				c = count - 1;
			}
			like_count_tv.setText("(" + c + ")");
		}

		return c;
	}

	@Override
	public void onLike(Object obj, View likeImage, View likeCountView) {
		try {
			final FriendsCricle fc = (FriendsCricle) obj;

			like_im = (ImageView) likeImage;
			like_count_tv = (TextView) likeCountView;

			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpUtil httputil = new HttpUtil();
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("id", "" + fc.getThemeId()));
					params.add(new BasicNameValuePair("type", "COF"));

					String result = httputil.createPost("cd/praise/", params);
					Message msg = new Message();
					msg.what = 8;
					msg.obj = fc;
					if (result != null) {
						try {
							JSONObject json = new JSONObject(result);
							JSONObject json2 = json.getJSONObject("header");
							boolean reg = json2.getBoolean("result");
							if (reg) {
								msg.what = 5;
							}
						} catch (Exception e) {
							Log.e(TAG, "解析json格式错误", e);
						}

					}
					handler.sendMessage(msg);
				}
			}).start();
		} catch (Exception e) {
			Log.e(TAG, "网络请求", e);
		}
	}

	@Override
	public void onReplyComment(Object obj) {
		Reply r = (Reply) obj;
		if (r.getS_id() == user.getId()) {
			Toast.makeText(this, "不能回复自己", Toast.LENGTH_SHORT).show();
		} else {
			inputSms_et.setFocusable(true);
			inputSms_et.setFocusableInTouchMode(true);
			inputSms_et.requestFocus();
			inputSms_et.setHint("回复:" + r.getS_name());
			friendsc_edit_layout.setVisibility(View.GONE);
			blocked_view.setVisibility(View.VISIBLE);
			// Puts the tapped reply's list item at the top edge of the list.
			listView.setSelectionFromTop(r.getPosition(), 0); // 设置点击是在屏幕上显示的列表项位置
			if (friendsc_edit_layout.getVisibility() != View.VISIBLE) {
				friendsc_edit_layout.setVisibility(View.VISIBLE);
			}
			showSoftInputView();

			replyb.setP_id(r.getId());
			replyb.setS_id(r.getS_id());
			replyb.setPosition(r.getPosition());
			replyb.setP_name(r.getS_name());
			replyb.setP_face(r.getS_face());
			replyb.setThemeId(r.getThemeId());
		}
	}

	/**
	 * 返回表情
	 */
	private void noClickExpression() {
		Drawable drawable = getResources().getDrawable(R.drawable.chat_emo_normal);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		inputSms_et.setCompoundDrawables(null, null, drawable, null);
		inputSms_et.setTag(R.drawable.chat_emo_normal);
	}

	/**
	 * Asks ReceiverService to refresh the feed; the receiver below handles the COMPLETE broadcast.
	 */
	private void startSerive() {
		Intent in = new Intent(this, ReceiverService.class);
		in.setAction("com.belmenex.intent.ACTION_FRIENDSCRICLE");
		startService(in);
	}

	/**
	 * 更新点赞总数
	 */
	private void UpdateLikeSerive() {
		Intent in = new Intent(this, ReceiverService.class);
		in.setAction("com.belmenex.intent.ACTION_LIKE_UPDATE");
		startService(in);
	}

	/**
	 * 删除本地数据
	 * 
	 * @param themeid
	 */
	private void deleteSqlTheme(final long themeid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteUtil sql = new SQLiteUtil(FriendsCircleActivity.this);
				sql.deleteThemeById(themeid);

				sql.closeBd();
			}
		}).start();
	}

	/**
	 * Same as deleteSqlTheme but for a single reply id.
	 */
	private void deleteSqlReply(final long replyid) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteUtil sql = new SQLiteUtil(FriendsCircleActivity.this);
				sql.deleteReplyById(replyid);

				sql.closeBd();
			}
		}).start();
	}

	@Override
	public void onDeleteTheme(final long themeid, final int position) {
		final Dialog dialog = new AlertDialog.Builder(this).setMessage("确定要删除此记录?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteTheme(themeid, position);

					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				}).create();
		dialog.show();
	}

	/**
	 * 网络删除
	 * 
	 * @param themeid
	 * @param position
	 */
	private void deleteTheme(final long themeid, final int position) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpUtil httpclient = new HttpUtil();
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("themeid", themeid + ""));

					String result = httpclient.createPost("cd/cof/deleteTheme", params);
					Message msg = new Message();
					Log.d(TAG, " 删除发布的朋友圈题:" + result);
					msg.what = 12;
					msg.obj = "网络异常";
					if (result != null) {
						try {
							JSONObject json = new JSONObject(result);
							JSONObject json2 = json.getJSONObject("header");
							boolean reg = json2.getBoolean("result");
							if (reg) {
								msg.what = 11;
								msg.obj = position;
							} else {
								String reson = json2.getString("reason");
								msg.obj = reson;
							}
						} catch (Exception e) {
							Log.e(TAG, "删除朋友圈主题", e);
						}

					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	@Override
	public void onLongClick(final long t_sid, final long sid, final int parent, final int children) {
		Log.d(TAG, parent + "回复的长按事件" + children);
		
		if ((user != null && t_sid == user.getId()) || (user != null && user.getId() == sid) ){
			// 弹出菜单显示
			CharSequence[] items = { "删除" };
			AlertDialog.Builder bu = new AlertDialog.Builder(this);
			bu.setItems(items, new DialogInterface.OnClickListener() {
				// arg1 表示你选中的信息在数组中的位置
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if (arg1 == 0) {

						Message msg = new Message();
						msg.what = 13;
						msg.arg1 = parent;
						msg.arg2 = children;
						handler.sendMessage(msg);

					}
				}
			});
			bu.show();
		}

	}

	/**
	 * Success sends 14 with both indexes in arg1 and arg2; any other outcome sends 12 with a
	 * message text.
	 */
	private void deleteReply(final long replyid, final int position, final int children) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpUtil httpclient = new HttpUtil();
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("replyid", replyid + ""));

					String result = httpclient.createPost("cd/cof/deleteReply", params);
					Message msg = new Message();
					Log.d(TAG, position + " 删除发布的回复:" + result);
					msg.what = 12;
					msg.obj = "网络异常";
					if (result != null) {
						try {
							JSONObject json = new JSONObject(result);
							JSONObject json2 = json.getJSONObject("header");
							boolean reg = json2.getBoolean("result");
							if (reg) {
								msg.what = 14;
								msg.arg1 = position;
								msg.arg2 = children;
							} else {
								String reson = json2.getString("reason");
								msg.obj = reson;
							}
						} catch (Exception e) {
							Log.e(TAG, "删除发布的回复", e);
						}

					}
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Holds the activity weakly so queued messages do not keep it alive; once it is collected,
	 * handleMessage ignores them.
	 */
	private static class find_Handler extends Handler {

		WeakReference<Activity> mActivityReference;

		find_Handler(Activity activity) {
			mActivityReference = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			final FriendsCircleActivity activity = (FriendsCircleActivity) mActivityReference.get();
			if (activity != null) {
				switch (msg.what) {
				// 下拉刷新
				case 1:
					activity.startSerive();
					break;
				case 2:
					// Appends only non-empty pages but ends the load-more animation in either
					// case.
					if (msg.obj instanceof List<?>) {
						@SuppressWarnings("unchecked")
						List<FriendsCricle> data = (List<FriendsCricle>) msg.obj;
						if (data.size() > 0) {
							activity.fcadapter.appendTo(data);
						}
					}
					activity.pullToRefreshLayout.loadmoreFinish(PullToRefreshLayout.SUCCEED);

					break;

				// The reply is shown locally before the server answers. The send button stays
				// disabled until case 4 or 7 re-enables it.
				case 3:
					// 发送回复
					// 显示回复在朋友圈显示
					final String str = (String) msg.obj;
					activity.send_sms.setEnabled(false);
					activity.hideSoftInputView();
					activity.chat_face_container.setVisibility(View.GONE);
					activity.friendsc_edit_layout.setVisibility(View.GONE);
					// The local copy names the current user as sender, takes the parent fields
					// from replyb, and uses replyb's position so the adapter attaches it to the
					// right post.
					Reply re = new Reply();
					re.setThemeId(activity.replyb.getThemeId());
					re.setS_id(activity.user.getId());
					re.setS_face(activity.user.getFace());
					re.setS_name(activity.user.getNickname());
					re.setP_id(activity.replyb.getP_id());
					re.setP_name(activity.replyb.getP_name());
					re.setContent(str);
					re.setP_face(activity.replyb.getP_face());
					re.setPosition(activity.replyb.getPosition());

					activity.fcadapter.setReply(re);

					activity.inputSms_et.setText("");
					activity.blocked_view.setVisibility(View.GONE);

					break;
				case 4:
					// 网络回复成功后
					// 设置更新回复和按钮状态
					activity.startSerive();
					// After the server accepts the reply, the service refresh reloads the feed
					// from its source.
					activity.send_sms.setEnabled(true);

					activity.blocked_view.setVisibility(View.GONE);
					break;
				case 5:
					// 点赞总数
					if (msg.obj instanceof FriendsCricle) {
						FriendsCricle fc = (FriendsCricle) msg.obj;
						// An empty likes string counts as 0. With likes "12" and tag 0, likeCount
						// gives 13, like() flips the tag to 1, and 1 is stored locally.
						long count = 0;
						if (fc.getLikes().length() > 0) {
							count = Long.parseLong(fc.getLikes());
						}
						count = activity.likeCount(count);
						fc.setLikes(count + "");

						int tag = activity.like();

						activity.updateLike(fc.getThemeId(), tag);
					}
					break;
				case 6:
					// 消息推送和完成下拉刷新后查询
					if (msg.obj instanceof List<?>) {
						@SuppressWarnings("unchecked")
						List<FriendsCricle> data = (List<FriendsCricle>) msg.obj;
						if (data.size() > 0) {
							activity.fcadapter.setData(data);
						} else {
							activity.fcadapter.setEempot();
						}
					}
					activity.loadding.setVisibility(View.GONE);
					activity.hideLoading();

					break;
				case 7:
					Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show();
					activity.send_sms.setEnabled(true);
					break;
				case 8:
					Toast.makeText(activity, "点赞失败", Toast.LENGTH_SHORT).show();
					break;
				// 页面恢复显示时查询
				case 9:
					if (msg.obj instanceof List<?>) {
						@SuppressWarnings("unchecked")
						List<FriendsCricle> data = (List<FriendsCricle>) msg.obj;
						if (data.size() > 0) {
							activity.fcadapter.setApadter(data);
						}
					}
					activity.hideLoading();
					break;
				// 显示未读
				case 10:
					// A count of 0 or less hides the unread banner.
					if (msg.obj instanceof Long) {

						long count = (Long) msg.obj;
						if (count > 0) {
							activity.fc_noread_count.setText(String.valueOf(count));
							activity.showUnread();
						} else {
							activity.hideUnread();
						}
					}
					break;
				case 11:
					// The item is read before removal, because afterwards the same index points at
					// the next post.
					if (msg.obj instanceof Integer) {
						int position = (Integer) msg.obj;
						// 更新本地缓存
						FriendsCricle fc = (FriendsCricle) activity.fcadapter.getItem(position);
						activity.fcadapter.remove(position);
						activity.deleteSqlTheme(fc.getThemeId());
					}
					break;
				case 12:
					// Shows either the server's reason or the network error text.
					if (msg.obj instanceof String) {
						String reson = (String) msg.obj;
						Toast.makeText(activity, reson, Toast.LENGTH_SHORT).show();
					}
					break;
				case 13:
					// Runs on the UI thread so the reply id is read from the adapter's current
					// data. It only checks that the list is non-empty, and c is used as the index
					// within it.
					int p = msg.arg1;
					int c = msg.arg2;
					FriendsCricle fc = (FriendsCricle) activity.fcadapter.getItem(p);
					List<Reply> rs = fc.getReply();
					int size = rs.size();
					if (size > 0) {
						Reply r = rs.get(c);
						activity.deleteReply(r.getId(), p, c);
					}else{
						Toast.makeText(activity, "未知错误", Toast.LENGTH_SHORT).show();
					}
					break;
				case 14:
					// Takes the reply's id before removing it from the in-memory list, then
					// refreshes the adapter and deletes the local row.
					int p1 = msg.arg1;
					int c1 = msg.arg2;
					FriendsCricle fc1 = (FriendsCricle) activity.fcadapter.getItem(p1);
					List<Reply> rs1 = fc1.getReply();
					int size1 = rs1.size();
					if (size1 > 0) {
						Reply r2 = rs1.get(c1);
						rs1.remove(c1);
						activity.fcadapter.refresh();// 刷新回复列表
						// 删除本地回复
						activity.deleteSqlReply(r2.getId());
					}else{
						Toast.makeText(activity, "未知错误", Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * COMPLETE ends the refresh animation, reloads from the database through message 6, discards
	 * the reply target unless the input bar is open and asks the service to update like totals. PUSH rechecks the
	 * unread count and reloads.
	 */
	private class FCBroadcastReceiver extends BroadcastReceiver {
		/**
		 * A receiver registered with registerReceiver runs onReceive on the main thread, so it can
		 * call the refresh layout and views directly.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("FCBroadcastReceiver  -> ", intent.getAction() + "");
			// 完成下拉刷新后
			if (intent.getAction().equals("com.belmenex.intent.ACTION_FRIENDSCRICLE_COMPLETE")) {

				// Null until onRefresh or onLoadMore has run, for example on the first COMPLETE
				// after onCreate.
				if (pullToRefreshLayout != null) {
					pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
				}
				// 加载本地数据
				initData();
				// a reply being written keeps its target
				if (friendsc_edit_layout.getVisibility() != View.VISIBLE) {
					replyb = new Reply();
				}
				// 更新点赞总数
				UpdateLikeSerive();
			}
			// 消息推送
			if (intent.getAction().equals("com.belmenex.intent.ACTION_FRIENDSCRICLE_PUSH")) {
				checkUnread();
				initData();
			}
		}
	}
}
