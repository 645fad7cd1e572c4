/*
 * Lists Friends entries, each row showing getP_name as the title, the content, the avatar, and
 * either an action button or a label chosen by getIsagrees. The list is held by reference and is
 * replaced or edited through the setters, each followed by notifyDataSetChanged. Button taps go to
 * the onGroupInviteListener set by setListener, and with none set they do nothing.
 */
package com.belmenex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmenex.bean.Friends;
import com.belmenex.util.ImageCache;
import com.belmenex.util.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.welrevel.jnwn.liuyihui.R;

import java.util.ArrayList;
import java.util.List;

public class GroupInviteAdapter extends BaseAdapter {

	private Context context = null;
	private List<Friends> frienslist;
	private DisplayImageOptions options;
	private onGroupInviteListener onGroupInvite;

	public GroupInviteAdapter(Context context) {
		super();
		this.context = context;
		frienslist = new ArrayList<Friends>();
		options = ImageCache.getOptions();
	}

	/**
	 * Keeps the given list by reference without copying it; a null list makes getCount throw.
	 */
	public GroupInviteAdapter(Context context, List<Friends> data) {
		super();
		this.context = context;
		options = ImageCache.getOptions();
		this.frienslist = data;
	}
	
	/**
	 * Does the same as setData: it swaps in the list by reference and redraws.
	 */
	public void setAdapter(List<Friends> data){
		this.frienslist=data;
		notifyDataSetChanged();
	}

	public void setData(List<Friends> data) {
		this.frienslist = data;
		notifyDataSetChanged();
	}
	
	/**
	 * An index outside the list throws from List.remove before the redraw.
	 */
	public void remove(int position){
		this.frienslist.remove(position);
		notifyDataSetChanged();
	}
	
	/**
	 * Assigns a new empty list instead of clearing the current one, leaving any list the caller
	 * handed in earlier unchanged.
	 */
	public void removeAll(){
		this.frienslist = new ArrayList<Friends>();
		notifyDataSetChanged();
	}

	public void setListener(onGroupInviteListener onGroupInvite) {
		this.onGroupInvite = onGroupInvite;
	}

	@Override
	public int getCount() {
		return frienslist.size();
	}

	@Override
	public Object getItem(int position) {
		return frienslist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final Friends friends = frienslist.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.friends_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.friends_icon = (ImageView) convertView
					.findViewById(R.id.friends_icon);
			viewHolder.friends_title = (TextView) convertView
					.findViewById(R.id.friends_title);
			viewHolder.friends_agrees = (TextView) convertView
					.findViewById(R.id.friends_agrees);
			viewHolder.friends_btn = (Button) convertView
					.findViewById(R.id.friends_abtn);
			viewHolder.friends_conten = (TextView) convertView
					.findViewById(R.id.friends_content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.friends_title.setText(friends.getP_name());
		viewHolder.friends_conten.setText(friends.getContent());

		// A getIsagrees of 1 shows the label and hides the button; any other value does the
		// reverse. Both views are set every time because rows are recycled.
		if (friends.getIsagrees() == 1) {
			viewHolder.friends_btn.setVisibility(View.GONE);
			viewHolder.friends_agrees.setVisibility(View.VISIBLE);
		} else {
			viewHolder.friends_agrees.setVisibility(View.GONE);
			viewHolder.friends_btn.setVisibility(View.VISIBLE);
		}

		// A fresh listener on each bind captures this row's Friends object, replacing the one a
		// recycled row still carried.
		viewHolder.friends_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (onGroupInvite != null) {
					onGroupInvite.onGroupInvite(friends);
				}
			}
		});
		// The avatar is loaded last, through ImageUtil.setFace with the options from ImageCache.
		ImageUtil.setFace(viewHolder.friends_icon, friends.getFace(), options);
		return convertView;
	}

	private static class ViewHolder {
		ImageView friends_icon;
		TextView friends_title;
		TextView friends_conten;
		TextView friends_agrees;
		Button friends_btn;
	}

	/**
	 * Receives the Friends entry whose action button was tapped.
	 */
	public interface onGroupInviteListener {
		public void onGroupInvite(Friends friends);
	}
}
