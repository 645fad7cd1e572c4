/*
 * Shows the user's gold balance and daily sign-in state, and offers sign-in, sharing a
 * recommendation link and an exchange dialog. Each onResume starts two background threads that ask
 * the server for the balance and for whether today's sign-in is done, and tapping the sign-in
 * button starts a third. Each thread parses the JSON reply off the main thread and posts a Message
 * whose what code picks the UI update in my_Handler. The sign-in button's tag, set only by the
 * handler, decides whether a tap sends a sign-in request. Share results come back through the
 * IUiListener callbacks as toasts.
 */
package com.belmenex.activity.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.http.HttpUtil;
import com.belmenex.util.ImageCache;
import com.belmenex.util.ImageUtil;
import com.belmenex.util.SystemUtil;
import com.belmenex.view.DialogView;
import com.belmenex.view.SharePopupWindow;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.welrevel.jnwn.liuyihui.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户金币
 *
 */
public class GoldActivity extends BackActivity implements IUiListener {
	private String TAG = "GoldActivity";
	private TextView gold_count_tv;//金币数
	private TextView user_name;//用户名
	private Button check_btn;//签到
	private Button recommend_btn;//推荐
	private Button convertible_btn;//兑换
	private TextView check_title;//签到 提示
	private TextView recommend_title;//推荐提示
	private ImageView user_icon;
	private DisplayImageOptions options;//用户头像 加载配置
	private ProgressDialog progressDialog;
	private my_Handler m_hander;
	private HttpUtil http;
	
	/**
	 * Last balance received from the server. The sign-in success display adds to it without
	 * changing it, so it changes only when getGold's reply (what 4) arrives.
	 */
	private long goldNum = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		setContentView(R.layout.setting_gold_layout);
		super.setBack();
		initView();
	}

	private void initView() {
		super.setHeadTitle(R.string.my_gold_title);
		super.setVisabale();
		options = ImageCache.getOptions();
		// The handler is created here on the main thread, so messages from the worker threads are
		// handled there and may touch views.
		m_hander = new my_Handler(this);
		http = new HttpUtil();
		// The dialog is built once per activity and reused for every sign-in request.
		if(progressDialog == null){
			progressDialog = DialogView.init(this, "正在操作...");
		}
		gold_count_tv = (TextView)findViewById(R.id.gold_count);
		user_name = (TextView)findViewById(R.id.user_name);
		check_title = (TextView)findViewById(R.id.check_title);
		recommend_title = (TextView)findViewById(R.id.recommend_title);
		
		user_icon = (ImageView)findViewById(R.id.user_icon);
		convertible_btn = (Button)findViewById(R.id.convertible_btn);
		recommend_btn = (Button)findViewById(R.id.recommend_btn);
		check_btn = (Button)findViewById(R.id.check_btn);
		// onClick below sends these buttons by id after first passing the click to the parent
		// class.
		check_btn.setOnClickListener(this);
		recommend_btn.setOnClickListener(this);
		convertible_btn.setOnClickListener(this);
	}
	private void initData(){
		user_name.setText(user.getNickname());
	}
	@Override
	protected void onResume() {
		super.onResume();
		initData();
		ImageUtil.setFace(user_icon, user.getFace(), options);
		// Both requests run at the same time, so their replies can arrive in either order. Each
		// reply updates different views.
		new Thread(getGold).start();//获取用户金币
		new Thread(isSignin).start();//查询是否签到
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.check_btn://签到处理
			// The tag is null until isSignin's reply sets it, so taps before then do nothing. 0
			// means not yet signed in and 1 means signed in; only 0 sends the request.
			Object o = check_btn.getTag();
			if(o != null){
				int c_tag = (Integer)o;
				if(c_tag == 0){//还未签到
					progressDialog.show();
					new Thread(){
						public void run() {
							List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
							params.add(new BasicNameValuePair("id", user.getId()+""));
							String result = http.createGet("cd/user/signin", params);
							Log.d(TAG, " 签到 "+result);
							// what 5 is the default error outcome. With a null reply or a JSON
							// error, obj stays null, so the handler only hides the dialog and
							// shows no toast.
							Message msg = new Message();
							msg.what = 5;
							if(result != null){
								try {
									JSONObject json_obj = new JSONObject(result);
									JSONObject m_header = json_obj.getJSONObject("header");
									boolean reg = m_header.getBoolean("result");
									// On success, what 3 makes the handler show the new count and
									// set the tag to 1, which blocks a second request. On failure,
									// the server's reason string is toasted.
									if(reg){
										msg.what = 3;
									}else{
										String reson = m_header.getString("reason");
										msg.obj = reson;
									}
								} catch (JSONException e) {
									Log.e(TAG, " 用户每日签到", e);
								}
							}
							m_hander.sendMessage(msg);
						};
					}.start();
				}
			}
			break;
		case R.id.recommend_btn://推荐处理
			String str = this.getResources().getString(R.string.liuyihui);
			SharePopupWindow share = new SharePopupWindow(this); 
			Map<String,String> params = new HashMap<String,String>();
			params.put("title", "六一汇");
			params.put("description", str);		
			// The share payload carries the recommendation link built from the user id, an empty
			// image url and an empty image list. Outcomes arrive in onComplete, onError or
			// onCancel on this activity.
			String url = SystemUtil.getRecommend(user.getId());
			params.put("weburl", url);
			params.put("imageurl", "");
			share.setImageArray(new ArrayList<String>());		
			share.setListener(this);
			share.setParam(params);
			share.showShareWindow();
			share.showAtLocation(this.findViewById(R.id.main), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0); 
			break;
		case R.id.convertible_btn://兑换处理
			// Both buttons only dismiss the dialog; no exchange request is made.
			Dialog dialog = new AlertDialog.Builder(this).setMessage("积分兑换即将开放").setPositiveButton("确定", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    //按钮事件
                    
                }
            }).create();
            dialog.show();
			
			break;
		default:
			break;
		}
	}
	/**
	 * Reads header.result for request success and the top-level result as the sign-in state. The
	 * handler treats a value above zero as signed in: 1 sets the tag to 1, and 0 sets it to 0. The
	 * int is widened to long so the handler's instanceof Long check passes.
	 */
	Runnable isSignin = new Runnable() {
		
		@Override
		public void run() {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("id", user.getId()+""));
			String result = http.createGet("cd/user/isSignin", params);
			Log.d(TAG, " 是否已经签到 "+result);
			Message msg = new Message();
			msg.what = 5;
			if(result != null){
				try {
					JSONObject json_obj = new JSONObject(result);
					JSONObject m_header = json_obj.getJSONObject("header");
					boolean reg = m_header.getBoolean("result");
					if(reg){
						long t = json_obj.getInt("result");
						msg.what = 6;
						msg.obj = t;
					}else{
						String reson = m_header.getString("reason");
						msg.obj = reson;
					}
				} catch (JSONException e) {
					Log.e(TAG, " 是否已经签到", e);
				}
			}
			m_hander.sendMessage(msg);
		}
	};
	Runnable getGold = new Runnable() {//获取用户当前金币数
		
		@Override
		public void run() {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("id", user.getId()+""));
			String result = http.createGet("cd/gold/", params);
			Log.d(TAG, "  "+result);
			Message msg = new Message();
			msg.what = 5;
			// Unlike the other requests, a preset error text is toasted here for a null reply, a
			// JSON error or a false header result alike.
			msg.obj = "服务器异常";
			if(result != null){
				try {
					JSONObject json_obj = new JSONObject(result);
					JSONObject m_header = json_obj.getJSONObject("header");
					boolean reg = m_header.getBoolean("result");
					if(reg){
						// getLong boxes to Long, which matches the handler's instanceof Long test
						// for what 4.
						long gold = json_obj.getLong("result");
						msg.what = 4;
						msg.obj = gold;
					}
				} catch (JSONException e) {
					Log.e(TAG, "获取用户当前金币数", e);
				}
			}
			m_hander.sendMessage(msg);
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "金币页面销毁");
	}
	@Override
	public void onCancel() {
		Log.d(TAG, "推荐取消");
		Toast.makeText(this, "推荐取消", Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onComplete(Object response) {
		Log.d(TAG, "推荐完成");
		Toast.makeText(this, "推荐成功", Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onError(UiError e) {
		Toast.makeText(this, "推荐失败", Toast.LENGTH_SHORT).show();
		Log.d(TAG, "推荐失败");
	}	
	/**
	 * Holds the activity weakly so pending messages don't keep a destroyed activity alive. A
	 * message that arrives after the activity has been collected is dropped.
	 */
	private static class my_Handler extends Handler{
		WeakReference<Activity>	mActivityReference;
		my_Handler(Activity activity){
			mActivityReference= new WeakReference<Activity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			final GoldActivity activity = (GoldActivity) mActivityReference.get();
			if (activity != null) {
				switch (msg.what) {
				case 1:
					Toast.makeText(activity, "兑换", Toast.LENGTH_SHORT).show();
					break;
				case 2://推荐成功处理
					activity.progressDialog.hide();
					String result = (String)msg.obj;
					if(result != null){
						activity.recommend_title.setText(R.string.recommend_title_1);
						activity.recommend_btn.setText(R.string.yes_recommend_title);
					}else{
						Toast.makeText(activity, "推荐失败", Toast.LENGTH_SHORT).show();
					}
					break;
				case 3://签到成功处理
					activity.progressDialog.hide();
					// Shows the balance plus 5. For example, goldNum 20 displays 金币:25, while
					// goldNum itself stays 20 until the next getGold reply.
					activity.gold_count_tv.setText("金币:"+(activity.goldNum+5));
					activity.check_title.setText(R.string.check_title_1);
					activity.check_btn.setText(R.string.yes_check_title);
					activity.check_btn.setTag(1);
					Toast.makeText(activity, "签到成功", Toast.LENGTH_SHORT).show();
					break;
				case 4://获取用户当前金币数处理
					if(msg.obj instanceof Long){
						long g = (Long)msg.obj;
						activity.goldNum = g;
						activity.gold_count_tv.setText("金币:"+g);
					}
					break;
				case 5://执行异常提示信息
					// isSignin and getGold also report errors here without ever showing the
					// dialog, so this hides the dialog for those errors too.
					activity.progressDialog.hide();
					if(msg.obj instanceof String){
						String reson = (String)msg.obj;
						Toast.makeText(activity, reson, Toast.LENGTH_SHORT).show();
					}
					break;
				case 6://是否签到
					// Only a Long payload is acted on; an error from isSignin arrives as what 5
					// instead.
					if(msg.obj instanceof Long){
						long code = (Long)msg.obj;
						if(code > 0){
							activity.check_title.setText(R.string.check_title_1);
							activity.check_btn.setText(R.string.yes_check_title);
							activity.check_btn.setTag(1);
						}else{
							activity.check_btn.setTag(0);
						}
					}
					break;
				default:
					break;
				}
			}
		}
	}
}
