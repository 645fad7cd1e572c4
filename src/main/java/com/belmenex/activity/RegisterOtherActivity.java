/*
 * Collects the remaining registration details (nickname, sex and area) for a phone number and
 * password handed over by the previous screen, then submits them. The area row opens AreaActivity,
 * and the result is written into the address text, which is later sent as the area id. Pressing
 * register validates the input, shows a blocking progress dialog and runs newRegister on a new
 * thread. That thread posts the form synchronously and hands the raw response to My_Handler, which
 * dismisses the dialog and calls parseJson on the main thread; success jumps to LoginActivity and
 * failure shows the server's reason.
 */
package com.belmenex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.http.HttpUtil;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterOtherActivity extends BackActivity {

	private String TAG = "RegisterOtherActivity";

	private TextView e_nick;
	private TextView address_tv;

	private RadioGroup sex_radioGroup;
	private RadioButton sex0;
	private RadioButton sex1;
	private My_Handler handler;
	private ProgressDialog pg;

	private String password;
	private String phone;
	/**
	 * Starts with the same value the listener assigns for sex0, so it is what gets sent if the
	 * radio group is never changed.
	 */
	private String sex = "男";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.register_other_layout);
		super.setBack();
		initView();
		// Phone and password arrive as the extras "data" and "data_2"; onClick refuses to register
		// while either is null or empty.
		accpectData();
	}

	private void initView() {
		super.setVisabale();
		super.setHeadTitle(R.string.register);
		// Created here on the main thread, so messages sent from the registration thread are
		// handled on the UI thread.
		handler = new My_Handler(this);
		e_nick = (TextView) findViewById(R.id.nickname_edittext);
		address_tv = (TextView) findViewById(R.id.address_tv);

		sex_radioGroup = (RadioGroup) findViewById(R.id.sex_radioGroup);
		sex0 = (RadioButton) findViewById(R.id.sex_radio_0);
		sex1 = (RadioButton) findViewById(R.id.sex_radio_1);
		LinearLayout address = (LinearLayout) findViewById(R.id.register_title02);

		Button register_btn = (Button) findViewById(R.id.register_botton);
		register_btn.setOnClickListener(this);
		address.setOnClickListener(this);

		sex_radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup rg, int checkId) {
				if (sex0.getId() == checkId) {
					sex = "男";
				} else if (sex1.getId() == checkId) {
					sex = "女";
				}
			}
		});
	}

	private void accpectData() {
		Intent in = getIntent();
		phone = in.getStringExtra("data");
		password = in.getStringExtra("data_2");
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.register_title02:
			Intent in = new Intent();
			// Empty province, city and district extras are passed to AreaActivity; request code
			// 100 is what onActivityResult matches to take the chosen area back.
			in.putExtra("Provice", "");
			in.putExtra("city", "");
			in.putExtra("District", "");
			in.setClass(this, AreaActivity.class);
			startActivityForResult(in, 100);
			break;
		case R.id.register_botton:
			String nickname = e_nick.getText().toString();
			// Checks run in the order nickname, phone, password and stop at the first failure with
			// a toast, so no dialog is shown and no request is sent.
			if(nickname.length() == 0){
				Toast.makeText(this, "请输入用户昵称", Toast.LENGTH_SHORT).show();
				break;
			}
			if (phone == null || phone.length() == 0) {
				Toast.makeText(this, "请返回填写手机号码", Toast.LENGTH_SHORT).show();
				break;
			}
			if (password == null || password.length() == 0) {
				Toast.makeText(this, "请返回填写用户密码", Toast.LENGTH_SHORT).show();
				break;
			}
			// Not cancelable, so the dialog stays up until My_Handler dismisses it when the
			// response message arrives.
			pg = ProgressDialog.show(this, "", "注册中....", false, false,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
						}
					});
			Log.i(TAG, "用户注册:" + phone);
			new Thread(newRegister).start();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100 && resultCode == RESULT_OK) {
			String mCurrentProviceName = data.getStringExtra("Provice");
			String mCurrentCityName = data.getStringExtra("city");
			String mCurrentDistrictName = data.getStringExtra("District");
			// Joins the three names with hyphens, e.g. province A, city B and district C become
			// "A-B-C"; this display text is what newRegister sends as areaid.
			address_tv.setText(mCurrentProviceName + "-" + mCurrentCityName
					+ "-" + mCurrentDistrictName);
		}
	}

	private static class My_Handler extends Handler {
		/**
		 * Held weakly so a pending message does not keep a finished activity alive; if the
		 * activity has been collected, the message is dropped.
		 */
		WeakReference<Activity> weakActivity;

		My_Handler(Activity activity) {
			weakActivity = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
            RegisterOtherActivity activity = (RegisterOtherActivity) weakActivity.get();
            if(activity != null){
				switch (msg.what) {
					case 1:
						String result = (String)msg.obj;
						activity.pg.dismiss();
						activity.parseJson(result);
						break;
				}
            }
		}
	}

	/**
	 * 用户注册
	 */
	Runnable newRegister = new Runnable() {
		@Override
		public void run() {
			String nickname = e_nick.getText().toString();
			String address = address_tv.getText().toString();
			HttpUtil httpclient = new HttpUtil();
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("password", password));
			params.add(new BasicNameValuePair("phone", phone));
			params.add(new BasicNameValuePair("sex", sex));
			params.add(new BasicNameValuePair("nickname", nickname));
			params.add(new BasicNameValuePair("areaid", address));
			params.add(new BasicNameValuePair("phone_confirm", "N"));
			params.add(new BasicNameValuePair("email_confirm", "N"));

			// A blocking call, which is why this runnable runs on its own thread; the result
			// string is passed on unchanged as message 1, and parseJson treats null as failure.
			String result = httpclient.createPost("cd/lg/register", params);
			Message msg = new Message();
			msg.what = 1;
			msg.obj = result;
			handler.sendMessage(msg);
		}
	};

	/*
	 * json数据解析
	 */
	private void parseJson(String result) {
		try {
			Log.d(TAG, "注册 " + result);
			// A null result shows a generic failure toast; otherwise header.result decides: true
			// opens LoginActivity with FLAG_ACTIVITY_CLEAR_TOP, clearing activities above an
			// existing login screen in the task, and false shows header.reason.
			if (result != null) {
				JSONObject json = new JSONObject(result);
				JSONObject header = json.getJSONObject("header");
				boolean reg = header.getBoolean("result");
				if (reg) {
					Intent in = new Intent();
					in.setClass(this, LoginActivity.class);
					in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(in);
				} else {
					String reson = header.getString("reason");
					Toast.makeText(this, reson, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "注册失败", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			// Malformed JSON is only logged, so the user sees no message after the dialog closes.
			Log.e("注册", "用户注册返回json解析异常", e);
		}
	}
}
