/*
 * Draws the adapter's texts in rows of itemHeight around currentItem, shifted by scrollOffset, and
 * moves them by touch drag or by a Scroller fling. justify() then eases any leftover offset onto
 * the nearest row. stepAnimation reposts itself on a main-looper Handler every 16 ms until the
 * scroller ends. doScroll turns each pixel delta into a new current item and change callbacks,
 * while the scrolling flag brackets the start and finish callbacks.
 */
package com.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import com.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the android-wheel picker's WheelView (com.wheel.widget is not served here): a small
 * wheel of its own. It draws the visible texts of its adapter around the current item (the
 * foreground drawable marks the middle row), scrolls by touch and fling, comes to rest on an item,
 * and tells its listeners of each change of item and of the start and end of a scroll.
 */
public class WheelView extends View {

	private static final int DEF_VISIBLE_ITEMS = 5;
	private static final int STEP_MS = 16;
	private static final int JUSTIFY_MS = 200;
	private static final int COLOR_CURRENT = Color.rgb(0x22, 0x22, 0x22);
	private static final int COLOR_OTHER = Color.rgb(0x88, 0x88, 0x88);

	private ArrayWheelAdapter<?> adapter;
	private int currentItem;
	private int visibleItems = DEF_VISIBLE_ITEMS;
	// 相对当前项的滚动偏移(像素)，正数朝后面的项
	private int scrollOffset;
	private Drawable foreground;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int itemHeight;
	private final int textPadding;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	// 触摸和惯性滚动
	private boolean scrolling;
	private boolean dragged;
	private boolean justifying;
	private float lastTouchY;
	private int lastScrollerY;
	private VelocityTracker velocityTracker;
	private final Scroller scroller;
	private final int touchSlop;
	private final int minFling;
	private final int maxFling;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			stepAnimation();
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				context.getResources().getDisplayMetrics());
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
		itemHeight = (int) (textSize * 2.2f);
		textPadding = (int) textSize;
		scroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		minFling = vc.getScaledMinimumFlingVelocity();
		maxFling = vc.getScaledMaximumFlingVelocity();
	}

	/** Draws this drawable over the middle row (the chosen item). */
	public void setWheelForeground(int resource) {
		foreground = getContext().getResources().getDrawable(resource);
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	/** A new list; the current item stays where it was if the list is long enough, else goes to its last item. */
	public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
		this.adapter = adapter;
		scrollOffset = 0;
		int count = getItemsCount();
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** An index outside the list is ignored. */
	public void setCurrentItem(int index) {
		// An index outside the list is simply dropped here, since this wheel has no cyclic mode.
		// android-wheel's WheelView wraps such an index around when it is set to cyclic.
		if (index < 0 || index >= getItemsCount()) {
			return;
		}
		scrollOffset = 0;
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			notifyChanged(old, index);
		}
		invalidate();
	}

	private int getItemsCount() {
		return adapter == null ? 0 : adapter.getItemsCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float maxWidth = 0;
		int count = getItemsCount();
		for (int i = 0; i < count; i++) {
			CharSequence text = adapter.getItemText(i);
			if (text != null) {
				maxWidth = Math.max(maxWidth, textPaint.measureText(text, 0, text.length()));
			}
		}
		int width = (int) maxWidth + textPadding * 2 + getPaddingLeft() + getPaddingRight();
		int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		width = Math.max(width, getSuggestedMinimumWidth());
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		float centerY = getHeight() / 2f;
		int count = getItemsCount();
		int half = visibleItems / 2 + 1;
		Paint.FontMetrics fm = textPaint.getFontMetrics();
		float baseline = -(fm.ascent + fm.descent) / 2;
		for (int i = currentItem - half; i <= currentItem + half; i++) {
			if (i < 0 || i >= count) {
				continue;
			}
			CharSequence text = adapter.getItemText(i);
			if (text == null) {
				continue;
			}
			float y = centerY + (i - currentItem) * itemHeight - scrollOffset;
			float distance = Math.abs(y - centerY) / itemHeight;
			// 中间一项深色，离中间越远越淡
			textPaint.setColor(distance < 0.5f ? COLOR_CURRENT : COLOR_OTHER);
			textPaint.setAlpha((int) (255 * Math.max(0.3f, 1f - distance / half)));
			canvas.drawText(text, 0, text.length(), width / 2f, y + baseline, textPaint);
		}
		if (foreground != null) {
			foreground.setBounds(0, (int) (centerY - itemHeight / 2f), width, (int) (centerY + itemHeight / 2f));
			foreground.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			stopAnimation();
			lastTouchY = event.getY();
			dragged = false;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			float y = event.getY();
			if (!dragged) {
				if (Math.abs(y - lastTouchY) < touchSlop) {
					return true;
				}
				dragged = true;
				startScrolling();
			}
			// 手指上移(y 变小)滚向后面的项
			int delta = Math.round(lastTouchY - y);
			lastTouchY -= delta;
			doScroll(delta);
			return true;
		case MotionEvent.ACTION_UP:
			velocityTracker.computeCurrentVelocity(1000, maxFling);
			float velocity = velocityTracker.getYVelocity();
			recycleTracker();
			if (dragged && Math.abs(velocity) > minFling) {
				startFling(-velocity);
			} else if (scrolling) {
				justify();
			} else {
				performClick();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			recycleTracker();
			if (scrolling) {
				justify();
			}
			return true;
		default:
			return true;
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeCallbacks(step);
		super.onDetachedFromWindow();
	}

	/**
	 * Moves the wheel by delta pixels, changing the current item when another one comes nearer the
	 * middle. Returns true when it stopped at the first or last item.
	 */
	private boolean doScroll(int delta) {
		int count = getItemsCount();
		if (count == 0) {
			return true;
		}
		int total = currentItem * itemHeight + scrollOffset + delta;
		int max = (count - 1) * itemHeight;
		boolean atEnd = false;
		if (total <= 0) {
			total = 0;
			atEnd = delta < 0;
		} else if (total >= max) {
			total = max;
			atEnd = delta > 0;
		}
		int item = (total + itemHeight / 2) / itemHeight;
		scrollOffset = total - item * itemHeight;
		if (item != currentItem) {
			int old = currentItem;
			currentItem = item;
			notifyChanged(old, item);
		}
		invalidate();
		return atEnd;
	}

	private void startScrolling() {
		if (!scrolling) {
			scrolling = true;
			for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				l.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		if (scrolling) {
			scrolling = false;
			for (OnWheelScrollListener l : new ArrayList<OnWheelScrollListener>(scrollingListeners)) {
				l.onScrollingFinished(this);
			}
		}
		invalidate();
	}

	private void notifyChanged(int oldValue, int newValue) {
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			l.onChanged(this, oldValue, newValue);
		}
	}

	private void startFling(float velocity) {
		lastScrollerY = 0;
		justifying = false;
		scroller.fling(0, 0, 0, (int) velocity, 0, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
		handler.post(step);
	}

	/** Scrolls the rest of the way onto the nearest item, then tells that the scroll has finished. */
	private void justify() {
		if (scrollOffset == 0) {
			finishScrolling();
			return;
		}
		lastScrollerY = 0;
		justifying = true;
		scroller.startScroll(0, 0, 0, -scrollOffset, JUSTIFY_MS);
		handler.post(step);
	}

	private void stepAnimation() {
		boolean more = scroller.computeScrollOffset();
		int y = scroller.getCurrY();
		int delta = y - lastScrollerY;
		lastScrollerY = y;
		boolean atEnd = delta != 0 && doScroll(delta);
		if (more && !(atEnd && !justifying)) {
			handler.postDelayed(step, STEP_MS);
			return;
		}
		scroller.forceFinished(true);
		if (justifying) {
			justifying = false;
			finishScrolling();
		} else {
			justify();
		}
	}

	private void stopAnimation() {
		handler.removeCallbacks(step);
		scroller.forceFinished(true);
		justifying = false;
	}

	private void recycleTracker() {
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
