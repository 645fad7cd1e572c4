/*
 * Lays a flat list of ShowBean posts out three to a ListView row: getCount counts rows, and
 * getView binds up to three cells by the flat index position * 3 + column. setData replaces the
 * list, appendToData adds a page to it and setEmpty clears it, and each of them refreshes the list
 * view. getSize and getDatetime give the caller the post count and a row's last paging time for
 * loading the next page. Tapping a cell packs the post into a map and starts the video, picture or
 * words screen.
 */
package com.belmenex.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmenex.activity.show.ShowPictrueActivity;
import com.belmenex.activity.show.ShowVideoPlayerActivity;
import com.belmenex.activity.show.ShowWordsActivity;
import com.belmenex.bean.ShowBean;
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

/**
 * 秀场列表: three posts per row, each with its first picture, rank, nickname and likes. A tap
 * opens the post (video, pictures or words by its content).
 */
public class ShowImageAdapter extends BaseAdapter {
	/**
	 * getView builds exactly cells[0..2], so a larger value also needs more cells built there and
	 * more frames in show_item_layout.
	 */
	private static final int COLUMNS = 3;// 每行三个
	private Activity context;
	private List<ShowBean> data;
	private DisplayImageOptions options;

	public ShowImageAdapter(Activity context) {
		this.context = context;
		data = new ArrayList<ShowBean>();
		options = ImageCache.getOptions();
	}

	/**
	 * The list is kept by reference, so a later appendToData also adds to the caller's list.
	 */
	public void setData(List<ShowBean> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	/**
	 * A new list rather than clear(), so a list passed to setData earlier is left as it was.
	 */
	public void setEmpty() {
		data = new ArrayList<ShowBean>();
		notifyDataSetChanged();
	}

	/**
	 * Adds in place, so the current list must be modifiable.
	 */
	public void appendToData(List<ShowBean> data) {
		this.data.addAll(data);
		notifyDataSetChanged();
	}

	/**
	 * 行数
	 */
	@Override
	public int getCount() {
		// Ceiling division: 7 posts give (7 + 2) / 3 = 3 rows, the last holding one post; 0 posts
		// give 0 rows.
		return (data.size() + COLUMNS - 1) / COLUMNS;
	}

	/**
	 * 条目数, which is also the start of the next page
	 */
	public int getSize() {
		return data.size();
	}

	/**
	 * The paging time of the last post in the row.
	 */
	public long getDatetime(int position) {
		// The row's last cell, clamped to the last post for a short final row: with 7 posts, row 2
		// gives min(8, 6) = 6. The list must not be empty.
		int index = Math.min(position * COLUMNS + COLUMNS - 1, data.size() - 1);
		return data.get(index).getDatetime();
	}

	/**
	 * The first post of the row.
	 */
	@Override
	public Object getItem(int position) {
		// Only the row's first post; the other two are reached through the flat index in getView.
		return data.get(position * COLUMNS);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// On a fresh row each Cell gathers its seven views by id; the Holder in the tag lets a
		// recycled row skip the lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.show_item_layout, parent, false);
			holder = new Holder();
			holder.cells[0] = new Cell(convertView, R.id.three_frist_frame,
					R.id.show_image, R.id.show_isvideo, R.id.show_no,
					R.id.show_nickName_iv, R.id.show_likes, R.id.show_like_count);
			holder.cells[1] = new Cell(convertView, R.id.three_two_frame,
					R.id.show_image_1, R.id.show_isvideo_1, R.id.show_no_1,
					R.id.show_nickName_iv_1, R.id.show_likes_1,
					R.id.show_like_count_1);
			holder.cells[2] = new Cell(convertView, R.id.three_three_frame,
					R.id.show_image_2, R.id.show_isvideo_2, R.id.show_no_2,
					R.id.show_nickName_iv_2, R.id.show_likes_2,
					R.id.show_like_count_2);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		for (int i = 0; i < COLUMNS; i++) {
			// Flat index of this cell: row 2, column 1 gives 7.
			int index = position * COLUMNS + i;
			Cell cell = holder.cells[i];
			// An empty cell at the end of the last row keeps its width.
			if (index < data.size()) {
				cell.frame.setVisibility(View.VISIBLE);
				bind(cell, data.get(index), index);
			} else {
				cell.frame.setVisibility(View.INVISIBLE);
				// A recycled row's hidden cell would otherwise still open the post it showed
				// before.
				cell.frame.setOnClickListener(null);
			}
		}
		return convertView;
	}

	private void bind(Cell cell, final ShowBean sb, final int index) {
		// The rank is the 1-based position in the list, not a field of the post.
		cell.no.setText((index + 1) + "");
		cell.name.setText(sb.getName());
		cell.count.setText(sb.getCount() + "");
		if (sb.getIsLike() == 0) {
			cell.likes.setImageResource(R.drawable.icon_like);
		} else {
			cell.likes.setImageResource(R.drawable.icon_like_pressed);
		}
		String url = null;
		String path = sb.getPath();
		// Only the first comma-separated file id becomes the thumbnail; type 4 gets a video frame
		// URL with the "_1" suffix, other types an image URL. A null or empty path leaves url
		// null, and it is still passed to displayImage below.
		if (path != null && path.length() > 0) {
			String first = path.split(",")[0];
			if (sb.getType() == 4) {
				url = SystemUtil.getVideoImageUrl(first, "_1");
			} else {
				url = SystemUtil.getImageUrl(first);
			}
		}
		// The video badge shows only for type 4, matching the player chosen in openShow.
		cell.isvideo.setVisibility(sb.getType() == 4 ? View.VISIBLE : View.GONE);
		ImageLoader.getInstance().displayImage(url, cell.image, options,
				new AnimateFirstDisplayListener());
		// A new listener on each bind captures this post and index, replacing whatever the
		// recycled frame held.
		cell.frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openShow(sb, index);
			}
		});
	}

	/**
	 * 秀场详情, with the map the Show* screens read; map type 0 marks a show post.
	 */
	private void openShow(ShowBean sb, int index) {
		// The keys and value types are the ones the Show* screens read; the post's own type
		// travels under "data" and its like flag under "attach".
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("themeid", sb.getThemeid());
		params.put("id", sb.getId());
		params.put("name", sb.getName());
		params.put("face", sb.getFace());
		params.put("content", sb.getContent());
		params.put("pictrue", sb.getPath());
		params.put("time", sb.getTime());
		params.put("type", 0);
		params.put("attach", sb.getIsLike());
		params.put("count", sb.getCount());
		params.put("data", sb.getType());
		Intent in = new Intent();
		// HashMap is Serializable, so the whole map goes as one extra; "position" carries the flat
		// index.
		in.putExtra("attach", (Serializable) params);
		in.putExtra("position", index);
		// Any path with type 4 opens the video player, any other path the picture viewer, and no
		// path the words screen.
		if (sb.getPath() != null && sb.getPath().length() > 0) {
			if (sb.getType() == 4) {
				in.setClass(context, ShowVideoPlayerActivity.class);
			} else {
				in.setClass(context, ShowPictrueActivity.class);
			}
		} else {
			in.setClass(context, ShowWordsActivity.class);
		}
		context.startActivity(in);
	}

	private static class Holder {
		Cell[] cells = new Cell[COLUMNS];
	}

	/**
	 * One post's views inside a row, found by id within that row's view.
	 */
	private static class Cell {
		FrameLayout frame;
		ImageView image, isvideo, likes;
		TextView no, name, count;

		Cell(View row, int frameId, int imageId, int isvideoId, int noId,
				int nameId, int likesId, int countId) {
			frame = (FrameLayout) row.findViewById(frameId);
			image = (ImageView) row.findViewById(imageId);
			isvideo = (ImageView) row.findViewById(isvideoId);
			no = (TextView) row.findViewById(noId);
			name = (TextView) row.findViewById(nameId);
			likes = (ImageView) row.findViewById(likesId);
			count = (TextView) row.findViewById(countId);
		}
	}
}
