/*
 * Feeds the login page's account drop-down from a caller-supplied list of User objects, showing
 * each one's phone number in a row inflated from login_list_item. The list is kept by reference,
 * so after changing it the caller has to call notifyDataSetChanged for the drop-down to follow.
 */
package com.belmenex.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmenex.bean.User;
import com.welrevel.jnwn.liuyihui.R;

import java.util.List;

/**
 * 登录页下拉框: 本地保存过的账号(手机号)
 */
public class LoginAdapter extends BaseAdapter {
	private Activity activity;
	private List<User> data;

	public LoginAdapter(Activity activity, List<User> data) {
		this.activity = activity;
		this.data = data;
	}

	@Override
	public int getCount() {
		// The list must not be null; a null list throws here.
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Inflate and look up the TextView only when no recycled row is given; the Holder kept in
		// the tag saves findViewById on reuse.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.login_list_item, parent, false);
			holder = new Holder();
			holder.name = (TextView) convertView.findViewById(R.id.login_name);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// 选中后填入的也是手机号
		holder.name.setText(data.get(position).getPhone());
		return convertView;
	}

	private static class Holder {
		TextView name;
	}
}
