/*
 * Binds a list of Friends entries to rows showing a face image, a name and content text. When
 * getIsagrees is 1 the row shows the friends_agrees label. Otherwise it shows a button that opens
 * FriendsGroupActivity with that entry's id. setAdapter and setList both replace the list, and
 * remove and removeAll shrink it; each of these is followed by notifyDataSetChanged.
 */
package com.belmenex.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmenex.activity.friend.FriendsGroupActivity;
import com.belmenex.bean.Friends;
import com.belmenex.util.ImageCache;
import com.belmenex.util.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.welrevel.jnwn.liuyihui.R;

import java.util.ArrayList;
import java.util.List;

public class FriendsAdapter extends BaseAdapter {
	private Context context = null;
	/**
	 * Starts empty so getCount returns 0 before any data is set.
	 */
	private List<Friends> frienslist = new ArrayList<Friends>();
	private DisplayImageOptions options ;
	
	public FriendsAdapter(Context context) {
		this.context = context;
		options =ImageCache.getOptions();
	}

	/**
	 * Keeps the given list itself, so remove also changes the caller's list.
	 */
	public FriendsAdapter(Context context, List<Friends> frienslist) {
		this.context = context;
		options =ImageCache.getOptions();
		this.frienslist = frienslist;
	}

	public void setAdapter(List<Friends> fList) {
		this.frienslist = fList;
		notifyDataSetChanged();
	}

	public void setList(List<Friends> fList) {
		this.frienslist = fList;
		notifyDataSetChanged();
	}

	/**
	 * Throws IndexOutOfBoundsException for a position outside the list.
	 */
	public void remove(int position) {
		frienslist.remove(position);
		notifyDataSetChanged();
	}

	public void removeAll() {
		frienslist = new ArrayList<Friends>();
		notifyDataSetChanged();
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
		final Friends friends =frienslist.get(position);
		ViewHolder holder=null;
		if(convertView==null){
			// Inflating against parent without attaching lets the row take the layout params meant
			// for a list child.
			convertView =LayoutInflater.from(context).inflate(R.layout.friends_list_item, parent,false);
			holder =new ViewHolder();
			holder.friends_icon =(ImageView) convertView.findViewById(R.id.friends_icon);
			holder.friends_title =(TextView) convertView.findViewById(R.id.friends_title);
			holder.friends_agrees =(TextView) convertView.findViewById(R.id.friends_agrees);
			holder.friends_btn =(Button) convertView.findViewById(R.id.friends_abtn);
			holder.friends_conten =(TextView) convertView.findViewById(R.id.friends_content);
			convertView.setTag(holder);
		}else{
			holder =(ViewHolder) convertView.getTag();
		}			
		holder.friends_title.setText(friends.getP_name());
		holder.friends_conten.setText(friends.getContent());
		// Both views are set on every bind because a recycled row keeps the visibility left by its
		// previous entry.
		if(friends.getIsagrees()==1){
			holder.friends_btn.setVisibility(View.GONE);
			holder.friends_agrees.setVisibility(View.VISIBLE);
		}else{
			holder.friends_agrees.setVisibility(View.GONE);
			holder.friends_btn.setVisibility(View.VISIBLE);
		}	
		// Replaced on each bind so the button opens the entry now shown, not the one the row was
		// created for.
		holder.friends_btn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View view) {
				Intent in =new Intent();
				in.putExtra("id", friends.getId());
				in.setClass(context, FriendsGroupActivity.class);
				context.startActivity(in);
			}
		});
		ImageUtil.setFace(holder.friends_icon, friends.getFace(), options);
		return convertView;
	}

	private static class ViewHolder {
		ImageView friends_icon;
		TextView friends_title, friends_agrees,friends_conten;
		Button   friends_btn;
	}

}
