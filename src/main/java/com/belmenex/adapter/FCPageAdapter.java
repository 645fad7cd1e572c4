/*
 * Binds a list of FriendsCricle posts to rows that show the post text, a day label, and either up
 * to four images or one video thumbnail with a play icon. Callers replace, extend, clear or shrink
 * the list through the public methods, and each one notifies the attached list so getView runs
 * again. getView reuses rows through ViewHolder and loads images with the shared ImageLoader. It
 * also records positions in the time map so that a day label appears on only one row per day.
 * Tapping a row opens FCcommentActivity for a result, passing the post fields and the row
 * position.
 */
package com.belmenex.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmenex.activity.find.FCcommentActivity;
import com.belmenex.bean.FriendsCricle;
import com.belmenex.listener.AnimateFirstDisplayListener;
import com.belmenex.util.ImageCache;
import com.belmenex.util.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welrevel.jnwn.liuyihui.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 好朋友圈的adapter类
 */
public class FCPageAdapter extends BaseAdapter {
	/**
	 * Created the first time getView inflates a row, so it stays null until then.
	 */
	private LayoutInflater inflater;
	private List<FriendsCricle> list;
	/**
	 * sd2 parses the post's time string and sd prints only month and day, so every post from the
	 * same day gets the same label string.
	 */
	private SimpleDateFormat sd = new SimpleDateFormat("MM月dd日",Locale.CHINA);
	private SimpleDateFormat sd2=new SimpleDateFormat("yyyy-MM-dd hh:mm:ss",Locale.CHINA);
	private Activity context;
	private DisplayImageOptions options ;
	/**
	 * Maps each day label to the position of the first row bound with it, and isTime shows the
	 * label only on that row. It must be cleared whenever positions shift, as setData, setNull and
	 * remove do.
	 */
	private Map<String ,Integer>time =new HashMap<String, Integer>();

	public FCPageAdapter(Activity context) {
		this.context = context;
		options = ImageCache.getOptions();
		list =new ArrayList<FriendsCricle>();
	}

	/**
	 * Keeps the given list itself, so appendTo and remove also change the caller's list.
	 */
	public FCPageAdapter(Activity context, List<FriendsCricle> list) {
		this.context = context;
		this.list = list;
		options = ImageCache.getOptions();
	}

	/**
	 * New rows go after the current ones, so the positions already recorded in time stay correct
	 * and the map is kept.
	 */
	public void appendTo(List<FriendsCricle> list) {
		this.list.addAll(list);
		notifyDataSetInvalidated();
	}

	/**
	 * Replaces the list reference and forgets the recorded label positions, since the new rows
	 * start again from position 0.
	 */
	public void setData(List<FriendsCricle> list) {
		this.list = list;
		time.clear();
		notifyDataSetInvalidated();
	}

	public void setNull() {
		list = new ArrayList<FriendsCricle>();
		time.clear();
		notifyDataSetChanged();
	}

	/**
	 * Throws IndexOutOfBoundsException if position is outside the list. Later rows move up, so the
	 * day labels are recorded again.
	 */
	public void remove(int position) {		
		list.remove(position);
		time.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	/**
	 * The position doubles as the id, so ids shift when rows are removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position,View convertView,ViewGroup parent) {
		final FriendsCricle fc =list.get(position);
		ViewHolder viewHolder =null;
		 // A recycled row keeps the visibility and images from its last post, so every branch
		 // below sets each image view again.
		 if(convertView ==null){
			 viewHolder  =new ViewHolder();
			 inflater=LayoutInflater.from(parent.getContext());
			 convertView =inflater.inflate(R.layout.time_list_item_layout, null);	
			 viewHolder.title =(TextView) convertView.findViewById(R.id.title);
			 viewHolder.relative =(RelativeLayout) convertView.findViewById(R.id.relative);
			 viewHolder.time =(TextView) convertView.findViewById(R.id.show_time);
			 viewHolder.alum_image_1 =(ImageView) convertView.findViewById(R.id.alum_image_1);
			 viewHolder.alum_image_2 =(ImageView) convertView.findViewById(R.id.alum_image_2);
			 viewHolder.alum_image_3 =(ImageView) convertView.findViewById(R.id.alum_image_3);
			 viewHolder.alum_image_4 =(ImageView) convertView.findViewById(R.id.alum_image_4);
			 viewHolder.video_paly_imageview=(ImageView) convertView.findViewById(R.id.video_paly_imageview);
 			 viewHolder.height_view =convertView.findViewById(R.id.height_view);
			convertView.setTag(viewHolder);						 
		 }else{
			 viewHolder =(ViewHolder) convertView.getTag();
		 }		 	
		 // A post with a non-empty path shows media and hides the height_view spacer. A post
		 // without one shows the spacer and hides every image and the play icon.
		 if(fc.getPath()!=null&&fc.getPath().length()>0){		 
				 viewHolder.height_view.setVisibility(View.GONE);				
			 String[] paths=fc.getPaths();
			 	// Type 2 shows up to four images. Paths after the fourth are ignored, and the
			 	// image views without a path are hidden.
			 	if(fc.getType()==2){
			 		viewHolder.video_paly_imageview.setVisibility(View.GONE);
			 		viewHolder.alum_image_2.setVisibility(View.GONE);
			 		viewHolder.alum_image_3.setVisibility(View.GONE);
			 		viewHolder.alum_image_4.setVisibility(View.GONE);
			 	if(paths.length==1){			 		
					 setOne(viewHolder, paths[0]);
				 }else if(paths.length==2){
					 setOne(viewHolder, paths[0]);
					 setTwo(viewHolder, paths[1]);			
				 }else if(paths.length==3){
					 setOne(viewHolder, paths[0]);
					 setTwo(viewHolder, paths[1]);
					 setThree(viewHolder, paths[2]);					 
				 }else if(paths.length>=4){
					 setOne(viewHolder, paths[0]);
					 setTwo(viewHolder, paths[1]);
					 setThree(viewHolder, paths[2]);
					 setFour(viewHolder, paths[3]);
				 }else{
					 // Reached when getPaths returns an empty array even though getPath is
					 // non-empty.
					 viewHolder.alum_image_1.setVisibility(View.GONE); 
				 }		
			 	}else{
			 		// Any type other than 2 is treated as a video: only the first image view is
			 		// used, sized to 320 by 200 pixels, and the play icon is shown.
			 		viewHolder.video_paly_imageview.setVisibility(View.VISIBLE);
			 		ViewGroup.LayoutParams lp=viewHolder.alum_image_1.getLayoutParams();
			 		lp.width=320;
					lp.height=200;	
					viewHolder.alum_image_1.setLayoutParams(lp);						
			 		if(paths.length>0){
						 setOne(viewHolder, paths[0]);
					 }else{
						 viewHolder.alum_image_1.setVisibility(View.GONE);
					 }
					 viewHolder.alum_image_2.setVisibility(View.GONE);
					 viewHolder.alum_image_3.setVisibility(View.GONE);
					 viewHolder.alum_image_4.setVisibility(View.GONE);
			 	}			 					 				 
		 }else{
			 viewHolder.video_paly_imageview.setVisibility(View.GONE);
			 viewHolder.height_view.setVisibility(View.VISIBLE);
			 viewHolder.alum_image_1.setVisibility(View.GONE); 
			 viewHolder.alum_image_2.setVisibility(View.GONE);
			 viewHolder.alum_image_3.setVisibility(View.GONE);
			 viewHolder.alum_image_4.setVisibility(View.GONE);
		 }	
		  final int currentPosition=position;//当前列表的引用位置
		  // The listener is set on every bind so that a recycled row opens the post it currently
		  // shows.
		  viewHolder.relative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent in=new Intent();
				Map<String,Object> params = new HashMap<String, Object>();
				params.put("themeid", fc.getThemeId());
				params.put("id", fc.getId());
				params.put("name", fc.getName());
				params.put("face", fc.getFace());
				params.put("content", fc.getContent());
				params.put("pictrue", fc.getPath());
				params.put("time", fc.getTime());
				// type is always 1 here, and the post's own type travels under data.
				params.put("type",1);
				params.put("attach", fc.getIsLike());
				params.put("count",fc.getCount());
				params.put("data",fc.getType());
				// HashMap is serializable, so the whole map travels as one extra named attach.
				in.putExtra("attach", (Serializable)params);
				in.putExtra("position",currentPosition);
				in.setClass(context, FCcommentActivity.class);
				// The result arrives in the host activity's onActivityResult under request code
				// 201.
				context.startActivityForResult(in,201);
			}
		});
		  String tm =getTime(fc.getTime());
		  viewHolder.title.setText(fc.getContent());
		  isTime(tm,position,viewHolder.time);		
		return convertView;
	}
	
	/**
	 * Shows t on the row only if that row was the first one bound with t. Example: rows 0 and 1
	 * share a label. Binding row 0 records 0 and shows the label. Row 1 then finds 0, which
	 * differs from 1, and turns INVISIBLE, which keeps the row's layout space. Binding row 0 again
	 * still shows the label.
	 */
	private void isTime(String t,int position, TextView view) {
		try {					
			if (time.containsKey(t)) {
				if (time.get(t)!=position) {
					view.setVisibility(View.INVISIBLE);
				} else {
					time.put(t, position);
					view.setVisibility(View.VISIBLE);
				}
			} else {
				time.put(t, position);
				view.setVisibility(View.VISIBLE);
			}
			view.setText(t);
		} catch (Exception e) {
			Log.e("friendscirlce", "判断时间相隔差距");
		}
	}

	/**
	 * Turns a post time written in the sd2 pattern into the sd day label. If parsing fails, the
	 * input string is returned unchanged and shown as the label.
	 */
	private String getTime(String time) {
		try {
			time =sd.format(sd2.parse(time));
		} catch (Exception e) {
			Log.e("friendscirlce", "转换时间error");
		}
		return time;
	}
	
	/**
	 * setOne to setFour each make one image view visible and load the URL from
	 * SystemUtil.getImageUrl into it with the shared options.
	 */
	private void setOne(ViewHolder viewHolder,String path){
		 viewHolder.alum_image_1.setVisibility(View.VISIBLE);
		 ImageLoader.getInstance().displayImage(SystemUtil.getImageUrl(path),viewHolder.alum_image_1,options, new AnimateFirstDisplayListener());
	}
	
	private void setTwo(ViewHolder viewHolder,String path){
		viewHolder.alum_image_2.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().displayImage(SystemUtil.getImageUrl(path),viewHolder.alum_image_2,options, new AnimateFirstDisplayListener());
	}
	
	private void setThree(ViewHolder viewHolder,String path){
		viewHolder.alum_image_3.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().displayImage(SystemUtil.getImageUrl(path),viewHolder.alum_image_3,options, new AnimateFirstDisplayListener());
	}
	
	private void setFour(ViewHolder viewHolder,String path){
		viewHolder.alum_image_4.setVisibility(View.VISIBLE);
		ImageLoader.getInstance().displayImage(SystemUtil.getImageUrl(path),viewHolder.alum_image_4,options, new AnimateFirstDisplayListener());
	}

	/**
	 * Holds the row's view lookups and is stored as the row tag, so a recycled row skips
	 * findViewById.
	 */
	private static class ViewHolder {
		public RelativeLayout relative;
		public TextView title, time;
		public ImageView alum_image_1;
		public ImageView alum_image_2;
		public ImageView alum_image_3;
		public ImageView alum_image_4;
		public ImageView video_paly_imageview;
		View height_view;
	}
}
