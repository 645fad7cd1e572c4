/*
 * Shows a timeline of FriendsCricle posts. Each row has the post text, its date as month and day,
 * and then one of three things: up to four thumbnails, a single video frame with a play icon, or a
 * spacer when the post has no media. The date is shown only on the earliest row of each day,
 * tracked in a map from formatted day to row position that remove clears. Tapping a row packs the
 * post's fields into a map and starts a picture, video or text viewer for a result, with request
 * code 201 and the row position passed along.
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

import com.belmenex.activity.show.ShowPictrueActivity;
import com.belmenex.activity.show.ShowVideoPlayerActivity;
import com.belmenex.activity.show.ShowWordsActivity;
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
 * @category家校圈界面
 */
public class MyFriendCricleAdapter extends BaseAdapter {

	/**
	 * Output format is month and day only, so all posts of one day share one key in the time map.
	 */
	private SimpleDateFormat sd = new SimpleDateFormat("MM月dd日", Locale.CHINA);

	/**
	 * Parses the post's time string before sd reformats it.
	 */
	private SimpleDateFormat sd2 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss",
			Locale.CHINA);
	private Activity context;
	private List<FriendsCricle> list;
	private DisplayImageOptions options;
	/**
	 * Maps each formatted day to the lowest row position seen for it, which decides which row
	 * shows the date.
	 */
	private Map<String, Integer> time = new HashMap<String, Integer>();
	/**
	 * Set in getView from the parent's context whenever a row is inflated.
	 */
	private LayoutInflater inflater;

	public MyFriendCricleAdapter(Activity context) {
		super();
		this.context = context;
		this.options = ImageCache.getOptions();
		list = new ArrayList<FriendsCricle>();

	}

	public MyFriendCricleAdapter(Activity context, List<FriendsCricle> list) {
		super();
		this.context = context;
		// Keeps the caller's list, so appendTo adds into it.
		this.list = list;
		this.options = ImageCache.getOptions();
	}

	/**
	 * Does not notify the view, so the caller must refresh after appending.
	 */
	public void appendTo(List<FriendsCricle> list) {
		this.list.addAll(list);
	}

	public void setData(List<FriendsCricle> list) {
		this.list = list;
		// Uses notifyDataSetInvalidated rather than notifyDataSetChanged, and the time map is kept
		// as it is.
		this.notifyDataSetInvalidated();
	}

	public void setNull() {
		this.list = new ArrayList<FriendsCricle>();
		this.notifyDataSetChanged();
	}

	/**
	 * The map is cleared first because removing a row shifts the positions after it. Stored
	 * positions would otherwise point at the wrong rows.
	 */
	public void remove(int position) {
		this.clreanTime();
		list.remove(position);
		this.notifyDataSetInvalidated();
	}

	public void clreanTime() {
		time = new HashMap<String, Integer>();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {

		return list.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final FriendsCricle fc = list.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			inflater = LayoutInflater.from(parent.getContext());
			convertView = inflater.inflate(R.layout.time_list_item_layout,
					null);
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.relative = (RelativeLayout) convertView
					.findViewById(R.id.relative);
			viewHolder.time = (TextView) convertView
					.findViewById(R.id.show_time);
			viewHolder.alum_image_1 = (ImageView) convertView
					.findViewById(R.id.alum_image_1);
			viewHolder.alum_image_2 = (ImageView) convertView
					.findViewById(R.id.alum_image_2);
			viewHolder.alum_image_3 = (ImageView) convertView
					.findViewById(R.id.alum_image_3);
			viewHolder.alum_image_4 = (ImageView) convertView
					.findViewById(R.id.alum_image_4);
			viewHolder.video_paly_imageview = ((ImageView) convertView
					.findViewById(R.id.video_paly_imageview));
			viewHolder.height_view = convertView.findViewById(R.id.height_view);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// All four thumbnails are hidden first, so a recycled row shows only the images this post
		// sets back to visible.
		hide(viewHolder);
		if (fc.getPath() != null && fc.getPath().length() > 0) {
			viewHolder.height_view.setVisibility(View.GONE);
			String[] paths = fc.getPaths();
			// Type 2 lays out a grid of up to four pictures. Any other type that has a path is
			// laid out as one video frame.
			if (fc.getType() == 2) {
				viewHolder.video_paly_imageview.setVisibility(View.GONE);

				// Only the width of the first thumbnail is reset here, replacing the video width a
				// recycled row may have set.
				int wh = context.getResources().getDimensionPixelSize(
						R.dimen.myfc_iv_wh);
				ViewGroup.LayoutParams l = viewHolder.alum_image_1.getLayoutParams();
				l.width = wh;
				viewHolder.alum_image_1.setLayoutParams(l);
				// Slots fill in order: 3 paths fill slots 1 to 3 and leave slot 4 hidden, while 5
				// or more show just the first four.
				if (paths.length == 1) {
					setOne(viewHolder, paths[0]);
				} else if (paths.length == 2) {
					setOne(viewHolder, paths[0]);
					setTwo(viewHolder, paths[1]);
				} else if (paths.length == 3) {
					setOne(viewHolder, paths[0]);
					setTwo(viewHolder, paths[1]);
					setThree(viewHolder, paths[2]);
				} else if (paths.length >= 4) {
					setOne(viewHolder, paths[0]);
					setTwo(viewHolder, paths[1]);
					setThree(viewHolder, paths[2]);
					setFour(viewHolder, paths[3]);
				}
			} else {
				viewHolder.video_paly_imageview.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams lp = viewHolder.alum_image_1.getLayoutParams();
				int h = context.getResources().getDimensionPixelSize(
						R.dimen.myfc_v_h);
				int w = context.getResources().getDimensionPixelSize(
						R.dimen.myfc_v_w);
				lp.width = w;
				lp.height = h;
				viewHolder.alum_image_1.setLayoutParams(lp);

				// The frame is shown only when there is exactly one path. With more, every image
				// slot stays hidden and only the play icon shows.
				if (paths.length == 1) {
					setOne(viewHolder, paths[0]);
				}

				viewHolder.alum_image_2.setVisibility(View.GONE);
				viewHolder.alum_image_3.setVisibility(View.GONE);
				viewHolder.alum_image_4.setVisibility(View.GONE);
			}

		} else {
			// With no media, the spacer takes the place of the image area.
			viewHolder.video_paly_imageview.setVisibility(View.GONE);
			viewHolder.height_view.setVisibility(View.VISIBLE);

		}

		viewHolder.relative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent in = new Intent();
				Map<String, Object> params = new HashMap<String, Object>();

				params.put("themeid", fc.getThemeId());
				params.put("id", fc.getId());
				params.put("name", fc.getName());
				params.put("face", fc.getFace());
				params.put("content", fc.getContent());
				params.put("pictrue", fc.getPath());
				params.put("time", fc.getTime());
				params.put("type", 1);
				params.put("attach", fc.getIsLike());
				// The likes string is parsed to a Long, and an empty string counts as 0.
				params.put("count", fc.getLikes().length() > 0 ? Long.valueOf(fc.getLikes()) : 0L);
				in.putExtra("attach", (Serializable) params);
				in.putExtra("position", position);

				// A post with a path and type 4 opens the video player, any other post with a path
				// opens the picture viewer, and a post without a path opens the text viewer.
				if (fc.getPath() != null && fc.getPath().length() > 0) {
					if (fc.getType() == 4) {
						in.setClass(context, ShowVideoPlayerActivity.class);
					} else {
						in.setClass(context, ShowPictrueActivity.class);

					}
				} else {
					in.setClass(context, ShowWordsActivity.class);
				}
				// Request code 201 and the position extra let the calling activity match the
				// result to this row.
				context.startActivityForResult(in, 201);

			}
		});

		System.out.println("  postition :" + position);
		// The day string from getTime is both the text shown and the key used in the time map.
		String tm = getTime(fc.getTime());

		viewHolder.title.setText(fc.getContent());

		isTime(tm, position, viewHolder.time);
		return convertView;
	}

	// 同一日期只在最靠前的一项显示时间
	private void isTime(String t, int position, TextView view) {

		try {

			// The text is always set, and only its visibility depends on the map.
			view.setText(t);

			System.out.println("看看看看第几次进入:" + position);
			for (String s : time.keySet()) {
				System.out.println(s + " map " + time.get(t) + " shenme "
						+ position);

			}
			// When the day is already in the map, the date is hidden unless this row is the stored
			// position, and a lower position then replaces the stored one and shows the date. A new
			// day stores this position and shows the date.
			if (time.containsKey(t)) {

				if (time.get(t) != position) {
					view.setVisibility(View.INVISIBLE);

				} else {
					view.setVisibility(View.VISIBLE);
				}

				// Example: rows 0 and 1 share a day and row 1 binds first. Row 1 stores 1 and
				// shows. Row 0 then finds 1 stored, is hidden by the first check, and because 0 <
				// 1 takes the slot and shows. When row 1 binds again it finds 0 stored and hides.
				if (position < time.get(t)) {
					time.put(t, position);
					view.setVisibility(View.VISIBLE);
				}
			} else {

				time.put(t, position);
				view.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {

			// Any exception is only logged, and the view keeps the text set above.
			Log.e("friendscirlce", "判断时间相隔差距");

		}
	}

	private String getTime(String time) {
		try {

			// Reformats to MM月dd日. A string that sd2 cannot parse is returned unchanged.
			time = sd.format(sd2.parse(time));
		} catch (Exception e) {

			Log.e("friendscirlce", "转换时间error");

		}
		return time;
	}

	private static class ViewHolder {
		public ImageView alum_image_1, alum_image_2, video_paly_imageview,
				alum_image_3, alum_image_4;

		public TextView title, time;
		public RelativeLayout relative;
		View height_view;

	}

	private void hide(ViewHolder viewHolder) {
		viewHolder.alum_image_1.setVisibility(View.GONE);
		viewHolder.alum_image_2.setVisibility(View.GONE);
		viewHolder.alum_image_3.setVisibility(View.GONE);
		viewHolder.alum_image_4.setVisibility(View.GONE);

	}

	/**
	 * setOne to setFour differ only in the slot they fill. Each makes its slot visible, then loads
	 * the URL from SystemUtil.getImageUrl through the ImageLoader singleton.
	 */
	private void setOne(ViewHolder viewHolder, String path) {
		viewHolder.alum_image_1.setVisibility(View.VISIBLE);

		ImageLoader.getInstance().displayImage(SystemUtil.getImageUrl(path),
				viewHolder.alum_image_1, options,
				new AnimateFirstDisplayListener());

	}

	private void setTwo(ViewHolder viewHolder, String path) {
		viewHolder.alum_image_2.setVisibility(View.VISIBLE);

		ImageLoader.getInstance().displayImage(SystemUtil.getImageUrl(path),
				viewHolder.alum_image_2, options,
				new AnimateFirstDisplayListener());

	}

	private void setThree(ViewHolder viewHolder, String path) {
		viewHolder.alum_image_3.setVisibility(View.VISIBLE);

		ImageLoader.getInstance().displayImage(SystemUtil.getImageUrl(path),
				viewHolder.alum_image_3, options,
				new AnimateFirstDisplayListener());

	}

	private void setFour(ViewHolder viewHolder, String path) {
		viewHolder.alum_image_4.setVisibility(View.VISIBLE);

		ImageLoader.getInstance().displayImage(SystemUtil.getImageUrl(path),
				viewHolder.alum_image_4, options,
				new AnimateFirstDisplayListener());
	}
}
