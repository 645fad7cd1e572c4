/*
 * Shows another user's profile page, taking the id, face and name from the launching Intent. Each
 * onResume starts two background HTTP requests, one for the profile and one for whether the
 * current user follows this person. Each worker thread packs its outcome into a Message whose what
 * code (1 profile loaded, 2 follow state, 3 follow toggle done, 4 toggle failed, 5 generic network
 * error) is handled on the main thread by the nested handler, which updates the views. The follow
 * label's view tag holds the toggle state that clicks read, and the album strip's tag marks that
 * its thumbnails were already added.
 */
package com.belmenex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.chat.ChatMsgActivity;
import com.belmenex.activity.friend.ApplyFriendActivity;
import com.belmenex.bean.Album;
import com.belmenex.bean.User;
import com.belmenex.http.HttpUtil;
import com.belmenex.listener.AnimateFirstDisplayListener;
import com.belmenex.util.ImageCache;
import com.belmenex.util.ImageUtil;
import com.belmenex.util.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welrevel.jnwn.liuyihui.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人首页
 */
public class HomepageAcivity extends BackActivity implements View.OnClickListener {

	private String TAG = "HomepageAcivity";
	private ProgressBar loadding;
	// 返回按钮
	private LinearLayout btn_back;
	// 顶部图片
	private ImageView iv_mtopimg;
	// 头像
	private ImageView face_icon;
	// 用户名
	private TextView homepage_name;
	// 签名
	private TextView homepage_content;
	// 地区
	private TextView address_tv;
	// 账号
	private TextView more_account;
	// 发起会话 添加好友
	private Button co_btn, add_friends;
	// 性别标示
	private ImageView sex_iv;
	/**
	 * Display options from ImageCache, shared by the face, the top background and the album
	 * thumbnail loads.
	 */
	private DisplayImageOptions options;

	// 照片列表
	@SuppressLint("UseSparseArrays")
	private Map<Integer, Album> picList = new HashMap<Integer, Album>();

	private LinearLayout homepage_place_linearlayout;// 地区和账号布局
	private LinearLayout homepage_ablum_linearlayout;// 相册布局
	/**
	 * Follow toggle label; its tag is 0 while it shows the not-followed look and 1 while it shows
	 * the followed look, and only isAttentionDriwale sets it.
	 */
	private TextView attention_like_iv;
	// 接收的值
	private long id;// 点击的用户id
	private long face;
	private String name;
	private HttpUtil httpclient;
	/**
	 * Filled from the profile reply: 0 when the server says isFriend is true, 1 otherwise;
	 * isFriend() and the settings screen read it.
	 */
	private int is_frinends;// 是否是好友
	private String remark;
	private String groupName;
	private long groupid;
	/**
	 * Created in initView on the main thread, so messages that worker threads send to it are
	 * handled on the main thread, where views may be touched.
	 */
	private myHandler myHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.homepage_layout);
		super.setBack();
		initView();
		// The extras are read after the views are built; the title gets its nickname again when
		// the profile reply reaches the handler.
		accpectData();

	}

	private void accpectData() {
		try {
			Intent in = getIntent();
			// Missing extras leave id and face at 0, and that 0 is then sent as puserid.
			this.id = in.getLongExtra("id", 0);
			this.face = in.getLongExtra("face", 0);
			this.name = in.getStringExtra("name");
		} catch (Exception e) {
			Log.e(TAG, "接受传递值异常", e);
		}
	}

	private void initView() {
		super.setBg(null);
		super.setVisabale();
		myHandler = new myHandler(this);
		options = ImageCache.getOptions();
		loadding = (ProgressBar) findViewById(R.id.loading);
		btn_back = (LinearLayout) findViewById(R.id.btn_back);
		iv_mtopimg = (ImageView) findViewById(R.id.iv_mtopimg);
		face_icon = (ImageView) findViewById(R.id.homepage_Icon);
		homepage_name = (TextView) findViewById(R.id.homepage_name);
		homepage_content = (TextView) findViewById(R.id.homepage_content);
		address_tv = (TextView) findViewById(R.id.address_tv);
		more_account = (TextView) findViewById(R.id.more_account);
		co_btn = (Button) findViewById(R.id.conversation_friends);
		add_friends = (Button) findViewById(R.id.add_friends);
		sex_iv = (ImageView) findViewById(R.id.sex_show_IV);
		homepage_place_linearlayout = (LinearLayout) findViewById(R.id.homepage_place_linearlayout);
		homepage_ablum_linearlayout = (LinearLayout) findViewById(R.id.homepage_ablum_linearlayout);
		attention_like_iv = (TextView) findViewById(R.id.attention_like_iv);
		this.homepage_name.setText(name);

		face_icon.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		homepage_ablum_linearlayout.setOnClickListener(this);
		co_btn.setOnClickListener(this);
		attention_like_iv.setOnClickListener(this);
		add_friends.setOnClickListener(this);

	}

	/**
	 * 是否关注过
	 * 
	 */
	private void isAttention() {
		// The message code defaults to 5, so a null reply, a header result of false or a JSON
		// error all end in the network-error toast; only a successful header yields code 2.
		new Thread(new Runnable() {

			@Override
			public void run() {
				httpclient = new HttpUtil();
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("puserid", id + ""));
				String result = httpclient.createGet("cd/attention/check",
						params);
				Log.d(TAG, " 是否已经关注 " + result);

				Message msg = new Message();
				msg.what = 5;
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						JSONObject header = json.getJSONObject("header");
						boolean reg = header.getBoolean("result");
						if (reg) {
							// The top-level result here is the follow flag itself, separate from
							// the header's success flag.
							boolean followed = json.getBoolean("result");
							msg.what = 2;
							msg.obj = followed;
						}
					} catch (JSONException e) {
						Log.d(TAG, "检查用户是否已经关注他", e);
					}
				}
				myHandler.sendMessage(msg);

			}
		}).start();
	}

	/**
	 * 是否是朋友
	 */
	private void isFriend() {
		// Friend and not one's own page: show the chat button and the place/account row, hide
		// add-friend and put the settings icon on the right. Otherwise hide chat and the row, and
		// offer add-friend only on someone else's page, so one's own page shows neither button.
		if (is_frinends == 0 && id != (user.getId())) {

			this.co_btn.setVisibility(View.VISIBLE);
			this.homepage_place_linearlayout.setVisibility(View.VISIBLE);
			this.add_friends.setVisibility(View.GONE);
			Drawable d = getResources()
					.getDrawable(R.drawable.icon_seting);
			super.setRightImage(d);
		} else {
			super.setVisabale();
			this.co_btn.setVisibility(View.GONE);
			this.homepage_place_linearlayout.setVisibility(View.GONE);
			if (id != user.getId()) {
				this.add_friends.setVisibility(View.VISIBLE);
			}
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both requests run again on every resume, so the follow state and profile refresh after
		// returning from the chat or settings screens.
		isAttention();
		new Thread(userInfo).start();
	}

	/**
	 * 获取用户信息
	 */
	Runnable userInfo = new Runnable() {

		@Override
		public void run() {
			// On a successful header this builds a User, copies the nickname, face, friend flag
			// and optional remark and group fields into the activity, and fills picList, all on
			// the worker thread before it posts code 1.
			try {
				httpclient = new HttpUtil();
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("puserid", id + ""));
				String result = httpclient.createGet("cd/user/other", params);
				Log.d(TAG, "userinfo " + result);
				Message msg = new Message();
				msg.what = 5;
				if (result != null) {

					try {
						JSONObject json = new JSONObject(result);

						JSONObject header = json.getJSONObject("header");
						boolean reg = header.getBoolean("result");
						if (reg) {
							JSONObject data = json.getJSONObject("result");
							User u = new User();
							u.setAreaid(data.getString("areaid"));
							u.setLoginname(data.getString("logname"));
							u.setSex(data.getString("sex"));
							u.setNickname(data.getString("nickname"));
							u.setFace(data.getLong("face"));
							HomepageAcivity.this.name = u.getNickname();
							HomepageAcivity.this.face = u.getFace();
							HomepageAcivity.this.is_frinends = data
									.getBoolean("isFriend") ? 0 : 1;
							// These keys are optional; when one is absent the field keeps its
							// previous value.
							if (data.has("remark")) {
								remark = data.getString("remark");
							}
							if (data.has("groupname")) {
								groupName = data.getString("groupname");
							}
							if (data.has("groupid")) {
								groupid = data.getLong("groupid");
							}

							u.setContent(data.getString("signature"));
							JSONArray albums = data.getJSONArray("albums");
							int size = albums.length();
							// Albums are keyed by their position, 0, 1, 2 and so on, so
							// pictrueList and AlbumActivity can look them up by index.
							for (int i = 0; i < size; i++) {
								JSONObject albumJson = albums.getJSONObject(i);
								Album a = new Album();
								a.setIndex(i);
								a.setFilepath(albumJson.getString("fileid"));
								a.setType("web");
								picList.put(i, a);
							}

							msg.what = 1;
							msg.obj = u;
						} else {
							// The reason is attached, but the code stays 5, so the handler shows
							// the generic network toast and not this text.
							String reson = header.getString("reason");
							msg.obj = reson;
						}

					} catch (Exception e) {
						Log.e(TAG, "json解析异常", e);

					}

				}

				// Sent even when parsing fails, carrying code 5.
				myHandler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	@SuppressLint("UseSparseArrays")
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.finish_btn:
			Intent pin = new Intent();
			// Hands PersonalActivity the id, the friend flag, the remark, the group name and the
			// group id from the last profile reply.
			pin.putExtra("id", id);
			pin.putExtra("type", is_frinends);
			pin.putExtra("data", remark);
			pin.putExtra("data_2", groupName);
			pin.putExtra("groupid", groupid);
			pin.setClass(this, PersonalActivity.class);
			startActivity(pin);
			break;
		case R.id.conversation_friends:
			Intent intent = new Intent();
			intent.putExtra("id", id);
			intent.putExtra("face", face);
			intent.putExtra("name", name);
			intent.putExtra("type", 0);
			intent.setClass(this, ChatMsgActivity.class);
			startActivity(intent);
			break;
		// 加好友
		case R.id.add_friends: {
			Intent in = new Intent();
			in.putExtra("id", id);
			in.putExtra("face", face);
			in.putExtra("name", name);
			in.setClass(this, ApplyFriendActivity.class);
			startActivity(in);
			break;
		}
		case R.id.attention_like_iv:
			// Tag 0 means not followed yet, so the add request is sent; any other tag sends the
			// remove request.
			int tag = (Integer) attention_like_iv.getTag();
			if (tag == 0) {
				new Thread(new Runnable() {
					public void run() {
						HttpUtil httputil = new HttpUtil();
						List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("id", user.getId()
								+ ""));
						params.add(new BasicNameValuePair("puserid", id + ""));
						String result = httputil.createGet("cd/attention/add",
								params);
						Log.d(TAG, "xxxxxxxx关注xxxxxx" + result);

						Message msg = new Message();
						// Starts as failure code 4 with fixed text; a header result of false swaps
						// in the server's reason, and success turns it into code 3. A JSON error
						// keeps the default text.
						msg.what = 4;
						msg.obj = "关注失败";
						if (result != null) {
							try {
								JSONObject json = new JSONObject(result);
								JSONObject header = json.getJSONObject("header");
								boolean reg = header.getBoolean("result");
								if (reg) {

									msg.what = 3;
								} else {
									String reson = header.getString("reason");
									msg.obj = reson;
								}

							} catch (Exception e) {
								Log.d(TAG, "json解析异常", e);
							}
						}
						myHandler.sendMessage(msg);
					}
				}).start();

			} else {
				// 取消关注
				new Thread(new Runnable() {
					public void run() {
						HttpUtil httputil = new HttpUtil();
						List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("id", user.getId()
								+ ""));
						params.add(new BasicNameValuePair("puserid", id + ""));
						String result = httputil.createGet(
								"cd/attention/remove", params);
						Log.d(TAG, "xxxxxxxx取消关注xxxxxx" + result);
						Message msg = new Message();
						// Same code handling as the add request, with its own default failure
						// text.
						msg.what = 4;
						msg.obj = "取消失败";
						if (result != null) {
							try {
								JSONObject json = new JSONObject(result);
								JSONObject header = json.getJSONObject("header");
								boolean reg = header.getBoolean("result");
								if (reg) {
									msg.what = 3;
								} else {
									String reson = header.getString("reason");
									msg.obj = reson;
								}

							} catch (Exception e) {
								Log.d(TAG, "json解析异常", e);
							}
						}
						myHandler.sendMessage(msg);
					}
				}).start();
			}
			break;
		case R.id.homepage_ablum_linearlayout:// 跳转到相册
			// Opens only when the profile reply listed at least one album, and passes the whole
			// map starting at position 0.
			if (picList.size() > 0) {
				Intent in = new Intent();
				in.putExtra("position", 0);
				// HashMap implements Serializable, so the map can travel as one extra.
				in.putExtra("pictrue", (Serializable) picList);
				in.setClass(this, AlbumActivity.class);
				startActivity(in);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 
	 * @param tag
	 *            ,当前关注标签的状态
	 */
	private void isAttentionDriwale(int tag) {
		// An argument of 0 draws the followed look and stores tag 1; any other value draws the
		// not-followed look and stores tag 0. Passing the current tag therefore toggles the label:
		// after a successful remove, tag 1 becomes tag 0.
		Drawable d = null;
		if (tag == 0) {
			d = getResources().getDrawable(
					R.drawable.icon_like_pressed);
			attention_like_iv.setText(R.string.already_attention_title);
			attention_like_iv.setTag(1);
		} else {
			d = getResources().getDrawable(
					R.drawable.icon_like);
			attention_like_iv.setText(R.string.personal_attention);
			attention_like_iv.setTag(0);
		}
		// setCompoundDrawables draws nothing unless the drawable has bounds, so they are set to
		// its minimum size.
		d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
		attention_like_iv.setCompoundDrawables(null, null, d, null);
	}

	/**
	 * Static and holding only a weak reference, so pending messages do not keep a closed activity
	 * in memory; if the activity has already been collected, the message is dropped.
	 */
	private static class myHandler extends Handler {
		WeakReference<Activity> mActivityReference;

		myHandler(Activity activity) {
			mActivityReference = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			final HomepageAcivity activity = (HomepageAcivity) mActivityReference
					.get();
			if (activity != null) {
				switch (msg.what) {
				case 1:// 用户信息加载成功
					if (msg.obj instanceof User) {
						User u = (User) msg.obj;

						activity.homepage_content.setText(u.getContent());
						activity.address_tv.setText(u.getAreaid());
						activity.more_account.setText(u.getLoginname());
						Drawable sex;
						// Any sex value other than this string gets the other icon.
						if (u.getSex().equals("男")) {
							sex = activity.getResources().getDrawable(
									R.drawable.icon_sex_man);
						} else {
							sex = activity.getResources().getDrawable(
									R.drawable.icon_sex_girl);
						}
						activity.sex_iv.setImageDrawable(sex);
						activity.homepage_name.setText(u.getNickname());
						ImageUtil.setFace(activity.face_icon, u.getFace(),
								activity.options);
						ImageUtil.setBg(activity.iv_mtopimg, u.getFace(),
								activity.options);
						// Runs after the worker has set is_frinends and filled picList, so the
						// buttons and thumbnails reflect this reply.
						activity.isFriend();
						activity.pictrueList();
					}
					// The spinner is hidden even when obj is not a User.
					activity.loadding.setVisibility(View.GONE);
					break;
				case 2:// 设置关注标签是否关注过
					boolean followed = (Boolean) msg.obj;
					// true means already followed, which maps to argument 0 (the followed look).
					// The mapping is reversed on purpose; see isAttentionDriwale.
					if (followed) {
						activity.isAttentionDriwale(0);// 已经关注过他了
					} else {
						activity.isAttentionDriwale(1);// 未关注
					}
					// The label is shown only on someone else's page.
					if (activity.id != activity.user.getId())
						activity.attention_like_iv.setVisibility(View.VISIBLE);
					break;
				case 3:// 关注或取消关注成功
					if (activity.attention_like_iv != null) {
						// The tag still holds the state from before the request, so passing it
						// flips the label to match the server.
						int tag = (Integer) activity.attention_like_iv.getTag();
						activity.isAttentionDriwale(tag);
					}
					break;
				case 4:// 关注或取消关注失败
					String reson = (String) msg.obj;
					Toast.makeText(activity, reson, Toast.LENGTH_SHORT).show();
					break;
				case 5:
					activity.loadding.setVisibility(View.GONE);
					// Code 5 ignores msg.obj and always shows the same text.
					Toast.makeText(activity, "网络异常,请检查网络", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
	}

	/**
	 * 在相册布局中显示最多三张照片，只加载一次
	 */
	private void pictrueList() {
		// A null tag means the strip was never filled. The tag is set after the first pass even
		// when there are no albums, so later resumes add no duplicate thumbnails.
		Object o = homepage_ablum_linearlayout.getTag();
		if (o == null) {
			int size = picList.size();
			int count;
			if (size > 0) {
				// Each thumbnail is 200 by 200 pixels with a 5-pixel right margin.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(200, 200);
				lp.setMargins(0, 0, 5, 0);
				// Shows at most three: 5 albums give 3 images and 2 albums give 2.
				if (size <= 3) {
					count = size;
				} else {
					count = 3;
				}
				for (int i = 0; i < count; i++) {
					ImageView iv = new ImageView(this);
					iv.setLayoutParams(lp);
					iv.setScaleType(ImageView.ScaleType.FIT_XY);

					// Keys 0 to count-1 exist because the profile parse keyed the albums by index.
					Album a = picList.get(i);
					String path = SystemUtil.getImageUrl(a.getFilepath());
					ImageLoader.getInstance().displayImage(path,
							iv,options,new AnimateFirstDisplayListener());
					homepage_ablum_linearlayout.addView(iv);
				}
			}
			homepage_ablum_linearlayout.setTag(1);
		}
	}
}
