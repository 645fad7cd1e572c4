/*
 * Shows replies in a list, one row each with the sender name and reply text taken from a Reply
 * bean. Row views are inflated once and their lookups cached in a Reply_Hodler stored as the view
 * tag, so recycled rows only have their text reset.
 */
package com.belmenex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belmenex.bean.Reply;
import com.welrevel.jnwn.liuyihui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论适配器
 */
public class ReplyAdapter extends BaseAdapter {
	private List<Reply> reply = new ArrayList<Reply>();
	private LayoutInflater inflater;

	public ReplyAdapter(Context context, List<Reply> reply) {
		this.inflater = LayoutInflater.from(context);
		// Kept by reference, not copied; a null list makes getCount throw.
		this.reply = reply;
	}
	@Override
	public int getCount() {
		return reply.size();
	}
	@Override
	public Object getItem(int position) {
		return reply.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		Reply r = reply.get(position);
		Reply_Hodler rhodler;
		if (convertView == null) {
			rhodler = new Reply_Hodler();
			convertView = inflater.inflate(R.layout.friends_circle_comment_list_item,
					viewGroup, false);
			rhodler.fc_comment_name = (TextView) convertView
					.findViewById(R.id.fc_comment_name);
			rhodler.fc_comment_content = (TextView) convertView
					.findViewById(R.id.fc_comment_content);
			rhodler.fc_comment_btn = (ImageView) convertView
					.findViewById(R.id.fc_comment_btn);
			convertView.setTag(rhodler);
		} else {
			rhodler = (Reply_Hodler) convertView.getTag();
		}

		rhodler.fc_comment_name.setText(r.getS_name());
		rhodler.fc_comment_content.setText(r.getContent());

		return convertView;
	}

	/**
	 * Holds one row's views, looked up once per inflated row.
	 */
	class Reply_Hodler {
		TextView fc_comment_name;
		TextView fc_comment_content;
		ImageView fc_comment_btn;
	}
}
