/*
 * Shows one campaign as a clickable header above a pull-to-refresh list of its entries, and lets
 * the user join it, send an entry, like entries or share it. List loading goes through my_Handler:
 * refresh and load-more post message 1 or 2, the handler starts ReceiverService with a type and an
 * offset, and receiver copies ActivityShowTask's result into the adapter. Like and join requests
 * run on plain background threads and report back as messages 3 to 6, so every view change happens
 * on the main thread that created the handler. The campaign bean ab is read from the intent in
 * headView and is shared by the menu, the join flow, sharing and every service request, so
 * initView must run before any of them.
 */
package com.belmenex.activity.find;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.adapter.ActivityShowAdapter;
import com.belmenex.bean.ActivityBean;
import com.belmenex.http.HttpUtil;
import com.belmenex.install.BootReceiver;
import com.belmenex.pull.PullToRefreshLayout;
import com.belmenex.service.ReceiverService;
import com.belmenex.service.task.ActivityShowTask;
import com.belmenex.util.ImageCache;
import com.belmenex.util.SystemUtil;
import com.belmenex.view.ActivityListView;
import com.belmenex.view.DialogView;
import com.belmenex.view.SharePopupWindow;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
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
 * 活动 列表
 *
 */
public class ActivityShow extends BackActivity implements PullToRefreshLayout.OnRefreshListener,ActivityShowAdapter.onLikeListener,IUiListener{
	/**
	 * Holds the activity only weakly, so queued messages never keep a closed screen alive.
	 */
	private my_Handler handler;
	private ActivityShowAdapter activityAdapter;
	private ActivityListView listView;
	private PullToRefreshLayout pullrefresh;
	private String TAG="ActivityShow";
	private ProgressDialog pg;
	/**
	 * Campaign from the "data" extra; message 5 flips its join flag locally so the menu takes the
	 * send branch next time.
	 */
	private ActivityBean ab;
	/**
	 * Icon of the entry liked most recently; onLike sets it and like() swaps its image once the
	 * server answers.
	 */
	private ImageView like_im;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        setContentView(R.layout.find_activity_layout);
        super.setBack();
        initView();
    }
    private void initView() {
    	super.setHeadTitle(R.string.find_campaigning);
    	// Stays visible until the first type-1 broadcast reaches receiver.
    	super.showLoading();
    	Drawable d=this.getResources().getDrawable(R.drawable.icon_seting);
    	super.setRightImage(d);
    	handler=new my_Handler(this);
    	// Shown by joinActivity and hidden by message 5 or 6, or in onDestroy.
    	pg=DialogView.init(this,"参与中...");
    	pullrefresh = (PullToRefreshLayout) findViewById(R.id.refresh_view_layout);
  	    pullrefresh.setOnRefreshListener(this);
  	    listView = (ActivityListView) findViewById(R.id.listview);
  	    activityAdapter=new ActivityShowAdapter(this);
  	    // The header is added before setAdapter, because ListView on older Android versions
  	    // rejects header views added after an adapter is set.
  	    this.headView(listView);
  	    activityAdapter.setListenere(this);
  	    listView.setAdapter(activityAdapter);
        // Both flags true pause image loading during scrolls and flings, which keeps the list
        // smooth.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
    }
    private void headView(ViewGroup parent){
    	// Every later use of ab assumes this extra is present.
    	ab=(ActivityBean) this.getIntent().getSerializableExtra("data");
    	LayoutInflater in=LayoutInflater.from(this);
    	View headView=in.inflate(R.layout.find_activity_list_item,parent, false);
    	ImageView activity_stateing=(ImageView) headView.findViewById(R.id.activity_stateing);
    	ImageView activity_main_iv=(ImageView) headView.findViewById(R.id.activity_main_iv);
    	TextView activity_stime_tv=(TextView) headView.findViewById(R.id.activity_stime_tv);
    	TextView activity_etime_tv=(TextView) headView.findViewById(R.id.activity_etime_tv);
    	TextView activity_content_tv=(TextView) headView.findViewById(R.id.activity_content_tv);
    	TextView activity_count_tv=(TextView) headView.findViewById(R.id.activity_count_tv);
    	activity_stime_tv.setText("开始时间："+ab.getStarttime());
    	activity_etime_tv.setText("结束时间："+ab.getEndtime());
    	activity_content_tv.setText(ab.getTitle());
    	// Concatenating with "" makes a String, so setText does not read the count as a resource
    	// id.
    	activity_count_tv.setText(ab.getCounts()+"");
    	this.status(ab.getStatus(), activity_stateing);
    	String p=SystemUtil.getImageUrl_m(ab.getPath());
    	ImageLoader.getInstance().displayImage(p, activity_main_iv, ImageCache.getOptions());
    	headView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// 把数据传到下一个activity
				Intent intent = new Intent(ActivityShow.this,ActivityDetailedAy.class);
				intent.putExtra("data", ab);
				ActivityShow.this.startActivity(intent);
			}
		});
    	
    	listView.addHeaderView(headView);
    }
    
    /**
     * The base handler runs first; here only finish_btn, the right header button showing the
     * settings icon, opens the menu.
     */
    @Override
    public void onClick(View view) {
    	super.onClick(view);
    	switch (view.getId()) {
		case R.id.finish_btn:
			menu();
			break;
		default:
			break;
		}
    }
    private void menu(){
    	// Index 0 joins the campaign or sends an entry; index 1 shares an invitation.
    	CharSequence[] items={"参与活动","邀请好友"};
    	AlertDialog.Builder bu=new AlertDialog.Builder(this);
		bu.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int index) {
				if(index==0){
					// Not joined: status 2 (ended) refuses, status 0 (not started) asks before
					// joining early, and any other status joins at once.
					if(ab.getIsJoin()==0){
						if(ab.getStatus()==2){
							Toast.makeText(ActivityShow.this, "该活动已经结束", Toast.LENGTH_SHORT).show();
						}else{
							if(ab.getStatus()==0){
								Dialog dialog =new AlertDialog.Builder(ActivityShow.this)
								  .setMessage("该活动还未开始,是否预先参与该活动?")
								  .setPositiveButton("确定", new DialogInterface.OnClickListener(){
									@Override
									public void onClick(DialogInterface dialog, int which) {
										joinActivity();
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										
									}
								}).create();
								dialog.show();
							}else{
								joinActivity();
							}
						}
					}else if(ab.getIsJoin()==1){
						if(ab.getIsSend()>0){
							Toast.makeText(ActivityShow.this, "已经参与该活动，谢谢参与", Toast.LENGTH_SHORT).show();
						}else{
							sendJoin();
						}
					}
				}else if(index==1){
					// Only users who have sent an entry share a link carrying the campaign id;
					// others confirm first and share a link built with 0L instead.
					if(ab.getIsSend()>0){
						String url=SystemUtil.getActiviyUrl(ab.getId(),user.getId(),user.getNickname());
						shareUtil(url);
                     }else{
                    	 Dialog dialog =new AlertDialog.Builder(ActivityShow.this)
						  .setMessage("未参加该活动,分享后不能获取奖励?")
						  .setPositiveButton("确定", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String url=SystemUtil.getActiviyUrl(0L,user.getId(),user.getNickname());
								shareUtil(url);
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								
							}
						}).create();
						dialog.show();
                     }
				}
			}
		});
		bu.show();
    }
    /**
     * 分享
     * @param url
     */
    private void shareUtil(String url){
    	// Uses the full-size image URL, whereas the header shows the getImageUrl_m variant.
    	String imageurl=SystemUtil.getImageUrl(ab.getPath());
    	ArrayList<String> l=new ArrayList<String>();
    	l.add(imageurl);
    	SharePopupWindow share=new SharePopupWindow(this);
    	Map<String,String> params=new HashMap<String,String>();
    	params.put("title",ab.getTheme());
    	params.put("description", ab.getContent());
    	params.put("weburl", url);
    	params.put("imageurl",imageurl);
    	share.setImageArray(l);
    	// Share outcomes come back through this activity's onComplete, onCancel and onError.
    	share.setListener(this);
    	share.setParam(params);
    	share.showShareWindow();
    	share.showAtLocation(this.findViewById(R.id.main),Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
    }
	@Override
	public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
		// The request goes through the handler, which starts the service with type 1 and offset 0.
		Message msg=new Message();
		msg.what=1;
		handler.sendMessage(msg);
	}
	@Override
	public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
		// Type 2 asks for the rows after those the adapter already holds.
		Message msg=new Message();
		msg.what=2;
		handler.sendMessage(msg);
	}
	@Override
	protected void onStop() {
		super.onStop();
		// The receiver is registered only between onStart and onStop, so a completion broadcast
		// sent while the screen is stopped is missed; onResume reloads anyway.
		if(receiver!=null){
			unregisterReceiver(receiver);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(pg!=null){
			pg.hide();
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		if(receiver!=null){
			IntentFilter filter=new IntentFilter();
			filter.addAction("com.belmenex.intent.ACTION_ACTIVITY_SHOW_PULL_COMPLETE");
			registerReceiver(receiver, filter);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from the detail or send screen reloads the list from
		// the first row.
		loadData();
	}
	 /**
	  * Registered in onStart and unregistered in onStop. Type 1 replaces the list and type 2
	  * appends. An empty or null result leaves the current rows but still ends the pull indicator.
	  */
	 BootReceiver receiver=new BootReceiver(){
	    	@Override
			public void onReceive(Context context, Intent intent) {
				if("com.belmenex.intent.ACTION_ACTIVITY_SHOW_PULL_COMPLETE".equals(intent.getAction())){
					int type=intent.getIntExtra("type", 0);
					List<ActivityBean>data=ActivityShowTask.getResult();
					if(type==1){
						if(data!=null&&data.size()>0){
							activityAdapter.setData(data);
						}
						hideLoading();
						if(pullrefresh!=null){
							pullrefresh.refreshFinish(PullToRefreshLayout.SUCCEED);
						}
						
					}else if(type==2){
						if(data!=null&&data.size()>0){
							activityAdapter.appendToData(data);
						}
						if(pullrefresh!=null){
							pullrefresh.loadmoreFinish(PullToRefreshLayout.SUCCEED);
						}
					}
				}
					
			}
	    };
	    /**
	     * Status 0, 1 and 2 pick the not-started, running and ended icons; any other value leaves
	     * the image unchanged.
	     */
	    private void status(int status,ImageView iv){
	    	if(status==0){
	    		Drawable d=this.getResources().getDrawable(R.drawable.icon_activity_queren);
				iv.setImageDrawable(d);
			}else if(status==1){
				Drawable d=this.getResources().getDrawable(R.drawable.icon_activty_starting);
				iv.setImageDrawable(d);
			}else if(status==2){
				Drawable d=this.getResources().getDrawable(R.drawable.icon_activity_end);
				iv.setImageDrawable(d);
			}
	    }
	    
	   private void loadData(){
		   Message msg=new Message();
			msg.what=1;
			handler.sendMessage(msg);
	   }
	   
	   
	   /**
	    * tag 0 means the entry was not liked: it gets the pressed icon and the view's tag becomes
	    * 1, and the reverse for any other tag.
	    */
	   private void like(int tag){
		   Drawable d;
		 if(tag==0){
			 d=getResources().getDrawable(R.drawable.icon_like_pressed);
			 like_im.setTag(1);
		 }else{
			 d=getResources().getDrawable(R.drawable.icon_like);
			 like_im.setTag(0);
		 }
		 like_im.setImageDrawable(d);
	
	   }
	private static class my_Handler extends Handler {
		WeakReference<Activity> weakActiviy;

		my_Handler(Activity activiy) {
			weakActiviy = new WeakReference<Activity>(activiy);
		}

		@Override
		public void handleMessage(Message msg) {
			ActivityShow activity = (ActivityShow) weakActiviy.get();
			if (activity != null) {
				switch (msg.what) {
				case 1:
					activity.startService(1, 0);
					break;
				case 2:
					// Offset equals the adapter's row count: with 20 rows loaded, the next page
					// starts at 20.
					activity.startService(2,
							activity.activityAdapter.getCount());
					break;
				case 3:
					// The success path toggles the bean: isLike 0 adds 1 to the row's count at
					// position p, marks it liked and shows the pressed icon; isLike 1 subtracts 1
					// and reverts.
					ActivityBean ab1=(ActivityBean) msg.obj;
					int p=msg.arg1;
					if(ab1.getIsLike()==0){
						activity.activityAdapter.updateSingleRow(activity.listView, p, 1L);
						ab1.setIsLike(1);
						activity.like(0);
					}else{
						activity.activityAdapter.updateSingleRow(activity.listView, p, -1L);
						ab1.setIsLike(0);
						activity.like(1);
					}
					break;
				case 4:
					Toast.makeText(activity, "点赞失败", Toast.LENGTH_SHORT).show();
					break;
				case 5:
					// Join succeeded: before the start (status 0) the user is only told to send an
					// entry later; while running (status 1) they are offered the send screen at
					// once.
					activity.ab.setIsJoin(1);
					activity.pg.hide();
					if(activity.ab.getStatus()==0){
						Toast.makeText(activity, "参与成功,请在活动开始的时候发送参与作品.", Toast.LENGTH_SHORT).show();
					}else if(activity.ab.getStatus()==1){
						activity.sendJoin();
					}
					break;
				case 6:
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
	public void onLike(Object obj, View view,int position) {
		// Shadows the field ab; the like targets the tapped entry, not the campaign.
		final ActivityBean ab=(ActivityBean) obj;
		like_im=(ImageView) view;
		new Thread(new Runnable(){
			@Override
			public void run() {
				HttpUtil httputil=new HttpUtil();
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				String id="0";
				// Sends the entry's first path as its id, or "0" when it has no paths.
				if(ab.getPaths().length>0){
					id=ab.getPaths()[0];
				}
				params.add(new BasicNameValuePair("id", id+""));
				params.add(new BasicNameValuePair("type", "ACTIVITY"));
				String result = httputil.createPost("cd/praise/",params);
				Message msg=new Message();
				// Defaults to failure (4); only a parsed header.result of true turns it into 3, so
				// a null reply or bad JSON shows the failure toast.
				msg.what=4;
				if(result!=null){
					try {
						JSONObject json=new JSONObject(result);
						boolean reg =json.getJSONObject("header").getBoolean("result");
						if(reg){
							msg.what=3;
							msg.obj=ab;
						}
					}  catch (Exception e) {
						Log.e(TAG,"解析json格式错误",e);
					} 
				}
				// Both outcomes carry the position and bean, which case 3 needs to update the
				// right row.
				msg.arg1=position;
				msg.obj=ab;
				handler.sendMessage(msg);
			}
		}).start();
	}
	/**
	 * 参与活动
	 */
	private void joinActivity(){
		// Shown on the main thread before the request starts; message 5 or 6 hides it.
		pg.show();
		new Thread(new Runnable(){
			@Override
			public void run() {
				HttpUtil httputil=new HttpUtil();
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("id", ab.getId()+""));
				String result = httputil.createPost("cd/activity/join",params);
				Log.d(TAG," 参与 "+result);
				Message msg=new Message();
				// Stays 6 (failure) unless the reply's header.result is true.
				msg.what=6;
				if(result!=null){
					try {
						JSONObject json=new JSONObject(result);
						boolean reg =json.getJSONObject("header").getBoolean("result");
						if(reg){
							msg.what=5;
						}
					}  catch (Exception e) {
						Log.e(TAG,"解析json格式错误",e);
					} 
				}
				handler.sendMessage(msg);
			}
		}).start();
	}
	

	/**
	 * Asks for confirmation before sendJoinIntent opens SendActivityAy for this campaign.
	 */
	private void  sendJoin(){
		Dialog dialog =new AlertDialog.Builder(ActivityShow.this)
	  .setMessage("是否立即发送参与的作品?")
	  .setPositiveButton("确定", new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			sendJoinIntent();
		}
	}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int whichButton) {
			
		}
	}).create();
	dialog.show();
	}
	
	private void sendJoinIntent(){
		Intent in=new Intent();
		in.setClass(this, SendActivityAy.class);
		in.putExtra("id", ab.getId());
		startActivity(in);
	}
	
	/**
	 * 启动服务加载数据
	 * @param type
	 * @param size
	 */
	private void startService(int type,int size){
		// Passes the load type, the row offset as "data" and the campaign id as "data_2"; receiver
		// later tells replace from append by the broadcast's "type" extra.
		Intent in=new Intent(this,ReceiverService.class);
	    in.putExtra("type", type);
	    in.putExtra("data", size);
	    in.putExtra("data_2", ab.getId());
	    in.setAction("com.belmenex.intent.ACTION_ACTIVITY_SHOW_PULL");
	    startService(in);
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode, Intent data){  
	    // Hands results to the Tencent SDK so that QQ share outcomes reach this activity's
	    // IUiListener methods.
	    Tencent.onActivityResultData(requestCode, resultCode, data, this);  
	    }

	@Override
	public void onCancel() {
		Log.d(TAG, "分享取消");
		Toast.makeText(this, "分享取消", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onComplete(Object result) {
		Log.d(TAG, "分享完成");
		Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onError(UiError error) {
		Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
		Log.d(TAG, "分享失败");
	}
}
