/*
 * Expandable list adapter whose groups are AddressBookGroup rows and whose children are each
 * group's AddressBook entries. reLoadData reads the groups from Sqlite2 on the calling thread.
 * When groups exist, it loads the entries on a worker thread, attaches each entry to its group by
 * group id and sends WHAT_FIRENDS_FLUSH to the activity's handler. When there are none, it asks
 * ReceiverService once for an address-book update and leaves the adapter empty. The view methods
 * index straight into sources, so positions must match the list that reLoadData last assigned.
 */
package com.belmenex.addressbook;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.belmenex.addressbook.entity.AddressBook;
import com.belmenex.addressbook.entity.AddressBookGroup;
import com.belmenex.db.Sqlite2;
import com.belmenex.service.ReceiverService;
import com.belmenex.util.ImageUtil;
import com.belmenex.view.CircleImageView;
import com.welrevel.jnwn.liuyihui.R;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirendsListViewAdapter extends BaseExpandableListAdapter {
	private static final String TAG="children-firendsAdapter";
	private List<AddressBookGroup> sources;
	private AddressBookActivity activity;
	/** 本界面已自动发起过一次更新 (服务器也没有分组时不再反复更新) */
	private boolean updateStarted;

	public FirendsListViewAdapter(AddressBookActivity activity) {
		this.activity = activity;
		reLoadData();
	}
	
	/**
	 * 获取数据
	 * @param gposition 群组坐标
	 * @param position 名录坐标
	 */
	public AddressBook getData(int gposition,int position){
		return sources.get(gposition).getAddressBooks().get(position);
	}
	
	public void reLoadData(){
		final Sqlite2 sqlite = new Sqlite2(activity, false);
		sources=sqlite.getAddressBookGroup();
		// No groups stored means the service is asked to update the address book once, and the
		// adapter stays empty.
		if(sources.size()==0){// 无数据 发动更新操作
			// Later reloads that still find no groups return without asking the service again.
			if(updateStarted) return;
			updateStarted=true;
			Intent intent = new Intent(activity, ReceiverService.class)
				.setAction("com.belmenex.intent.ACTION_ADDRESSBOOK_UPDATE");
			activity.startService(intent);
		} else {
			// 开启线程读取
			new Thread(){
				@Override
				public void run() {
					try{
						List<AddressBook> abs = sqlite.getAddressBook();
						// Map from group id to group, used to find each entry's owner.
						Map<Long,AddressBookGroup> map = new TreeMap<Long,AddressBookGroup>();
						for(AddressBookGroup abg : sources){
							map.put(abg.getId(), abg);
						}
						for(AddressBook ab : abs){
							// An entry whose group id has no stored group makes get return null;
							// the exception lands in the catch below, so no flush message is sent.
							map.get(ab.getGroupid()).addAddressBook(ab);
						}
						Message msg=new Message();
						msg.what=AddressBookActivity.ABHandler.WHAT_FIRENDS_FLUSH;
						// The message is sent only after every entry has been attached.
						activity.getHandler().sendMessage(msg);
					}catch(Exception ex){
						Log.e(TAG, "加载通讯录数据失败", ex);
					}finally{
						// The database is closed on the worker thread once reading ends, whether
						// or not it succeeded.
						sqlite.close();
					}
				}
			}.start();
		}
	}

	public boolean isEmpty() {
		return sources == null || sources.size() == 0;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return sources.get(groupPosition).getAddressBooks().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids come from the stored entries and groups, which is what hasStableIds relies on.
		return sources.get(groupPosition).getAddressBooks().get(childPosition).getId();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(activity, R.layout.addressbook_item2,
					null);
		}
		// Tags the row under group_manager, 2 for entry rows and 1 for group rows, so other code
		// can tell the two kinds apart.
		convertView.setTag(R.id.group_manager, 2);
		AddressBook adb = sources.get(groupPosition).getAddressBooks().get(childPosition);
		CircleImageView civ = (CircleImageView)convertView.findViewById(R.id.adb_item2_img);
		// The face image is loaded only for a positive face value, sized to the adb_face
		// dimension.
		if(adb.getFace()>0){
			int wh=activity.getResources().getDimensionPixelSize(R.dimen.adb_face);
			civ.setImageBitmap(ImageUtil
					.displayLoadImage_noCircle(activity,
							adb.getFace(), wh,wh));
		}
		TextView tv1 = (TextView) convertView.findViewById(R.id.adb_item2_tv1);
		tv1.setText(adb.getNickName());
		TextView tv2 = (TextView) convertView.findViewById(R.id.adb_item2_tv2);
		tv2.setText(adb.getContent());
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return sources.get(groupPosition).getAddressBookSize();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return sources.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		// A null list counts as no groups.
		return sources != null ? sources.size() : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return sources.get(groupPosition).getId();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		AddressBookGroup adbg=sources.get(groupPosition);
		if (convertView == null) {
			convertView = View.inflate(activity, R.layout.addressbook_item1,
					null);
		}
		convertView.setTag(R.id.group_manager, 1);
		TextView tv = (TextView) convertView
				.findViewById(R.id.adb_group_item);
		tv.setText(adbg.getName());
		Drawable draw=null;
		// Down arrow for an expanded group, right arrow for a collapsed one.
		if (isExpanded) {
			draw = activity.getResources().getDrawable(R.drawable.arrow_down);
		} else {
			draw = activity.getResources().getDrawable(R.drawable.arrow_right);
		}
		// setCompoundDrawables draws using the drawable's own bounds, so they are set to its
		// minimum size first.
		draw.setBounds(0, 0, draw.getMinimumWidth(), draw.getMinimumHeight());
		tv.setCompoundDrawables(draw, null, null, null);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
