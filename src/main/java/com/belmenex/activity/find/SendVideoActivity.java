/*
 * Previews a video file, collects a description and an audience setting, and uploads the file to a
 * friends-circle endpoint, a show-album endpoint, or both. Two toggles, preset from the "type"
 * extra, choose the targets. Each toggle keeps its state in a view tag as 0 or 1, and send reads
 * these back as strings. Upload callbacks post codes to My_Handler. A show-album success finishes
 * the screen at once, while a friends-circle success starts ReceiverService and waits for a
 * completion broadcast caught by SendFCSReceiver. Destroy deletes the video file and runs on the
 * back button, the back key and onDestroy.
 */
package com.belmenex.activity.find;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.bean.User;
import com.belmenex.service.ReceiverService;
import com.belmenex.http.HttpUtil;
import com.belmenex.speech.VideoPalyer;
import com.belmenex.view.DialogView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.welrevel.jnwn.liuyihui.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选好本地视频并发送
 * 
 */
public class SendVideoActivity extends BackActivity {

	private EditText send_edit;
	private My_Handler handler;
	private ImageView show_iv, circle_iv;
	private String TAG = "SendVideoActivity";
	private ProgressDialog Dialog;
	private LinearLayout share_layout;//分享layout
	private HttpUtil httputil=new HttpUtil();
	/**
	 * The file from the "data" extra; it is both previewed and uploaded, and Destroy deletes it.
	 */
	private File filepath;//视频路径
	/**
	 * Registered once in onStart and unregistered in onDestroy.
	 */
	private SendFCSReceiver Receiver;//发送完成后两个广播
	private VideoPalyer videlplayer;//视频播放器
	private TextView otherTextview;//是否其他自己看到的文字

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.send_video_layout);
		super.setBack();
		initView();
		accpectData();

	}

	/**
	 * 初始化布局
	 */
	private void initView() {
		super.setRightTitle(R.string.finish_title);
		super.setHeadTitle(R.string.send_video_title);
		handler=new My_Handler(this);
		send_edit = (EditText) findViewById(R.id.send_edit);
		otherTextview=(TextView) findViewById(R.id.other_layout_title);
		LinearLayout otherl=(LinearLayout) findViewById(R.id.send_other_seting);
		otherl.setTag(R.id.send_other_seting);
		// The tag, 0 or 1, is the audience toggle later sent as the "other" parameter.
		otherTextview.setTag(0);
		otherl.setOnClickListener(this);
		videlplayer = new VideoPalyer(this, false, true);
		// Created with an empty message; onClick sets the text just before showing it.
		Dialog=DialogView.init(this,"");

	}

	/**
	 * 接受数据
	 */
	private void accpectData() {
		try {
			Intent in = getIntent();
			filepath = (File) in.getSerializableExtra("data");
			SurfaceView surfaceView = (SurfaceView) findViewById(R.id.video_surfaceView);
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int w_screen = dm.widthPixels;
			ViewGroup.LayoutParams params= surfaceView.getLayoutParams();
			// Example: on a 1080-pixel-wide screen the preview is 756 wide and 756 / 0.75 = 1008
			// high, a 3:4 portrait frame.
			params.width = (int) (w_screen * 0.7);
			params.height = (int) (w_screen * 0.7 / 0.75);
			videlplayer.setView(surfaceView, filepath);
			// 根据类型显示
			int type = in.getIntExtra("type", 0);
			isShow(type);
		} catch (Exception e) {
			Log.e(TAG, "发送视频接受异常", e);
		}

	}

	/**
	 * 根据识别码显示是否分享到秀场和朋友圈
	 * 
	 * @param i
	 *            2朋友圈 3秀场 其他为新增并显示分享选项
	 */
	private void isShow(int i) {
		share_layout = (LinearLayout) findViewById(R.id.show_share_layout);
		RelativeLayout fcs = (RelativeLayout) findViewById(R.id.friends_circle_share);
		RelativeLayout ss = (RelativeLayout) findViewById(R.id.show_share);
		show_iv = (ImageView) findViewById(R.id.show_choose);
		circle_iv = (ImageView) findViewById(R.id.circle_choose);
		fcs.setTag(R.id.friends_circle_share);
		ss.setTag(R.id.show_share);
		fcs.setOnClickListener(this);
		ss.setOnClickListener(this);
		// A tag of 1 preselects a target: type 2 the friends circle, type 3 the show album. Any
		// other type also preselects the friends circle but makes the share layout visible so both
		// targets can be changed.
		switch (i) {
		// 朋友圈
		case 2:
			show_iv.setTag(0);
			circle_iv.setTag(1);
			break;
		 //秀场
		case 3:
			show_iv.setTag(1);
			circle_iv.setTag(0);
			break;

		default:
			show_iv.setTag(0);
			circle_iv.setTag(1);
			share_layout.setVisibility(View.VISIBLE);
			break;
		}
	}

	// 控件监听
	@Override
	public void onClick(View v) {
		// Dispatches on view id. The back button runs Destroy first, so the video file is removed
		// before the screen closes.
		switch (v.getId()) {
		case R.id.btn_back:
			Destroy();
			finish();
			break;
			//发送视频
		case R.id.finish_btn:
			CharSequence content = send_edit.getText();
			if (TextUtils.isEmpty(content)) {
				Toast.makeText(this, "请写一写描述", Toast.LENGTH_SHORT).show();
			} else {
				Dialog.setMessage("发送中...");
				Dialog.show();
				send();
			}
			break;
		//朋友权限设置
		case R.id.send_other_seting:
			try {
				// Flips between 0 and 1. Value 1 moves the check icon to the left edge and value 0
				// puts it back on the right. setBounds is needed because setCompoundDrawables uses
				// the bounds as given.
				int tag=(Integer) otherTextview.getTag();
				switch (tag) {
				case 0:
					Drawable d=getResources().getDrawable(R.drawable.icon_setting_choose01);
					Drawable d2=getResources().getDrawable(R.drawable.icon_choose);
					otherTextview.setBackgroundDrawable(d);
					d2.setBounds(0, 0 , d2.getMinimumWidth(), d2.getMinimumHeight()); 
					otherTextview.setCompoundDrawables(d2, null, null, null);
					otherTextview.setTag(1);
					break;
					
				case 1:
					Drawable d3=getResources().getDrawable(R.drawable.icon_setting_choose);
					Drawable d4=getResources().getDrawable(R.drawable.icon_choose);
					otherTextview.setBackgroundDrawable(d3);
					d4.setBounds(0, 0 , d4.getMinimumWidth(), d4.getMinimumHeight()); 
					otherTextview.setCompoundDrawables(null, null, d4, null);
					otherTextview.setTag(0);
					break;
				default:
					break;
				}
			} catch (Exception e) {
			}
			break;
		//分享朋友圈
		case R.id.friends_circle_share:
			// send reads the tag, not the visibility, so both are flipped together.
			int tag = (Integer) circle_iv.getTag();
			if (tag == 0) {
				circle_iv.setVisibility(View.VISIBLE);
				circle_iv.setTag(1);
			} else {
				circle_iv.setVisibility(View.GONE);
				circle_iv.setTag(0);
			}
			break;
		//分享秀场
		case R.id.show_share:
			tag = (Integer) show_iv.getTag();
			if (tag == 0) {
				show_iv.setVisibility(View.VISIBLE);
				show_iv.setTag(1);
			} else {
				show_iv.setVisibility(View.GONE);
				show_iv.setTag(0);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 发送
	 */
	private void send() {
		// Stops and drops the player before uploading, so a later Destroy skips it and only
		// deletes the file.
		if (videlplayer != null) {
			videlplayer.stop();
			videlplayer = null;
		}
		String content = send_edit.getText().toString();
		// The tags read back as "0" or "1"; only "1" selects an upload target.
		String other=otherTextview.getTag().toString();
		String iscircle = circle_iv.getTag().toString();
		String isshow = show_iv.getTag().toString();
		String path = filepath.getAbsolutePath();
		// Both targets receive the same one-element array built from the same path.
		File[] f_params = new File[] { new File(path) };
		// 如果选择朋友圈.
		if (iscircle.equals("1")) {
			sendFC(content,other, f_params);
		}
		// 如果选择秀场.
		if (isshow.equals("1")) {
			sendShow(content,other, f_params);
		}
		// 都没选: 没有上传, 关闭进度框.
		if (!iscircle.equals("1") && !isshow.equals("1")) {
			Dialog.dismiss();
		}
	}

	
	//上传至朋友圈
	/**
	 * 发送
	 * 
	 * @param content
	 */
	private void sendFC(String content,String other,File[] f_params) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("other",other);
		params.put("t", content);
		// send always passes one file, so type is set to "v" here.
		if(f_params.length>0){
			params.put("type", "v");
		}
		httputil.ayanPost("cd/cof/addTheme", params, f_params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody)
			{
				// A true header.result gives code 1; a false result, a decoding error or a JSON
				// error gives code 2.
				Message msg = new Message();
				try {
					String result = new String(responseBody, "UTF-8");
					Log.d(TAG, "上传成功：" + result);
					if (result != null) {
						boolean reg = new JSONObject(result).getJSONObject(
								"header").getBoolean("result");
						if (reg) {
							msg.what = 1;
						} else {
							msg.what = 2;
						}
					} else {
						msg.what = 2;
					}
				} catch (UnsupportedEncodingException e) {
					msg.what = 2;
				} catch (JSONException e) {
					Log.e(TAG, "视频json解析异常", e);
					msg.what = 2;
				}
				handler.sendMessage(msg);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				try {
					Message msg = new Message();
					// Code 2 closes the dialog and shows the failure toast.
					msg.what = 2;
					handler.sendMessage(msg);
				} catch (Exception e) {
					Log.e(TAG, "秀场视频json解析异常", e);
				}
			}
			/**
			 * 实时刷新进度
			 */
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				super.onProgress(bytesWritten, totalSize);
				Log.d(TAG, bytesWritten+"xcx"+totalSize);
			}
			
		});
	}

	// 上传至秀场
	/**
	 * 发送
	 * 
	 * @param content
	 */
	private void sendShow(String content,String other,File[] f_params) {
		// Same flow as sendFC, except the description is sent as "groupname" instead of "t" and
		// success is reported as code 3.
		Map<String, String> params = new HashMap<String, String>();
		params.put("other",other);
		params.put("groupname", content);
		if(f_params.length>0){
			params.put("type", "v");
		}
		httputil.ayanPost("cd/album/addAlbumCGS", params, f_params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						Message msg = new Message();
						try {
							String result = new String(responseBody, "UTF-8");
							Log.d(TAG, "上传成功：" + result);
							if (result != null) {
								boolean reg = new JSONObject(result)
										.getJSONObject("header").getBoolean(
												"result");
								if (reg) {
									// Unlike code 1, code 3 finishes the screen directly without
									// waiting for a broadcast.
									msg.what = 3;
								} else {
									msg.what = 2;
								}
							} else {
								msg.what = 2;
							}
						} catch (UnsupportedEncodingException e) {
							msg.what = 2;
						} catch (JSONException e) {
							Log.e(TAG, "秀场视频json解析异常", e);
							msg.what = 2;
						}
						handler.sendMessage(msg);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						try {
							Message msg = new Message();
							msg.what = 2;
							handler.sendMessage(msg);
						} catch (Exception e) {
							Log.e(TAG, "秀场视频json解析异常", e);
						}
					}
					/**
					 * 实时刷新进度
					 */
					@Override
					public void onProgress(long bytesWritten, long totalSize) {
						super.onProgress(bytesWritten, totalSize);
						Log.d(TAG, bytesWritten+"xcx"+totalSize);
					}
					
				});
	}

	// 发送完毕
	private static class My_Handler extends Handler {

		/**
		 * Weak, so a late upload reply does not keep a finished activity alive; replies that
		 * arrive after collection are ignored.
		 */
		WeakReference<Activity> mActivityReference;

		My_Handler(Activity activity) {
			mActivityReference = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final SendVideoActivity activity = (SendVideoActivity) mActivityReference
					.get();
			if (activity != null) {
				switch (msg.what) {
				// 朋友圈成功
				case 1:
					// Starts ReceiverService with the friends-circle action but leaves the
					// progress dialog open. The dialog closes and the screen finishes only when
					// SendFCSReceiver gets the matching complete broadcast.
					Intent in = new Intent(activity, ReceiverService.class).setAction(
							"com.belmenex.intent.ACTION_FRIENDSCRICLE");
					activity.startService(in);
					break;
				// 失败
				case 2:
					activity.Dialog.dismiss();
					Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show();
					break;
				// 秀场
				case 3:
					Toast.makeText(activity, "发送成功", Toast.LENGTH_SHORT).show();
					activity.Dialog.dismiss();
					activity.finish();
					break;
				default:
					break;
				}

			}
		}

	}

	/**
	 * 销毁
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Destroy();
		//取消注册广播
		if (Receiver != null) {
			// Nulled after unregistering, so a later onStart would register a fresh receiver.
			unregisterReceiver(Receiver);
			Receiver = null;
		}
	}

	private void Destroy() {
		if (videlplayer != null) {
			videlplayer.stop();
			videlplayer = null;
		}
		// Removes the video file from storage, so leaving the screen by any of the paths that run
		// Destroy discards it.
		if (filepath != null && filepath.exists()) {
			filepath.delete();
		}
		Log.d(TAG, "销毁");
	}

	/**
	 * 按键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs the cleanup, but the method returns false, so the key is reported as not
		// handled here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Destroy();
		}
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			if (videlplayer != null)
				videlplayer.stop();
		}
		return false;
	}
	
	//广播注册
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// The null check prevents a second registration. The receiver stays registered until
		// onDestroy, so a completion broadcast sent while the screen is stopped still closes it.
		if (Receiver == null) {
			Receiver = new SendFCSReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.belmenex.intent.ACTION_FRIENDSCRICLE_COMPLETE");
			filter.addAction("com.belmenex.intent.ACTION_SHOWALBUM_PULL_COMPLETE");
			registerReceiver(Receiver, filter);
		}
	}
	
	//拉去朋友圈成功广播
	private class SendFCSReceiver extends BroadcastReceiver{
		private Activity  activity;
		public  SendFCSReceiver(Activity act){
			activity=act;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			final SendVideoActivity lactivity=(SendVideoActivity) activity;
			// Both actions close the dialog and finish the screen. The friends-circle action first
			// stores the broadcast's "time" extra, or 0 if it is absent, in the static
			// User.FCTimestamp.
			if ("com.belmenex.intent.ACTION_FRIENDSCRICLE_COMPLETE".equals(intent.getAction())) {
				long t=intent.getLongExtra("time", 0);
				User.FCTimestamp=t;
				if(lactivity.Dialog!=null){
					lactivity.Dialog.dismiss();
				}
				lactivity.finish();
			}
			if ("com.belmenex.intent.ACTION_SHOWALBUM_PULL_COMPLETE".equals(intent.getAction())) {
				if(lactivity.Dialog!=null){
					lactivity.Dialog.dismiss();
				}
				lactivity.finish();
			}
		}
		
	}
}
