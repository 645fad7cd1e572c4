/*
 * Lists the members of a chat group with one TextView per row built in code: the face bitmap
 * becomes a left compound drawable of adb_groups_img_wh square and the nickname is the text.
 * setData swaps the list and refreshes; until it is called the count is 0. Row ids are user ids,
 * and hasStableIds reports them as stable.
 */
package com.belmenex.addressbook.component;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmenex.addressbook.GroupUserListActivity;
import com.belmenex.addressbook.entity.GroupsUser;
import com.belmenex.util.ImageUtil;
import com.welrevel.jnwn.liuyihui.R;

import java.util.List;

/**
 * 群成员列表: each row is a TextView with the member's face on the left and the nickname.
 */
public class GroupUserListAdapter extends BaseAdapter {
	private GroupUserListActivity activity;
	private List<GroupsUser> source;

	public GroupUserListAdapter(GroupUserListActivity activity) {
		this.activity = activity;
	}

	public void setData(List<GroupsUser> source) {
		this.source = source;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list can be shown before setData.
		return source != null ? source.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return source.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The member's user id is the row id, so user ids must be unique within the list for the
		// stable ids to hold.
		return source.get(position).getUserid();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = null;
		GroupsUser gu = source.get(position);
		// Every row comes from the branch below, so any recycled view is a TextView.
		if (convertView != null) {
			tv = (TextView) convertView;
		} else {
			// Full width, a fixed height from adb_groups_height, one line, text centred vertically
			// at 18sp.
			tv = new TextView(activity);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, activity.getResources()
							.getDimensionPixelSize(R.dimen.adb_groups_height));
			tv.setLayoutParams(params);
			tv.setSingleLine(true);
			tv.setPadding(20, 0, 10, 0);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		}
		int wh = activity.getResources().getDimensionPixelSize(R.dimen.adb_groups_img_wh);
		// The face is drawn once it is cached; until then the app icon stands in.
		Bitmap bitmap = ImageUtil.displayLoadImage(activity, gu.getFace(), wh, wh);
		Drawable drawable = null;
		if (bitmap != null) {
			drawable = new BitmapDrawable(activity.getResources(), bitmap);
		} else {
			drawable = activity.getResources().getDrawable(R.drawable.ic_launcher);
		}
		// setCompoundDrawables draws with the bounds as set, so both the face and the fallback
		// icon need explicit bounds here.
		drawable.setBounds(0, 0, wh, wh);
		tv.setCompoundDrawables(drawable, null, null, null);
		tv.setCompoundDrawablePadding(activity.getResources()
				.getDimensionPixelSize(R.dimen.adb_img_padding));
		tv.setText(gu.getNickname());
		return tv;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
