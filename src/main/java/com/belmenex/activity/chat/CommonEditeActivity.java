/*
 * Lets the user edit a friend's remark, save it to the server and then to the local database, and
 * return the new text to the caller. Tapping the finish button starts remarkCommtent on a worker
 * thread, which posts the remark and puserid. The handler answers message 1 by starting
 * updateRemark, another worker that writes the local row and posts message 3. Message 3 dismisses
 * the dialog, sets the result and closes the screen, while message 2 reports failure and keeps the
 * screen open. The remarls and id fields are filled on the main thread before either worker
 * starts, and both workers read them.
 */
package com.belmenex.activity.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.http.HttpUtil;
import com.belmenex.view.DialogView;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CommonEditeActivity extends BackActivity {
	private String TAG = "CommonEditeActivity";
	/**
	 * Holds the current remark text. It is rewritten from the edit box before each send, and both
	 * worker threads and result() read it.
	 */
	private String remarls;
	private EditText edite_tv;
	/**
	 * The friend's id from the "id" extra, defaulting to 0. It is sent as puserid and used as the
	 * key for the local update.
	 */
	private  long id;
	private My_Handler handler;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		setContentView(R.layout.edit_word__layout);
		super.setBack();
		initView();
		// Must run after initView, because it writes into edite_tv, which is only set there.
		accptedData();
	}

	private void initView() {
		super.setHeadTitle(R.string.personal_remarks);
		handler = new My_Handler(this);
		dialog = DialogView.init(this, "发送中...");
		edite_tv=(EditText)this.findViewById(R.id.edite_word);
		edite_tv.setFocusable(true);
	}

	private void accptedData() {
		Intent in = getIntent();
		id = in.getLongExtra("id", 0);
		remarls= in.getStringExtra("data");
		edite_tv.setText(remarls);
		// Places the cursor after the prefilled text, so "abc" gives selection 3.
		edite_tv.setSelection(remarls.length());
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.finish_btn:
			remarls=edite_tv.getText().toString();
			// Only the length is checked, so text of spaces still gets sent while empty text never
			// reaches the server.
			if (remarls.length()>0) {
				// The dialog stays up until the handler dismisses it in case 2 or case 3.
				dialog.show();
				remarkCommtent();
			}else{
				Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 更新服务器好友备注
	 */
	private void remarkCommtent() {
		Log.d(TAG, id+"  备注  "+remarls);
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtil http = new HttpUtil();
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("remark", ""
						+ remarls + ""));
				params.add(new BasicNameValuePair("puserid",
						id+ ""));
				String result = http.createPost("cd/addressbook/updateRemark",
						params);
				// Every branch sets what. A null response, a JSON error or a false header all give
				// 2. Only a false header also attaches the reason in obj, which case 2 does not
				// read.
				Message msg = new Message();
				if (result != null) {
					try {
						JSONObject json = new JSONObject(result);
						JSONObject header = json.getJSONObject("header");
						boolean reg = header.getBoolean("result");
						Log.d(TAG, "备注 :" + result);
						if (reg) {
							msg.what = 1;
						} else {
							String reson = header.getString("reason");
							msg.what = 2;
							msg.obj = reson;
						}
					} catch (Exception e) {
						Log.e(TAG, "移至分组http", e);
						msg.what = 2;
					}
				} else {
					msg.what = 2;
				}
				handler.sendMessage(msg);
			}

		}).start();
	}

	/**
	 * 更新数据库备注
	 */
	private void updateRemark() {
		// Reached only through message 1, so the local row changes only after the server has
		// accepted the remark.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				SQLiteUtil su=new SQLiteUtil(CommonEditeActivity.this);
				boolean reg=su.updateABRemarkById(id, remarls);
				su.closeBd();
				Message msg=new Message();
				msg.what=3;
				msg.obj=reg;
				handler.sendMessage(msg);
			}
		}).start();
	}
	/**
	 * Reuses the launching intent and overwrites its "data" extra. The caller therefore gets the
	 * edited remark under the same key it sent.
	 */
	private void result(){
		Intent in=getIntent();
		in.putExtra("data", remarls);
		setResult(RESULT_OK, in);
	}

	/**
	 * Holds the activity weakly, so posts from worker threads do not keep a closed screen alive.
	 * If the activity is gone, the message is dropped.
	 */
	private static	class My_Handler extends Handler{
		WeakReference<Activity> mActivityReference;
		       My_Handler(Activity activity) {
		           mActivityReference= new WeakReference<Activity>(activity);
		       }
		       @Override
		       public void handleMessage(Message msg) {
		    	   // The cast holds because initView builds this handler with this activity.
		    	   final CommonEditeActivity activity = (CommonEditeActivity)mActivityReference.get();
		           if (activity != null) {
		               switch (msg.what) {
						case 1:
							activity.updateRemark();
							break;
						case 2:
							activity.dialog.dismiss();
							Toast.makeText(activity, "更新备注失败", Toast.LENGTH_SHORT).show();
							break;
						case 3:
							activity.dialog.dismiss();
							activity.result();
							activity.finish();
							break;
						default:
							break;
						}
		           }
		       }
		
	}
	

}
