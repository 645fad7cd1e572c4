/*
 * Shows a list of AttentionFans entries, each row with an avatar loaded through the shared
 * ImageCache options, a name line and a content line. The list can be replaced with setData or
 * setAapater, extended in place with appendTo, or shortened by position with changeAtttionFans.
 * Every one of these except setAapater ends with refresh, which redraws the list.
 */
package com.belmenex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmenex.bean.AttentionFans;
import com.belmenex.util.ImageCache;
import com.belmenex.util.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.welrevel.jnwn.liuyihui.R;

import java.util.ArrayList;
import java.util.List;

public class AttentionFansAdapter extends BaseAdapter {
	private Context context;
	private List<AttentionFans> data;
	private DisplayImageOptions options;
	/**
	 * Replaces the list without notifying the view, so the caller must call refresh before the
	 * rows update.
	 */
	public void setAapater(List<AttentionFans> data){
		this.data=data;
	}
	public AttentionFansAdapter(Context context) {
		this.context = context;
		data = new ArrayList<AttentionFans>();
		options = ImageCache.getOptions();
	}

	public AttentionFansAdapter(Context context, List<AttentionFans> data) {
		this.context = context;
		this.data = data;
		options = ImageCache.getOptions();
	}

	public void setData(List<AttentionFans> data) {
		this.data = data;
		refresh();
	}

	/**
	 * Adds into the current list object, so that list must be mutable. When it came from the
	 * second constructor or from setData, the caller's own list grows too.
	 */
	public void appendTo(List<AttentionFans> data) {
		this.data.addAll(data);
		refresh();
	}

	public void refresh() {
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
	/**
	 * Removes the entry at position, which shifts later entries down by one, and then redraws. The
	 * position must lie in 0 to getCount() - 1, or List.remove throws.
	 */
	public void changeAtttionFans(int position,int is){
		data.remove(position);
		refresh();
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder=null;
		AttentionFans af=data.get(position);
		// The row's views are looked up once per inflated row and kept in a Holder tag; recycled
		// rows read them back from that tag.
		if(convertView==null){
			convertView=LayoutInflater.from(context).inflate(R.layout.attention_fans_list_item, parent,false);
			holder=new Holder();
			holder.icon=(ImageView) convertView.findViewById(R.id.afans_icon);
			holder.title=(TextView) convertView.findViewById(R.id.afans_title);
			holder.content=(TextView) convertView.findViewById(R.id.fans_content);
			holder.is_attention_fans=(TextView) convertView.findViewById(R.id.is_atttion_fans);
			convertView.setTag(holder);
			
		}else{
			holder=(Holder) convertView.getTag();
		}
		holder.title.setText(af.getName());
		holder.content.setText(af.getContent());
		ImageUtil.setFace(holder.icon, af.getFace(), options);
		return convertView;
	}
	public class Holder {
		ImageView icon;
		TextView title,content;
		TextView is_attention_fans;
		
	}

}
