/*
 * List adapter for ActivityBean rows that shows start and end time, title, count, a status icon
 * and the first picture as a thumbnail. Each row view is inflated once and keeps its child views
 * in a Hodler stored as the view tag. Every bind rewrites the text, status icon and image. setData
 * swaps in a new list and appendToData adds to the current one, and both then call
 * notifyDataSetChanged.
 */
package com.belmenex.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmenex.bean.ActivityBean;
import com.belmenex.listener.AnimateFirstDisplayListener;
import com.belmenex.util.ImageCache;
import com.belmenex.util.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welrevel.jnwn.liuyihui.R;

import java.util.ArrayList;
import java.util.List;

public class ActivityAdapter extends BaseAdapter {
	private String TAG = "ActivityAdapter";
	private List<ActivityBean> data;
	private Context context;
	private DisplayImageOptions options;

	/**
	 * Starts with an adapter-owned empty list.
	 */
	public ActivityAdapter(Context context) {
		this.context = context;
		data = new ArrayList<ActivityBean>();
		options = ImageCache.getOptions();
	}

	/**
	 * Keeps the caller's list itself, so appendToData and setData's later appends change that same
	 * list.
	 */
	public ActivityAdapter(Context context, List<ActivityBean> data) {
		this.context = context;
		this.data = data;
		options = ImageCache.getOptions();
	}

	public void setData(List<ActivityBean> data) {
		this.data = data;
		ref();
	}
	
	/**
	 * Adds into whatever list is currently held. After setData this is the list the caller passed.
	 */
	public void appendToData(List<ActivityBean> data){
		this.data.addAll(data);
		ref();
	}
	
	public void ref(){
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return data.size();
	}

	 @Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled view reuses its tagged holder. Because every field is rewritten below, a reused
	 * row shows only the current bean's values, except in the cases noted in status and setImage.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		Hodler holder;
		ActivityBean  ab = data.get(position);
		if (convertView == null) {
			holder = new Hodler();
			convertView = LayoutInflater.from(context).inflate(
							R.layout.find_activity_list_item, parent, false);
			holder.activity_stateing = (ImageView) convertView.findViewById(R.id.activity_stateing);
			holder.activity_main_iv = (ImageView) convertView.findViewById(R.id.activity_main_iv);
			holder.activity_stime_tv = (TextView) convertView.findViewById(R.id.activity_stime_tv);
			holder.activity_etime_tv = (TextView) convertView.findViewById(R.id.activity_etime_tv);
			holder.activity_content_tv = (TextView) convertView.findViewById(R.id.activity_content_tv);
			holder.activity_count_tv = (TextView) convertView.findViewById(R.id.activity_count_tv);
			convertView.setTag(holder);
		} else {
			holder = (Hodler) convertView.getTag();
		}
		holder.activity_stime_tv.setText("开始时间："+ab.getStarttime());
		holder.activity_etime_tv.setText("结束时间："+ab.getEndtime());
		holder.activity_content_tv.setText(ab.getTitle());
		holder.activity_count_tv.setText(ab.getCounts()+ "");
		Log.d(TAG, "图片路径:" + ab.getPath());
		status(ab.getStatus(), holder.activity_stateing);
		setImage(holder.activity_main_iv, ab.getPaths());
		return convertView;
	}
	
	
	/**
	 * Status 0, 1 and 2 each pick an icon. Any other value sets nothing, so a recycled view keeps
	 * its previous icon.
	 */
	private   void status(int status,ImageView iv){
		if (status == 0) {
			Drawable d = context.getResources().getDrawable(R.drawable.icon_activity_queren);
			iv.setImageDrawable(d);
		}else if (status == 1) {
			Drawable d = context.getResources().getDrawable(R.drawable.icon_activty_starting);
			iv.setImageDrawable(d);
		}else if (status == 2) {
			Drawable d = context.getResources().getDrawable(R.drawable.icon_activity_end);
			iv.setImageDrawable(d);
		}
		
	}
	
	private static class Hodler {
		ImageView  activity_main_iv, activity_stateing;
		TextView activity_stime_tv,activity_etime_tv, activity_content_tv,activity_count_tv;
	}
	
	/**
	 * Loads only the first path, through SystemUtil.getImageUrl_m. An empty array leaves the
	 * view's previous image in place.
	 */
	private void setImage(ImageView iv, String[] path){
		int size = path.length;
		if (size > 0) {
			String p = SystemUtil.getImageUrl_m(path[0]);
			ImageLoader.getInstance().displayImage(p, iv, options,
					new AnimateFirstDisplayListener());
		}
	}
}
