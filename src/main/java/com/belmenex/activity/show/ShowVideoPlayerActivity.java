/*
 * Plays one video attachment from a feed or album item and lets the user like it, open its
 * comments or detail page, or delete it. The item's data arrives as a serializable map in the
 * launching intent. accpectData reads it after initView has bound the views, and onResume fetches
 * the file through VideoUtil and hands it to a VideoPalyer that draws on the SurfaceView. Like and
 * delete requests run on plain threads and report back through my_Handler with message codes 1 to
 * 5, which touch views and the shared params map on the main thread. A successful delete finishes
 * with RESULT_OK and the list position.
 */
package com.belmenex.activity.show;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.activity.find.CommentActivity;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.http.HttpUtil;
import com.belmenex.speech.VideoPalyer;
import com.belmenex.speech.VideoUtil;
import com.belmenex.view.DialogView;
import com.welrevel.jnwn.liuyihui.R;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ShowVideoPlayerActivity extends BackActivity implements
		VideoPalyer.onSeekBarListener {

	private final String TAG = "VideoPlayerActivity";

	private SurfaceView surfaceView;

	private TextView loading_tv;

	private VideoPalyer vplayer = null;

	private my_Handler handler;

	private ProgressDialog Dialog;

	private PowerManager.WakeLock mWakeLock;

	private Map<String, Object> params;

	private long themeid;

	private ProgressBar pb;

	private int position;

	private int type;

	private TextView showvideo_content;

	private LinearLayout comment_imageview, detailed_imageview,
			share_imageview;

	private ImageView like_iv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.video_view_layout);
		super.setBack();

		// initView must run before accpectData, because accpectData hides and updates views that
		// initView binds.
		initView();

		accpectData();
	}

	private void initView() {

		super.setBg(null);
		RelativeLayout vl = (RelativeLayout) findViewById(R.id.video_surfaceview_layout);
		Dialog = DialogView.init(this, "正在操作...");
		handler = new my_Handler(this);
		surfaceView = (SurfaceView) this.findViewById(R.id.video_surfaceView);
		loading_tv = (TextView) this.findViewById(R.id.video_loading_tv);
		pb = (ProgressBar) findViewById(R.id.myVideoProgressBar);
		showvideo_content = (TextView) findViewById(R.id.showvideo_content);
		// 获取屏幕设备
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int w_screen = dm.widthPixels;
		ViewGroup.LayoutParams params = vl.getLayoutParams();
		// The surface box takes 70% of the screen width with a 3:4 width-to-height ratio; on a
		// 1080-pixel-wide screen it becomes 756 by 1008 pixels.
		params.width = (int) (w_screen * 0.7);
		params.height = (int) (w_screen * 0.7 / 0.75f);
		LinearLayout showablum_edite = (LinearLayout) findViewById(R.id.showablum_edite);
		like_iv = (ImageView) findViewById(R.id.like_imageview);
		comment_imageview = (LinearLayout) findViewById(R.id.comment_imageview);
		detailed_imageview = (LinearLayout) findViewById(R.id.detailed_imageview);
		share_imageview = (LinearLayout) findViewById(R.id.share_imageview);

		showablum_edite.setOnClickListener(this);
		comment_imageview.setOnClickListener(this);
		detailed_imageview.setOnClickListener(this);
		share_imageview.setOnClickListener(this);
	}

	/**
	 * Shows the liked icon for any tag other than 0 and stores the tag on the ImageView, where
	 * onClick and the failure branch of my_Handler read it back to decide which way to toggle.
	 */
	private void likes(int tag) {

		Drawable d;
		if (tag == 0) {
			d = getResources().getDrawable(R.drawable.icon_like);
		} else {
			d = getResources().getDrawable(R.drawable.icon_like_pressed);
		}
		like_iv.setImageDrawable(d);
		like_iv.setTag(tag);
	}

	private void video() {
		String fileid = (String) params.get("pictrue");
		initVideo(fileid);
	}

	/**
	 * VideoUtil.isExists reports the file through a callback, and the player is built only on the
	 * first callback and reused when onResume calls this again. Message 5 posts the surface's
	 * visibility change through the handler. The callback's type parameter hides the field of the
	 * same name, and only type 1 calls loadData, whose completion reaches
	 * onPlayerImpl.onLoadFinish to start playback.
	 */
	private void initVideo(String fileid) {

		VideoUtil.isExists(fileid, new VideoUtil.onLoadingListener() {

			@Override
			public void onLoadFinish(File file, int type) {

				if (vplayer == null) {
					vplayer = new VideoPalyer(ShowVideoPlayerActivity.this,
							false, true);
					vplayer.setOnPlayerListener(new onPlayerImpl());
					vplayer.setOnSeekBarListener(ShowVideoPlayerActivity.this);
				}
				Message msg = new Message();
				msg.what = 5;
				handler.sendMessage(msg);
				vplayer.setView(surfaceView, file);
				if (type == 1) {
					vplayer.loadData(file.getAbsolutePath());
				}
			}
		});
	}

	private void accpectData() {

		Intent in = getIntent();
		// The map must carry "type" (Integer), "themeid" (Long), "content" and "attach" (Integer),
		// since unboxing a missing key throws. Inside the map, "attach" holds the like state, 0
		// meaning not liked, and is separate from the intent extra of the same name.
		params = (Map<String, Object>) in.getSerializableExtra("attach");
		int t = in.getIntExtra("type", 0);

		// Intent type 1 hides the comment, detail and share buttons but leaves like and delete
		// available.
		if (t == 1) {
			comment_imageview.setVisibility(LinearLayout.GONE);
			detailed_imageview.setVisibility(LinearLayout.GONE);
			share_imageview.setVisibility(LinearLayout.GONE);
		}

		position = in.getIntExtra("position", 0);

		type = (Integer) params.get("type");
		themeid = (Long) params.get("themeid");

		String content = (String) params.get("content");
		int islike = (Integer) params.get("attach");

		showvideo_content.setText(content);
		// Item type 0 hides the title bar's right button; any other type shows it as a delete
		// icon, whose click arrives in onClick as finish_btn.
		if (type == 0) {
			super.setVisabale();
		} else {

			Drawable d = getResources().getDrawable(R.drawable.del_icon_normal);
			super.setRightImage(d);
		}
		likes(islike);
	}

	@Override
	public void onClick(View arg0) {

		super.onClick(arg0);
		switch (arg0.getId()) {

		case R.id.showablum_edite:
			Dialog.show();
			// The icon is toggled before the request so the user sees the change at once; message
			// 2 toggles it back if the request fails.
			int tag = (Integer) like_iv.getTag();
			if (tag == 0) {
				likes(1);
			} else {
				likes(0);
			}
			new Thread(ablum_like).start();
			break;
		case R.id.comment_imageview:
			Intent cin = new Intent();
			cin.putExtra("themeid", themeid);
			cin.putExtra("type", type);
			cin.setClass(ShowVideoPlayerActivity.this, CommentActivity.class);
			startActivity(cin);
			break;
		case R.id.detailed_imageview:
			Intent in = new Intent();
			// Key "data" set to 4 is written into the shared map before it is passed to the detail
			// screen, so it stays in params afterwards.
			params.put("data", 4);
			in.putExtra("attach", (Serializable) params);
			in.setClass(ShowVideoPlayerActivity.this,
					ShowCommentActivity.class);
			startActivity(in);
			break;

		case R.id.finish_btn:
			onDeleteTheme(themeid);
			break;
		}
	}

	private static class my_Handler extends Handler {

		/**
		 * Holding the activity weakly lets it be collected while worker threads still have
		 * messages queued; messages that arrive after that are dropped.
		 */
		WeakReference<Activity> mActivityReference;

		my_Handler(Activity activity) {
			mActivityReference = new WeakReference<Activity>(activity);
		}

		public void handleMessage(Message msg) {

			ShowVideoPlayerActivity activity = (ShowVideoPlayerActivity) mActivityReference
					.get();
			if (activity != null) {
				switch (msg.what) {
				// Message 1 means the like was accepted. Only the params map is updated here, not
				// the icon: an unliked item with count 5 becomes liked with count 6, and the
				// reverse drops the count by one.
				case 1:

					activity.Dialog.hide();
					int islike = (Integer) activity.params.get("attach");
					long count = (Long) activity.params.get("count");
					// 点赞成功，更新点赞状态与数量
					if (islike == 0) {
						islike = 1;
						count++;
					} else {
						islike = 0;
						count--;
					}
					activity.params.put("attach", islike);
					activity.params.put("count", count);
					break;
				case 2:

					activity.Dialog.hide();
					int tag = (Integer) activity.like_iv.getTag();
					if (tag == 0) {
						activity.likes(1);
					} else {
						activity.likes(0);
					}
					Toast.makeText(activity, "点赞失败", Toast.LENGTH_SHORT).show();
					break;
				// 删除本地记录并返回结果
				case 3:
					// deleteSqlTheme runs on its own thread, so resultIntent finishes the activity
					// without waiting for the local row to be removed.
					activity.deleteSqlTheme(activity.themeid);
					activity.resultIntent(activity.position);
					break;
				case 4:

					if (msg.obj instanceof String) {
						String reson = (String) msg.obj;
						Toast.makeText(activity, reson, Toast.LENGTH_SHORT)
								.show();
					}
					break;

				case 5:
					activity.surfaceView.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	}

	public class onPlayerImpl implements VideoPalyer.OnPlayerListener {

		@Override
		public void onPlayerFinish() {

			Log.d(TAG, "播放完成：");
		}

		@Override
		public void onError() {

			Log.d(TAG, "播放异常事件：");
		}

		@Override
		public void onLoadFinish() {

			loading_tv.setVisibility(View.GONE);
			if (vplayer != null) {
				vplayer.play(0);
			}
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		mWakeLock = null;
		Destroy();
	}

	@Override
	protected void onPause() {

		super.onPause();
		// Each onResume creates a new lock, so only the most recent one is released here.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	@Override
	protected void onStop() {

		super.onStop();
		// Playback is stopped already at onStop, so when the activity is torn down normally,
		// onDestroy's later call to Destroy stops a player that has already stopped.
		Destroy();
	}

	public void Destroy() {

		if (vplayer != null) {
			vplayer.stop();
		}
		Log.d(TAG, "销毁视频播放资源");
	}

	protected void onResume() {

		super.onResume();
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		mWakeLock = pm.newWakeLock(
				(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE), TAG);
		// Keeps the screen on while the video plays; onPause releases it.
		mWakeLock.acquire();

		// Runs on every resume, so returning to the screen looks up the file again and replays it
		// from the start through the existing player.
		video();
	}

	// 设置拖动条的最大值
	@Override
	public void setSeekBarMax(int max) {

		pb.setMax(max);
	}

	// 播放拖动改变进度
	@Override
	public void onSeekBar(int current) {

		pb.setProgress(current);
	}

	// 删除记录
	public void onDeleteTheme(final long themeid) {

		// Only the positive button starts the server delete; the negative button just closes the
		// dialog.
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage("确定要删除此记录?")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						deleteTheme(themeid);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
		dialog.show();
	}

	private void deleteTheme(final long themeid) {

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
					// The message defaults to code 4 with a network-error text, which is shown
					// when the response is null or cannot be parsed. A false header result
					// replaces the text with the server's reason, and a true one switches to code
					// 3.
					msg.what = 4;
					msg.obj = "网络异常";
					if (result != null) {
						try {

							JSONObject json = new JSONObject(result);
							JSONObject json2 = json.getJSONObject("header");
							boolean reg = json2.getBoolean("result");
							if (reg == true) {
								msg.what = 3;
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

	private void deleteSqlTheme(final long themeid) {

		new Thread(new Runnable() {

			@Override
			public void run() {

				SQLiteUtil sql = new SQLiteUtil(ShowVideoPlayerActivity.this);
				sql.deleteThemeById(themeid);
				sql.closeBd();
			}
		}).start();
	}

	private void resultIntent(int position) {

		Intent in = new Intent();
		in.putExtra("position", position);
		setResult(RESULT_OK, in);
		finish();
	}

	private Runnable ablum_like = new Runnable() {

		@Override
		public void run() {

			// 点赞请求
			HttpUtil httpclient = new HttpUtil();
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("id", themeid + ""));
			// Item type 0 is sent as "ALBUMGROUP" and any other type as "COF".
			params.add(new BasicNameValuePair("type",
					type == 0 ? "ALBUMGROUP" : "COF"));
			String result = httpclient.createPost("cd/praise/", params);
			Message msg = new Message();
			// A null response, a parse error and a false header result all send message 2, which
			// rolls back the icon and shows a failure toast.
			if (result != null) {
				try {

					JSONObject json = new JSONObject(result);
					boolean reg = json.getJSONObject("header").getBoolean(
							"result");
					Log.d(TAG, "xxxx" + result);
					if (reg == true)
						msg.what = 1;
					else {
						msg.what = 2;
					}
				} catch (Exception e) {
					Log.e(TAG, "解析json格式错误", e);
					msg.what = 2;
				}
			} else {
				msg.what = 2;
			}
			handler.sendMessage(msg);
		}
	};
}
