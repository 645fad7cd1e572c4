/*
 * Builds a picture post for one activity: the user writes text, picks up to nine local images, and
 * both go to the server in one HttpUtil post. The thumbnail grid ends with an add tile whenever
 * fewer than nine images are chosen. Clicking that tile opens the picker for the remaining slots,
 * and onActivityResult appends the results to ablumlist and to the grid. The finish button turns
 * ablumlist into files for send. The upload callbacks post a message to my_Handler, which closes
 * the progress dialog and either finishes the screen or shows a toast.
 */
package com.belmenex.activity.find;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.http.HttpUtil;
import com.belmenex.util.ImageCache;
import com.belmenex.util.ImageUtil;
import com.belmenex.view.DialogView;
import com.belmenex.view.FlowLayout;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.welrevel.jnwn.liuyihui.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SendActivityAy extends BackActivity{
	
	private String TAG="SendActivityAc";
	/**
	 * Holds the chosen image paths in picker order. Its size drives the nine-image limit, the
	 * picker count and each thumbnail's tag, and it becomes the upload file array.
	 */
	private List<String> ablumlist=new ArrayList<String>();//存放图片路径的集合
	private DisplayImageOptions options;//imageloader
	private ProgressDialog pg;//加载框
	private EditText send_edit;
	private FlowLayout flowlayout;//添加图片的控件
	private my_Handler handler;
	/**
	 * Read from the "id" extra and sent as the "id" parameter; it stays 0 when the extra is
	 * missing.
	 */
	private long activityId;//活动id
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		setContentView(R.layout.involved_activity_layout);
		super.setBack();
		initView();
		accpectData(); 	
	}
	
	private void initView(){
		super.setRightTitle(R.string.finish_title);
		super.setHeadTitle(R.string.send_show_title);
		options=ImageCache.getOptions();
		handler=new my_Handler(this);
		flowlayout=(FlowLayout) findViewById(R.id.send_pictrue_list);
		send_edit=(EditText) findViewById(R.id.send_edit);
		pg=DialogView.init(this,"发送中...");
		// Starts the grid with only the add tile, so the first click opens the picker with all
		// nine slots free.
		markeView("");
	}
	
	/**
	 * 接受数据
	 */
	private void accpectData(){
		Intent in=getIntent();
		activityId=in.getLongExtra("id", 0);
	}
	
	/**
	 * 返回图片路径
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 // Request code 3 matches the startActivityForResult call in onClick.
		 if(requestCode == 3&&resultCode == RESULT_OK) {
			List<String> path=data.getStringArrayListExtra("select_result");
			int count=flowlayout.getChildCount();
			if(count>0)
			flowlayout.removeViewAt(count-1);//先删去默认的添加图片
			// Example: three thumbnails plus the add tile, and two new paths. The tile is removed,
			// two thumbnails are appended and ablumlist reaches 5. Since 5 < 9, the tile is
			// appended again as the last child.
			for(int i=0,size=path.size();i<size;i++){
				String p=path.get(i);
				ablumlist.add(p);
				markeView(p);
			}
			if(ablumlist.size()<9){
				markeView("");//如果图片没用九张，就添加默认图片
			}
		}
	}
	
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Views without a tag give null and go straight to the id switch. Picture tiles carry
		// their list index, so only the add tile's drawable-id tag opens the picker.
		Integer i=(Integer) v.getTag();
		if(i!=null){
			if(i==(R.drawable.add_pictrue_bg)){
				// Example: with 3 pictures already chosen, s is 9 - 3 = 6.
				int s=9-ablumlist.size();
				Intent in=new ImageUtil(this).createImage(s,false);//跳转图片选择器
				startActivityForResult(in, 3);
				}
		}
		switch (v.getId()) {
		case R.id.finish_btn:
			String content=send_edit.getText().toString();
			if(TextUtils.isEmpty(content)){
				Toast.makeText(this, "请输入内容", Toast.LENGTH_SHORT).show();
			}else{
				pg.show();
				// Paths are copied in list order, so the array is empty when no image was chosen.
				File[] f_params=new File[ablumlist.size()];
				for(int k=0,size=f_params.length;k<size;k++){
					f_params[k]=new File(ablumlist.get(k));
				}
				send(content,f_params);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 发送图片
	 * @param content
	 * @param f_params
	 */
	private void send(String content,File[] f_params){
		Map<String, String> params=new HashMap<String, String>();
		params.put("bewrite", content);
		params.put("id",activityId+"");
		new HttpUtil().ayanPost("cd/activity/publishPic", params, f_params, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				try {
					String result=new String(responseBody,"UTF-8");
					Log.d(TAG, "上传成功："+result);
					// The message defaults to failure with a generic text. It becomes what=1 only
					// when header.result is true, and a false result replaces the text with the
					// server's reason. A parse error, including a missing reason field, leaves the
					// default in place.
					Message msg=new Message();
					msg.what=2;
					msg.obj="发送失败";
					if(result!=null){
					try {
						JSONObject json=new JSONObject(result);
						boolean reg=json.getJSONObject("header").getBoolean("result");
						if(reg){
							msg.what=1;
							msg.obj="发送成功";
						}else{
							String reson=json.getString("reason");
							msg.obj=reson;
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
					// No text is attached, so the handler closes the dialog without a toast.
					Message msg=new Message();
					msg.what=2;
					handler.sendMessage(msg);
				} catch (Exception e) {
					Log.e(TAG, "HTTP异常", e);
				}
			}
			
			/**
			 * 实时刷新进度
			 */
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				super.onProgress(bytesWritten, totalSize);
				Log.d(TAG, bytesWritten+"xcx"+totalSize);
			}
		});
	}
	
	
	
	
	/**
	 * 添加图片
	 * @param path
	 */
	private void markeView(String path){
		LayoutInflater inflater = LayoutInflater.from(this);
		View v1=inflater.inflate(R.layout.ablum_gridview_item, flowlayout, false);
		final ImageView iv=(ImageView) v1.findViewById(R.id.gridview_ItemImage);
		/**
		 * 加载图片并显示在view中
		 */
		if(path.length()>0){
		// Wraps the local path in the file scheme so the image loader reads it from disk; the
		// bitmap is set asynchronously on the captured iv.
		String paths=ImageDownloader.Scheme.FILE.wrap(path);
		ImageLoader.getInstance().loadImage(paths, options, new SimpleImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				iv.setImageBitmap(loadedImage);
			}
		});
		// Runs after the path was added to ablumlist, so size()-1 is this picture's index.
		iv.setTag(ablumlist.size()-1);//给每个添加的图片设置tag,表示它在ablumlist中的位置
		}else{
			Drawable d2=getResources().getDrawable(R.drawable.add_pictrue_bg);
			iv.setImageDrawable(d2);
			// onClick recognises the add tile by this tag.
			iv.setTag(R.drawable.add_pictrue_bg);//表示这是一个添加按钮
		}
		iv.setOnClickListener(this);
		flowlayout.addView(v1);
	}
	
	
	/**
	 * Holds the activity only weakly, so a reply arriving after the activity is collected is
	 * dropped instead of touching its views.
	 */
	private static class my_Handler extends Handler{
		private WeakReference<Activity> referenceactivity;
		my_Handler(Activity activity){
			referenceactivity=new WeakReference<Activity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			SendActivityAy activity=(SendActivityAy) referenceactivity.get();
			/**
			 * 判断活动是否被回收
			 */
			if(activity!=null){
			switch (msg.what) {
			/**
			 * 图片发送成功
			 */
			case 1:
				activity.pg.dismiss();
				activity.finish();
				break;
			/**
			 * 发送失败
			 */
			case 2:
				activity.pg.dismiss();
				// Only failures that carry a String show a toast.
				if(msg.obj instanceof String){
					String reson=(String) msg.obj;
					Toast.makeText(activity, reson, Toast.LENGTH_SHORT).show();
				}
				break;

			default:
				break;
			}
			}
		}
		
	}
	
	
	
	
	

}
