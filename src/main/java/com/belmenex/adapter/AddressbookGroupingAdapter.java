/*
 * Binds a list of AddressGroup entries to rows that show each group's name and, for a group whose
 * name matches the current selection, a check icon. Callers choose the selection with setGrouping
 * and replace the list with setData. Only setData triggers a redraw.
 */
package com.belmenex.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmenex.bean.AddressGroup;
import com.welrevel.jnwn.liuyihui.R;

import java.util.ArrayList;
import java.util.List;

public class AddressbookGroupingAdapter extends BaseAdapter {
	private Context context;
	private List<AddressGroup> data;
	private String TAG = "AddressbookGroupingAdapter";
	/**
	 * Selected group name; when it is null or empty, getView skips the check-icon update entirely.
	 */
	private String gname = "";

	public AddressbookGroupingAdapter(Context context) {
		this.context = context;
		data = new ArrayList<AddressGroup>();
	}

	public AddressbookGroupingAdapter(Context context, List<AddressGroup> data) {
		this.context = context;
		this.data = data;
	}

	/**
	 * Only stores the name, and rows read it on their next bind, so call setData or
	 * notifyDataSetChanged afterwards to see the change.
	 */
	public void setGrouping(String gname) {
		this.gname = gname;
	}

	public void setData(List<AddressGroup> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int arg0) {
		return data.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		final AddressGroup ag = data.get(position);
		// A row is inflated only when no recycled view is offered, and its two child views are
		// cached in a ViewHolder tag so reused rows skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.addressbook_grouping_listitem, parent, false);
			holder = new ViewHolder();
			holder.ad_grouping = (TextView) convertView
					.findViewById(R.id.abGrouping_tv);
			holder.ad_choose = (ImageView) convertView
					.findViewById(R.id.abGrouping_choose_iv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// With no selected name the icon keeps the visibility it already had; otherwise
		// TextUtils.equals, which accepts null names, shows the icon on every row whose group name
		// equals the selection and hides it elsewhere.
		if (gname != null && gname.length() > 0) {
			if (TextUtils.equals(gname, ag.getGroupname())) {
				holder.ad_choose.setVisibility(View.VISIBLE);
			} else {
				holder.ad_choose.setVisibility(View.GONE);
			}
		}

		Log.d(TAG, "分组Id ："+ag.getGroupid());
		holder.ad_grouping.setText(ag.getGroupname());

		return convertView;
	}

	private static class ViewHolder {
		ImageView ad_choose;
		TextView ad_grouping;

	}

}
