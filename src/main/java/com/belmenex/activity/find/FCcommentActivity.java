/*
 * Shows the comment thread of one friends-circle post and lets the user like it, reply to it or
 * its replies, and delete their own theme or reply. The post arrives as a map in the "attach"
 * extra and becomes the single item the adapter shows. Fetching comments is indirect: initData
 * posts code 8, My_Handler starts ReceiverService, and CommentBroadcastReceiver reads
 * FCCommentTask's result when the service broadcasts completion, then posts code 1 to fill the
 * adapter. Like, reply and delete requests run on new threads and report back as numbered messages
 * to My_Handler, so every view change happens on the main thread. replyb is the shared reply
 * target: onComment and onReplyComment set it, the send button and FCRunnable read it, and
 * touching the overlay or a complete broadcast resets it.
 */
package com.belmenex.activity.find;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.adapter.FriendsCircleAdapter;
import com.belmenex.bean.FriendsCricle;
import com.belmenex.bean.Reply;
import com.belmenex.common.FaceCommmon;
import com.belmenex.http.HttpUtil;
import com.belmenex.service.ReceiverService;
import com.belmenex.service.task.FCCommentTask;
import com.belmenex.view.MyEditText;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 查看评论
 */
public class FCcommentActivity extends BackActivity implements
		MyEditText.OnFaceClickListener, FriendsCircleAdapter.onFriendsCircle {

	private String TAG = "ShowCommentActivity";
	/**
	 * Every worker thread reports here with a what code from 1 to 12; each code's meaning is fixed
	 * by the switch in handleMessage.
	 */
	private My_Handler handler;
	private MyEditText inputSms_et;
	private ListView listView;
	/**
	 * The post built from the intent extras; its theme id drives the comment fetch, and its reply
	 * list is replaced each time comments arrive.
	 */
	private FriendsCricle fc;
	private Button send_sms;
	private LinearLayout chat_face_container, friendsc_edit_layout;
	/**
	 * Overlay shown while the reply box is open; hide() makes a touch on it close the box and
	 * discard the draft.
	 */
	private View blocked_view;
	/**
	 * Row views handed over by onLike; like() and likeCount() use them, so both depend on onLike
	 * having run first.
	 */
	private ImageView like_im;
	private TextView like_count_tv;
	/**
	 * Target of the next reply: onComment sets only theme and position, onReplyComment also sets
	 * the replied-to sender and reply id, which FCRunnable sends as pid and rid.
	 */
	private Reply replyb = new Reply();
	private CommentBroadcastReceiver receiver;
	private FriendsCircleAdapter fcadapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.show_comment_layout);
		super.setBack();
		// initView creates the handler and views before accpetData, and fc must be filled before
		// any code 8 message reads its theme id.
		initView();
		accpetData();
	}

	private void initView() {
		super.showLoading();
		super.setHeadTitle(R.string.comment_title);
		listView = (ListView) this.findViewById(R.id.listView);
		friendsc_edit_layout = (LinearLayout) this
				.findViewById(R.id.friendsc_edit_layout);

		handler = new My_Handler(this);
		inputSms_et = (MyEditText) this.findViewById(R.id.input_sms);
		send_sms = (Button) this.findViewById(R.id.send_sms);
		send_sms.setOnClickListener(this);
		inputSms_et.setOnClickListener(this);
		inputSms_et.setListener(this);
		// The adapter calls back into this activity (onComment, onLike, onReplyComment,
		// onLongClick, onDeleteTheme) through setListener.
		fcadapter = new FriendsCircleAdapter(this);
		listView.setAdapter(fcadapter);
		fcadapter.setIsFinish(1);
		fcadapter.setListener(this);
		// Builds the emoji panel bound to the input field; chat_face_container is that panel,
		// toggled by OnFaceClick.
		FaceCommmon fcommon = new FaceCommmon(this, inputSms_et);
		chat_face_container = fcommon.getFaceLayout();
		// Universal Image Loader pauses image loading while the list scrolls and while it flings,
		// resuming when scrolling stops.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader
				.getInstance(), true, true));

		// Gaining focus means the keyboard is in use, so the emoji panel is hidden and the field's
		// emoji icon reset.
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

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// The overlay gets the dismiss-on-touch behaviour; it starts hidden until a reply is
		// begun.
		blocked_view = this.findViewById(R.id.friendscricle_rlayout);
		hide(blocked_view);
	}

	/**
	 * Expects the "attach" map with every key present and boxed exactly as cast (Long, Integer or
	 * String); a missing key unboxes null and throws, so callers must supply all of them.
	 */
	private void accpetData() {
		Intent in = getIntent();
		fc = new FriendsCricle();
		@SuppressWarnings("unchecked")
		Map<String, Object> params = (Map<String, Object>) in
				.getSerializableExtra("attach");
		long themeid = (Long) params.get("themeid");
		fc.setThemeId(themeid);
		long pid = (Long) params.get("id");
		long face = (Long) params.get("face");
		String nickname = (String) params.get("name");
		String content = (String) params.get("content");
		String time = (String) params.get("time");
		// The map's "data" entry becomes the post type and its own "attach" entry the like flag.
		int ct = (Integer) params.get("data");
		long count = (Long) params.get("count");
		int islike = (Integer) params.get("attach");
		String pic = (String) params.get("pictrue");
		fc.setId(pid);
		fc.setFace(face);
		fc.setName(nickname);
		fc.setTime(time);
		fc.setType(ct);
		fc.setIsLike(islike);
		fc.setContent(content);
		// Like counts are kept as strings; case 2 parses them back, treating an empty string as
		// zero.
		fc.setLikes("" + count);
		fc.setPath(pic);
		super.setVisabale();
	}

	/**
	 * 隐藏
	 * 
	 * @param view
	 */
	private void hide(final View view) {
		// Only plain views get the listener; returning false lets the touch still reach the view's
		// own handling.
		if (!(view instanceof EditText) && !(view instanceof Button)) {
			view.setOnTouchListener(new View.OnTouchListener() {

				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					chat_face_container.setVisibility(View.GONE);
					friendsc_edit_layout.setVisibility(View.GONE);
					hideSoftInputView();
					inputSms_et.setText("");
					blocked_view.setVisibility(View.GONE);
					// A fresh Reply drops any target chosen before, so the next send starts
					// without one.
					replyb = new Reply();
					return false;
				}
			});
		}
	}

	/**
	 * Going through code 8 means the service that fetches fc's comments is started from the main
	 * thread, however initData is reached.
	 */
	private void initData() {
		Message msg = new Message();
		msg.what = 8;
		handler.sendMessage(msg);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.input_sms:
			if (chat_face_container.getVisibility() == View.VISIBLE) {
				noClickExpression();
				chat_face_container.setVisibility(View.GONE);
			}
			break;
		case R.id.send_sms:
			// An empty field only shows a toast; otherwise code 3 adds the reply to the list at
			// once while FCRunnable posts it to the server in parallel.
			CharSequence str = inputSms_et.getText();
			if (TextUtils.isEmpty(str)) {
				Toast.makeText(this, "输入不能为空", Toast.LENGTH_LONG).show();
			} else if (replyb != null) {
				Message msg = new Message();
				msg.what = 3;
				msg.obj = str.toString();
				handler.sendMessage(msg);
				new FCRunnable(str.toString()).start();
			}
			break;
		case R.id.friendscricle_rlayout:
			Toast.makeText(this, "点击", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	/**
	 * 一个内部类，在主线程处理消息并更新ui组件
	 */
	private static class My_Handler extends Handler {// 内部类
		/**
		 * A weak reference so queued messages don't keep a finished activity alive; messages
		 * arriving after it is collected are dropped by the null check.
		 */
		WeakReference<Activity> mActivityReference;

		My_Handler(Activity activity) {
			mActivityReference = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final FCcommentActivity activity = (FCcommentActivity) mActivityReference
					.get();
			if (null != activity) {
				switch (msg.what) {
				case 1:// 更新评论
					if (msg.obj instanceof List) {
						@SuppressWarnings("unchecked")
						List<FriendsCricle> data = (List<FriendsCricle>) msg.obj;
						// An empty list leaves the adapter's data as it was, but the loading
						// indicator is hidden either way.
						if (data.size() > 0) {
							activity.fcadapter.setData(data);
						}
					}
					activity.hideLoading();
					break;
				case 2:
					if (msg.obj instanceof FriendsCricle) {
						// Server accepted the like toggle. Example: likes "5" with image tag 0
						// gives likeCount 6, shown as "6", then like() flips the tag to 1 with the
						// pressed icon; likeCount must run before like() because both read the
						// tag.
						FriendsCricle fc = (FriendsCricle) msg.obj;
						long count = 0;
						if (fc.getLikes().length() > 0) {
							count = Long.parseLong(fc.getLikes());
						}
						count = activity.likeCount(count);
						fc.setLikes("" + count);
						activity.like();
					}
					break;
				case 3:
					String content = (String) msg.obj;
					activity.send_sms.setEnabled(false);
					activity.hideSoftInputView();
					activity.chat_face_container.setVisibility(View.GONE);
					activity.friendsc_edit_layout.setVisibility(View.GONE);
					// Local copy of the reply for immediate display: sender is the current user,
					// parent fields come from replyb.
					Reply re = new Reply();
					re.setThemeId(activity.replyb.getThemeId());
					re.setS_id(activity.user.getId());
					re.setS_face(activity.user.getFace());
					re.setS_name(activity.user.getNickname());
					re.setP_id(activity.replyb.getS_id());
					re.setP_name(activity.replyb.getS_name());
					re.setContent(content);
					re.setP_face(activity.replyb.getS_face());
					re.setPosition(activity.replyb.getPosition());
					activity.fcadapter.setReply(re);
					activity.inputSms_et.setText("");
					activity.blocked_view.setVisibility(View.GONE);
					break;
				case 4:
					activity.initData();
					activity.send_sms.setEnabled(true);
					activity.blocked_view.setVisibility(View.GONE);
					break;
				case 5:
					// Default result of onLike, used when the request or its parsing fails or the
					// header result is false.
					Toast.makeText(activity, "点赞失败", Toast.LENGTH_SHORT).show();
					break;
				case 6:
					activity.initData();
					activity.send_sms.setEnabled(true);
					activity.blocked_view.setVisibility(View.GONE);
					break;
				case 7:
					Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show();
					activity.send_sms.setEnabled(true);
					break;
				case 8:// 启动服务获取评论
					Intent serviceIntent = new Intent(activity, ReceiverService.class);
					serviceIntent.putExtra("id", activity.fc.getThemeId());
					serviceIntent.setAction("com.belmenex.intent.ACTION_FC_COMMENT");
					activity.startService(serviceIntent);
					break;
				case 9:// 删除回复
					// arg1 is the adapter position and arg2 the reply's index in that item's reply
					// list; the reply id is looked up here before the server delete.
					int p = msg.arg1;
					int c = msg.arg2;
					FriendsCricle fc = (FriendsCricle) activity.fcadapter
							.getItem(p);
					List<Reply> rs = fc.getReply();
					int size = rs.size();
					if (size > 0) {
						Reply r = rs.get(c);
						activity.deleteReply(r.getId(), p, c);
					} else {
						Toast.makeText(activity, "未知错误", Toast.LENGTH_SHORT)
								.show();
					}
					break;
				case 10:
					if (msg.obj instanceof String) {
						String reson = (String) msg.obj;
						Toast.makeText(activity, reson, Toast.LENGTH_SHORT)
								.show();
					}
					break;
				case 11:// 回复删除成功
					// The server delete succeeded, so the same reply index is removed locally and
					// the list redrawn without refetching.
					p = msg.arg1;
					c = msg.arg2;
					fc = (FriendsCricle) activity.fcadapter.getItem(p);
					rs = fc.getReply();
					size = rs.size();
					if (size > 0) {
						rs.remove(c);
						activity.fcadapter.refresh();
					} else {
						Toast.makeText(activity, "未知错误", Toast.LENGTH_SHORT)
								.show();
					}
					break;
				case 12:// 删除主题成功
					// Position of the deleted theme, passed by onDeleteTheme on success.
					if(msg.obj instanceof Integer){
						int position = (Integer)msg.obj;
						activity.fcadapter.remove(position);
					}
					break;
				}

			}
		}

	}

	@Override
	public void OnFaceClick() {
		// The keyboard is asked to hide first; an open panel closes at once, a closed one opens
		// 300 ms later.
		hideSoftInputView();
		if (chat_face_container.getVisibility() == View.VISIBLE) {
			chat_face_container.setVisibility(View.GONE);
		} else {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					chat_face_container.setVisibility(View.VISIBLE);
				}
			}, 300);
		}
	}

	private void hideSoftInputView() {
		InputMethodManager manager = ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE));
		// No hide request is made when the window's soft input mode is SOFT_INPUT_STATE_HIDDEN.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			manager.hideSoftInputFromWindow(inputSms_et.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void showSoftInputView() {
		InputMethodManager imm = (InputMethodManager) inputSms_et.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(inputSms_et, 0);
	}

	@Override
	public void onComment(Object obj) {
		// Starts a reply to the post itself: focus, hint with the author's name, overlay, then the
		// edit layout, which always ends visible.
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
		showSoftInputView();
		// Scrolls so the commented item sits 200 pixels below the top of the list.
		listView.setSelectionFromTop(fc.getPosition(), 200);// ListView快速滚动到某一项
		// A new target carries only theme and position, so a reply to the post leaves the sender
		// and parent fields at their Reply defaults.
		replyb = new Reply();
		replyb.setThemeId(fc.getThemeId());
		replyb.setPosition(fc.getPosition());
	}

	/**
	 * 点赞
	 */
	private int like() {
		// Toggles the row image between 0 (not liked) and 1 (liked) tags and icons, returning the
		// new tag.
		int tag = (Integer) like_im.getTag();
		Drawable d;
		if (tag == 0) {// 点赞
			d = this.getResources().getDrawable(R.drawable.icon_like_pressed);
			like_im.setTag(1);
			tag = 1;
		} else {// 取消点赞
			d = this.getResources().getDrawable(R.drawable.icon_like_nrom);
			like_im.setTag(0);
			tag = 0;
		}
		like_im.setImageDrawable(d);
		return tag;
	}

	private long likeCount(long count) {
		// The tag still holds the state before the toggle: 0 adds one, 1 removes one without going
		// below zero. Example: 1 with tag 1 gives 0, and the text is updated only when the result
		// is above zero.
		int tag = (Integer) like_im.getTag();
		if (tag == 0) {// 点赞
			count++;
			like_count_tv.setText("" + count);
		} else {// 取消点赞
			count = count - 1 > 0 ? count - 1 : 0;
			if (count > 0) {
				like_count_tv.setText(count + "");
			}
		}
		return count;
	}

	@Override
	public void onLike(Object obj, View likeImage, View likeCountView) {
		// The row views are stored for case 2; fc travels in the message so case 2 updates the
		// same object's like count.
		final FriendsCricle fc = (FriendsCricle) obj;
		like_im = (ImageView) likeImage;
		like_count_tv = (TextView) likeCountView;
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpUtil httputil = new HttpUtil();
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("id", fc.getThemeId() + ""));
				params.add(new BasicNameValuePair("type", "COF"));
				String result = httputil.createPost("cd/praise/", params);
				Message msg = new Message();
				// Stays code 5 unless the response's header result is true, which turns it into
				// code 2.
				msg.what = 5;
				msg.obj = fc;
				if (result != null) {
					try {
						JSONObject json2 = new JSONObject(result)
								.getJSONObject("header");
						boolean reg = json2.getBoolean("result");
						Log.d(TAG, "xxxx" + result);
						if (reg) {
							msg.what = 2;
						}
					} catch (Exception e) {
						Log.e(TAG, "解析json格式错误", e);
					}
				}
				handler.sendMessage(msg);
			}
		}).start();
	}

	@Override
	public void onReplyComment(Object obj) {
		Reply r = (Reply) obj;
		// Replying to one's own reply is refused by comparing the reply's sender id with the
		// current user.
		if (r.getS_id() == user.getId()) {
			Toast.makeText(this, "不能回复自己", Toast.LENGTH_SHORT).show();
		} else {
			inputSms_et.setFocusable(true);
			inputSms_et.setFocusableInTouchMode(true);
			inputSms_et.requestFocus();
			inputSms_et.setHint("回复:" + r.getS_name());
			friendsc_edit_layout.setVisibility(View.GONE);
			blocked_view.setVisibility(View.VISIBLE);
			if (friendsc_edit_layout.getVisibility() != View.VISIBLE) {
				friendsc_edit_layout.setVisibility(View.VISIBLE);
			}
			showSoftInputView();
			// The existing target is updated field by field: P_id becomes the reply's own id and
			// S_id its sender, later sent as rid and pid.
			replyb.setS_name(r.getS_name());
			replyb.setP_id(r.getId());
			replyb.setS_id(r.getS_id());
			replyb.setS_face(r.getS_face());
			replyb.setPosition(r.getPosition());
			replyb.setThemeId(r.getThemeId());
		}
	}

	private void noClickExpression() {
		Drawable d = this.getResources().getDrawable(
				R.drawable.chat_emo_normal);
		// Bounds must be set for setCompoundDrawables to draw the icon; the tag records which
		// emoji icon is currently shown.
		d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
		inputSms_et.setCompoundDrawables(null, null, d, null);
		inputSms_et.setTag(R.drawable.chat_emo_normal);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The null check registers the receiver once for the activity's life, even though onStart
		// runs again after each stop; onDestroy unregisters it.
		if (receiver == null) {
			receiver = new CommentBroadcastReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction("com.belmenex.intent.ACTION_FRIENDSCRICLE_COMPLETE");
			intentFilter
					.addAction("com.belmenex.intent.ACTION_FRIENDSCRICLE_PUSH_COMMON");
			intentFilter.addAction("com.belmenex.intent.ACTION_FC_COMMENT_COMPLETE");
			this.registerReceiver(receiver, intentFilter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "详细评论暂停");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "详细评论启动");
		// Comments are refetched each time the screen comes back to the foreground.
		initData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "详细评论销毁");
		if (receiver != null) {
			this.unregisterReceiver(receiver);
		}
	}

	@Override
	public void onDeleteTheme(final long themeid, final int position) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpUtil httpclient = new HttpUtil();
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("themeid", themeid + ""));
					String result = httpclient.createPost("cd/cof/deleteTheme",
							params);
					Message msg = new Message();
					Log.d(TAG, " 删除发布的朋友圈题:" + result);
					// Starts as a "network error" toast (code 10); a false header result swaps in
					// the server's reason, a true one becomes code 12 with the position, and a
					// parse failure keeps the network error.
					msg.what = 10;
					msg.obj = "网络异常";
					if (result != null) {
						try {
							JSONObject json2 = new JSONObject(result)
									.getJSONObject("header");
							boolean reg = json2.getBoolean("result");
							if (reg) {
								msg.what = 12;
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

	private class CommentBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("CommentBroadcastReceiver", intent.getAction() + "");
			// Only the friends-circle complete action also resets the reply target; push-common
			// only refetches.
			if (intent.getAction().equals(
					"com.belmenex.intent.ACTION_FRIENDSCRICLE_COMPLETE")) {
				initData();
				replyb = new Reply();
			}
			if (intent.getAction().equals(
					"com.belmenex.intent.ACTION_FRIENDSCRICLE_PUSH_COMMON")) {
				initData();
			}
			if (intent.getAction().equals(
					"com.belmenex.intent.ACTION_FC_COMMENT_COMPLETE")) {
				// Reads the result FCCommentTask stores; when it is null no message is posted, so
				// the list and loading state stay as they are.
				List<Reply> fcts = FCCommentTask.getResult();
				/**
				 * 获取评论成功更新单条
				 */
				List<FriendsCricle> scommon = new ArrayList<FriendsCricle>();
				if (fcts != null) {
					fc.setReply(fcts);
					scommon.add(fc);
					Message msg = new Message();
					msg.obj = scommon;
					msg.what = 1;
					handler.sendMessage(msg);
				} else {
					scommon.add(fc);
				}
			}
		}
	}

	/**
	 * 发表评论
	 */
	private class FCRunnable extends Thread {
		/**
		 * Text captured at click time; the target ids are read from replyb only when the thread
		 * runs.
		 */
		private String content;

		public FCRunnable(String content) {
			this.content = content;
		}

		public void run() {
			HttpUtil httputil = new HttpUtil();
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			// fid is the theme, t the text, rid the parent reply id and pid the replied-to sender,
			// all from replyb.
			params.add(new BasicNameValuePair("fid", "" + replyb.getThemeId()));
			params.add(new BasicNameValuePair("t", "" + content));
			params.add(new BasicNameValuePair("rid", "" + replyb.getP_id()));
			params.add(new BasicNameValuePair("pid", "" + replyb.getS_id()));
			String result = httputil.createPost("cd/cof/addReply", params);
			Message msg = new Message();// 发表评论
			msg.what = 7;
			if (result != null) {
				try {
					JSONObject json2 = new JSONObject(result)
							.getJSONObject("header");
					boolean reg = json2.getBoolean("result");
					Log.d(TAG, "xxxx" + result);
					if (reg) {
						// Code 4 refetches the comments and enables the send button again. On
						// failure, code 7 shows a toast and ignores the reason in obj.
						msg.what = 4;
					} else {
						String reson = json2.getString("reason");
						msg.obj = reson;
					}
				} catch (Exception e) {
					Log.e(TAG, "parse json error", e);
				}
			}
			handler.sendMessage(msg);
		}
	}

	/**
	 * 删除回复
	 */
	private void deleteReply(final long replyid, final int position, final int children) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpUtil httpclient = new HttpUtil();
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("replyid", replyid
							+ ""));
					String result = httpclient.createPost("cd/cof/deleteReply",
							params);
					Message msg = new Message();
					Log.d(TAG, position+" 删除发布的回复:" + result);
					msg.what = 10;
					msg.obj = "网络异常";
					if (result != null) {
						try {
							JSONObject json2 = new JSONObject(result)
									.getJSONObject("header");
							boolean reg = json2.getBoolean("result");
							if (reg) {
								msg.what = 11;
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


	@Override
	public void onLongClick(long t_sid, long sid, final int parent, final int children) {
		Log.d(TAG, parent + "回复的长按事件" + children);
		// Since && binds tighter than ||, the dialog shows only when a user exists and is the
		// owner of the theme (t_sid) or of the reply (sid).
		if (user != null && t_sid == user.getId() || user != null
				&& user.getId() == sid) {// 主题或回复的属主才能删除
			CharSequence[] items = { "删除" };
			AlertDialog.Builder bu = new AlertDialog.Builder(this);
			bu.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog's only item is at index 0; choosing it posts code 9 with parent
					// as arg1 and children as arg2.
					if (which == 0) {
						Message msg = new Message();
						msg.what = 9;
						msg.arg1 = parent;
						msg.arg2 = children;
						handler.sendMessage(msg);
					}
				}
			});
			bu.show();
		}
	}

}
