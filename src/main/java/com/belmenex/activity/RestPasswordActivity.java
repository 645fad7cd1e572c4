/*
 * Lets the user set a new password: both entries must be non-empty and equal before rest posts the
 * new value asynchronously. The response callback turns the server reply into a message, 1 for
 * success or 2 with text to show. My_Handler, running on the main thread against a weakly held
 * activity, shows a toast and dismisses the progress dialog that initView created once.
 */
package com.belmenex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belmenex.http.HttpUtil;
import com.belmenex.view.DialogView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.welrevel.jnwn.liuyihui.R;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RestPasswordActivity extends BackActivity {


	private String TAG = "RestPasswordActivity";

	private EditText new_pwd_et;
	private EditText comgif_pwd_et;
	private Button upwdp_botton;

	private My_Handler handler;

	private ProgressDialog pg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);

		setContentView(R.layout.rest_password_layout);
		super.setBack();
		initView();
	}

	private void initView() {
		super.setHeadTitle("修改密码");
		super.setVisabale();
		handler = new My_Handler(this);
		// Built once and reused; rest shows it and My_Handler dismisses it on either outcome.
		pg = DialogView.init(this, "修改中...");
		new_pwd_et = (EditText) findViewById(R.id.new_pwd_et);
		comgif_pwd_et = (EditText) findViewById(R.id.comgif_pwd_et);
		upwdp_botton = (Button) findViewById(R.id.upwdp_botton);
		upwdp_botton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.upwdp_botton:
			CharSequence newpwd = new_pwd_et.getText();
			CharSequence compwd = comgif_pwd_et.getText();
			if (TextUtils.isEmpty(newpwd)) {
				Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
				break;
			}
			if (TextUtils.isEmpty(compwd)) {
				Toast.makeText(this, "请再次输入新密码", Toast.LENGTH_SHORT).show();
				break;
			}
			// TextUtils.equals compares contents, so two separately typed equal strings pass.
			if (!TextUtils.equals(newpwd, compwd)) {
				Toast.makeText(this, "确认新密码输入不正确", Toast.LENGTH_SHORT).show();
				break;
			}
			rest(newpwd.toString());
			break;
		default:
			break;
		}
	}

	private void rest(String newpwd) {
		pg.show();
		Map<String, String> params = new HashMap<String, String>();
		params.put("new_pwd", newpwd);
		// Only new_pwd is sent, and nothing reaches the handler until one of the callbacks below
		// fires.
		new HttpUtil().ayanPost("cd/user/restPwd", params, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					String result = new String(responseBody, "UTF-8");
					Log.d(TAG, "上传成功：" + result);
					Message msg = new Message();
					// Starts as a failure with a generic text; header.result true upgrades it to
					// 1, false swaps in the server's reason, and unparsable JSON keeps the
					// default.
					msg.what = 2;
					msg.obj = "修改失败";
					if (result != null) {
						try {
							JSONObject header = new JSONObject(result).getJSONObject("header");
							boolean reg = header.getBoolean("result");
							if (reg) {
								msg.what = 1;
							} else {
								String reson = header.getString("reason");
								msg.obj = reson;
							}
						} catch (JSONException e) {
							Log.e(TAG, "活动json解析异常", e);
						}
					}
					// Sent outside the inner try, so a JSON error still yields a failure message
					// and the dialog is dismissed.
					handler.sendMessage(msg);
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "HTTP异常", e);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				try {
					Message msg = new Message();
					msg.what = 2;
					// Any request failure, whatever the status code, is reported with the same
					// text.
					msg.obj = "网络异常";
					handler.sendMessage(msg);
				} catch (Exception e) {
					Log.e(TAG, "HTTP异常", e);
				}
			}

			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				super.onProgress(bytesWritten, totalSize);
			}
		});
	}

	private static class My_Handler extends Handler {
		WeakReference<Activity> weakActivity;

		My_Handler(Activity activity) {
			weakActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RestPasswordActivity activity = (RestPasswordActivity) weakActivity.get();
			if (activity != null) {
				switch (msg.what) {
					case 1:
						Toast.makeText(activity, "修改成功", Toast.LENGTH_SHORT).show();
						activity.pg.dismiss();
						break;
					case 2:
						// Guards the cast before the toast; the dialog is dismissed either way.
						if(msg.obj instanceof String){
							String reson = (String)msg.obj;
							Toast.makeText(activity, reson, Toast.LENGTH_SHORT).show();
						}
						activity.pg.dismiss();
						break;
				}
			}
		}
	}
}
