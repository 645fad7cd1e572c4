/*
 * Shows a list of groups, each row with the group's name and an icon loaded by ImageLoader with
 * the options passed to the constructor. Rows are recycled through a view holder kept in the row's
 * tag, and setAdapter swaps in a new list by reference and notifies the list view.
 */
package com.belmenex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmenex.bean.Group;
import com.belmenex.listener.AnimateFirstDisplayListener;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welrevel.jnwn.liuyihui.R;

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter extends BaseAdapter {

	private Context context = null;
	private List<Group> groupAd;
	private DisplayImageOptions options;

	/**
	 * Starts with an empty list, so getCount is 0 until setAdapter supplies groups.
	 */
	public GroupAdapter(Context context, DisplayImageOptions options) {
		super();
		this.context = context;
		this.options = options;
		groupAd = new ArrayList<Group>();
	}

	/**
	 * Keeps the given list by reference; a null list makes getCount throw.
	 */
	public GroupAdapter(Context context, DisplayImageOptions options,
			List<Group> data) {
		super();
		this.context = context;
		this.groupAd = data;
		this.options = options;
	}

	public void setAdapter(List<Group> data) {
		this.groupAd = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return groupAd.size();
	}

	@Override
	public Object getItem(int index) {
		return groupAd.get(index);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		Group group = groupAd.get(position);

		// The holder is created once per inflated row and stored as its tag, so recycled rows
		// reuse the found views.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.group_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.face_icon = (ImageView) convertView
					.findViewById(R.id.face_icon);
			viewHolder.group_name = (TextView) convertView
					.findViewById(R.id.group_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Only the name comes from the group; every row loads the same constant image as its icon.
		viewHolder.group_name.setText(group.name);
		String group_icon = "https://img.alicdn.com/tps/TB1sXGYIFXXXXc5XpXXXXXXXXXX.jpg";
		ImageLoader.getInstance().displayImage(group_icon,
				viewHolder.face_icon, options, new AnimateFirstDisplayListener());
		return convertView;
	}

	private static class ViewHolder {
		ImageView face_icon;
		TextView group_name;
	}
}
