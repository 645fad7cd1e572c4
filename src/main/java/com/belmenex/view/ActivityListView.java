/*
 * Lets the pull-to-refresh layout ask this list whether it may be pulled down or up, with both
 * answers coming from the shared ListPull helper.
 */
package com.belmenex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.belmenex.pull.ListPull;
import com.belmenex.pull.Pullable;

/**
 * 活动列表: a ListView that PullToRefreshLayout can pull.
 */
public class ActivityListView extends ListView implements Pullable {

	public ActivityListView(Context context) {
		super(context);
	}

	public ActivityListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActivityListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean canPullDown() {
		// Passes the list itself, so the helper judges this list's own state.
		return ListPull.canPullDown(this);
	}

	@Override
	public boolean canPullUp() {
		return ListPull.canPullUp(this);
	}
}
