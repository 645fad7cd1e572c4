/*
 * Receives push-library broadcasts and a few app-defined completion actions, and turns them into
 * work for ReceiverService or into signals for the screen in front. A custom message carries a
 * JSON extra whose t field selects which ReceiverService action to start, each with a numeric data
 * code. A completion action checks the top running activity: a matching screen gets an in-app
 * broadcast, otherwise a local notification may be posted. Every helper reads the context field,
 * which onReceive sets first, and the cached user, which isUser loads from SQLite when no login is
 * known.
 */
package com.belmenex.jPush;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

import com.belmenex.StartupActivity;
import com.belmenex.activity.MainActivity;
import com.belmenex.activity.chat.ChatMsgActivity;
import com.belmenex.activity.find.FCUnreadActivity;
import com.belmenex.activity.find.FriendsCircleActivity;
import com.belmenex.activity.show.ShowCommentActivity;
import com.belmenex.appliction.JpushApplication;
import com.belmenex.bean.User;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.intent.CIntent;
import com.belmenex.service.ReceiverService;
import com.welrevel.jnwn.liuyihui.R;

import org.json.JSONObject;

public class JpushReceiver extends  BroadcastReceiver{
	
	/**
	 * 好友申请
	 */
	private static final int CTYPE_9 = 9;
	/**
	 * 群邀请
	 */
	private static final int CTYPE_11 = 11;
	/**
	 * 从黑名单删除好友后发送好友圈通知
	 */
	private static final int CTYPE_17 = 17;
	/**
	 * 把某好友加入黑名单
	 */
	private static final int CTYPE_18 = 18;
	/**
	 * 更新用户信息
	 */
	private static final int CTYPE_19 = 19;
	
	
	/**
	 * Vibration length in milliseconds, one second, used only by phoneVibrator_1.
	 */
	private long VIBRATOR_TIME= 1000;
	
	private String TAG = "JpushService";
	/**
	 * Replaced at the start of every onReceive; all helpers below read it, so none may run before
	 * that assignment.
	 */
	private Context context;

	/**
	 * Cached logged-in user; FCComplete compares its id with the push sender, so isUser must fill
	 * it before any branch runs.
	 */
	private User user; 
    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	this.context =context; 
        Bundle bundle = intent.getExtras();
        isUser();
        
        // Connection state is read here but only feeds the log lines at the end; push handling
        // goes ahead whether or not a network is up.
        ConnectivityManager conMann =(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobiInfo = conMann.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = conMann.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean mobiNetInfo = mobiInfo != null && mobiInfo.isConnectedOrConnecting();
		boolean wifiNetInfo = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
            // The registration ID is read and then discarded; nothing is stored.
            bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
        	/*
        	 * 自定义消息判断 
        	 * extra_extra 中的 json 的 key 为 t
        	 * 其他     0
        	 * 消息		1
        	 * 好友圈  2
        	 * 通讯录  3
        	 * 群信息  5
        	 * 用户信息 19
        	 */
        	String msgString = bundle.getString(JPushInterface.EXTRA_EXTRA);
        	// A null extra, malformed JSON or a missing t key throws inside this try and ends up
        	// in the catch below, so nothing is dispatched for that push.
        	try{
        		JSONObject jsonMsg = new JSONObject(msgString);
        		int cType = jsonMsg.getInt("t");
        		Log.d(TAG,"自定义消息附加: "+msgString+" 类型  "+cType);
        		// Dispatch on t: 0 to processCustomOther, 1 to processCustomMessage, 3 to
        		// processCustomAddressBook, 2 to processCustomFc, 19 to processUserInfo and 5 to
        		// processGroupUpdate; for example {"t":2,"sid":42} starts the friends-circle
        		// action with data_2 set to 42.
        		if (0 == cType) {
        			//其他
        			processCustomOther(0);
				}else if(1 == cType){
					//消息
					processCustomMessage(bundle);
				}else if(3 == cType){
					//通讯录
					processCustomAddressBook();
				}else if(2 == cType){
					//好友圈
					long id = jsonMsg.getLong("sid");
					// sid is read with getLong, so a type-2 push without sid throws and is only
					// logged; type 19 uses optLong instead and falls back to 0.
					processCustomFc(id);
				}else if(CTYPE_19 == cType){
					//更新会员资料接口, sid 为资料有变的用户
					processUserInfo(jsonMsg.optLong("sid"));
				}else if(5 == cType){
					//群信息发生改变
					processGroupUpdate();
				}else{
					// Unknown types are logged and dropped; no service is started.
					Log.d(TAG,"其他推送 action "+cType);
				}
        	}catch (Exception e) {
				Log.e(TAG,"推送类型异常",e);
			}
            
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
            Log.d(TAG,"接收到推送下来的通知");
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
        	// Tapping a push notification always opens StartupActivity, whatever the push was
        	// about.
        	Intent i = new Intent();
        	i.setClass(context, StartupActivity.class);
			
            // NEW_TASK is required because a receiver context has no activity task to start in;
            // CLEAR_TOP removes any activities stacked above an existing StartupActivity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
       } else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
            //RICH PUSH 回调不做处理
        
        } else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
        	boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
            Log.w(TAG,"jpush connected state change to "+connected);
        }else if(CIntent.ACTION_MESSAGE_PULL_COMPLETE.equals(intent.getAction())){
        	Log.d(TAG,"newmessage:"+intent.getAction());
        	messageComplete();
        }else if(CIntent.ACTION_FRIENDSCRICLE_PUSH_COMPLETE.equals(intent.getAction())){
        	Log.d(TAG,"FC:"+intent.getAction());
        	// An intent without an id extra yields 0, which reaches the notification step only if
        	// the cached user's id is also 0.
        	long f_id = intent.getLongExtra("id", 0L);
        	FCComplete(f_id);
        }else if(CIntent.ACTION_OTHER_JPULL_COMPLETE.equals(intent.getAction())){
        	int type = intent.getIntExtra("type", 0);
        	otherNotityComplete(type);
        }else {
            Log.d(TAG,"其他action- " + intent.getAction());
        }
        // Both branches only log the connection flags, in a different order; neither changes
        // behaviour.
        if(!mobiNetInfo && !wifiNetInfo){
        	Log.i(TAG, mobiNetInfo+ "Unhandled intent - " + wifiNetInfo);
        }else{
        	Log.i(TAG, wifiNetInfo+ "Unhandled intent - " + mobiNetInfo);
        }
    }
    
    /**
	 * 查询登录用户
	 */
    private void isUser(){
    	// Reloads when no user is cached or the static User.logincode is null or empty. The inner
    	// null check repeats the one before it, so the test amounts to null or length 0.
    	if(user == null || User.logincode == null || (User.logincode != null && User.logincode.length() == 0) ){
			// The database helper is opened just to read the login user, handed to the application
			// object so other components see the same user, then closed.
			SQLiteUtil su = new SQLiteUtil(context, 0L);
			user = su.loginUser();
			JpushApplication ja = (JpushApplication)context.getApplicationContext();
			ja.setUser(user);
			su.closeBd();
		}
    }
    
    /**
     * 消息的推送
     * @param bundle
     */
    private void processCustomMessage(Bundle bundle) {
    	Log.d(TAG,"消息的推送 ");
		// Each processCustom helper starts ReceiverService with its own action and a data code
		// equal to the push type, here 1 for messages.
		Intent fC = new Intent(context,ReceiverService.class);
		fC.setAction(CIntent.ACTION_NEWMESSAGE);
		fC.putExtra("data", 1);
		context.startService(fC);
	}
    
    /**
     * 好友圈的推送
     * @param sid
     */
    private void processCustomFc(long sid) {
    	Log.d(TAG,"朋友圈的推送 ");
		Intent fC = new Intent(context,ReceiverService.class);
		fC.setAction(CIntent.ACTION_FRIENDSCRICLE);
		fC.putExtra("data", 2);
		// The sender id travels as data_2 next to type code 2.
		fC.putExtra("data_2", sid);
		context.startService(fC);
	}
    
    /**
     * 通讯录的推送
     */
    private void processCustomAddressBook() {
    	Log.d(TAG,"通讯录的推送 ");
		Intent fC = new Intent(context,ReceiverService.class);
		fC.setAction(CIntent.ACTION_ADDRESSBOOK_UPDATE);
		fC.putExtra("data", 3);
		context.startService(fC);
	}
    
    /**
     * 其他的推送
     * @param cType
     */
    private void processCustomOther(int cType) {
    	Log.d(TAG,"其他（好友申请，群组邀请）的推送 ");
		Intent fC = new Intent(context,ReceiverService.class);
		fC.setAction(CIntent.ACTION_OTHER_PULL);
		// onReceive always passes 0 here, so ReceiverService receives data 0 for these pushes.
		fC.putExtra("data", cType);
		context.startService(fC);
	}
    
    /**
     * 用户信息的更新
     */
    private void processUserInfo(long id){
    	Log.d(TAG,"用户更新 ");
		Intent fC = new Intent(context,ReceiverService.class);
		fC.setAction(CIntent.ACTION_USERINFO_UPDATE);
		// Type code 19 and the changed user's id, which is 0 when the push had no sid.
		fC.putExtra("data", CTYPE_19);
		fC.putExtra("id", id);
		context.startService(fC);
    }
    
    /**
     * 群组的更新
     */
    private void processGroupUpdate(){
		Intent fC = new Intent(context,ReceiverService.class);
		fC.setAction(CIntent.ACTION_GROUPS_UPDATE);
		fC.putExtra("data", 5);
		context.startService(fC);
	
    }
    
    /**
     * 通知推送完成后的处理 
     */
    private void messageComplete(){
    	//得到系统最上层的Activity
    	String ac = getRunningActivityName();
    	// Matches the full class name of the top activity. Chat and message-list screens get an
    	// in-app broadcast; any other screen gets a local notification instead.
    	if(ac.equals(ChatMsgActivity.class.getName())){//判断是聊天界面 在聊天界面发送广播
    		 Intent msgIntent = new Intent(CIntent.CHAT_MESSAGE_ACTION);
    		 context.sendBroadcast(msgIntent);
    		 phoneVibrator();
    	}else if(ac.equals(MainActivity.class.getName())){//判断是消息列表界面 在消息列表界面发送广播
    		 Intent msgIntent = new Intent(CIntent.MESSAGE_ACTION);
    		 context.sendBroadcast(msgIntent);
    		 phoneVibrator();
    	}else{
    		notification("你有一条新消息","六一汇");
    	}
    }
    
    /**
     * 好友圈推送完成后的处理
     */
    private void FCComplete(long sid){
    	//得到系统最上层的Activity
    	String ac = getRunningActivityName();
    	if(ac.equals(FriendsCircleActivity.class.getName())){//判断是好友圈界面 在好友圈界面发送广播
    		 Intent msgIntent = new Intent(CIntent.ACTION_FRIENDSCRICLE_PUSH);
    		 context.sendBroadcast(msgIntent);
    		 phoneVibrator();
    	}else if(ac.equals(FCUnreadActivity.class.getName())){//判断是好友圈未读界面 在此界面发送广播
    		 Intent msgIntent = new Intent(CIntent.ACTION_FRIENDSCRICLE_PUSH_UNREAD);
    		 context.sendBroadcast(msgIntent);
    		 phoneVibrator();
    		
    	}else if(ac.equals(ShowCommentActivity.class.getName())){//判断是秀的评论列表界面 在此界面发送广播
    		 // The comment screen is refreshed without the vibration hook the other two screens
    		 // call.
    		 Intent msgIntent = new Intent(CIntent.ACTION_FRIENDSCRICLE_PUSH_COMMON);
    		 context.sendBroadcast(msgIntent);
    	}else{
    		// Outside the three screens a notification is shown only when a user is cached and sid
    		// equals that user's id; otherwise the event is dropped silently.
    		if(user != null){
    			if(sid == user.getId()){
    				notification("朋友圈有最新动态","六一汇");
    			}
    		}
    	}
    }
    
    /**
     * Types 9 and 11 refresh the main screen and vibrate for one second; types 17 and 18 refresh
     * the friends-circle screen without vibrating. Any other type, or a different screen in front,
     * does nothing. The checks are separate ifs, but one type value can match at most one.
     */
    private void otherNotityComplete(int type){
    	//得到系统最上层的Activity
    	String ac = getRunningActivityName();
    	if(type ==CTYPE_9 && ac.equals(MainActivity.class.getName())){
    		Intent msgIntent = new Intent(CIntent.ACTION_OTHER_PULL_COMPLETE);
    		context.sendBroadcast(msgIntent);
    		phoneVibrator_1();
    	}
    	if(type ==CTYPE_11 && ac.equals(MainActivity.class.getName())){
			Intent msgIntent = new Intent(CIntent.ACTION_OTHER_PULL_COMPLETE);
			context.sendBroadcast(msgIntent);
			phoneVibrator_1();
		}
    	if(type ==CTYPE_17 && ac.equals(FriendsCircleActivity.class.getName())){
			Intent msgIntent = new Intent(CIntent.ACTION_FRIENDSCRICLE_PUSH);
			context.sendBroadcast(msgIntent);
		}
    	if(type ==CTYPE_18 && ac.equals(FriendsCircleActivity.class.getName())){
    		Intent msgIntent = new Intent(CIntent.ACTION_FRIENDSCRICLE_PUSH);
			context.sendBroadcast(msgIntent);
		}
    	
    }
    
    /**
     * 本地自定义的推送
     */
    private void notification(String content, String title){
		//设置通知样式
		setStyleBasic(context);
		// The style is registered before each notification is built. Builder id 0 and notification
		// id 1 are the same for every call, and the broadcast time of now makes it due at once.
		JPushLocalNotification ln = new JPushLocalNotification();
		ln.setBuilderId(0L);
		ln.setContent(content);
		ln.setTitle(title);
		ln.setNotificationId(1L);
		ln.setBroadcastTime(System.currentTimeMillis());
		JPushInterface.addLocalNotification(context, ln);
    }
    
    /**
     * 得到系统最上层的Activity类名
     */
     private String getRunningActivityName(){
    	 ActivityManager activityManager=(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    	 // Asks for at most one running task and takes the class name of that task's top activity,
    	 // which is what the screen checks compare against.
    	 return activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
     }
     /**
      * 手机振动（当前不振动）
      */
     private void phoneVibrator(){
     }
     
     /**
      * Vibrates for VIBRATOR_TIME, one second; only otherNotityComplete calls it.
      */
     private void phoneVibrator_1(){
    	 Vibrator vib = (Vibrator)context.getSystemService(context.VIBRATOR_SERVICE);
    	 vib.vibrate(VIBRATOR_TIME);
     }
     
    // 设置通知提示方式 - 基础属性
    private void setStyleBasic(Context context) {
        // Registers, under builder id 1, a basic style with the message icon, auto-cancel on tap
        // and the default sound.
        BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(context);
        builder.statusBarDrawable = R.drawable.icon_msg02;
        //点击后自动清除通知
        builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;
        //指定声音
        builder.notificationDefaults = Notification.DEFAULT_SOUND;
        JPushInterface.setPushNotificationBuilder(1, builder);
    }
    
}
