/*
 * Fetches a friend's profile and shows its phone and email. accptedData reads the "id" extra and
 * requests cd/user/get on a worker thread. When the header result is true, it hands the "result"
 * object to the handler as message 1, and the handler fills both text views on the main thread. A
 * null response, a false header or a parse error sends no message, so the views keep their layout
 * text.
 */
package com.belmenex.activity.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.belmenex.activity.BackActivity;
import com.belmenex.http.HttpUtil;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 更多资料Activity
 */
public class MoreInfoActivity extends BackActivity {

	private TextView more_phone, more_eamil;
	private static String TAG = "MoreInfoActivity";

	/**
	 * Keeps only a weak reference to the screen. Messages that arrive after it is gone, or that
	 * have any code other than 1, are ignored.
	 */
	private static class myHandler extends Handler {
		private WeakReference<MoreInfoActivity> reference;

		myHandler(MoreInfoActivity activity) {
			reference = new WeakReference<MoreInfoActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MoreInfoActivity activity = reference.get();
			if (activity != null && msg.what == 1) {
				JSONObject info = (JSONObject) msg.obj;
				// optString returns an empty string for a missing key, so an absent phone or email
				// shows blank instead of throwing.
				activity.more_phone.setText(info.optString("phone"));
				activity.more_eamil.setText(info.optString("email"));
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		setContentView(R.layout.more_info_layout);
		super.setBack();
		initView();
		// Runs after initView, since the handler writes into the views found there.
		accptedData();
	}

	private void initView() {
		super.setHeadTitle(R.string.personal_userinfo);
		super.setVisabale();
		more_phone = (TextView) this.findViewById(R.id.more_phone);
		more_eamil = (TextView) this.findViewById(R.id.more_eamil);
	}

	private void accptedData() {
		final long id = getIntent().getLongExtra("id", 0);
		// Built on the main thread here, so messages posted from the worker are handled on the
		// main looper.
		final myHandler handler = new myHandler(this);
		// 好友的资料: cd/user/get
		new Thread(new Runnable() {

			@Override
			public void run() {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("id", id + ""));
				String result = new HttpUtil().createGet("cd/user/get", params);
				Log.d(TAG, id + " 更多资料 " + result);
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						if (json.getJSONObject("header").getBoolean("result")) {
							handler.obtainMessage(1, json.getJSONObject("result")).sendToTarget();
						}
					} catch (Exception e) {
						Log.e(TAG, "解析json异常", e);
					}
				}
			}
		}).start();
	}
}
