/*
 * Lets the signed-in user edit their profile and send it to the server. initView binds the views
 * and the click rows, and initData fills the fields from user. Region and signature are edited in
 * AreaActivity and WordEditeActivity, and their results come back through onActivityResult. The
 * finish button shows pd and runs UpdateUser on a new thread, which posts every field and reports
 * the outcome to My_Handler on the UI thread. On success the handler dismisses pd and starts
 * ReceiverService.
 */
package com.belmenex.activity.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.AreaActivity;
import com.belmenex.activity.BackActivity;
import com.belmenex.activity.WordEditeActivity;
import com.belmenex.http.HttpUtil;
import com.belmenex.service.ReceiverService;
import com.belmenex.view.DialogView;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class EditeActivity extends BackActivity {

	private TextView personality_signature_tv;
	private TextView address_tv;
	/**
	 * Created in initView on the UI thread, so messages that UpdateUser sends from its worker
	 * thread are handled on the main thread.
	 */
	private My_Handler handler;
	private TextView account_tv;
	private EditText edite_nickname,edite_phone,edite_eamil;
	private String TAG = "EditeActivity";
	/**
	 * Created and shown only when the finish button is pressed; My_Handler dismisses it on both
	 * success and failure.
	 */
	private ProgressDialog pd;
	private TextView sex_tv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.user_edit_layout);
		super.setBack();
		super.setHeadTitle(R.string.edite_lable_title);
		initView();
		initData();
	}

	private void initView() {
		handler = new My_Handler(this);
		personality_signature_tv = (TextView) findViewById(R.id.personality_signature_tv);
		address_tv = (TextView) findViewById(R.id.address_textview);
		edite_nickname = (EditText) findViewById(R.id.edite_nickname);
		account_tv = (TextView) findViewById(R.id.account_tv);
		edite_phone = (EditText) findViewById(R.id.edite_phone);
		edite_eamil = (EditText) findViewById(R.id.edite_eamil);
		sex_tv = (TextView) findViewById(R.id.sex_tv);
		
		findViewById(R.id.edit_layout_4).setOnClickListener(this);
		findViewById(R.id.edit_layout_5).setOnClickListener(this);
		findViewById(R.id.edit_layout_6).setOnClickListener(this);
	}

	private void initData() {
		edite_nickname.setText(user.getNickname());
		// Places the cursor at the end of the prefilled text, and the same is done for phone and
		// email.
		edite_nickname.setSelection(user.getNickname().length());
		address_tv.setText(user.getAreaid());
		account_tv.setText(user.getLoginname());
		edite_phone.setText(user.getPhone());
		edite_phone.setSelection(user.getPhone().length());
		edite_eamil.setText(user.getEmail());
		edite_eamil.setSelection(user.getEmail().length());
		personality_signature_tv.setText(user.getContent());
		// A null or empty sex falls back to a fixed default label, so the sex field always shows a
		// value.
		if(user.getSex() != null && user.getSex().length() != 0){
			sex_tv.setText(user.getSex());
		}else{
			sex_tv.setText("男");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.edit_layout_4:// 选择所在区域
			Intent in = new Intent();
			String province = "", city = "", district = "";
			String addr = address_tv.getText().toString();
			// The area text is stored as province-city-district, the same format onActivityResult
			// writes. For example "A-B-C" gives province A, city B and district C, while "A-B" has
			// fewer than three parts and all three extras stay empty.
			String[] address = addr.split("-");
			if (address.length >= 3) {
				province = address[0];
				city = address[1];
				district = address[2];
			}
			in.putExtra("Provice", province);
			in.putExtra("city", city);
			in.putExtra("District", district);
			in.setClass(EditeActivity.this, AreaActivity.class);
			startActivityForResult(in, 130);
			break;
		case R.id.finish_btn:// 完成编辑
			// The dialog stays up until My_Handler gets message 1 or 2 from UpdateUser.
			pd = DialogView.init(EditeActivity.this,"编辑中...");
			pd.show();
			new Thread(UpdateUser).start();
			break;
		case R.id.edit_layout_5:// 编辑个性签名
			Intent wordIntent = new Intent();
			wordIntent.putExtra("data", user.getContent());
			wordIntent.setClass(EditeActivity.this, WordEditeActivity.class);
			startActivityForResult(wordIntent, 132);
			break;
		case R.id.edit_layout_6:// 性别
			String sexItem0 = getResources().getString(R.string.sex_0);
			String sexItem1 = getResources().getString(R.string.sex_1);
			final CharSequence[] items = {sexItem0,sexItem1};
			AlertDialog.Builder bu = new AlertDialog.Builder(this);
			bu.setItems(items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the chosen row's index into items, so 0 shows sex_0 and 1 shows
					// sex_1.
					sex_tv.setText(items[which]);
				}
			});
			bu.show();
			break;
		default:
			break;
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Joins the three returned names with "-" so that a later tap on the region row can split
		// them back apart.
		if (requestCode == 130 && resultCode == RESULT_OK) {// 地区
			String mCurrentProviceName = data.getStringExtra("Provice");
			String mCurrentCityName = data.getStringExtra("city");
			String mCurrentDistrictName = data.getStringExtra("District");
			address_tv.setText(mCurrentProviceName + "-" + mCurrentCityName
					+ "-" + mCurrentDistrictName);
		}
		if (requestCode == 132 && resultCode == RESULT_OK) {// 编辑个性签名
			CharSequence str = data.getCharSequenceExtra("data");
			Log.d("dffsfs", "ddd  " + str);
			personality_signature_tv.setText(str);
		}
	}

	/** 开启服务 */
	private void startService(){
		Intent	in = new Intent(EditeActivity.this,ReceiverService.class);
		// Called only from My_Handler after a successful update; it passes the user id to
		// ReceiverService with the update action.
		in.putExtra("id", user.getId());
		in.setAction("com.belmenex.intent.ACTION_USER_UPDATE");
		startService(in);
	}
	
	private Runnable UpdateUser = new Runnable() {

		@Override
		public void run() {
			// Reads the current text of every field, including area, sex and signature as shown on
			// screen, not the values stored in user.
			String nickname = edite_nickname.getText().toString();
			String phone = edite_phone.getText().toString();
			String email = edite_eamil.getText().toString();
			String address = address_tv.getText().toString();
			String sex = sex_tv.getText().toString();
			String content = personality_signature_tv.getText().toString();
			HttpUtil httputil = new HttpUtil();
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("id", user.getId()+""));
			params.add(new BasicNameValuePair("nickname", nickname));
			params.add(new BasicNameValuePair("phone", phone));
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("areaid", address));
			params.add(new BasicNameValuePair("signature", content));
			params.add(new BasicNameValuePair("sex", sex));

			String result = httputil.createPost("cd/user/update", params);
			Message msg = new Message();
			Log.d(TAG, "返回结果:" + result);
			// The message is 1 only when header.result is true. A false result sends 2 with the
			// server's reason text. A null response or a parse error sends 2 with no text.
			if (result != null) {
				try {
					JSONObject json = new JSONObject(result);
					JSONObject header = json.getJSONObject("header");
					if (header.getBoolean("result")) {
						msg.what = 1;
					} else {
						msg.what = 2;
						String reason = header.getString("reason");
						msg.obj = reason;
					}
				} catch (Exception e) {
					Log.e(TAG, "用户编辑", e);
					msg.what = 2;
				}
			} else {
				msg.what = 2;
			}
			handler.sendMessage(msg);
		}
	};

	private static class My_Handler extends Handler {
		private WeakReference<Activity> referenceactivity;

		My_Handler(Activity acitivy) {
			referenceactivity = new WeakReference<Activity>(acitivy);
		}

		@Override
		public void handleMessage(Message msg) {
			// The activity is held through a WeakReference. If it has already been collected, the
			// message is dropped.
			EditeActivity activity = (EditeActivity) referenceactivity.get();
			if (activity != null) {
				switch (msg.what) {
				case 1:
					activity.pd.dismiss();
					activity.startService();
					Toast.makeText(activity, "编辑成功", Toast.LENGTH_SHORT).show();
					break;
				case 2:
					activity.pd.dismiss();
					String reason = (String) msg.obj;
					Toast.makeText(activity, reason, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}

	}

}
