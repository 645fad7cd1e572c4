/*
 * Shows the pictures of one posted theme in a swipeable pager and lets the user like it, open
 * comments or details, share it, or delete it. All theme data arrives as a serializable map under
 * the "attach" extra: the type, theme id, text, like flag, like count and a comma-separated
 * picture list. The like handling writes the new flag and count back into that same map. Network
 * calls for liking and deleting run on plain threads and report back through a Handler by message
 * codes 1 to 4, which updates the UI on the main thread. A confirmed deletion also removes the
 * theme from the local database and ends the activity, returning the position it was launched
 * with. Sharing hands a popup the theme link and image URLs, and share outcomes come back through
 * the IUiListener callbacks.
 */
package com.belmenex.activity.show;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.activity.find.CommentActivity;
import com.belmenex.adapter.ViewPagerAdapter;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.http.HttpUtil;
import com.belmenex.util.ImageCache;
import com.belmenex.util.SystemUtil;
import com.belmenex.view.DialogView;
import com.belmenex.view.SharePopupWindow;
import com.welrevel.jnwn.liuyihui.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ShowPictrueActivity extends BackActivity  implements 
OnPageChangeListener,IUiListener{
	private ViewPager viewPager;
	private ArrayList<View> views;
	private ViewPagerAdapter vpAdapter;
	private LinearLayout ablum_bottom;
	private TextView album_title_content;
	private LinearLayout comment_imageview,detailed_imageview,share_imageview;
	private ImageView like_iv;
	private long themeid;
	private String TAG="ShowPictrueActivity";
	/**
	 * Comes from the launching screen's extra and is read and written on the main thread by clicks
	 * and by the handler.
	 */
	private Map<String,Object> params;
	private ProgressDialog Dialog;
	/**
	 * Theme kind from params: 0 selects the ALBUMGROUP like type and share link kind 1; any other
	 * value selects COF, and 1 gives link kind 2.
	 */
	private int Type;
	/**
	 * Position passed in by the caller and returned unchanged after a successful delete.
	 */
	private int position;
	private my_Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置切换的动画
		this.overridePendingTransition(android.R.anim.slide_in_left,
		android.R.anim.slide_out_right);
		// 加载布局文件
		setContentView(R.layout.ablum_detailed_layout);
		super.setBack();
		initView();
		accpectData();
		// accpectData must run after initView, whose views it configures, and before initData,
		// which reads the picture list from params.
		initData();
	}
	


	private void initView() { 
		super.setBg(null);
		handler=new my_Handler(this);
		views = new ArrayList<View>(); 
		Dialog= DialogView.init(this, "正在操作...");
		viewPager = (ViewPager) findViewById(R.id.album_viewpager);
		ablum_bottom=(LinearLayout) findViewById(R.id.alubm_bottom);
		album_title_content=(TextView) findViewById(R.id.album_title_content);
		LinearLayout showablum_edite=(LinearLayout) findViewById(R.id.showablum_edite);
		like_iv=(ImageView) findViewById(R.id.like_imageview); 
		comment_imageview=(LinearLayout) findViewById(R.id.comment_imageview);
		detailed_imageview=(LinearLayout) findViewById(R.id.detailed_imageview);
		share_imageview=(LinearLayout) findViewById(R.id.share_imageview);
		showablum_edite.setOnClickListener(this);
		comment_imageview.setOnClickListener(this);
		detailed_imageview.setOnClickListener(this);
		share_imageview.setOnClickListener(this);
		vpAdapter = new ViewPagerAdapter(views);
	}
	
	private void accpectData(){
		Intent in=getIntent();
		params=(Map<String, Object>) in.getSerializableExtra("attach");
		int type=in.getIntExtra("type", 0);
		// Intent type 1 hides the comment, detail and share buttons; this is separate from the
		// "type" value inside params.
		if (type==1) {
			comment_imageview.setVisibility(View.GONE);
			detailed_imageview.setVisibility(View.GONE);
			share_imageview.setVisibility(View.GONE);
		}
		position=in.getIntExtra("position", 0);
		// These unboxing casts need params to hold an Integer "type", a Long "themeid" and an
		// Integer "attach", or they throw.
		Type=(Integer) params.get("type");
		themeid=(Long) params.get("themeid");
		String content=(String) params.get("content");
		// Type 0 calls setVisabale; any other type sets a delete icon as the header's right image.
		if (Type==0) {
			super.setVisabale();
		}else{
			Drawable d = getResources().getDrawable(R.drawable.del_icon_normal);
			super.setRightImage(d);
		}
		int islike=(Integer) params.get("attach");
		album_title_content.setText(content);
		//设置like的图标背景
		likes(islike);
	}
	
	/**
	 * Stores the 0/1 like state as the icon's tag; onClick and the handler read that tag to decide
	 * which way to toggle.
	 */
	private void likes(int tag){
		Drawable d;
		if (tag==0) {
			d = getResources().getDrawable(R.drawable.icon_like);
		} else {
			d = getResources().getDrawable(R.drawable.icon_like_pressed);
		} 
		like_iv.setImageDrawable(d);
		like_iv.setTag(tag);
	}


	private void initData() {
		String pic=(String) params.get("pictrue");
		// 线性布局参数
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Example: "a.jpg,b.jpg" gives two pages, each URL built by getAlbumUrl with "mweb" and
		// loaded through FinalBitmap.
		String[] paths=pic.split(",");
		int size=paths.length;
		FinalBitmap fb=ImageCache.getFinalBitmap(this);
		for (int i = 0; i <size; i++) {
			ImageView iv = new ImageView(this);
			iv.setLayoutParams(mParams);
			String url=paths[i];
			url=SystemUtil.getAlbumUrl("mweb", url);
			fb.display(iv, url);
			views.add(iv);
			iv.setOnClickListener(this);
		}
		// The adapter already holds the views list, so it is attached only after all image views
		// have been added.
		viewPager.setAdapter(vpAdapter);
		// 设置默认开始位置
		viewPager.setCurrentItem(0);
		// 添加监听器
		viewPager.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
	}

	@Override
	public void onPageSelected(int position) {
		
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.showablum_edite:
			Dialog.show();
			// The icon is flipped before the request is sent; the handler flips it back on code 2.
			int tag=(Integer) like_iv.getTag();
			if (tag==0) {
				likes(1);
			} else {
				likes(0);
			}
			// The progress dialog shown above is hidden by the handler on code 1 or 2.
			new Thread(ablum_like).start();
			break;
		case R.id.comment_imageview:
			Intent cin=new Intent();
			cin.putExtra("themeid", themeid);
			cin.putExtra("type", Type);
			cin.setClass(this,CommentActivity.class);
			startActivity(cin);
			break;
		case R.id.share_imageview:
			int current=viewPager.getCurrentItem();
			Log.d(TAG, "看看当前是那一页数据啊！"+current);
			shareUtil();
			break;
		case R.id.detailed_imageview:
			Intent in=new Intent();
			// Adds "data" = 2 into the params map itself, so the value stays there for any later
			// use of this map.
			params.put("data", 2);
			in.putExtra("attach", (Serializable)params);
			in.setClass(this, ShowCommentActivity.class);
			startActivity(in);
			break;
		case R.id.finish_btn:
			// Only asks for confirmation; the request is sent from the dialog's positive button.
			onDeleteTheme(themeid);
			break;
		default:
			break;
		}
	}


	private void shareUtil() {
		// The first picture supplies the preview image URL, and every picture goes into the image
		// list; both use getImageUrl, unlike the pager, which uses getAlbumUrl.
		String[] paths=((String) params.get("pictrue")).split(",");
		int size=paths.length;
		String url;
		String imageurl="";
		if (size>0) {
			url=paths[0];
			imageurl=SystemUtil.getImageUrl(url);
		}
		ArrayList<String> l=new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			url=paths[i];
			url=SystemUtil.getImageUrl(url);
			l.add(url);
		}
		String content=(String) params.get("content");
		 //初始化分享弹窗
		SharePopupWindow share = new SharePopupWindow(this);
		// This local map shadows the params field and carries only the share text and links.
		Map<String, String> params=new HashMap<String, String>();
        // Link kind: Type 0 gives 1, Type 1 gives 2, and any other type gives 0; it is passed to
        // getUrl with the theme id.
        int t=0;
        if (Type==0) {
			 t=1;
		}else if(Type==1){
			 t=2;
		}
        url=SystemUtil.getUrl(t+"", themeid+"");
		params.put("title", content);
		params.put("description", content);
		params.put("weburl", url);
		params.put("imageurl", imageurl);
		share.setImageArray(l);
		// Share results arrive at onComplete, onCancel or onError of this activity.
		share.setListener(this);
		share.setParam(params);
		share.showShareWindow();
		share.showAtLocation(this.findViewById(R.id.main), Gravity.BOTTOM
				| Gravity.CENTER_HORIZONTAL, 0, 0);
	}
	public void onDeleteTheme(final long themeid) {   
		AlertDialog dialog=new AlertDialog.Builder(this) 
		.setMessage("确定要删除此记录?") 
		.setPositiveButton("确定", new DialogInterface.OnClickListener() { 
		public void onClick(DialogInterface dialog, int which) { 
			deleteTheme(themeid);
		} 
		}) 
		.setNegativeButton("取消", new DialogInterface.OnClickListener() { 
		public void onClick(DialogInterface dialog, int whichButton) { 
		} 
		}) 
		.create(); 
		dialog.show();
	}	
	private void deleteTheme(final long themeid){
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpUtil httpclient = new HttpUtil();
					List<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("themeid", themeid+""));
					// Runs off the main thread; all UI work is left to the handler.
					String result=httpclient.createPost("cd/cof/deleteTheme", params);
					Message msg=new Message();
					Log.d(TAG, " 删除发布的朋友圈题:"+result);
					// Code 4 with a network-error text is the default and stays for a null
					// response or unparsable JSON; a true header result switches to 3, while a
					// false one keeps 4 with the server's reason.
					msg.what=4;
					msg.obj="网络异常";
					if (result!=null) {
						try{
							JSONObject json2 = new JSONObject(result).getJSONObject("header");
							boolean reg =json2.getBoolean("result");	
							if (reg) {
								msg.what=3;
							}else{
								String reson=json2.getString("reason");
								msg.obj=reson;
							}
							
						}catch (Exception e) {
							Log.e(TAG, "删除朋友圈主题", e);
						}
					}
					handler.sendMessage(msg);
	        	} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}	
	/**
	 * Removes the local copy on its own thread; the handler starts it only after the server
	 * confirms the deletion.
	 */
	private  void  deleteSqlTheme(final long  themeid){
		new Thread(new Runnable() {
			@Override
			public void run() {
				SQLiteUtil sql=new SQLiteUtil(ShowPictrueActivity.this);
				sql.deleteThemeById(themeid);
				sql.closeBd();
			}
		}).start();
	}
	 
	
	private  Runnable ablum_like=new Runnable() {
		@Override
		public void run() {
			HttpUtil httpclient = new HttpUtil();
			List<BasicNameValuePair> params=new ArrayList<BasicNameValuePair>();
			//点赞的id,param参数：id 文章ID, type文章类型
	        params.add(new BasicNameValuePair("id", themeid+""));
	        params.add(new BasicNameValuePair("type", Type==0?"ALBUMGROUP":"COF"));
	        String result=httpclient.createPost("cd/praise/", params);
	        Message msg=new Message();
	        // Code 2 covers a null response, unparsable JSON and a false header result; only a
	        // true result becomes 1.
	        msg.what=2;
	        if (result!=null) {
				try {
					JSONObject json2 = new JSONObject(result).getJSONObject("header");
					boolean reg =json2.getBoolean("result");
					Log.d(TAG, "xxxx"+result);
					if (reg) {
						msg.what=1;
					}
				} catch (Exception e) {
					Log.e(TAG, "解析json格式错误", e);
				}
			}
			handler.sendMessage(msg);
		}
	};
	
	 @Override
	protected void onResume() {
		super.onResume();
	}
	 
	 @Override
		protected void onDestroy() {
			super.onDestroy();
			 if (Dialog!=null) {
					Dialog.hide();
			}
		}
	 
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards the result so the Tencent SDK can deliver share outcomes to the IUiListener
		// methods below.
		Tencent.onActivityResultData(requestCode, resultCode, data, this);
	}
	@Override
	public void onCancel() {
		Log.d(TAG, "分享取消");
		Toast.makeText(this, "分享取消", Toast.LENGTH_SHORT).show();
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
	}
	
	/**
	 * Holds the activity through a WeakReference; once the activity has been collected, incoming
	 * messages are ignored.
	 */
	private static class my_Handler extends Handler {
        WeakReference<Activity > mActivityReference;
        my_Handler(Activity activity) {
            mActivityReference= new WeakReference<Activity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
           final ShowPictrueActivity  activity=(ShowPictrueActivity) mActivityReference.get();
            if (activity != null){
            	switch (msg.what) {
    			case 1:
    				activity.Dialog.hide();
    				// Example: flag 0 with count 5 becomes flag 1 and count 6, and flag 1 with
    				// count 5 becomes 0 and 4. The icon was already flipped in onClick, so only
    				// params change here.
    				int islike=(Integer) activity.params.get("attach");
    				long count=(Long) activity.params.get("count");
    				if (islike==0) {
    					islike=1;
    					count+=1;
					}else{
						islike=0;
						count-=1;
					}
    				activity.params.put("attach", islike);
    				activity.params.put("count", count);
    				break;
    			case 2:
    				// Undoes the icon flip made in onClick before the request.
    				int tag=(Integer) activity.like_iv.getTag();
    				if (tag==0) {
    					activity.likes(1);
    				} else {
    					activity.likes(0);
    				}
    				activity.Dialog.hide();
    				Toast.makeText(activity, "点赞失败", Toast.LENGTH_SHORT).show();
    				break;
    			case 3:
    				// The local delete runs on its own thread and is not awaited before
    				// resultIntent finishes the activity.
    				activity.deleteSqlTheme(activity.themeid); 
    				activity.resultIntent(activity.position);
    				break;
    			case 4:
    				if (msg.obj instanceof String) {
    					String reson=(String) msg.obj;
    					Toast.makeText(activity , reson, Toast.LENGTH_SHORT).show();
					}
    				break;
    			default:
    				break;
    			}
             
            }
        }
    }
	
	/**
	 * Returns the launch position with RESULT_OK and closes the screen; it is called only after a
	 * confirmed delete.
	 */
	private void  resultIntent(int position){
		//设置返回数据
		Intent in=new Intent();
		in.putExtra("position", position);
		setResult(RESULT_OK, in);
		finish();
	}

	
}
