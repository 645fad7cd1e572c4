/*
 * A GridView that answers the same Pullable questions as ShowAlnbumView, through the same ListPull
 * helpers.
 */
package com.belmenex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.belmenex.pull.ListPull;
import com.belmenex.pull.Pullable;

/**
 * 秀场网格: a GridView that PullToRefreshLayout can pull.
 */
public class ShowGridView extends GridView implements Pullable {

	public ShowGridView(Context context) {
		super(context);
	}

	public ShowGridView(Context context, AttributeSet attrs) {
		// Android's layout inflater calls this two-argument form when the grid is declared in
		// layout XML.
		super(context, attrs);
	}

	public ShowGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean canPullDown() {
		return ListPull.canPullDown(this);
	}

	@Override
	public boolean canPullUp() {
		return ListPull.canPullUp(this);
	}
}
