/*
 * A password-change screen that checks three input fields and posts the old and new password to
 * "cd/user/updatePwd". The HTTP callbacks turn the JSON reply into a Message: what=1 for success,
 * or what=2 with a String to show. My_Handler acts on that message by toasting and dismissing the
 * progress dialog. The handler holds the activity weakly, so a reply arriving after the activity
 * is gone is dropped.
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

/**
 * 修改密码
 */
public class UpdatePasswrodActivity extends BackActivity {
	private String TAG="UpdatePasswrodActivity";
	private EditText old_pwd_et;
	private EditText new_pwd_et;
	private EditText comgif_pwd_et;
	private Button upwdp_botton;
	/**
	 * Created in initView on the UI thread, so messages sent to it from the HTTP callbacks are
	 * handled on that thread.
	 */
	private My_Handler handler;
	/**
	 * Shown when the request starts and dismissed only by My_Handler for what 1 or 2.
	 */
	private ProgressDialog pg;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		setContentView(R.layout.update_password_layout);
		super.setBack();
		initView();
	}
	
	private void initView(){
		super.setHeadTitle("修改密码");
		super.setVisabale();
		
		handler = new My_Handler(this);
		pg= DialogView.init(this, "修改中...");
		
		old_pwd_et = (EditText) findViewById(R.id.old_pwd_et);
		new_pwd_et = (EditText) findViewById(R.id.new_pwd_et);
		comgif_pwd_et = (EditText) findViewById(R.id.comgif_pwd_et);
		upwdp_botton = (Button) findViewById(R.id.upwdp_botton);
		upwdp_botton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.upwdp_botton://修改密码
			CharSequence oldpwd = old_pwd_et.getText();
			CharSequence newpwd = new_pwd_et.getText();
			CharSequence compwd = comgif_pwd_et.getText();
			
			// The checks run in order, and the first one that fails shows its toast and returns
			// without sending anything; for example new "abc" with confirmation "abd" passes the
			// three emptiness checks and stops at the match check.
			if(TextUtils.isEmpty(oldpwd)){
				Toast.makeText(this, "请输入原来密码", Toast.LENGTH_SHORT).show();
				return;
			}else if (TextUtils.isEmpty(newpwd)){
				Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
				return;
			}else if (TextUtils.isEmpty(compwd)){
				Toast.makeText(this, "请再次输入新密码", Toast.LENGTH_SHORT).show();
				return;
			}else if (!TextUtils.equals(newpwd, compwd)){
				Toast.makeText(this, "确认新密码输入不正确", Toast.LENGTH_SHORT).show();
				return;
			}
			// toString takes copies of the field contents before the request starts.
			update(oldpwd.toString(),newpwd.toString());
			break;

		default:   break;
		}
	}
	
	private void update(String oldpwd,String newpwd){
		pg.show();
		Map<String,String> params = new HashMap<String, String>();
		params.put("old_pwd",oldpwd);
		params.put("new_pwd",newpwd);
		HttpUtil http = new HttpUtil();
		http.ayanPost("cd/user/updatePwd", params, null, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					String result = new String(responseBody,"UTF-8");
					Log.d(TAG, "上传成功："+result);
					
					// The message starts as a failure with a generic text. Only a parsed
					// header.result of true switches it to what=1, and a false result replaces the
					// text with the server's "reason". A JSON error keeps the generic failure.
					Message msg = new Message();
					msg.what=2;
					msg.obj="修改失败";
					
					if(result!=null){
						try {
							JSONObject json = new JSONObject(result);
			        		boolean reg = json.getJSONObject("header").getBoolean("result");
			        		if(reg){
			        			msg.what=1;
			        		}else{
			        			String reson = json.getJSONObject("header").getString("reason");
			        			msg.obj = reson;
			        		}
						}catch (JSONException e) {
							Log.e(TAG, "活动json解析异常",e);
						}
					}
					// Going through the handler keeps the toast and dialog work off the callback.
					handler.sendMessage(msg);
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "HTTP异常",e);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				try {
					// Any transport failure becomes the same what=2 network-error text, whatever
					// statusCode is.
					Message msg = new Message();
					msg.what=2;
					msg.obj="网络异常";
					handler.sendMessage(msg);
				} catch (Exception e) {
					Log.e(TAG, "HTTP异常",e);
				}
			}
			
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				super.onProgress(bytesWritten, totalSize);
			}
		});
	}
	
	/**
	 * Static with a WeakReference so queued messages do not keep the activity alive; when get()
	 * returns null the message is ignored.
	 */
	private static class My_Handler extends Handler{
		
		WeakReference<Activity> weakActivity;
		
		My_Handler(Activity activity){
			weakActivity = new WeakReference<Activity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			UpdatePasswrodActivity activity = (UpdatePasswrodActivity) weakActivity.get();
			if(activity!=null){
				switch (msg.what) {
				case 1:
					Toast.makeText(activity, "修改成功", Toast.LENGTH_SHORT).show();
					// Success only toasts and closes the dialog; the fields stay filled and the
					// screen stays open.
					activity.pg.dismiss();
					break;
				case 2:
					// The instanceof check lets a what=2 message without a String just close the
					// dialog.
					if(msg.obj instanceof String){
						String reson = (String) msg.obj;
						Toast.makeText(activity, reson, Toast.LENGTH_SHORT).show();
					}
					activity.pg.dismiss();
					break;
				default:
					break;
				}
			}
		}
	}
}
