package com.belmenex.pull;

import android.widget.AbsListView;

/**
 * The pull rules shared by the list and grid views that PullToRefreshLayout holds.
 * Down: at the top or empty; up: at the bottom or empty.
 */
public final class ListPull {
	private ListPull() {
	}

	public static boolean canPullDown(AbsListView v) {
		// 没有条目(或还没有布局)时可以下拉
		if (v.getCount() == 0 || v.getChildCount() == 0) {
			return true;
		}
		// 第一条完整显示在顶部
		return v.getFirstVisiblePosition() == 0 && v.getChildAt(0).getTop() >= v.getPaddingTop();
	}

	public static boolean canPullUp(AbsListView v) {
		if (v.getCount() == 0 || v.getChildCount() == 0) {
			return true;
		}
		// 最后一条完整显示在底部
		return v.getLastVisiblePosition() == v.getCount() - 1
				&& v.getChildAt(v.getChildCount() - 1).getBottom() <= v.getHeight() - v.getPaddingBottom();
	}
}
