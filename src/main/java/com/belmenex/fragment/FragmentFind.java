/*
 * Shows the find tab's four entries and starts the matching activity when one is tapped. onClick
 * builds a single Intent and chooses its target by the clicked view's id. The header callbacks
 * from MainActivity.OnMenuListener only log, except setHanlder, which tells the header which title
 * to show.
 */
package com.belmenex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belmenex.activity.MainActivity;
import com.belmenex.activity.find.FindActivity;
import com.belmenex.activity.find.FriendsCircleActivity;
import com.belmenex.activity.find.MyActivityAy;
import com.belmenex.addressbook.AddressBookActivity;
import com.welrevel.jnwn.liuyihui.R;

/**
 * 发现: 朋友圈, 活动, 通讯录, 我的活动
 */
public class FragmentFind extends Fragment implements View.OnClickListener, MainActivity.OnMenuListener {
	private String TAG = "FragmentFind";
	/**
	 * Saved in onAttach, and used by onClick both as the Intent's context and to start the
	 * activity.
	 */
	private Activity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.find_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		// Listeners are set here because getView() only returns the inflated layout after
		// onCreateView.
		view.findViewById(R.id.find_linearlayout).setOnClickListener(this);
		view.findViewById(R.id.find_linearlayout_1).setOnClickListener(this);
		view.findViewById(R.id.find_linearlayout_2).setOnClickListener(this);
		view.findViewById(R.id.find_linearlayout_3).setOnClickListener(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		Intent in = new Intent();
		switch (view.getId()) {
		case R.id.find_linearlayout:// 朋友圈
			in.setClass(activity, FriendsCircleActivity.class);
			break;
		case R.id.find_linearlayout_1:// 活动
			in.setClass(activity, FindActivity.class);
			break;
		case R.id.find_linearlayout_2:// 通讯录
			in.setClass(activity, AddressBookActivity.class);
			break;
		case R.id.find_linearlayout_3:// 我的活动
			in.setClass(activity, MyActivityAy.class);
			break;
		// An unknown id returns early, so startActivity never receives an Intent with no target
		// class.
		default:
			return;
		}
		activity.startActivity(in);
	}

	@Override
	public void onMenuLeft() {
		Log.d(TAG, "头部导航器左点击");
	}

	@Override
	public void onMenuRight() {
		Log.d(TAG, "头部导航器右点击");
	}

	@Override
	public void setHanlder(Handler handler) {
		// 标题左边显示 "六一汇"
		Message msg = new Message();
		// Sends the code 1 to the handler passed in, right away when called.
		msg.what = 1;
		handler.sendMessage(msg);
	}
}
