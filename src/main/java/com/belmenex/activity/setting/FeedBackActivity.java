/*
 * Collects a feedback text and a category from a radio group and posts both to the server. The
 * radio listener keeps feedBack_type in step with the checked button. The send button checks that
 * the text is not empty, then calls send. send shows pg and makes an asynchronous post. Its
 * callbacks turn the outcome into message 1 or 2 for My_Handler, which shows a toast, dismisses pg
 * and, on success, closes the screen.
 */
package com.belmenex.activity.setting;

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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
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

public class FeedBackActivity extends BackActivity{

	private My_Handler handler;
	private String TAG = "FeedBackActivity";
	private EditText feedback_et;
	private ProgressDialog pg;
	private RadioGroup feedback_radioGroup;
	/**
	 * Holds a default category so a value is sent even if the user never changes the radio
	 * selection.
	 */
	private String feedBack_type = "建议";
	private RadioButton feedback_radio_0,feedback_radio_1,feedback_radio_2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 overridePendingTransition
		 (android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		setContentView(R.layout.feedback_layout);
		super.setBack();
		initView();
	}
	
	private void initView(){
		super.setHeadTitle(R.string.comment_feedback_title);
		super.setVisabale();
		// The dialog is created once here and reused for every send.
		pg = DialogView.init(FeedBackActivity.this, "发送中...");
		handler = new My_Handler(this);
		feedback_et = (EditText) findViewById(R.id.feedback_et);
		feedback_radioGroup = (RadioGroup) findViewById(R.id.feedback_radioGroup);
		feedback_radio_0 = (RadioButton) findViewById(R.id.feedback_radio_0);
		feedback_radio_1 = (RadioButton) findViewById(R.id.feedback_radio_1);
		feedback_radio_2 = (RadioButton) findViewById(R.id.feedback_radio_2);
		Button feedback_botton = (Button) findViewById(R.id.feedback_botton);
		feedback_botton.setOnClickListener(this);
		feedback_radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup rg, int checkId) {
				// Uses the checked button's label as the category sent in the "type" parameter.
				if(feedback_radio_0.getId() == checkId){
					feedBack_type = feedback_radio_0.getText().toString();
				}else if(feedback_radio_1.getId() == checkId){
					feedBack_type = feedback_radio_1.getText().toString();
				}else if(feedback_radio_2.getId() == checkId){
					feedBack_type = feedback_radio_2.getText().toString();
				}
			}
		});
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.feedback_botton:
			String content = feedback_et.getText().toString();
			// Empty text only shows a toast, and no request is made.
			if(TextUtils.isEmpty(content)){
				Toast.makeText(FeedBackActivity.this, "请输入内容", Toast.LENGTH_SHORT).show();
			}else{
				send(content);
			}
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog if the screen is destroyed while a send is still showing it.
		if(pg != null)
			pg.dismiss();
	}
	
	/** 发送内容
	 * @param content */
	private void send(String content){
		pg.show();
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", feedBack_type);
		params.put("content", content);
		new HttpUtil().ayanPost("cd/user/addFeedback", params, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					// The response body is decoded as UTF-8 before it is parsed as JSON.
					String result = new String(responseBody, "UTF-8");
					Log.d(TAG, "上传成功：" + result);
					Message msg = new Message();
					// The message starts as a failure and becomes 1 only when header.result is
					// true. A JSON error or a false result keeps the failure text.
					msg.what = 2;
					msg.obj = "发送失败";
					if(result !=null){
						try {
							JSONObject json = new JSONObject(result);
							JSONObject header = json.getJSONObject("header");
							boolean reg = header.getBoolean("result");
							if(reg){
								msg.what = 1;
							}
						} catch (JSONException e) {
							Log.e(TAG, "活动json解析异常", e);
						}
					}
					handler.sendMessage(msg);
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "HTTP异常", e);
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				try {
					Message msg = new Message();
					msg.what = 2;
					// A failed request is reported as a network error, whatever status code is
					// returned.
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
			FeedBackActivity activity = (FeedBackActivity) weakActivity.get();
			if (activity != null) {
				switch (msg.what) {
				case 1:
					Toast.makeText(activity, "发送成功", Toast.LENGTH_SHORT).show();
					// A successful send dismisses the dialog and then closes the feedback screen.
					activity.pg.dismiss();
					activity.finish();
					break;
				case 2:
					// The toast appears only when the message carries a String. The dialog is
					// dismissed in either case, and the screen stays open so the user can try
					// again.
					if(msg.obj instanceof String){
						String reson = (String)msg.obj;
						Toast.makeText(activity,reson, Toast.LENGTH_SHORT).show();
					}
					activity.pg.dismiss();
					break;
				}
			}
		}
	}
}
