/*
 * Logs a user in from a username and password form and, on success, forwards the URI list from the
 * launching intent to SendShowActivity. A click checks both fields, shows a progress dialog that
 * cannot be cancelled, and starts loginRunnable on a new thread. That thread posts the server's
 * reply string to L_Handler as message 1. On the main thread the handler closes the dialog and
 * calls parseJson, which builds a User, stores it on the application, registers a push alias and
 * moves on. The urilist field is the state that carries the launch data through to that final
 * redirect.
 */
package com.belmenex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belmenex.activity.show.SendShowActivity;
import com.belmenex.appliction.JpushApplication;
import com.belmenex.bean.User;
import com.belmenex.http.HttpUtil;
import com.belmenex.jPush.JpushTag;
import com.belmenex.util.TypewritingUtil;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PLoginActivity extends Activity implements View.OnClickListener {
	private EditText un_tv;
	private EditText pwd;
	private ProgressDialog pg;
	/**
	 * Holds the activity only weakly, so a queued message does not keep a finished activity alive;
	 * if the activity has already been collected, the message is dropped.
	 */
	private static class L_Handler extends Handler {

		private WeakReference<Activity> referenceactivity;

		L_Handler(Activity activity) {
			referenceactivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PLoginActivity activity = (PLoginActivity) referenceactivity.get();
			if (activity != null) {
				switch (msg.what) {
				case 1:
					// 这里返回结果为msg.obj
					activity.pg.dismiss();
					// The reply comes straight from HttpUtil.createPost; parseJson treats a null
					// reply as a network failure.
					String result = (String) msg.obj;
					activity.parseJson(result);
			     break;
				}
			}
		}

	}

	private L_Handler l_handler;
	private ArrayList<Uri> urilist;
	private int type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.photo_login_layout);
		initView();
		apccted();
	}
	private void initView(){
		l_handler = new L_Handler(this);
		Button bt = (Button) findViewById(R.id.loginBtn);
		un_tv = (EditText) findViewById(R.id.loginusername);
		pwd = (EditText) findViewById(R.id.loginpassworid);
		bt.setOnClickListener(this);
		View view = findViewById(R.id.ploginlayout);
		TypewritingUtil tu = new TypewritingUtil(this);
		tu.setUp(view);
	}
	private void apccted(){
		Intent in = getIntent();
		// type falls back to 0 when the extra is absent, and urilist is null when no "data" list
		// was supplied; that value is passed on unchanged after login.
		type = in.getIntExtra("type", 0);
		urilist = in.getParcelableArrayListExtra("data");
	}
	

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.loginBtn:
			String username = un_tv.getText().toString();
			String password = pwd.getText().toString();
			// Only emptiness is checked, so input made only of spaces passes and is sent as typed.
			if (username.length() == 0) {
				Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
			} else if (password.length() == 0) {
				Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
			} else {
				pg = ProgressDialog.show(PLoginActivity.this, "", "加载中....", true,
						false, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								Toast.makeText(PLoginActivity.this, "加载取消",
										Toast.LENGTH_LONG).show();
							}
						});
				new Thread(loginRunnable).start();
			}
			break;
		}
	}

	Runnable loginRunnable = new Runnable() {

		@Override
		public void run() {
			try {

				// The fields are read again when the thread runs; their values are not captured at
				// click time.
				String username = un_tv.getText().toString();
				String password = pwd.getText().toString();
				HttpUtil httpclient = new HttpUtil();
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				// 发起请求 封装数据
				params.add(new BasicNameValuePair("loginname", username));
				params.add(new BasicNameValuePair("password", password));
				// 发送数据
				String result = httpclient.createPost("cd/lg/login", params);
				Message msg = new Message();
				msg.what = 1;
				msg.obj = result;
				l_handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * On success the reply must have a boolean header.result and an object named "result" holding
	 * the user fields; on refusal the message is read from a top-level "reason". Any missing key
	 * throws a JSONException, which is only logged, so no toast appears.
	 */
	private void parseJson(String result) {

		try {
			if (result != null) {
				JSONObject json = new JSONObject(result);
				// 返回消息
				JSONObject header = json.getJSONObject("header");
				boolean reg = header.getBoolean("result");
				if (reg) {

					JSONObject data = json.getJSONObject("result");
					JpushApplication ja = (JpushApplication) getApplication();
					User u = new User();
					u.setId(data.getInt("id"));
					u.setLoginname(data.getString("logname"));
					// The typed password is not kept on the stored User.
					u.setPassword("");
					u.setNickname(data.getString("nickname"));
					u.setPhone(data.getString("phone"));
					u.setEmail(data.getString("email"));
					u.setPhone_confirm(data.getString("phone_confirm"));
					u.setEmail_confirm(data.getString("email_confirm"));
					u.setFace(data.getInt("face"));
					u.setAreaid(data.getString("areaid"));
					u.setSex(data.getString("sex"));
					u.setContent(data.getString("signature"));
					// The login code is stored in a static field of User, so it is shared across
					// the process rather than held by this instance.
					User.logincode = data.getString("codec");
					u.setIslogin(1);
					ja.setUser(u);
					JpushTag jpush = new JpushTag(this);
					// The push alias is keyed by the user's numeric id.
					jpush.setAlias(u.getId());
					Intent in = new Intent();
					// SendShowActivity always receives type 1, whatever type this screen was
					// launched with.
					in.putExtra("type", 1);
					in.putParcelableArrayListExtra("data", urilist);
					in.setClass(PLoginActivity.this, SendShowActivity.class);
					startActivity(in);
					// Finishing removes the login screen, so Back from the next screen does not
					// return here.
					finish();
				} else {
					String reson = json.getString("reason");
					Toast.makeText(this, reson, Toast.LENGTH_SHORT).show();
				}

			}else{
				Toast.makeText(this, "网络异常，请检查网络", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			Log.e("登陆", "用户登陆返回json解析异常", e);
		}
	}
}
