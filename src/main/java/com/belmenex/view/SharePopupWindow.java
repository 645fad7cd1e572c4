/*
 * Holds a PopupWindow whose content showShareWindow builds: a grid of four targets from the
 * parallel ICONS and TITLES arrays, where the tapped position picks the ShareUtil call in share.
 * setImageArray, setListener and setParam only store values that share reads on a tap, so they may
 * be set any time before it. showShareWindow must run before showAtLocation, since it gives the
 * window its content and size.
 */
package com.belmenex.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.belmenex.util.ShareUtil;
import com.tencent.tauth.IUiListener;
import com.welrevel.jnwn.liuyihui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 分享弹窗 (share_layout): QQ好友, QQ空间, 微信好友, 微信朋友圈. A tap on one closes the window and
 * shares the params (title, description, weburl, imageurl) through util.ShareUtil; the QQ
 * results reach the IUiListener given to setListener. Use: setImageArray, setListener, setParam,
 * showShareWindow, then showAtLocation. It holds its PopupWindow rather than being one: with
 * findViewById generic, PopupWindow's two showAtLocation (View / IBinder) would be ambiguous to
 * the callers.
 */
public class SharePopupWindow {

	/**
	 * Order matters: grid positions 0 to 3 map to these entries and to the cases in share, so the
	 * two arrays and the switch must stay aligned.
	 */
	private static final int[] ICONS = { R.drawable.sns_qqfriends_icon, R.drawable.sns_qzone_icon,
			R.drawable.sns_weixin_icon, R.drawable.sns_weixin_timeline_icon };
	private static final int[] TITLES = { R.string.qq, R.string.qzone, R.string.wechat, R.string.wechatmoments };

	private final Activity activity;
	private final PopupWindow popupWindow;
	private IUiListener listener;
	private Map<String, String> params;
	// 分享到QQ空间的图片地址
	private ArrayList<String> imageArray = new ArrayList<String>();

	public SharePopupWindow(Activity activity) {
		this.activity = activity;
		// Created once; each showShareWindow call replaces its content.
		this.popupWindow = new PopupWindow(activity);
	}

	public void setImageArray(ArrayList<String> imageArray) {
		this.imageArray = imageArray;
	}

	public void setListener(IUiListener listener) {
		this.listener = listener;
	}

	public void setParam(Map<String, String> params) {
		this.params = params;
	}

	/**
	 * 初始化弹窗内容
	 */
	public void showShareWindow() {
		View view = LayoutInflater.from(activity).inflate(R.layout.share_layout, null);
		GridView gridView = (GridView) view.findViewById(R.id.share_gridview);
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// One map per target, with keys matching the from array given to SimpleAdapter.
		for (int i = 0; i < ICONS.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("icon", ICONS[i]);
			item.put("title", activity.getString(TITLES[i]));
			items.add(item);
		}
		// SimpleAdapter binds by key: the int under icon becomes the image resource of share_icon,
		// and the string under title the text of share_title.
		gridView.setAdapter(new SimpleAdapter(activity, items, R.layout.share_item,
				new String[] { "icon", "title" }, new int[] { R.id.share_icon, R.id.share_title }));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Dismissed first, so the window is gone before the share starts.
				popupWindow.dismiss();
				share(position);
			}
		});
		view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
			}
		});
		popupWindow.setContentView(view);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable plus outside-touchable lets a touch outside or Back close it; the transparent
		// background drawable is set so outside touches take effect.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * 显示在parent所在的窗口中 (PopupWindow.showAtLocation)
	 */
	public void showAtLocation(View parent, int gravity, int x, int y) {
		// Passes straight to the wrapped window, which needs content from showShareWindow first.
		popupWindow.showAtLocation(parent, gravity, x, y);
	}

	private void share(int position) {
		new ShareUtil(activity);
		switch (position) {
		case 0:
			// Only the QQ targets get listener; the WeChat calls take the params alone.
			ShareUtil.shareQQ(params, listener);
			break;
		case 1:
			// QQ Zone also gets imageArray, which stays empty unless setImageArray was called.
			ShareUtil.shareQzone(params, imageArray, listener);
			break;
		case 2:
			ShareUtil.shareWachat(params);
			break;
		case 3:
			ShareUtil.shareWechatMoments(params);
			break;
		}
	}
}
