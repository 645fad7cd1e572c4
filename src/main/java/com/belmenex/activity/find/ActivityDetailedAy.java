/*
 * Shows an activity passed in as a serialized ActivityBean and offers a two-item menu to join it
 * or share an invite link. Joining posts the id to cd/activity/join on a worker thread. The
 * handler then marks the bean as joined and, depending on status, either shows a notice or asks
 * whether to open SendActivityAy. Sharing builds a link with SystemUtil.getActiviyUrl and opens
 * SharePopupWindow with this screen as its IUiListener. The Tencent SDK's results come back
 * through onActivityResult and end in the onComplete, onCancel or onError toasts.
 */
package com.belmenex.activity.find;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.bean.ActivityBean;
import com.belmenex.http.HttpUtil;
import com.belmenex.util.ImageCache;
import com.belmenex.util.SystemUtil;
import com.belmenex.view.DialogView;
import com.belmenex.view.SharePopupWindow;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.welrevel.jnwn.liuyihui.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 活动详情activity
 */
public class ActivityDetailedAy extends BackActivity implements IUiListener{
	private TextView activity_title,activity_theme,activity_time,activity_rules,activity_reward,activity_content;
	private TextView activity_remark;
	private ImageView activity_iv;
	private DisplayImageOptions options; 
	private my_Handler handler;
	private ProgressDialog pg;
	/**
	 * Read by the menu, the share code and the handler. Its isJoin is changed in place after a
	 * successful join, so the menu logic sees the new state without reloading.
	 */
	private ActivityBean ab;
	private String TAG="ActivityDetailedAy";
	/**
	 * Handles message 1 for a join accepted by the server and 2 for anything else. It holds the
	 * activity weakly and drops messages once the screen is gone.
	 */
	private static class  my_Handler extends Handler{
		private WeakReference<Activity> referenceactivity;
		my_Handler(Activity activity){
			referenceactivity=new WeakReference<Activity>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			ActivityDetailedAy activity=(ActivityDetailedAy)referenceactivity.get();
			if(activity!=null){
				switch (msg.what) {
				case 1:
					// Marking the bean joined routes the next join tap to the isJoin 1 branch,
					// which sends work or shows a toast, instead of posting the join again.
					activity.ab.setIsJoin(1);
					activity.pg.hide();
					// Status 0 only shows a toast and status 1 offers to send work right away. Any
					// other status just hides the progress dialog.
					if (activity.ab.getStatus()==0) {
						Toast.makeText(activity, "参与成功,请在活动开始的时候发送参与作品.", Toast.LENGTH_SHORT).show();
					}else if (activity.ab.getStatus()==1) {
						activity.sendJoin();
					}
					break;
				case 2:
					activity.pg.hide();
					Toast.makeText(activity, "参与失败", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		setContentView(R.layout.show_activity_layout);
		super.setBack();
		initView();
		accpectData();
	}
	private void initView(){
		super.setHeadTitle(R.string.find_campaigning);
		Drawable d=getResources().getDrawable(R.drawable.icon_seting);
		super.setRightImage(d);
		handler=new my_Handler(this);
		pg=DialogView.init(this, "操作中...");
		options=ImageCache.getOptions();
		activity_title=(TextView)findViewById(R.id.activity_title);
		activity_theme=(TextView)findViewById(R.id.activity_theme);
		activity_content=(TextView)findViewById(R.id.activity_content);
		activity_time=(TextView)findViewById(R.id.activity_time);
		activity_rules=(TextView)findViewById(R.id.activity_rules);
		activity_reward=(TextView)findViewById(R.id.activity_reward);
		activity_remark=(TextView)findViewById(R.id.activity_remark);
		activity_iv=(ImageView)findViewById(R.id.activity_iv);
	}
	private void accpectData(){
		Intent in=getIntent();
		// Every later method reads ab, so the "data" extra must hold an ActivityBean.
		ab=(ActivityBean) in.getSerializableExtra("data");
		activity_title.setText(ab.getTitle());
		activity_theme.setText(ab.getTheme());
		activity_content.setText(ab.getContent());
		activity_time.setText(ab.getStarttime()+" 至 "+ab.getEndtime());
		activity_rules.setText(ab.getRules());
		activity_reward.setText(ab.getReward());
		activity_remark.setText(ab.getRemake());
		// Loads the image through getImageUrl_m asynchronously. The bitmap is set only in
		// onLoadingComplete, so a failed load leaves the view unchanged.
		String path=SystemUtil.getImageUrl_m(ab.getPath());
		ImageLoader.getInstance().loadImage(path, options,new SimpleImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				activity_iv.setImageBitmap(loadedImage);
			}
		});
	}
	private void menu(){
		// Index 0 is the join entry and index 1 the share entry, matching the position checks
		// below.
		CharSequence[] items={"参与活动","邀请好友"};
		AlertDialog.Builder bu=new AlertDialog.Builder(this);
		bu.setItems(items, new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface listenerDialog, int position) {
				if (position==0) {
					// When not yet joined, status 2 only shows a toast, status 0 asks for
					// confirmation before joining, and any other value joins at once. For example,
					// status 1 calls joinActivity with no prompt.
					if (ab.getIsJoin()==0) {
						if (ab.getStatus()==2) {
							Toast.makeText(ActivityDetailedAy.this, "该活动已经结束", Toast.LENGTH_SHORT).show();
						}else if (ab.getStatus()==0) {
							Dialog dialog = new AlertDialog.Builder(ActivityDetailedAy.this).setMessage("该活动还未开始,是否预先参与该活动?")
									.setPositiveButton("确定",new DialogInterface.OnClickListener()
											{public void onClick(DialogInterface dialog, int which)
												{
												joinActivity();
												}
											}
									).setNegativeButton("取消", new DialogInterface.OnClickListener()
										{public void onClick(DialogInterface dialog, int whichButton){}})
									.create();
							           dialog.show();
						}else {
							joinActivity();
						}
					}else if (ab.getIsJoin()==1) {
						// After joining, a positive isSend means work was already sent, so only a
						// toast appears. Otherwise the user is asked whether to send it now.
						if (ab.getIsSend()>0) {
							Toast.makeText(ActivityDetailedAy.this, "已经参与该活动，谢谢参与", Toast.LENGTH_SHORT).show();
						}else {
							sendJoin();
						}
					}
				}else if (position==1) {
					// The link carries the real activity id only when isSend is positive.
					// Otherwise, after confirming, 0L is passed in its place.
					if (ab.getIsSend()>0) {
						String url=SystemUtil.getActiviyUrl(ab.getId(), user.getId(), user.getNickname());
						shareUtil(url);
					}else {
						Dialog dialog = new AlertDialog.Builder(ActivityDetailedAy.this).setMessage("未参加该活动,分享后不能获取奖励?")
								.setPositiveButton("确定",new DialogInterface.OnClickListener()
										{public void onClick(DialogInterface dialog, int which)
											{
											String url = SystemUtil.getActiviyUrl(0L, user.getId(), user.getNickname());
											shareUtil(url);
											}
										}
										).setNegativeButton("取消", new DialogInterface.OnClickListener()
											{public void onClick(DialogInterface dialog, int whichButton){}})
											.create();
								           dialog.show();
					}
				}
				
			}
		});          
		bu.show();
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.finish_btn:
			// The menu opens on the view with id finish_btn.
			menu();
			break;

		default:
			break;
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	/**
	 * 发起分享功能
	 */
    private void shareUtil(String url){	
    	// Uses getImageUrl, not the _m form used for the detail image. The same URL goes both into
    	// the image list and into the imageurl parameter.
    	String imageurl=SystemUtil.getImageUrl(ab.getPath());
    	ArrayList<String> l=new ArrayList<String>();
    	l.add(imageurl);
    	SharePopupWindow share=new SharePopupWindow(this);
        Map<String, String> params = new HashMap<String, String>();
        
        params.put("title", ab.getTheme());
        params.put("description", ab.getContent());
        params.put("weburl", url);
        params.put("imageurl",imageurl);
        share.setImageArray(l);
        // Registering this screen sends the share outcome to onComplete, onCancel or onError
        // below.
        share.setListener(this);
        share.setParam(params);
        share.showShareWindow();
        // Anchored at the bottom centre of R.id.main, so the layout must contain that view.
        share.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM|Gravity.CENTER, 0, 0);
    }
	private void sendJoinIntent(){
		Intent in=new Intent();
		in.setClass(this, SendActivityAy.class);
		// SendActivityAy gets the activity id under "id".
		in.putExtra("id", ab.getId());
		startActivity(in);
	}
	private void sendJoin(){
		Dialog dialog = new AlertDialog.Builder(this).setMessage("是否立即发送参与的作品?")
		.setPositiveButton("确定",new DialogInterface.OnClickListener()
				{public void onClick(DialogInterface dialog, int which)
					{
					sendJoinIntent();
					}
				}
				).setNegativeButton("取消", new DialogInterface.OnClickListener()
					{public void onClick(DialogInterface dialog, int whichButton){}})
					.create();
		           dialog.show();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pg!=null) {
			pg.hide();
		}
	}
	/**
	 * 参与活动
	 */
	private void joinActivity() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				HttpUtil httputil=new HttpUtil();
				List<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("id", ""+ab.getId()));
				String result=httputil.createPost("cd/activity/join"
						, params);
				Log.d(TAG, " 参与 "+result);
				Message msg=new Message();
				// Failure is the default. Only a parsed header whose result is true switches it to
				// 1, so a null response or bad JSON is reported as a failed join.
				msg.what=2;
				if (result!=null) {
					try {
						JSONObject json=new JSONObject(result);
						JSONObject json_h=json.getJSONObject("header");
						boolean reg=json_h.getBoolean("result");
						if (reg) {
							msg.what=1;
						}
					} catch (Exception e) {
						Log.e(TAG, "解析json格式错误", e);
					}
				}
				// Posted through the handler so that the bean and the dialog are touched only on
				// the main thread.
				handler.sendMessage(msg);
			}
		}).start();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
	    // Passes the result to the Tencent SDK, which reports the share outcome to this
	    // IUiListener.
	    Tencent.onActivityResultData(requestCode, resultCode, data, this); 
	}
	@Override
	public void onCancel() {
		Log.d(TAG, "分享取消");
		Toast.makeText(this, "分享取消", Toast.LENGTH_SHORT).show();
		onResume();
	}
	@Override
	public void onComplete(Object response) {
		Log.d(TAG, "分享完成");
		Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onError(UiError error) {
		Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
		Log.d(TAG, "分享失败");
		onResume();
	}

}
