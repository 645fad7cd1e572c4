/*
 * Feeds a list view with friends-circle posts. Each row shows the poster's avatar and name, text
 * passed through ImageUtil.handler into a spannable, the like state and count, the time, a list of
 * replies, and either a picture grid or a video thumbnail chosen by the post type. The post list
 * is held by reference and is replaced or changed through the setters, each of which notifies the
 * list view so getView redraws the visible rows. getView reuses recycled rows through a view
 * holder and grows or trims the reply and picture containers to fit the current post. Comment,
 * like, reply, long-press and delete actions go to the onFriendsCircle listener, while avatar,
 * picture and video taps start activities directly.
 */
package com.belmenex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmenex.activity.AlbumActivity;
import com.belmenex.activity.HomepageAcivity;
import com.belmenex.activity.VidePlayerActivity;
import com.belmenex.activity.find.FCPageActivity;
import com.belmenex.bean.Album;
import com.belmenex.bean.FriendsCricle;
import com.belmenex.bean.Reply;
import com.belmenex.listener.AnimateFirstDisplayListener;
import com.belmenex.util.ImageCache;
import com.belmenex.util.ImageUtil;
import com.belmenex.util.SystemUtil;
import com.belmenex.view.FlowLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welrevel.jnwn.liuyihui.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FriendsCircleAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	private List<FriendsCricle> data;
	private ImageUtil imageUtil;
	/**
	 * Screen width in pixels, read once in the constructor; the video box is sized to half of it.
	 */
	private int width;
	private String TAG = "FriendsCircleAdapter";
	private DisplayImageOptions options;
	/**
	 * Compared with each post's getId() to decide whether the delete control appears; 0 or a
	 * negative value hides it on every row.
	 */
	private long id = 0;
	/**
	 * Chooses what an avatar tap opens: 0 opens FCPageActivity, 2 opens HomepageAcivity, and 1 or
	 * any other value does nothing.
	 */
	private int isFinish = 0;

	private onFriendsCircle onFriendsc;// 监听接口

	/**
	 * Starts with an empty list, so getCount is 0 until setData, setApadter or appendTo supplies
	 * posts.
	 */
	public FriendsCircleAdapter(Context context) {
		super();
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		options = ImageCache.getOptions();
		imageUtil = new ImageUtil(context);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		data = new ArrayList<FriendsCricle>();
	}

	/**
	 * Keeps the given list itself without copying it, so the caller's later changes show on the
	 * next refresh; a null list makes getCount throw.
	 */
	public FriendsCircleAdapter(Context context, List<FriendsCricle> data) {
		super();
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.data = data;
		options = ImageCache.getOptions();
		imageUtil = new ImageUtil(context);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public void setIsFinish(int type){
		isFinish = type;
	}

	public void setListener(onFriendsCircle onFriendsc) {
		this.onFriendsc = onFriendsc;
	}

	// 监听接口
	public interface onFriendsCircle {
		public void onLongClick(long ts, long r_id, int position, int id);

		public void onReplyComment(Object object);

		public void onLike(Object object, View likeBtn, View likeCountView);

		public void onComment(Object object);

		public void onDeleteTheme(long theme_sid,int position);
	}

	/**
	 * Uses notifyDataSetInvalidated rather than notifyDataSetChanged, so attached views treat the
	 * old data as no longer valid.
	 */
	public void setApadter(List<FriendsCricle> data) {
		this.data = data;
		this.notifyDataSetInvalidated();

	}

	public void setData(List<FriendsCricle> data) {
		this.data = data;
		refresh();
	}

	/**
	 * Assigns a new empty list instead of clearing the current one, so a list the caller handed in
	 * earlier is left unchanged.
	 */
	public void setEempot() {
		this.data = new ArrayList<FriendsCricle>();
		refresh();
	}

	/**
	 * An index outside 0..size-1 throws from List.remove before any refresh happens.
	 */
	public void remove(int position) {
		this.data.remove(position);
		refresh();
	}

	/**
	 * Adds into whatever list the adapter holds now, which may be the caller's own list from
	 * setData or the constructor.
	 */
	public void appendTo(List<FriendsCricle> data) {
		this.data.addAll(data);
		this.notifyDataSetInvalidated();
	}

	/**
	 * Finds the post by the position that showReply stored on the reply; if the list has changed
	 * since that row was drawn, the reply can land on another post or the lookup can throw.
	 */
	public void setReply(Reply re) {
		List<Reply> r = this.data.get(re.getPosition()).getReply();
		r.add(re);
		refresh();
	}

	public void refresh() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int i) {
		return data.get(i);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	/**
	 * Every visibility is set in both branches because a recycled row still carries whatever the
	 * previous post set on it.
	 */
	@Override
	public View getView(final int p, View convertView, ViewGroup parent) {
		long start = System.currentTimeMillis();
		final FriendsCricle fc = data.get(p);
		// Stores the row index on the post, so listener callbacks that receive fc can tell which
		// row they belong to.
		fc.setPosition(p);
		final Hodler hodler;

		if (convertView == null) {
			hodler = new Hodler();
			convertView = mInflater.inflate(R.layout.friends_circle_list_item,
					parent, false);
			hodler.face_icon = (ImageView) convertView
					.findViewById(R.id.face_icon);
			hodler.nickname_tv = (TextView) convertView
					.findViewById(R.id.nickname_tv);
			hodler.content_tv = (TextView) convertView
					.findViewById(R.id.content_tv);
			hodler.friendsc_delete_tv = (TextView) convertView.findViewById(R.id.friendsc_delete_tv);
			
			hodler.friendsc_comment_btn = (ImageView) convertView
					.findViewById(R.id.friendsc_comment_btn);
			hodler.friendsc_like_btn = (ImageView) convertView
					.findViewById(R.id.friendsc_like_btn);
			hodler.friendsc_time_tv = (TextView) convertView
					.findViewById(R.id.friendsc_time_tv);
			hodler.friendsc_likecount_tv = (TextView) convertView
					.findViewById(R.id.friendsc_likecount_tv);
			hodler.imageview_layout = (FlowLayout) convertView
					.findViewById(R.id.imageview_layout);
			hodler.fc_comment_layout = (LinearLayout) convertView
					.findViewById(R.id.fc_comment_layout);

			hodler.fc_surfaceView = (ImageView) convertView
					.findViewById(R.id.video_surfaceView);
			hodler.fc_sufaceView_layout = (RelativeLayout) convertView
					.findViewById(R.id.surfaceView_layout);
			hodler.fc_Video_paly = (ImageView) convertView
					.findViewById(R.id.video_paly_imageview);

			// Sized only at inflation, to half the screen width by 300 pixels, e.g. 540 x 300 on a
			// 1080-pixel-wide screen; recycled rows keep that size.
			ViewGroup.LayoutParams lp = hodler.fc_sufaceView_layout.getLayoutParams();
			lp.width = width / 2;
			lp.height = 300;
			hodler.fc_sufaceView_layout.setLayoutParams(lp);

			convertView.setTag(hodler);
		} else {
			hodler = (Hodler) convertView.getTag();
		}
		// 初始化数据
		
		// 控制 删除
		if(id>0){
			if(fc.getId() == id){
				hodler.friendsc_delete_tv.setVisibility(View.VISIBLE);
				final int position = p;
				hodler.friendsc_delete_tv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						if(onFriendsc!=null){
							onFriendsc.onDeleteTheme(fc.getThemeId(),position);
						}
					}
				});
			}else{
				hodler.friendsc_delete_tv.setVisibility(View.GONE);
			}
		}else{
			hodler.friendsc_delete_tv.setVisibility(View.GONE);
		}
		// 评论
		hodler.friendsc_comment_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (onFriendsc != null) {
					onFriendsc.onComment(fc);
				}
			}
		});
		// 点赞
		hodler.friendsc_like_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Exceptions thrown by the onLike handler are caught and logged, so a failed like
				// does not propagate out of the click.
				try {
					
					if (onFriendsc != null) {
						onFriendsc.onLike(fc, hodler.friendsc_like_btn,
								hodler.friendsc_likecount_tv);
					}

				} catch (Exception e) {
					Log.d(TAG, "点赞失败", e);
				}

			}
		});
		
		
		
		isLike(fc.getIsLike(), hodler.friendsc_like_btn);
		hodler.nickname_tv.setText(fc.getName());

		SpannableStringBuilder sb = imageUtil.handler(hodler.content_tv,
				fc.getContent());
		hodler.content_tv.setText(sb);

		hodler.friendsc_likecount_tv.setText(fc.getLikes());
		hodler.friendsc_time_tv.setText(fc.getTime());

		// These timestamps split the bind time into header, replies and media phases for the debug
		// log below.
		long headerBound = System.currentTimeMillis();
		// With no replies the container is hidden but keeps its children, which showReply grows or
		// trims for the next post that has replies.
		if (fc.getReply().size() > 0) {
			hodler.fc_comment_layout.setVisibility(View.VISIBLE);
			showReply(hodler, p, fc.getId(), fc.getReply());
		} else {
			hodler.fc_comment_layout.setVisibility(View.GONE);
		}

		long repliesBound = System.currentTimeMillis();

		// Type 2 shows the picture grid and type 4 the video box; any other type hides both, so a
		// recycled row never shows the previous post's media.
		if (fc.getType() == 2) {
			pictrueShow(hodler, fc.getPaths());
			hodler.imageview_layout.setVisibility(View.VISIBLE);
			hodler.fc_sufaceView_layout.setVisibility(View.GONE);
		} else if (fc.getType() == 4) {
			hodler.fc_sufaceView_layout.setVisibility(View.VISIBLE);
			hodler.imageview_layout.setVisibility(View.GONE);
			videoShow(hodler, fc.getPaths());
		} else {
			hodler.fc_sufaceView_layout.setVisibility(View.GONE);
			hodler.imageview_layout.setVisibility(View.GONE);
		}

		hodler.face_icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isFinish ==0){
					Intent in = new Intent();
					in.putExtra("id", fc.getId());
					in.putExtra("name", fc.getName());
					in.putExtra("face", fc.getFace());
					in.setClass(context, FCPageActivity.class);
					context.startActivity(in);
				}else if(isFinish == 1){
					
				}else if(isFinish ==2){
					Intent in = new Intent();
					in.putExtra("id", fc.getId());
					in.putExtra("name", fc.getName());
					in.putExtra("face", fc.getFace());
					in.setClass(context, HomepageAcivity.class);
					context.startActivity(in);
				}
			}
		});

		// Logs the total time, then the header, replies and remaining-phase times, all in
		// milliseconds.
		long end = System.currentTimeMillis();
		Log.d(TAG + "测试时间：",
				"时间毫 : " + (end - start) + "    " + (headerBound - start) + "  " + (repliesBound - headerBound)
						+ "  " + (end - repliesBound));

		ImageUtil.setFace(hodler.face_icon, fc.getFace(),options);

		return convertView;
	}

	// 是否点赞
	private void isLike(int tag, ImageView iv) {
		Drawable d;
		if (tag == 0) {
			d = context.getResources().getDrawable(R.drawable.icon_like_nrom);
		} else {
			d = context.getResources()
					.getDrawable(R.drawable.icon_like_pressed);
		}
		iv.setImageDrawable(d);
		iv.setTag(tag);
	}

	// 回复评论显示
	private void showReply(Hodler hodler, final int position,
			final long t_sid, List<Reply> reply) {
		// Makes the container hold exactly one TextView per reply by reusing its children. With 2
		// children and 5 replies, ch is -3 and three TextViews are added. With 5 children and 2
		// replies, ch is 3 and the children at 4, 3 and 2 are removed, last first, so each index
		// stays valid.
		int chidSize = hodler.fc_comment_layout.getChildCount();// view 子view的个数
		int size = reply.size();// 数据个数
		int ch = chidSize - size;
		if (ch < 0) {
			int l = Math.abs(ch);
			for (int i = 0; i < l; i++) {
				TextView t = new TextView(context);
				t.setTextSize(14);
				t.setPadding(5, 8, 5, 8);
				hodler.fc_comment_layout.addView(t);
			}
		}
		if (ch > 0) {
			for (int j = 1; j <= ch; j++) {
				hodler.fc_comment_layout.removeViewAt(chidSize - j);// 移除多余的
			}
		}
		for (int i = 0; i < size; i++) {
			final Reply r = reply.get(i);
			final int p = i;
			// Records the post's row index on the reply; setReply later uses it to find the post.
			r.setPosition(position);
			TextView tv = (TextView) hodler.fc_comment_layout.getChildAt(i);

			// A comment on the theme itself names no one replied to: "name:content".
			String to = r.getP_name() == null || r.getP_name().length() == 0 ? "" : " 回复 " + r.getP_name();
			SpannableStringBuilder sb = imageUtil.handler(tv, r.getS_name() + to + ":" + r.getContent());

			tv.setText(sb);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onFriendsc != null) {
						onFriendsc.onReplyComment(r);
					}

				}
			});
			tv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (onFriendsc != null) {
						// Passes the post's id, the reply sender's id, the post's row and the
						// reply's index; returning true consumes the long press so no click also
						// fires.
						onFriendsc.onLongClick(t_sid, r.getS_id(),
								position, p);
					}
					return true;
				}
			});
		}
	}

	// 显示图片
	@SuppressLint("UseSparseArrays")
	private void pictrueShow(Hodler hodler, final String[] ps) {

		// Fits the grid to one ImageView per path in the same way as showReply. The square size
		// from getParams is applied again on reused children, because the previous post may have
		// had a different picture count and so a different size.
		int chidSize = hodler.imageview_layout.getChildCount();// view 子view的个数
		int size = ps.length;// 数据个数

		LinearLayout.LayoutParams mParams = getParams(size);

		int ch = chidSize - size;
		if (ch < 0) {
			int l = Math.abs(ch);
			for (int i = 0; i < l; i++) {
				ImageView iv = new ImageView(context);
				iv.setLayoutParams(mParams);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				hodler.imageview_layout.addView(iv);
			}
		}
		if (ch > 0) {
			for (int j = 1; j <= ch; j++) {
				hodler.imageview_layout.removeViewAt(chidSize - j);// 移除多余的
			}
		}
		// Every picture's click listener shares this one map; a tap sends the whole map and the
		// tapped index to AlbumActivity, and HashMap being Serializable lets it travel as an
		// Intent extra.
		final Map<Integer, Album> picList = new HashMap<Integer, Album>();
		for (int i = 0; i < size; i++) {
			final int position = i;
			ImageView iv = (ImageView) hodler.imageview_layout.getChildAt(i);
			iv.setLayoutParams(mParams);
			iv.setTag(ps[i]);
			setImage(iv, ps[i]);
			Album a = new Album();
			a.setFilepath(ps[i]);
			a.setIndex(i);
			a.setType("web");
			picList.put(i, a);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View vi) {
					Intent in = new Intent();
					in.putExtra("position", position);
					in.putExtra("pictrue", (Serializable) picList);
					in.setClass(context, AlbumActivity.class);
					context.startActivity(in);
				}
			});
		}

	}

	// 显示视屏
	private void videoShow(Hodler hodler, final String[] ps) {
		// Only the first path is used, and an empty array throws; the thumbnail URL comes from
		// SystemUtil.getVideoImageUrl with the "_1" argument.
		String uri = SystemUtil.getVideoImageUrl(ps[0], "_1");
		ImageLoader.getInstance().displayImage(uri, hodler.fc_surfaceView,
				options, new AnimateFirstDisplayListener());
		hodler.fc_Video_paly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent in = new Intent();
				in.putExtra("data", ps[0]);
				in.setClass(context, VidePlayerActivity.class);
				context.startActivity(in);
			}
		});

	}

	/**
	 * A single picture uses the fc_img_height_2 dimension as both width and height; any other
	 * count, including 0, uses fc_img_height.
	 */
	private LinearLayout.LayoutParams getParams(int size) {
		LinearLayout.LayoutParams mParams;
		switch (size) {
		case 1:
			int h2 = context.getResources().getDimensionPixelSize(
					R.dimen.fc_img_height_2);
			mParams = new LinearLayout.LayoutParams(h2, h2);
			break;
		default:
			int h = context.getResources().getDimensionPixelSize(
					R.dimen.fc_img_height);
			mParams = new LinearLayout.LayoutParams(h, h);
			break;
		}
		return mParams;
	}

	// 设置图片
	private void setImage(ImageView iv, String path) {
		// SystemUtil.getImageUrl turns the stored path into the URL that ImageLoader loads.
		String paths = SystemUtil.getImageUrl(path);
		ImageLoader.getInstance().displayImage(paths, iv, options,
				new AnimateFirstDisplayListener());
	}

	/**
	 * Holds a row's child views; it is stored as the row's tag at inflation, so recycled rows skip
	 * findViewById.
	 */
	private static class Hodler {
		ImageView face_icon;
		TextView nickname_tv;
		TextView content_tv;
		ImageView friendsc_comment_btn;
		ImageView friendsc_like_btn;
		TextView friendsc_time_tv;
		TextView friendsc_delete_tv;
		TextView friendsc_likecount_tv;
		FlowLayout imageview_layout;
		LinearLayout fc_comment_layout;
		ImageView fc_surfaceView;
		ImageView fc_Video_paly;
		RelativeLayout fc_sufaceView_layout;
	}
}
