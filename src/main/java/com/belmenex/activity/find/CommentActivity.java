package com.belmenex.activity.find;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.http.HttpUtil;
import com.belmenex.service.ReceiverService;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 发表评论: a comment on a whole post. Extras "themeid" (long) and "type" (int): type 0 is a show
 * post (cd/show/review), any other type a friends-circle post (cd/cof/addReply). On success the
 * screen closes with RESULT_OK.
 */
public class CommentActivity extends BackActivity {

	private String TAG = "CommentActivity";
	private EditText send_edit;
	private long themeid;
	private int type;
	private comment_Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.comment_feedback_layout);
		super.setBack();
		initView();
	}

	private void initView() {
		super.setHeadTitle(R.string.comment_title);
		super.setRightTitle(R.string.button_send);
		handler = new comment_Handler(this);
		send_edit = (EditText) findViewById(R.id.send_edit);
		Intent in = getIntent();
		themeid = in.getLongExtra("themeid", 0);
		type = in.getIntExtra("type", 0);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.finish_btn:// 发送
			String text = send_edit.getText().toString();
			if (TextUtils.isEmpty(text)) {
				Toast.makeText(this, "输入不能为空", Toast.LENGTH_LONG).show();
			} else {
				super.showLoading();
				new CommentThread(text).start();
			}
			break;
		default:
			break;
		}
	}

	private class CommentThread extends Thread {
		private String content;

		CommentThread(String content) {
			this.content = content;
		}

		@Override
		public void run() {
			HttpUtil httpUtil = new HttpUtil();
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			String result;
			if (type == 0) {// 秀场评论
				params.add(new BasicNameValuePair("id", "" + themeid));
				params.add(new BasicNameValuePair("content", content));
				params.add(new BasicNameValuePair("parentid", "0"));
				result = httpUtil.createPost("cd/show/review", params);
			} else {// 朋友圈评论, 不回复某条回复
				params.add(new BasicNameValuePair("fid", "" + themeid));
				params.add(new BasicNameValuePair("t", content));
				params.add(new BasicNameValuePair("rid", "0"));
				params.add(new BasicNameValuePair("pid", "0"));
				result = httpUtil.createPost("cd/cof/addReply", params);
			}
			Message msg = new Message();
			msg.what = 2;
			msg.obj = "发送失败";
			if (result != null) {
				try {
					JSONObject json = new JSONObject(result).getJSONObject("header");
					if (json.getBoolean("result")) {
						msg.what = 1;
					} else {
						msg.obj = json.getString("reason");
					}
				} catch (Exception e) {
					Log.e(TAG, "解析json格式错误", e);
				}
			}
			handler.sendMessage(msg);
		}
	}

	private static class comment_Handler extends Handler {
		WeakReference<Activity> mActivityReference;

		comment_Handler(Activity activity) {
			mActivityReference = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			CommentActivity activity = (CommentActivity) mActivityReference.get();
			if (activity == null) {
				return;
			}
			activity.hideLoading();
			switch (msg.what) {
			case 1:// 评论成功
				if (activity.type != 0) {
					// 同步朋友圈, so the local replies include this one
					Intent serviceIntent = new Intent(activity, ReceiverService.class);
					serviceIntent.setAction("com.belmenex.intent.ACTION_FRIENDSCRICLE");
					activity.startService(serviceIntent);
				}
				activity.setResult(RESULT_OK);
				activity.finish();
				break;
			case 2:
				Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}
}
