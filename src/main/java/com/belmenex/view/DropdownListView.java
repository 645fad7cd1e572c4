/*
 * Watches touches in dispatchTouchEvent before the list sees them, so scrolling still works: a
 * press at the top, or a move that reaches the top, records startY, and once the finger is more
 * than refreshDist below it one refresh starts. isRefreshing blocks further triggers until
 * onRefreshCompleteHeader clears it.
 */
package com.belmenex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.welrevel.jnwn.liuyihui.R;

/**
 * 聊天记录列表: a drag down while the list is at its top, past the head's height (head_height),
 * shows the head (dropdown_lv_head, "正在加载...") and calls OnRefreshListenerHeader.onRefresh to
 * load older rows; onRefreshCompleteHeader hides the head again.
 */
public class DropdownListView extends ListView {

	private View headView;
	private OnRefreshListenerHeader refreshListenerHeader;
	private boolean isRefreshing;
	// 在顶部按下时的位置, -1 为不在顶部
	private float startY = -1;
	/**
	 * Head height plus touch slop, so small jitters never trigger a load; e.g. a 60px head and 8px
	 * slop need a drag over 68px.
	 */
	private final int refreshDist;

	public DropdownListView(Context context) {
		this(context, null);
	}

	public DropdownListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public DropdownListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		refreshDist = context.getResources().getDimensionPixelSize(R.dimen.head_height)
				+ ViewConfiguration.get(context).getScaledTouchSlop();
		View head = LayoutInflater.from(context).inflate(R.layout.dropdown_lv_head, this, false);
		headView = head.findViewById(R.id.drop_down_head);
		// Added as not selectable and with no data, so the head never acts as a list item.
		addHeaderView(head, null, false);
	}

	public void setOnRefreshListenerHead(OnRefreshListenerHeader listener) {
		this.refreshListenerHeader = listener;
	}

	/**
	 * 加载完成, 收起头部
	 */
	public void onRefreshCompleteHeader() {
		isRefreshing = false;
		headView.setVisibility(View.GONE);
	}

	private boolean isTop() {
		// At the top when position 0 is first and its view is not above the top padding; an empty
		// list counts as the top.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = isTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that begins mid-list counts from the point where it reached the top.
			if (startY < 0 && isTop()) {
				startY = ev.getY();
			}
			if (startY >= 0 && !isRefreshing && ev.getY() - startY > refreshDist) {
				isRefreshing = true;
				// Reset so the same drag cannot fire twice.
				startY = -1;
				headView.setVisibility(View.VISIBLE);
				if (refreshListenerHeader != null) {
					refreshListenerHeader.onRefresh();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			break;
		}
		// Always passed on, so the list still scrolls during the gesture.
		return super.dispatchTouchEvent(ev);
	}

	public interface OnRefreshListenerHeader {
		void onRefresh();
	}
}
