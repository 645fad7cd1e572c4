/*
 * Backs an expandable list of contact groups where every contact has a checkbox, so several
 * contacts can be chosen. The constructor loads groups and contacts through reLoadData. The
 * checked array holds one boolean row per group, sized to that group's contacts. cParam holds the
 * chosen AddressBook objects in the order they were ticked. The checkbox listener in getChildView
 * keeps checked and cParam in step, and getChoose turns cParam into a comma-separated id string.
 * The rows of checked stay null until the background load finishes, which is also when the
 * activity's handler is told to refresh.
 */
package com.belmenex.addressbook.component;

import android.graphics.drawable.Drawable;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belmenex.addressbook.FriendsSelectActivity;
import com.belmenex.addressbook.entity.AddressBook;
import com.belmenex.addressbook.entity.AddressBookGroup;
import com.belmenex.db.Sqlite2;
import com.belmenex.util.ImageUtil;
import com.belmenex.view.CircleImageView;
import com.welrevel.jnwn.liuyihui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FriendsSelectAdapter extends BaseExpandableListAdapter {
	private final static String TAG="children-firendsAdapter";
	private FriendsSelectActivity activity;
	private List<AddressBookGroup> sources;
	/**
	 * Indexed as [group position][child position]. initChecked replaces each row, which resets
	 * every entry to false.
	 */
	private boolean checked[][];
	/**
	 * Chosen contacts in tick order; getChoose reads its ids from here.
	 */
	private List<AddressBook> cParam=new ArrayList<AddressBook>();
	/**
	 * Avatar edge in pixels from the adb_face dimension, used for both width and height.
	 */
	private int wh;
	public FriendsSelectAdapter(FriendsSelectActivity activity){
		this.activity=activity;
		wh=activity.getResources().getDimensionPixelSize(R.dimen.adb_face);
		reLoadData();
	}
	public AddressBook getData(int gposition,int position){
		return this.sources.get(gposition).getAddressBooks().get(position);
	}
	/**
	 * Needs the group's row to have been created by initChecked.
	 */
	public boolean getChecked(int gposition,int position){
		Boolean result=checked[gposition][position];
		return result==null?false:result;
	}
	/**
	 * Gives each group a fresh all-false row sized to its current contact count. cParam is not
	 * touched here.
	 */
	private void initChecked(){
		for(int i=0;i<sources.size();i++){
			boolean data[]=new boolean[sources.get(i).getAddressBooks().size()];
			checked[i]=data;
		}
	}
	public String getChoose(){
		StringBuilder result=new StringBuilder();
		if(cParam.size()>0){
			for(AddressBook ab:cParam){
				result.append(ab.getId()).append("," );
			}
			// Each id is followed by a comma, and this strips the last one: ids 3 and 7 give
			// "3,7". With nothing chosen the method returns null, not an empty string.
			result.deleteCharAt(result.length()-1);
			return result.toString();
		}else
			return null;
	}
	/**
	 * Groups are read right away; contacts are read on a background thread, which closes the
	 * database in finally. The UI thread then fills the groups, sizes checked and sends message 1
	 * to the activity handler.
	 */
	public void reLoadData() {
		// This single Sqlite2 instance serves both reads; the worker thread closes it in finally.
		final Sqlite2 sqlite=new Sqlite2(activity, false);
		sources=sqlite.getAddressBookGroup();
		// Only the outer dimension is sized now, from the group count; the rows come later from
		// initChecked.
		this.checked=new boolean[this.sources.size()][];
		// load the contacts in the background; the UI thread sorts them into their groups
		new Thread(){
			@Override
			public void run(){
				try {
					final List<AddressBook> addressBooks=sqlite.getAddressBook();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								// Keying by group id lets each contact find its group through
								// getGroupid.
								Map<Long, AddressBookGroup> map=new TreeMap<Long, AddressBookGroup>();
								for(AddressBookGroup abg:sources){
									map.put(abg.getId(), abg);
								}
								for(AddressBook ab:addressBooks){
									map.get(ab.getGroupid()).addAddressBook(ab);
								}
								// Runs after every contact has been added, so each row's length
								// matches its group's final size.
								initChecked();
								// A fresh Message with only what set tells the activity that the
								// data is ready to show.
								Message msg=new Message();
								msg.what=FriendsSelectActivity.FSHandler.WHAT_FRIENDS_FLAUSH;
								activity.getHandler().sendMessage(msg);
							} catch (Exception e) {
								Log.e(TAG, "加载通讯录数据失败", e);
							}
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "加载通讯录数据失败", e);
				}finally{
					sqlite.close();
				}
				
			}
		}.start();
	}
	@Override
	public boolean isEmpty() {
		return sources==null||sources.size()==0;
	}
	
	
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return sources.get(groupPosition).getAddressBooks().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return sources.get(groupPosition).getAddressBooks().get(childPosition).getId();
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=View.inflate(activity, R.layout.addressbook_item3, null);
		}
		final AddressBook adb=sources.get(groupPosition).getAddressBooks().get(childPosition);
		CheckBox cb=(CheckBox) convertView.findViewById(R.id.adb_item3_cb);
		Log.d(TAG, checked+"xxxxxxxxxxxxxxxxxxxxxxxx"+cb+"  "+convertView);
		// The old listener is cleared first so that restoring a recycled row's state does not fire
		// the previous row's listener, which would add or remove the wrong contact.
		cb.setOnCheckedChangeListener(null);
		cb.setChecked(getChecked(groupPosition, childPosition));
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					cParam.add(adb);
					checked[groupPosition][childPosition]=true;
				}else{
					// List.remove drops only the first entry equal to this contact.
					cParam.remove(adb);
					checked[groupPosition][childPosition]=false;
				}
			}
		});
		CircleImageView civ=(CircleImageView) convertView.findViewById(R.id.adb_item3_img);
		// Only faces above 0 are loaded; otherwise the default picture is shown, also in a
		// recycled row.
		if(adb.getFace()>0){
		  civ.setImageBitmap(ImageUtil.displayLoadImage_noCircle(activity, adb.getFace(), wh, wh));
		}else{
		  civ.setImageResource(R.drawable.ic_launcher);
		}
		TextView tv1=(TextView) convertView.findViewById(R.id.adb_item3_tv1);
		tv1.setText(adb.getNickName());
		TextView tv2=(TextView) convertView.findViewById(R.id.adb_item3_tv2);
		tv2.setText(adb.getContent());
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The child count comes from getAddressBookSize, not from the size of the list that
		// getChild indexes.
		return sources.get(groupPosition).getAddressBookSize();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return sources.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return sources!=null?sources.size():0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return sources.get(groupPosition).getId();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		AddressBookGroup adbg=sources.get(groupPosition);
		if(convertView==null){
			convertView=View.inflate(activity, R.layout.addressbook_item1, null);
		}
		TextView tv=(TextView) convertView.findViewById(R.id.adb_group_item);
		tv.setText(adbg.getName());
		Drawable draw=null;
		// The arrow points down for an expanded group and right for a collapsed one.
		if(isExpanded)
			draw=activity.getResources().getDrawable(R.drawable.arrow_down);
		else
			draw=activity.getResources().getDrawable(R.drawable.arrow_right);
		// Bounds are set to the drawable's minimum size because setCompoundDrawables does not size
		// it.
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
