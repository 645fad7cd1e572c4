/*
 * Shows search results as a flat list in which each row is a single TextView holding the result's
 * name, with its face image drawn to the left. Results arrive through setSource. Until one is set,
 * or after a null one, the count is zero and isEmpty reports true. Rows are built once and then
 * reused through convertView, so each getView call only resets the image and the text.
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

import com.belmenex.addressbook.AddressBookSearchActivity;
import com.belmenex.addressbook.entity.SearchResult;
import com.belmenex.util.ImageUtil;
import com.welrevel.jnwn.liuyihui.R;

import java.util.List;

public class AddressBookSearchAdapter extends BaseAdapter {
	private AddressBookSearchActivity activity;
	private List<SearchResult> source;
	public AddressBookSearchAdapter(AddressBookSearchActivity activity){
		this.activity=activity;
	}
	public void setSource(List<SearchResult> source){
		this.source=source;
	}
	/**
	 * Returns null instead of throwing when no source is set; the position itself is not
	 * range-checked.
	 */
	public SearchResult getSearchResult(int position){
		return source!=null?source.get(position):null;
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
		SearchResult sr=source.get(position);
		if(convertView!=null){
			tv=(TextView)convertView;
		}else{
			tv=new TextView(activity);
			// The width fills the list and the height comes from the adb_search_list_h dimension,
			// which is also the basis for the icon size below.
			AbsListView.LayoutParams params=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, activity.getResources().getDimensionPixelSize(R.dimen.adb_search_list_h));
			tv.setLayoutParams(params);
			tv.setSingleLine(true);
			tv.setPadding(30, 10, 10, 10);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
		}
		// The icon is 80% of the row height, truncated to whole pixels: a 101 px row gives 80.8,
		// so an 80x80 icon.
		int wh=(int)(activity.getResources().getDimensionPixelSize(R.dimen.adb_search_list_h)*0.8);
		Bitmap bitmap=ImageUtil.displayLoadImage(activity, sr.getFace(), wh, wh);
		Drawable drawable=null;
		if(bitmap!=null){
			drawable=new BitmapDrawable(activity.getResources(), bitmap);
		}else{
			// The launcher icon stands in whenever ImageUtil returns no bitmap for this face.
			drawable=activity.getResources().getDrawable(R.drawable.ic_launcher);
		}
		// setCompoundDrawables draws with the bounds as given, so without this the drawable would
		// keep empty bounds.
		drawable.setBounds(0, 0, wh, wh);
		tv.setCompoundDrawables(drawable, null, null, null);
		tv.setCompoundDrawablePadding(30);
		tv.setText(sr.getName());
		return tv;
	}
	@Override
	public boolean isEmpty() {
		return source==null||source.size()==0;
	}
	@Override
	public boolean hasStableIds() {
		return super.hasStableIds();
	}

}
