/*
 * Lists the locally stored groups, one TextView row each, showing the group's face image and name.
 * The constructor reads the groups from Sqlite2. When none are stored, it starts ReceiverService
 * with the groups update action, at most once per adapter instance. reloadData rereads the
 * database and sends WHAT_GROUP_UPDATE to the activity's handler so the list can be redrawn. A
 * failed read is logged and leaves source as it was, which is still null if the first load fails.
 */
package com.belmenex.addressbook.component;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belmenex.addressbook.GroupActivity;
import com.belmenex.addressbook.entity.Groups;
import com.belmenex.db.Sqlite2;
import com.belmenex.service.ReceiverService;
import com.belmenex.util.ImageUtil;
import com.welrevel.jnwn.liuyihui.R;

import java.util.List;

public class GroupsListAdapter extends BaseAdapter {
	private final static String TAG="children-GroupsListAdapter";
	private GroupActivity context;
	private List<Groups> source;
	/** 本界面已自动发起过一次更新 (服务器也没有群时不再反复更新) */
	private boolean updateStarted;
	public GroupsListAdapter(GroupActivity context){
		this.context=context;
		loadData();
	}
	private void loadData(){
		try {
			Sqlite2 sqlite=new Sqlite2(context, false);
			source=sqlite.getGroups();
			// When no groups are stored, ReceiverService is started once with the groups update
			// action; the list stays empty until reloadData runs.
			if(source.size()<=0 && !updateStarted){
				updateStarted=true;
				Intent intent=new Intent(context, ReceiverService.class).setAction("com.belmenex.intent.ACTION_GROUPS_UPDATE");
				context.startService(intent);
			}
		} catch (Exception e) {
			Log.e(TAG, "群组加载数据失败", e);
		}
	}
	public Groups getData(int position){
		return this.source.get(position);
	}
	public void reloadData(){
		loadData();
		// The message is sent even when loadData caught an exception, so the activity redraws with
		// whatever source still holds.
		context.getHanlder().sendEmptyMessage(GroupActivity.GroupsHandler.WHAT_GROUP_UPDATE);
	}
	@Override
	public int getCount() {
		return source!=null?source.size():0;
	}

	@Override
	public Object getItem(int position) {
		return source.get(position);
	}

	@Override
	public long getItemId(int position) {
		return source.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv=null;
		Groups g=source.get(position);
		if(convertView!=null)
			tv=(TextView) convertView;
		else{
			tv=new TextView(context);
			// Rows fill the width, and their height comes from the adb_groups_height dimension.
			ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
						context.getResources().getDimensionPixelSize(R.dimen.adb_groups_height));
			tv.setLayoutParams(params);
			tv.setPadding(20, 0, 0, 0);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setCompoundDrawablePadding(20);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
			tv.setBackgroundResource(android.R.color.white);
		}
		// The icon is square, with its edge taken from the adb_groups_img_wh dimension.
		int wh=context.getResources().getDimensionPixelSize(R.dimen.adb_groups_img_wh);
		Bitmap bitmap=ImageUtil.displayLoadImage(context,g.getFace(), wh, wh);
		Drawable drawable=new BitmapDrawable(context.getResources(), bitmap);
		// Explicit bounds are needed because setCompoundDrawables draws the drawable at exactly
		// these bounds.
		drawable.setBounds(0, 0, wh, wh);
		tv.setCompoundDrawables(drawable, null,null, null);
		// The dimension-based padding replaces the 20 px set when the row was created, on every
		// call.
		tv.setCompoundDrawablePadding(context.getResources().getDimensionPixelSize(R.dimen.adb_img_padding));
		tv.setText(g.getName());
		return tv;
	}
	@Override
	public boolean isEmpty() {
		// Only a null source counts as empty; a loaded but empty list does not.
		return source==null;
	}
	@Override
	public boolean hasStableIds() {
		return true;
	}

}
