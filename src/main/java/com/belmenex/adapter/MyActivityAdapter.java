/*
 * Shows a list of ActivityBean events, each row with a title, start and end time, content, count,
 * status icon and main image. A row whose bean has no child bean offers a join button that reports
 * the event to the onJoinListener. A row with a child bean instead shows the child's vote area
 * (image, content, counts) and hides the button. Tapping the main image opens ActivityShow with
 * the whole bean, and tapping the child's image opens AlbumActivity over all of the child's
 * pictures. Images load through the ImageLoader singleton with the options from ImageCache.
 */
package com.belmenex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmenex.activity.AlbumActivity;
import com.belmenex.activity.find.ActivityShow;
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

public class MyActivityAdapter extends BaseAdapter {

	private Context context;

	private String TAG = "MyActivityAdapter";

	// 事件数据
	private List<ActivityBean> data;
	/**
	 * Display options shared by every image this adapter loads, fetched once in the constructor.
	 */
	private DisplayImageOptions options;
	/**
	 * Must be set before any join button is tapped, since the click handler calls it without a
	 * null check.
	 */
	private onJoinListener onJoinListener;

	public MyActivityAdapter(Context context) {
		super();
		this.context = context;
		this.options = ImageCache.getOptions();
		data = new ArrayList<ActivityBean>();
	}

	public MyActivityAdapter(Context context, List<ActivityBean> data) {
		super();
		this.context = context;
		// Keeps the caller's list rather than copying it, so appendToData adds into that list.
		this.data = data;
		this.options = ImageCache.getOptions();

	}

	/**
	 * 替换数据集合
	 *
	 * @param data
	 */
	public void setData(List<ActivityBean> data) {
		// The old list is dropped, not cleared, and the view refreshes through ref.
		this.data = data;
		ref();
	}

	/**
	 * 添加到数据集合末尾
	 *
	 * @param data
	 */
	public void appendToData(List<ActivityBean> data) {
		// Appends into the current list, which after setData or the two-argument constructor is
		// the caller's own list.
		this.data.addAll(data);
		ref();
	}

	public void ref() {
		notifyDataSetChanged();
	}

	public void setListener(onJoinListener onJoinListener) {
		this.onJoinListener = onJoinListener;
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

		// Position serves as the id, so ids are not stable across setData or appends.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ActivityBean ab = data.get(position);
		Hodler holder;
		// Views are looked up once when a row is inflated and kept in a Hodler set as the tag;
		// recycled rows read them back from it.
		if (convertView == null) {
			holder = new Hodler();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.my_activity_list_item, parent, false);
			holder.activity_main_iv = ((ImageView) convertView
					.findViewById(R.id.activity_main_iv));
			holder.activity_stateing = ((ImageView) convertView
					.findViewById(R.id.activity_stateing));

			holder.activity_stime_tv = ((TextView) convertView
					.findViewById(R.id.activity_stime_tv));
			holder.activity_etime_tv = ((TextView) convertView
					.findViewById(R.id.activity_etime_tv));
			holder.activity_content_tv = ((TextView) convertView
					.findViewById(R.id.activity_content_tv));
			holder.activity_count_tv = ((TextView) convertView
					.findViewById(R.id.activity_count_tv));
			holder.find_image = ((ImageView) convertView
					.findViewById(R.id.find_image));
			holder.frament_Layout = ((FrameLayout) convertView
					.findViewById(R.id.frament_Layout));
			holder.find_no = ((TextView) convertView
					.findViewById(R.id.find_no));
			holder.find_most_tv = ((TextView) convertView
					.findViewById(R.id.find_most_tv));
			holder.isvideo = ((ImageView) convertView
					.findViewById(R.id.find_isvideo));
			holder.tv_count = ((TextView) convertView
					.findViewById(R.id.find_like_count));
			holder.find_content_iv = ((TextView) convertView
					.findViewById(R.id.find_content_iv));
			holder.find_like_iv = ((ImageView) convertView
					.findViewById(R.id.find_like_iv));
			holder.activity_title = ((TextView) convertView
					.findViewById(R.id.activity_title));
			holder.activity_most_layout = ((LinearLayout) convertView
					.findViewById(R.id.activity_most_layout));
			holder.send_join_activity_bt = ((Button) convertView
					.findViewById(R.id.send_join_activity_bt));
			convertView.setTag(holder);

		} else {
			holder = (Hodler) convertView.getTag();
		}
		holder.activity_title.setText(ab.getTitle());
		holder.activity_stime_tv.setText("开始时间：" + ab.getStarttime());
		holder.activity_etime_tv.setText("结束时间：" + ab.getEndtime());
		holder.activity_content_tv.setText(ab.getContent());
		holder.activity_count_tv.setText(ab.getCounts() + "");
		// Sets the icon only for status 0, 1 or 2; any other value sets no drawable.
		status(ab.getStatus(), holder.activity_stateing);
		// /1.判断主区域数据
		if (ab.getChildList() == null) {
			// //隐藏投票区域
			holder.frament_Layout.setVisibility(View.GONE);
			holder.activity_most_layout.setVisibility(View.GONE);
			// The listener is set anew on every bind, so it reports the bean of the current row
			// rather than the row this view showed before.
			holder.send_join_activity_bt.setVisibility(View.VISIBLE);
			holder.send_join_activity_bt
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Passes id, status, isJoin and isSend from the bean, in the order of
							// onJoin's parameters.
							onJoinListener.onJoin(ab.getId(),ab.getStatus(), ab.getIsJoin(),ab.getIsSend());
						}
					});
		} else { // 把子区域数据 设置为投票显示状况
			ActivityBean ab2 = ab.getChildList();// 获得子区域数据
			// Both find_no and find_most_tv show the child's most value.
			holder.find_no.setText(ab2.getMost() + "");
			holder.find_content_iv.setText(ab2.getContent());
			holder.tv_count.setText(ab2.getCounts() + "");
			holder.find_most_tv.setText(ab2.getMost() + "");

			setImage(holder.find_image, ab2.getPaths());
			// Only this branch gives find_image a click listener, which opens the album on the
			// child's pictures.
			ablumIntent(holder.find_image, ab2.getPaths());

			// Hidden here because a recycled view may have shown it for a row without a child.
			holder.send_join_activity_bt.setVisibility(View.GONE);
			holder.activity_most_layout.setVisibility(View.VISIBLE);
			holder.frament_Layout.setVisibility(View.VISIBLE);
		}
		// The main image and its click handler are set in both branches.
		setImage(holder.activity_main_iv, ab.getPaths());
		themeIntent(holder.activity_main_iv, ab);
		return convertView;
	}

	@SuppressLint("UseSparseArrays")
	private void setImage(ImageView iv, String[] path) {
		// Only the first path is displayed, and an empty array loads nothing.
		int size = path.length;

		if (size > 0) {
			String p = SystemUtil.getImageUrl(path[0]);

			ImageLoader.getInstance().displayImage(p, iv, options,
					new AnimateFirstDisplayListener());

		}

	}

	/**
	 * Maps status codes 0, 1 and 2 to one drawable each, loading it from resources on every call.
	 */
	private void status(int status, ImageView iv) {
		if (status == 0) {
			Drawable d = context.getResources().getDrawable(
					R.drawable.icon_activity_queren);
			iv.setImageDrawable(d);
		} else if (status == 1) {
			Drawable d = context.getResources().getDrawable(
					R.drawable.icon_activty_starting);
			iv.setImageDrawable(d);
		} else if (status == 2) {
			Drawable d = context.getResources().getDrawable(
					R.drawable.icon_activity_end);
			iv.setImageDrawable(d);
		}

	}

	private void themeIntent(ImageView iv, final ActivityBean ab) {
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent in = new Intent();
				in.setClass(context, ActivityShow.class);
				// The whole bean goes as the "data" extra, so ActivityShow receives this row's
				// event.
				in.putExtra("data", ab);
				context.startActivity(in);

			}

		});

	}

	@SuppressLint("UseSparseArrays")
	private void ablumIntent(ImageView iv, String[] path) {
		// Built on each bind with one Album per path, keyed by its index, holding the raw path and
		// type "web". For paths {a, b} the map is {0: a with index 0, 1: b with index 1}.
		final Map<Integer, Album> picList = new HashMap<Integer, Album>();
		int size = path.length;
		for (int i = 0; i < size; i++) {
			Album a = new Album();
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
				// HashMap is Serializable, so the cast lets the whole map travel as one extra.
				// Position 0 opens the album at the first picture.
				in.putExtra("pictrue", (Serializable) picList);
				in.setClass(context, AlbumActivity.class);
				context.startActivity(in);
			}
		});

	}

	/**
	 * Holds a row's views so getView avoids repeated lookups; every field is filled once, at
	 * inflation.
	 */
	private static class Hodler {
		ImageView activity_main_iv;
		ImageView activity_stateing;

		TextView activity_stime_tv;
		TextView activity_etime_tv;
		TextView activity_content_tv;
		TextView activity_count_tv;
		ImageView find_image, find_like_iv;

		TextView find_content_iv;

		ImageView isvideo;
		TextView tv_count, find_most_tv, find_no;

		// 主区域内容
		TextView activity_title;

		Button send_join_activity_bt;

		// /布局元素
		LinearLayout activity_most_layout;
		FrameLayout frament_Layout;

	}

	public interface onJoinListener {
		void onJoin(long id, int status,int isjoin,int isSend);
	}
}
