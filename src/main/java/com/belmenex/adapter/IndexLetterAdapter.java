package com.belmenex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmenex.bean.Letter;
import com.welrevel.jnwn.liuyihui.R;

import java.util.List;

/**
 * 按拼音首字母分组的省市列表; 每组第一行显示字母, 选中的行显示勾
 */
public class IndexLetterAdapter extends BaseAdapter {
	private Context context;
	private List<Letter> list;
	private int isChoose = -1; // -1 没有选中

	public IndexLetterAdapter(Context context, List<Letter> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * 数据变化时(搜索过滤)更新列表
	 */
	public void updateListView(List<Letter> list) {
		this.list = list;
		this.isChoose = -1;
		notifyDataSetChanged();
	}

	public void setIsChoose(int position) {
		this.isChoose = position;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.index_letter_list_item, parent, false);
			holder = new Holder();
			holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
			holder.content = (TextView) convertView.findViewById(R.id.check_content);
			holder.icon = (ImageView) convertView.findViewById(R.id.check_icon);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		Letter l = list.get(position);
		char section = getSectionForPosition(position);
		// 该字母第一次出现的位置显示字母标题
		if (position == getPositionForSection(section)) {
			holder.alpha.setVisibility(View.VISIBLE);
			holder.alpha.setText(String.valueOf(section).toUpperCase());
		} else {
			holder.alpha.setVisibility(View.GONE);
		}
		holder.content.setText(l.getContent());
		holder.icon.setVisibility(position == isChoose ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	/**
	 * 该位置的首字母
	 */
	private char getSectionForPosition(int position) {
		String s = list.get(position).getSortLetters();
		if (s == null || s.length() == 0)
			return '#';
		return Character.toUpperCase(s.charAt(0));
	}

	/**
	 * 首字母第一次出现的位置, 没有返回 -1
	 */
	public int getPositionForSection(char section) {
		char c = Character.toUpperCase(section);
		for (int i = 0; i < getCount(); i++) {
			if (getSectionForPosition(i) == c)
				return i;
		}
		return -1;
	}

	private static class Holder {
		TextView alpha;
		TextView content;
		ImageView icon;
	}
}
