/*
 * Shows the user's own album posts as list rows: time, text and like count, then an image grid for
 * type 2, a video thumbnail with a play button for type 4, and neither for any other type. Rows
 * are recycled through a Hodler kept as the view tag. Delete asks for confirmation and posts the
 * group id on a new thread. It then sends the outcome to my_Handler, created on the constructing
 * thread's looper, which removes the item and refreshes on success or shows a toast otherwise.
 * Images load through the shared ImageLoader with options from ImageCache.
 */
package com.belmenex.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.AlbumActivity;
import com.belmenex.activity.VidePlayerActivity;
import com.belmenex.bean.Album;
import com.belmenex.bean.ShowBean;
import com.belmenex.http.HttpUtil;
import com.belmenex.listener.AnimateFirstDisplayListener;
import com.belmenex.util.ImageCache;
import com.belmenex.util.SystemUtil;
import com.belmenex.view.FlowLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welrevel.jnwn.liuyihui.R;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 个人相册适配器
 */
public class MyShowAblumApapter extends BaseAdapter {

	private Context context;
	private List<ShowBean> data = new ArrayList<ShowBean>();
	private LayoutInflater mInflater;
	/**
	 * Base side length for image tiles; pictrueShow makes each tile (width - 70) pixels square.
	 */
	private int width;
	private DisplayImageOptions options;
	/**
	 * Receives delete results from the worker threads started in getView.
	 */
	private my_Handler hanlder;

	public MyShowAblumApapter(Context context) {
		this.context = context;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);  //获取window管理器
        DisplayMetrics dm = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();  //获取默认显示器
        display.getMetrics(dm); //读取屏幕尺寸
        // For example, a 1080-pixel-wide screen gives 360, so tiles become 290 pixels square.
        this.width = dm.widthPixels / 3;
        
        options = ImageCache.getOptions();
        hanlder = new my_Handler(this);
	}

	/**
	 * The caller's list is kept by reference, so appendToData and deletions change that same list.
	 */
	public MyShowAblumApapter(Context context, List<ShowBean> data) {
		this.context = context;
		this.data = data;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);  //获取window管理器
        DisplayMetrics dm = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();  //获取默认显示器
        display.getMetrics(dm); //读取屏幕尺寸
        // Unlike the other constructor this uses the full width, so a 1080-pixel screen gives
        // 1010-pixel tiles.
        this.width = dm.widthPixels;
        
        options = ImageCache.getOptions();
        hanlder = new my_Handler(this);
	}

	/**
	 * 设置相册数据
	 * 
	 * @param list
	 */
	public void setData(List<ShowBean> list) {
		// Replaces the list reference, and later appends and deletions act on the new list.
		data = list;
		notifyDataSetChanged();
	}

	/**
	 * 加载更多相册数据
	 * 
	 * @param list
	 */
	public void appendToData(List<ShowBean> list) {
		// Adds in place, so the current list must accept addAll or this throws.
		data.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when an earlier item is deleted.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// Fetched before binding so the delete listener can capture this exact bean.
		final ShowBean image = data.get(position);
		Hodler holder;

		// Views are looked up only when a row is first inflated; recycled rows reuse the holder
		// from the tag.
		if (convertView == null) {
			holder = new Hodler();
			convertView = mInflater.inflate(R.layout.my_showablum_list_item,
					viewGroup, false);
			holder.time = (TextView) convertView.findViewById(R.id.showablum_time);
			holder.content = (TextView) convertView
					.findViewById(R.id.showablum_content);
			holder.count = (TextView) convertView
					.findViewById(R.id.showablum_like_count);
			holder.delete_btn = (ImageView) convertView.findViewById(R.id.showablum_delete_btn);
			holder.imageview_layout = (FlowLayout) convertView
					.findViewById(R.id.imageview_layout);
			
			holder.fc_surfaceView = (ImageView) convertView
					.findViewById(R.id.video_surfaceView);
			holder.fc_sufaceView_layout = (RelativeLayout) convertView
					.findViewById(R.id.surfaceView_layout);
			
			holder.fc_Video_paly = (ImageView) convertView.findViewById(R.id.video_paly_imageview);
			convertView.setTag(holder);
		} else {
			holder = (Hodler) convertView.getTag();
		}
		
		holder.time.setText(image.getTime());
		holder.content.setText(image.getContent());
		holder.count.setText(image.getCount() + "");
		// Both containers are set on every bind because a recycled row may last have shown the
		// other type.
		if (image.getType() == 2) {
			holder.imageview_layout.setVisibility(View.VISIBLE);
			holder.fc_sufaceView_layout.setVisibility(View.GONE);
			pictrueShow(holder, image.getPath());
		}else if (image.getType() == 4){
			holder.imageview_layout.setVisibility(View.GONE);
			holder.fc_sufaceView_layout.setVisibility(View.VISIBLE);
			showVideo(holder,image.getPath());
		}else {
			// INVISIBLE keeps the grid's space in the layout, while GONE frees the video area.
			holder.imageview_layout.setVisibility(View.INVISIBLE);
			holder.fc_sufaceView_layout.setVisibility(View.GONE);
		}
		
		// Replaced on each bind so a recycled row deletes the bean it currently shows.
		holder.delete_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Dialog dialog = new AlertDialog.Builder(context)
				.setMessage("确定删除该记录?")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// http 删除相册记录

								new Thread(new Runnable() {

									@Override
									public void run() {
										// Runs off the main thread because createPost does network
										// I/O.
										HttpUtil httpclient = new HttpUtil();

										List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
										params.add(new BasicNameValuePair("groupid", image.getId()+ ""));

										String result = httpclient.createPost("cd/album/delGroup", params);

										Log.d("xxxxxxxxxxx", "返回结果: " +result);
										// Starts as a failure message and only becomes a success
										// when header.result is true, so a null reply or a JSON
										// error still reports failure.
										Message msg = new Message();
										msg.what = 2;
										msg.obj  = "删除失败";
										if (result != null) {
											try {
												JSONObject json = new JSONObject(result);

												boolean reg = json.getJSONObject("header")
														.getBoolean("result");
												if (reg) {
													msg.what = 1;
													// The bean itself is sent so the handler can remove
													// it from data by List.remove.
													msg.obj = image;
												}
											} catch (Exception e) {
												Log.e("show_ablum", "json error", e);
											}
										}

										// Exactly one message is sent for each confirmed delete
										// attempt.
										hanlder.sendMessage(msg);
									}
								}).start();
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create();
				
				dialog.show();
			}
		});
		
		return convertView;
	}
	private void showVideo(Hodler holder,final String ps) {
		// The thumbnail URL is built by SystemUtil from the video path and the "_1" argument.
		String uri = SystemUtil.getVideoImageUrl(ps,"_1");
		ImageLoader.getInstance().displayImage(uri,
				holder.fc_surfaceView, options,
				new AnimateFirstDisplayListener());
		
		// Reset on each bind so the play button opens the current row's path, passed as the "data"
		// extra.
		holder.fc_Video_paly.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent in = new Intent();
				in.putExtra("data", ps);
				in.setClass(context, VidePlayerActivity.class);
				context.startActivity(in);
			}
		});
	}

	@SuppressLint("UseSparseArrays")
	private void pictrueShow(Hodler holder,String path) {
		// A recycled row's FlowLayout may still hold tiles from an earlier item, so their count is
		// read first.
		int chidSize = holder.imageview_layout.getChildCount();
		// The path is a comma-separated list; "a,b,c" gives three images, and an empty path still
		// gives one empty entry.
		String[] ps = path.split(",");
		int size = ps.length;
		// These params are applied only to tiles created below; reused tiles keep their existing
		// size.
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
				width - 70, width - 70);

		// 让图片控件数量与图片数量一致
		int ch =  chidSize - size;
		// For example, 2 existing tiles and 5 paths give ch = -3, so 3 tiles are added.
		if (ch < 0) {
			int l = Math.abs(ch);
			for (int i = 0; i < l; i++) {
				ImageView iv = new ImageView(context);
				iv.setLayoutParams(mParams);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				holder.imageview_layout.addView(iv);
			}
		}

		if (ch > 0) {
			// With 5 tiles and 2 paths ch is 3, removing indices 4, 3 and 2; going from the end
			// keeps the remaining indices valid.
			for (int j = 1; j <= ch; j++) {
				holder.imageview_layout.removeViewAt(chidSize  - j);
			}
		}
		
		// One map per bind, keyed by image index and shared by every tile's listener, so
		// AlbumActivity receives the whole set plus the tapped position.
		final Map<Integer, Album> picList = new HashMap<Integer, Album>();
		for (int i = 0; i < size; i++) {
			final int position = i;
			ImageView iv =(ImageView) holder.imageview_layout.getChildAt(i);
			// Set again because reused tiles may come from another row.
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			setImage(iv, ps[i]);
			//将地址添加大容器里面
			Album a = new Album();
			a.setFilepath(ps[i]);
			a.setIndex(i);
			a.setType("web");
			
			picList.put(i, a);
			
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent in = new Intent();
					in.putExtra("position", position);
					in.putExtra("pictrue", (Serializable)picList);
					in.setClass(context, AlbumActivity.class);
					context.startActivity(in);	
				}
			});
		}
	}
	
	/**
	 * 加载图片
	 * @param imageView
	 * @param path
	 */
	private void setImage(ImageView imageView ,String path) {
		String imageUrl = SystemUtil.getImageUrl(path);
		ImageLoader.getInstance().displayImage(imageUrl,
				imageView, options,
				new AnimateFirstDisplayListener());
	}

	/**
	 * Caches one row's views so getView skips findViewById on recycled rows.
	 */
	private class Hodler {
		TextView time;  //时间
		TextView content; //文件中内容
		TextView count;  //点赞数量
		ImageView delete_btn;
		
		FlowLayout imageview_layout;
		
		RelativeLayout fc_sufaceView_layout;
		ImageView fc_surfaceView;
		ImageView fc_Video_paly;
	}
	
	/**
	 * Holds the adapter weakly so queued messages do not keep it alive; what 1 removes a deleted
	 * bean, what 2 shows a toast.
	 */
	private static class my_Handler extends Handler{
        WeakReference<Adapter> apater;
        my_Handler(Adapter apater){
        	this.apater = new WeakReference<Adapter>(apater);
        }
        @Override
        public void handleMessage(Message msg) {
            MyShowAblumApapter apater =(MyShowAblumApapter) this.apater.get();
            if (apater != null){
                switch(msg.what){
                    case 1: {
                    	if (msg.obj instanceof ShowBean){
                    		ShowBean sb = (ShowBean) msg.obj;
                    		// If setData replaced the list after the delete started, the bean may
                    		// not be in it and nothing is removed.
                    		apater.data.remove(sb);
                    		apater.notifyDataSetChanged();
                    	}
                        break;
                    }
                    case 2:{
                    	if (msg.obj instanceof String){
                            String reson = (String) msg.obj;
                            Toast.makeText(apater.context, reson, Toast.LENGTH_SHORT).show();
                    	}
                    	break;
                    }
                }
            }
        }
    }
}
