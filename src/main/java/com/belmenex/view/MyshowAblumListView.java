/*
 * Makes this list pullable by the pull-to-refresh layout, answering both pull questions through
 * the shared ListPull helper.
 */
package com.belmenex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.belmenex.pull.ListPull;
import com.belmenex.pull.Pullable;

/**
 * 我的秀场相册列表: a ListView that PullToRefreshLayout can pull.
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
		// Delegates with this list, so the helper judges this list's own state.
		return ListPull.canPullDown(this);
	}

	@Override
	public boolean canPullUp() {
		return ListPull.canPullUp(this);
	}
}
