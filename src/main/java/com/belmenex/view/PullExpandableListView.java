/*
 * Makes this expandable list pullable by the pull-to-refresh layout, answering both pull questions
 * through the shared ListPull helper.
 */
package com.belmenex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import com.belmenex.pull.ListPull;
import com.belmenex.pull.Pullable;

/**
 * 通讯录分组列表: an ExpandableListView that PullToRefreshLayout can pull.
 */
public class PullExpandableListView extends ExpandableListView implements Pullable {

	public PullExpandableListView(Context context) {
		super(context);
	}

	public PullExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean canPullDown() {
		// The same helper serves plain lists, as it takes this expandable list as well.
		return ListPull.canPullDown(this);
	}

	@Override
	public boolean canPullUp() {
		return ListPull.canPullUp(this);
	}
}
