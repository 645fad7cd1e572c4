/*
 * Form for publishing a new activity: one picture, start and end times chosen in a picker, and
 * several text fields. The picture comes back through onActivityResult with request 103, and
 * setImage stores its path in imagepath and previews it. On send, vliadte checks the required
 * fields in a fixed order, and valid input is posted as text parameters plus the image file to
 * "cd/activity/pa". The asynchronous response posts 1 for success or 2 for failure to a weakly
 * referencing handler. That handler dismisses the progress dialog, shows a toast and, on success,
 * closes the screen.
 */
package com.belmenex.activity.find;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.http.HttpUtil;
import com.belmenex.util.ImageCache;
import com.belmenex.util.ImageUtil;
import com.belmenex.view.DateTimeView;
import com.belmenex.view.DialogView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.welrevel.jnwn.liuyihui.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发起活动
 * 
 */
public class IssueActivityAy extends BackActivity {

	private String TAG = IssueActivityAy.class.getSimpleName();

	private DisplayImageOptions options;
	private ProgressDialog pg;
	private my_Handler handler;
	
	/**
	 * Shared by setImage, vliadte and the send branch; it stays null until a picture is chosen,
	 * and vliadte rejects null or empty.
	 */
	private String imagepath;

	// 控件
	private ImageView pictre_iv;
	private EditText title_et, introduce_et, rules_et, reward_et, remark_et,
			theme_et;
	private TextView start_time, end_time;
	private Button send_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.issue_activity_layout);
		super.setBack();
		initView();
	}

	private void initView() {
		super.setHeadTitle("发布活动");
		super.setVisabale();

		options = ImageCache.getOptions();
		// Shown when sending starts and dismissed only by the handler, on message 1 or 2.
		pg = DialogView.init(this, "发送中...");
		handler = new my_Handler(this);

		pictre_iv = (ImageView) findViewById(R.id.acitvity_pictrue_choose);
		title_et = (EditText) findViewById(R.id.activity_title_et);
		introduce_et = (EditText) findViewById(R.id.activity_introduce_et);
		start_time = (TextView) findViewById(R.id.activity_start_time);
		end_time = (TextView) findViewById(R.id.activity_end_time);
		rules_et = (EditText) findViewById(R.id.activity_rules_et);
		reward_et = (EditText) findViewById(R.id.activity_reward_et);
		remark_et = (EditText) findViewById(R.id.activity_remark_et);
		theme_et = (EditText) findViewById(R.id.activity_theme_et);

		send_btn = (Button) findViewById(R.id.send_btn);

		pictre_iv.setOnClickListener(this);
		start_time.setOnClickListener(this);
		end_time.setOnClickListener(this);
		send_btn.setOnClickListener(this);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 选择相片
		case 103:
			// Only a RESULT_OK reply is read, and the list is taken from the "select_result"
			// extra.
			if (resultCode == RESULT_OK) {
				List<String> path = data
						.getStringArrayListExtra("select_result");
				int s_size = path.size();
				// Each returned path goes through setImage in turn, so with several paths the last
				// one wins both imagepath and the preview.
				for (int i = 0; i < s_size; i++) {
					String p = path.get(i);
					setImage(p);
				}
			}
			break;
		}
	}

	private void setImage(String path) {
		this.imagepath = path;
		// The wrap call turns a plain file path into a file-scheme URI that ImageLoader can load.
		String path_s = ImageDownloader.Scheme.FILE.wrap(path);
		ImageLoader.getInstance().loadImage(path_s, options,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// The preview appears only when decoding finishes, but imagepath was set
						// before loading began, so sending can proceed before the image shows.
						pictre_iv.setImageBitmap(loadedImage);
					}
				});
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.acitvity_pictrue_choose:
			Intent in = new ImageUtil(this).createImage(1, false);
			// Request code 103 is the one onActivityResult handles.
			startActivityForResult(in, 103);
			break;
		case R.id.activity_start_time: // 开始时间
			// The picker starts from the field's current text and writes the chosen value back
			// into the same TextView.
			new DateTimeView(this).dateTimePicKDialog(start_time,
					start_time.getText().toString());
			break;
		case R.id.activity_end_time: // 结束时间
			new DateTimeView(this).dateTimePicKDialog(end_time, end_time
					.getText().toString());
			break;
		case R.id.send_btn:
			String title = title_et.getText().toString();
			String introduce = introduce_et.getText().toString();
			String start = start_time.getText().toString();
			String end = end_time.getText().toString();
			String rules = rules_et.getText().toString();
			String reward = reward_et.getText().toString();
			String remark = remark_et.getText().toString();
			String theme = theme_et.getText().toString();

			// remark is not passed to vliadte, so it may be empty and is still sent.
			boolean reg = vliadte(title, theme, introduce, start, end, rules,
					reward);
			if (reg) {
				pg.show();
				// 上传
				Map<String, String> params = new HashMap<String, String>();
				params.put("title", title);
				params.put("theme", theme);
				// The server field names differ from the form's: introduce is sent as bewrite,
				// rules as rule, and reward as prize.
				params.put("bewrite", introduce);
				params.put("startTime", start);
				params.put("endTime", end);
				params.put("rule", rules);
				params.put("prize", reward);
				params.put("remark", remark);

				// imagepath is non-null here because vliadte has already rejected a missing
				// picture.
				File[] f_params = new File[] { new File(imagepath) };
				send(params, f_params);
			}
			break;
		default:
			break;
		}
	}

	private void send(Map<String, String> params, File[] f_params) {
		Log.d(TAG, "发送：" + params.size());
		new HttpUtil().ayanPost("cd/activity/pa", params, f_params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						try {
							String result = new String(responseBody, "UTF-8");
							Log.d(TAG, "上传成功：" + result);
							Message msg = new Message();
							// This defaults to failure: only a "header" object whose "result" is
							// true switches it to 1, and a parse error or missing key leaves it at
							// 2.
							msg.what = 2;
							if (result != null) {
								try {
									JSONObject json = new JSONObject(result)
											.getJSONObject("header");
									boolean reg = json.getBoolean("result");
									if (reg) {
										msg.what = 1;
									}
								} catch (JSONException e) {
									Log.e(TAG, "json解析异常", e);
								}
							}
							handler.sendMessage(msg);
							return;
						} catch (UnsupportedEncodingException e) {
							Log.e(TAG, "HTTP异常", e);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						try {
							Message msg = new Message();
							// Every HTTP failure, whatever its status, is reported to the user as
							// a failed send.
							msg.what = 2;
							handler.sendMessage(msg);
						} catch (Exception e) {
							Log.e(TAG, "HTTP异常", e);
						}
					}

					@Override
					public void onProgress(long bytesWritten, long totalSize) {
						super.onProgress(bytesWritten, totalSize);
						Log.d(TAG, bytesWritten + "xcx" + totalSize);
					}

				});

	}

	private boolean vliadte(String title, String theme, String introduce,
			String start, String end, String rules, String reward) {
		// Fields are checked in a fixed order and only the first empty one gets a toast; for
		// example, with both title and theme empty, only the title message appears, and false is
		// returned.
		if (title.length() == 0) {
			Toast.makeText(this, "活动标题不能为空", Toast.LENGTH_SHORT).show();
		} else if (theme.length() == 0) {
			Toast.makeText(this, "活动主题 不能为空", Toast.LENGTH_SHORT).show();
		} else if (imagepath == null || imagepath.length() == 0) {
			Toast.makeText(this, "活动图片不能为空", Toast.LENGTH_SHORT).show();
		} else if (introduce.length() == 0) {
			Toast.makeText(this, "活动介绍不能为空", Toast.LENGTH_SHORT)
					.show();
		}else if (start.length() == 0) {
			Toast.makeText(this, "活动开始时间不能为空", Toast.LENGTH_SHORT).show();
		} else if (end.length() == 0) {
			Toast.makeText(this, "活动结束时间不能为空", Toast.LENGTH_SHORT).show();
		} else if (rules.length() == 0) {
			Toast.makeText(this, "活动规则不能为空", Toast.LENGTH_SHORT).show();
		} else if (reward.length() == 0) {
			Toast.makeText(this, "活动奖项不能为空", Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}

	private static class my_Handler extends Handler {
		private WeakReference<Activity> referenceactivity;

		my_Handler(Activity activity) {
			referenceactivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			IssueActivityAy activity = (IssueActivityAy) referenceactivity
					.get();
			if (activity == null) { // Activity已经回收，无需再处理UI了
				return;
			}
			switch (msg.what) {
			case 1: // 发送成功
				// Success closes the form, and FindActivity's onResume then reloads the list.
				activity.pg.dismiss();
				Toast.makeText(activity, "发送成功", Toast.LENGTH_SHORT).show();
				activity.finish();
				break;
			case 2: // 发送失败
				activity.pg.dismiss();
				// On failure the form stays filled in, so the user can press send again.
				Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}
}
