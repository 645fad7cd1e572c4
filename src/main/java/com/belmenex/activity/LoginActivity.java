/*
 * Runs the login screen. On start a worker thread reads saved accounts from local SQLite and posts
 * message 3. The saved-account dropdown is built only once both that list is loaded and the window
 * has focus, by whichever of onWindowFocusChanged or handler case 3 comes second. A login posts
 * the credentials on a worker thread, and the reply comes back to parseJson on the main thread
 * through message 1. A successful reply is cached on another thread, then message 2 sets the push
 * alias and starts three ReceiverService actions. The progress dialog stays up until the
 * ACTION_NEWMESSAGE_COMPLETE broadcast, which loads sync timestamps and opens MainActivity.
 */
package com.belmenex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.adapter.LoginAdapter;
import com.belmenex.appliction.JpushApplication;
import com.belmenex.bean.User;
import com.belmenex.db.InitSQLite;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.http.HttpUtil;
import com.belmenex.jPush.JpushTag;
import com.belmenex.service.ReceiverService;
import com.belmenex.util.TypewritingUtil;
import com.belmenex.view.ClearEditText;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener{
	private String Tag="Login";
	private LoginReceiver Receiver;
	private LinearLayout parent;
	private ListView listview;
	/**
	 * Remember-me state, true by default, so an account is saved unless the box is unchecked;
	 * cacheUser reads it from its worker thread.
	 */
	private boolean ischeck=true;
	/**
	 * Makes sure the dropdown is built at most once; both build paths check it and then set it.
	 */
	private boolean popupBuilt=false;
	private PopupWindow selectPopupWindow;
	/**
	 * Stays null until the loading thread assigns it, and stays null when the local account table
	 * is empty, so no dropdown is built in that case.
	 */
	List<User> luser;
	private EditText un_tv,pwd;
	private My_Handler handler;
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
	    setContentView(R.layout.login_layout);
	    initView();
	    // Runs after initView because the loading thread posts to handler, which initView creates.
	    loadDataBySqlite();
	}
	
	private void initView(){
		Button bt=(Button)findViewById(R.id.loginBtn);
		TextView tv=(TextView)findViewById(R.id.register_click);
		CheckBox cb=(CheckBox)findViewById(R.id.login_checkbox);
		un_tv=(EditText)findViewById(R.id.loginusername);
		pwd=(EditText)findViewById(R.id.loginpassworid);
		parent=(LinearLayout)findViewById(R.id.loginLinearLayout);
		handler=new My_Handler(this);
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				ischeck=isChecked;
			}
		});
		bt.setOnClickListener(this);
		tv.setOnClickListener(this);
		((ClearEditText)un_tv).setListener(new onClickImpl());//下拉图标: 已保存的账号
		View view=findViewById(R.id.loginlayout);
		new TypewritingUtil(this).setUp(view);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// 账号列表在线程里读取, 读到之前不建下拉框 (读完后 handler 3 再建)
		if(!popupBuilt&&luser!=null){
		initPopuWindow();
		popupBuilt=true;
		}
	}

	@Override
	public void onClick(View view) {
		
		switch(view.getId()){
		case R.id.loginBtn:
			String username=un_tv.getText().toString();
			String password=pwd.getText().toString();
			// The username is checked first, so an empty form shows only the username prompt.
			if(username.length()==0){
				Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
			}else if(password.length()==0){
				Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
			}else{
				// The dialog cannot be cancelled by the user. It is dismissed in parseJson's
				// failure paths, or by LoginReceiver after a successful login.
				pg=ProgressDialog.show(this, "", "登陆中...", false, false, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						
					}
				});
				// The network call runs off the main thread, and its reply is posted back as
				// message 1.
				new Thread(loginRunnable).start();
			}
			break;
		case R.id.register_click:
			Intent in=new Intent();
			in.setClass(this, RegisterActivity.class);
			startActivity(in);
			break;
		}
	}
	
	/**
	 * A new dialog is created on each login attempt and is shared by parseJson, handler case 2 and
	 * LoginReceiver.
	 */
	private ProgressDialog pg;
	//联网 
	Runnable loginRunnable=new Runnable() {
		@Override
		public void run() {
			try {
				// The credentials are read again from the fields at the moment the thread runs.
				String username=un_tv.getText().toString();
				String password=pwd.getText().toString();
				HttpUtil httpclient=new HttpUtil();
				List<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("logname", username));
				params.add(new BasicNameValuePair("password", password));
				// A null result is treated by parseJson as a failed login.
				String result=httpclient.createLoginPost("cd/lg/login",params);
				Message msg=new Message();
				msg.what=1;
				msg.obj=result;
				handler.sendMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	//Json解析
	private void parseJson(String result){
		// Runs on the main thread from handler case 1 and expects
		// {"header":{"result":bool,"reason":text},"result":{user fields}}. On success the dialog
		// is left open for the loading stage; on false the server's reason is shown; on null or
		// malformed JSON a generic failure toast is shown.
		try{
			if(result!=null){
				JSONObject json=new JSONObject(result);
				JSONObject header=json.getJSONObject("header");
				boolean reg=header.getBoolean("result");
				Log.d(Tag, "登陆成功:"+reg);
				if(reg){
					// The password saved with the account comes from the field, not from the
					// server reply.
					String password=pwd.getText().toString();
					cacheUser(json.getJSONObject("result"),password);
				}else{
					pg.dismiss();
					String reson=header.getString("reason");
					Toast.makeText(this, reson, Toast.LENGTH_SHORT).show();
				}
			}else{
				pg.dismiss();
				Toast.makeText(this, "登陆失败", Toast.LENGTH_SHORT).show();
			}
		}catch(JSONException e){
			pg.dismiss();
			Toast.makeText(this, "登陆失败", Toast.LENGTH_SHORT).show();
			Log.e(Tag, "用户登陆返回json解析异常", e);
		}
	}
	
	//本地缓存
		private void cacheUser(final JSONObject json,final String passwrod){
			// Builds a User from the reply's user object on a worker thread. Any missing key
			// throws JSONException, which the catch below reports as a failed login.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						JpushApplication ja=(JpushApplication)LoginActivity.this.getApplication();
						User u=new User();
						u.setId(json.getInt("id"));
						// The id must be set before this line, because the per-user database is
						// opened with u.getId().
						InitSQLite isql=new InitSQLite(LoginActivity.this, u.getId());
						isql.getDB();
						isql.createTable();
						u.setLoginname(json.getString("logname"));
						u.setPassword(passwrod);
						u.setNickname(json.getString("nickname"));
						u.setPhone(json.getString("phone"));
						u.setEmail(json.getString("email"));
						u.setPhone_confirm(json.getString("phone_confirm"));
						u.setEmail_confirm(json.getString("email_confirm"));
						u.setFace(json.getInt("face"));
						u.setAreaid(json.getString("areaid"));
						u.setSex(json.getString("sex"));
						u.setContent(json.getString("signature"));
						u.setUsertype(json.getInt("usertype"));
						User.logincode=json.getString("codec");
						u.setUpdatetime(new Date().getTime());
						u.setIslogin(1);
						
						// Opened with 0L, the same argument loadDataBySqlite uses to list saved
						// accounts.
						SQLiteUtil su=new SQLiteUtil(LoginActivity.this, 0L);
						// The account is written locally only when remember-me is checked, but the
						// application-level user is set either way.
						if(ischeck){
							u.setUpdatetime(new Date().getTime());
							su.loginUser(u);
						}
						su.closeBd();
						ja.setUser(u);
						
						Message msg=new Message();
						// Handler case 2 continues the login on the main thread with this user.
						msg.what=2;
						msg.obj=u;
						handler.sendMessage(msg);
					} catch (JSONException e) {
						Log.e(Tag, "本地缓存数据库", e);
						handler.sendEmptyMessage(1);//无结果: 关闭进度框, 提示登陆失败
					}
				}
			}).start();
		}
		
	/**
	 * Pre-fills the fields with the first saved account and builds the dropdown. The popup width
	 * comes from parent.getWidth(), which is only meaningful once layout has run, so both callers
	 * wait for window focus.
	 */
	@SuppressLint({ "InlinedApi", "InflateParams" })
	private void initPopuWindow(){
		if(luser!=null&&luser.size()>0){
			un_tv.setText(luser.get(0).getPhone());
			pwd.setText(luser.get(0).getPassword());
			
			View loginwindow=getLayoutInflater().inflate(R.layout.login_option_layout, null);
			listview=(ListView)loginwindow.findViewById(R.id.login_list);
			loginwindow.setFocusable(true);
			loginwindow.setFocusableInTouchMode(true);
			LoginAdapter optionsAdapter=new LoginAdapter(this, luser);
			listview.setAdapter(optionsAdapter);
			// Focusable, touchable outside and given a background drawable, so a touch outside the
			// popup closes it.
			selectPopupWindow=new PopupWindow(loginwindow, parent.getWidth(), LayoutParams.WRAP_CONTENT,true);
			selectPopupWindow.setFocusable(true);
			selectPopupWindow.setOutsideTouchable(true);
			selectPopupWindow.setBackgroundDrawable(new PaintDrawable());
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
					// Picking a row fills the phone and password of that account and closes the
					// popup.
					un_tv.setText(luser.get(position).getPhone());
					pwd.setText(luser.get(position).getPassword());
					dismiss();
				}
			});
		}
	}
	/**
	 * Called by the ClearEditText dropdown icon.
	 */
	public class onClickImpl implements ClearEditText.OnClickListener{
			@Override
			public void OnClick() {
				popupWindwShowing();
			}
	}
	private void IntentMain(){
		Intent in=new Intent();
		in.setClass(this,MainActivity.class);
		// CLEAR_TOP together with finish() keeps the login screen off the back stack.
		in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(in);
		finish();
	}
	
	//加载本地用户信息
	private void loadDataBySqlite(){
		// Message 3 is sent even when no accounts exist; luser then stays null and no dropdown is
		// built.
		new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteUtil su=new SQLiteUtil(LoginActivity.this, 0L);
				if(su.isNull()==false){
					luser=su.getUsers();
					su.closeBd();
				}
				handler.sendEmptyMessage(3);
			}
		}).start();
	}
	
	//显示用户选择框
	public void popupWindwShowing(){
		// Stays null until the dropdown is built, so a tap before that does nothing.
		if(null!=selectPopupWindow){
			// The -3 offset moves the popup up slightly over the field's bottom edge.
			selectPopupWindow.showAsDropDown(un_tv,0,-3);
		}
	}
	
	//关闭用户选择框
	public void dismiss(){
		if(selectPopupWindow!=null){
			selectPopupWindow.dismiss();
		}
	}
	
	
		
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		//注册广播
		if(null==Receiver){
			Receiver=new LoginReceiver(this);
			IntentFilter filter=new IntentFilter();
			filter.addAction("com.belmenex.intent.ACTION_NEWMESSAGE_COMPLETE");
			registerReceiver(Receiver, filter);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Ends the login flow when the message service reports that loading is done.
	 */
	public class LoginReceiver extends BroadcastReceiver{
		private Activity activity;
		public LoginReceiver(Activity activity) {
			this.activity=activity;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.belmenex.intent.ACTION_NEWMESSAGE_COMPLETE".equals(intent.getAction())){
				LoginActivity lactivity=(LoginActivity)activity;
				// The timestamps are filled on their own thread, so they may be set after
				// MainActivity has started.
				updateTime();
				lactivity.pg.dismiss();
				lactivity.IntentMain();
			}
		}
	} 
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(null!=Receiver){
			unregisterReceiver(Receiver);
			Receiver=null;
		}
	}
	
	/**
	 * Loads the seven per-category sync timestamps into static User fields. The indexes map to
	 * categories as the inline comments show, so indexes 2 and 3 are not in field order.
	 */
	private void updateTime(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteUtil su=new SQLiteUtil(LoginActivity.this);
				User.MsgTimestamp=su.getTime(0);//时间戳 开始  消息
				User.AddressTimestamp=su.getTime(1);//地址
				User.FCTimestamp=su.getTime(3);//好友
				User.ShowTimestamp=su.getTime(2);//约见
				User.AlbumTimestamp=su.getTime(4);//相册
				User.LIKETimestamp=su.getTime(5);//喜爱
				User.otherTimestamp=su.getTime(6);//其他
				su.closeBd();
			}
		}).start();
	}
	

	/**
	 * The three start methods use the same service with different actions.
	 */
	private void startMsgService(){//接收消息服务
		Intent in=new Intent(this, ReceiverService.class);
		in.setAction("com.belmenex.intent.ACTION_NEWMESSAGE");
		startService(in);
	}
	private void startABService(){//接收地址本服务
		Intent in=new Intent(this, ReceiverService.class);
		in.setAction("com.belmenex.intent.ACTION_ADDRESSBOOK_UPDATE");
		startService(in);
	}
	private void startGService(){//接收群组服务
		Intent in=new Intent(this, ReceiverService.class);
		in.setAction("com.belmenex.intent.ACTION_GROUPS_UPDATE");
		startService(in);
	}
	
	/**
	 * Holds the activity weakly, so pending messages do not keep it alive; messages that arrive
	 * after it is collected are ignored.
	 */
	private static class My_Handler extends Handler{
		WeakReference<Activity> weakActivity; 
		My_Handler(Activity activity){
			weakActivity=new WeakReference<Activity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			LoginActivity activity=(LoginActivity)weakActivity.get();
			if(activity!=null){
				switch(msg.what){
				case 1://联网登陆
						String result=(String)msg.obj;
						activity.parseJson(result);
					break;
				// The alias is the user id. The dialog text changes here, but the dialog is
				// dismissed later by LoginReceiver.
				case 2://登陆后 初始化 数据处理
						User u=(User)msg.obj;
						JpushTag jpush=new JpushTag(activity);//别名
						jpush.setAlias(u.getId());
						activity.pg.setMessage("加载数据...");
						activity.startMsgService();
						activity.startABService();
						activity.startGService();
					break;
				case 3://本地账号读完
					// Builds the dropdown here only if the window already has focus; otherwise
					// onWindowFocusChanged builds it later.
					if(!activity.popupBuilt&&activity.luser!=null&&activity.hasWindowFocus()){
						activity.initPopuWindow();
						activity.popupBuilt=true;
					}
					break;
				}	
			}			
		}	
	}
}
