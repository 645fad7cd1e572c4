/*
 * A ListView that answers the Pullable questions, whether it may be pulled down or up, so a
 * pull-to-refresh container can drive it.
 */
package com.belmenex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.belmenex.pull.ListPull;
import com.belmenex.pull.Pullable;

/**
 * 我的朋友圈相册列表: a ListView that PullToRefreshLayout can pull.
 */
public class ShowAlnbumView extends ListView implements Pullable {

	public ShowAlnbumView(Context context) {
		super(context);
	}

	public ShowAlnbumView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShowAlnbumView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean canPullDown() {
		// Both answers come from ListPull with this list passed in, so the rule matches
		// ShowGridView's.
		return ListPull.canPullDown(this);
	}

	@Override
	public boolean canPullUp() {
		return ListPull.canPullUp(this);
	}
}
