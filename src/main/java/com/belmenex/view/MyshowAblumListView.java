package com.belmenex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.belmenex.pull.Pullable;

/**
 * 我的秀场相册列表: a ListView that PullToRefreshLayout can pull.
 * Down: at the top or empty; up: at the bottom or empty.
 */
public class MyshowAblumListView extends ListView implements Pullable {

	public MyshowAblumListView(Context context) {
		super(context);
	}

	public MyshowAblumListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyshowAblumListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean canPullDown() {
		// 没有条目(或还没有布局)时可以下拉
		if (getCount() == 0 || getChildCount() == 0) {
			return true;
		}
		// 第一条完整显示在顶部
		return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
	}

	@Override
	public boolean canPullUp() {
		if (getCount() == 0 || getChildCount() == 0) {
			return true;
		}
		// 最后一条完整显示在底部
		return getLastVisiblePosition() == getCount() - 1
				&& getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom();
	}
}
