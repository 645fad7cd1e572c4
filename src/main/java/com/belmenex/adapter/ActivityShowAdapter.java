/*
 * List adapter for ActivityBean entries, shown as numbered rows with content text, like count and
 * a like icon. A tap on the like icon is forwarded to the registered onLikeListener with the bean,
 * the icon view and the position. Type 4 rows show a video marker. Other rows show the first
 * picture, and tapping it opens AlbumActivity with all of the bean's pictures. After a like, the
 * caller uses updateSingleRow to change one visible row's count and the bean's stored count
 * without rebinding the list.
 */
package com.belmenex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belmenex.activity.AlbumActivity;
import com.belmenex.bean.ActivityBean;
import com.belmenex.bean.Album;
import com.belmenex.listener.AnimateFirstDisplayListener;
import com.belmenex.util.ImageCache;
import com.belmenex.util.SystemUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welrevel.jnwn.liuyihui.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityShowAdapter extends BaseAdapter {
	private String TAG = "ActivityShowAdapter";
	private List<ActivityBean> data;
	private Context context;
	private DisplayImageOptions options;
	/**
	 * Stays null until setListenere is called; like taps are ignored while it is null.
	 */
	private onLikeListener onLikeListener;

	public ActivityShowAdapter(Context context) {
		this.context = context;
		data = new ArrayList<ActivityBean>();
		options = ImageCache.getOptions();
	}

	public ActivityShowAdapter(Context context, List<ActivityBean> data) {
		this.context = context;
		this.data = data;
		options = ImageCache.getOptions();
	}

	/**
	 * Replaces the list reference and refreshes. appendToData then adds into this same list.
	 */
	public void setData(List<ActivityBean> data) {
		this.data = data;
		ref();
	}
	
	public void appendToData(List<ActivityBean> data){
		this.data.addAll(data);
		ref();
	}
	
	public void ref(){
		this.notifyDataSetChanged();
	}
	
	public void setListenere(onLikeListener onLikeListener) {
		this.onLikeListener = onLikeListener;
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
		// The row position doubles as the id.
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		Hodler holder;
		final ActivityBean  ab = data.get(position);
		if (convertView == null) {
			holder = new Hodler();
			convertView = LayoutInflater.from(context).inflate(
							R.layout.find_activity_list_item_1, parent, false);
			holder.find_image = (ImageView) convertView
					.findViewById(R.id.find_image);
			holder.find_no=  (TextView) convertView.findViewById(R.id.find_no);
			holder.isvideo = (ImageView) convertView
					.findViewById(R.id.find_isvideo);
			holder.tv_count = (TextView) convertView
					.findViewById(R.id.find_like_count);
			holder.find_content_iv = (TextView) convertView
					.findViewById(R.id.find_content_iv);
			holder.find_like_iv = (ImageView) convertView
					.findViewById(R.id.find_like_iv);
			convertView.setTag(holder);
		} else {
			holder = (Hodler) convertView.getTag();
		}
		
		// Only the first row gets the taller image size and top margin from the activity_lheight
		// and activity_marginTop dimensions.
		if (position == 0) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.activity_lheight));
			lp.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.activity_marginTop), 0, 0);
			holder.find_image.setLayoutParams(lp);
		}
		final Hodler hodler = holder;
		// Rows are numbered from 1, so position 0 shows "1".
		holder.find_no.setText((position+1)+"");
		holder.find_content_iv.setText(ab.getContent());
		holder.tv_count.setText(ab.getCounts() + "");
		// The listener is set again on each bind, so a recycled row's tap always refers to the
		// bean and position bound last.
		holder.find_like_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (onLikeListener != null) {
					onLikeListener.onLike(ab, hodler.find_like_iv, position);
				}
			}
		});
		isLike(ab.getIsLike(), holder.find_like_iv);
		Log.d(TAG, "图片路径:" + ab.getPath());
		// A video row shows only the marker. The picture and tap a recycled row had are cleared.
		if (ab.getType() == 4) {
			showVideo(holder);
		} else {
			showPcitrue(holder,ab);
		}
		return convertView;
	}

	private static class Hodler {
		ImageView find_image, isvideo, find_like_iv;
		TextView  find_content_iv;
		TextView  tv_count,find_no;
	}

	/**
	 * 0 shows the empty heart and any other value the pressed one. The value is stored as the tag
	 * so the listener can read the icon's current state.
	 */
	private void isLike(int tag, ImageView iv) {
		Drawable d = null;
		if (tag == 0) {// 无赞
			d = context.getResources().getDrawable(R.drawable.icon_like);
		} else {
			d = context.getResources().getDrawable(R.drawable.icon_like_pressed);
		}
		iv.setImageDrawable(d);
		iv.setTag(tag);
	}

	private void showVideo(Hodler holder) {
		holder.isvideo.setVisibility(View.VISIBLE);
		// Cancelling stops an earlier picture load from finishing into this reused view.
		ImageLoader.getInstance().cancelDisplayTask(holder.find_image);
		holder.find_image.setImageDrawable(null);
		holder.find_image.setOnClickListener(null);
	}

	/**
	 * Hides the marker, loads the first picture and binds a tap that opens the full picture set.
	 */
	private void showPcitrue(Hodler holder,ActivityBean ab) {
		holder.isvideo.setVisibility(View.GONE);
		setImage(holder.find_image, ab.getPaths());
		ablumIntent(holder.find_image, ab.getPaths());
	}
	
	private void setImage(ImageView iv, String[] path){
		int size = path.length;
		if (size > 0) {
			String p = SystemUtil.getImageUrl_m(path[0]);
			ImageLoader.getInstance().displayImage(p, iv, options,
					new AnimateFirstDisplayListener());
		}
	}

	@SuppressLint("UseSparseArrays")
	private void ablumIntent(ImageView iv, String[] path){
		final Map<Integer, Album> picList = new HashMap<Integer, Album>();
		Album a = null;
		int size = path.length;
		for (int i = 0; i < size; i++) {
			a = new Album();
			a.setFilepath(path[i]);
			a.setIndex(i);
			a.setType("web");
			picList.put(i, a);
		}
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent in = new Intent();
				in.putExtra("position", 0);
				in.putExtra("pictrue", (Serializable) picList);
				in.setClass(context, AlbumActivity.class);
				context.startActivity(in);

			}
		});
	}
	

	/**
	 * item is the bound ActivityBean, view is the like ImageView whose tag holds the current 0 or
	 * 1 state, and position is the adapter position.
	 */
	public interface onLikeListener {
		void onLike(Object item, View view, int position);
	}
	
	/**
	 * Treats adapter position p as ListView row p+1, offset by one from the adapter. It scans only
	 * the visible range, so nothing happens when that row is off screen or the ListView is null.
	 * For a match, the view index is p+1 minus the first visible position.
	 */
	public void updateSingleRow(ListView listview, int position, long index) {
		if (listview != null) {
			int start = listview.getFirstVisiblePosition();
			for (int i = start, j = listview.getLastVisiblePosition(); i <= j; i++) {
				if (position+1 == i) {
					View view = listview.getChildAt(position+1 - start);
					Hodler hodler = (Hodler) view.getTag();
					ActivityBean ab = (ActivityBean) getItem(position);
					long counts =  ab.getCounts();
					// index is added but the result never drops below 0. For example, 3 with index
					// -1 gives 2, and 0 with index -1 gives 0.
					if (counts+index>0) {
						counts =  counts+index;
					}else {
						counts = 0;
					}
					if (hodler != null) {
						hodler.tv_count.setText(counts+"");
					}
					// The bean is updated even when the view has no holder, so the next bind shows
					// the new count.
					ab.setCounts(counts);
				}
			}
		}
	}
}
