/*
 * Keeps a pull-to-refresh container: a head above and a foot below one pullable content view, all
 * shifted together by the current pull offset. dispatchTouchEvent turns finger travel into
 * pullDownY (never below 0) or pullUpY (never above 0) and moves through the states INIT,
 * RELEASE_TO_REFRESH or RELEASE_TO_LOAD, REFRESHING or LOADING, and DONE through changeState,
 * which also swaps the arrows, spinners and texts. onLayout places head, content and foot by the
 * sum of the two offsets. The caller ends the work with refreshFinish or loadmoreFinish, and
 * hideRunnable later returns both offsets to zero.
 */
package com.belmenex.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrevel.jnwn.liuyihui.R;

/**
 * 下拉刷新、上拉加载的容器。
 * The layout file gives it one child, the content view, which implements {@link Pullable}; it
 * adds the head (refresh_head) above and the foot (refresh_buttom) below that content itself.
 * Once the finger has moved past the touch slop, a drag down while the content canPullDown()
 * pulls the head in by half the finger's travel; let go with the head pulled past its height
 * (head_height) it calls onRefresh and holds the head until refreshFinish. A drag up while the
 * content canPullUp() does the same with the foot, onLoadMore and loadmoreFinish. The result
 * shows for a second, then head and foot go back.
 */
public class PullToRefreshLayout extends RelativeLayout {

	/**
	 * Result codes for refreshFinish and loadmoreFinish; any value other than SUCCEED shows the
	 * failure text.
	 */
	public static final int SUCCEED = 0;
	public static final int FAIL = 1;

	// 状态
	private static final int INIT = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int RELEASE_TO_LOAD = 3;
	private static final int LOADING = 4;
	/**
	 * DONE means the result text is showing and hideRunnable is pending; a new pull can only start
	 * from INIT or one of the RELEASE_ states.
	 */
	private static final int DONE = 5;

	// 手指移动距离与拉动距离之比
	private static final float RADIO = 2;
	// 结果显示时间
	private static final long SHOW_RESULT = 1000;

	/**
	 * Shared by the touch handling, the two finish methods and hideRunnable, all on the UI thread.
	 */
	private int state = INIT;
	private OnRefreshListener mListener;

	private View headView, footView, pullableView;
	private View pullView, refreshingView, pullUpView, loadingView;
	private TextView refreshStateTextView, loadStateTextView;

	// 下拉的距离(>=0)与上拉的距离(<=0)
	private float pullDownY = 0, pullUpY = 0;
	/**
	 * downY is where the finger went down and is used only for the slop test; lastY is the
	 * previous event's y, so each move adds just its own delta.
	 */
	private float downY, lastY;
	/**
	 * Set from the move that passed the slop test until up or cancel; while set, moves change the
	 * offsets and the content gets a cancel instead of the move.
	 */
	private boolean pulling;
	/**
	 * All in pixels; both thresholds come from the head_height dimension, so the head must be
	 * pulled its full height before release starts a refresh.
	 */
	private final int refreshDist, loadmoreDist, touchSlop;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		refreshDist = loadmoreDist = context.getResources().getDimensionPixelSize(R.dimen.head_height);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// 代码创建时(没有经过inflate)在这里加入头尾
		initView();
	}

	/**
	 * Runs from both onFinishInflate and onAttachedToWindow; the headView check makes the second
	 * call do nothing, and with no child yet there is no content to wrap.
	 */
	private void initView() {
		if (headView != null || getChildCount() == 0) {
			return;
		}
		// The content must be child 0 before head and foot are added, and it must implement
		// Pullable or the cast in dispatchTouchEvent throws.
		pullableView = getChildAt(0);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		headView = inflater.inflate(R.layout.refresh_head, this, false);
		footView = inflater.inflate(R.layout.refresh_buttom, this, false);
		// The head goes in at index 0 and the foot at the end, so after this getChildAt(0) is the
		// head, not the content.
		addView(headView, 0);
		addView(footView);
		pullView = headView.findViewById(R.id.pull_icon);
		refreshingView = headView.findViewById(R.id.refreshing_icon);
		refreshStateTextView = (TextView) headView.findViewById(R.id.state_tv);
		pullUpView = footView.findViewById(R.id.pullup_icon);
		loadingView = footView.findViewById(R.id.loading_icon);
		loadStateTextView = (TextView) footView.findViewById(R.id.loadstate_tv);
	}

	/**
	 * 刷新结束
	 * @param refreshResult SUCCEED(0) 或 FAIL(1)
	 */
	public void refreshFinish(int refreshResult) {
		// Ignored unless a refresh is running, so a late or repeated call leaves the views alone.
		if (state != REFRESHING) {
			return;
		}
		refreshingView.setVisibility(View.GONE);
		refreshStateTextView.setText(refreshResult == SUCCEED ? R.string.refresh_succeed : R.string.refresh_fail);
		state = DONE;
		// After SHOW_RESULT (1000 ms) hideRunnable closes the head; a touch during DONE runs it at
		// once instead.
		postDelayed(hideRunnable, SHOW_RESULT);
	}

	/**
	 * 加载更多结束
	 * @param refreshResult SUCCEED(0) 或 FAIL(1)
	 */
	public void loadmoreFinish(int refreshResult) {
		if (state != LOADING) {
			return;
		}
		loadingView.setVisibility(View.GONE);
		loadStateTextView.setText(refreshResult == SUCCEED ? R.string.load_succeed : R.string.load_fail);
		state = DONE;
		postDelayed(hideRunnable, SHOW_RESULT);
	}

	// 结果显示完后收起头尾
	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			pullDownY = 0;
			pullUpY = 0;
			changeState(INIT);
			requestLayout();
		}
	};

	/**
	 * Records the new state, then updates head and foot; before initView has run only the state
	 * changes. The RELEASE_ cases only rotate the arrow and rely on INIT having made it visible.
	 */
	private void changeState(int to) {
		state = to;
		if (headView == null) {
			return;
		}
		switch (state) {
		case INIT:
			pullView.setVisibility(View.VISIBLE);
			pullView.setRotation(0);
			refreshingView.setVisibility(View.GONE);
			refreshStateTextView.setText(R.string.pull_to_refresh);
			pullUpView.setVisibility(View.VISIBLE);
			pullUpView.setRotation(0);
			loadingView.setVisibility(View.GONE);
			loadStateTextView.setText(R.string.pullup_to_load);
			break;
		case RELEASE_TO_REFRESH:
			pullView.setRotation(180);
			refreshStateTextView.setText(R.string.release_to_refresh);
			break;
		case REFRESHING:
			pullView.setVisibility(View.GONE);
			refreshingView.setVisibility(View.VISIBLE);
			refreshStateTextView.setText(R.string.refreshing);
			break;
		case RELEASE_TO_LOAD:
			pullUpView.setRotation(180);
			loadStateTextView.setText(R.string.release_to_load);
			break;
		case LOADING:
			pullUpView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			loadStateTextView.setText(R.string.loading);
			break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (pullableView == null) {
			return super.dispatchTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (state == DONE) {
				// 结果还在显示时又按下: 立即收起
				removeCallbacks(hideRunnable);
				hideRunnable.run();
			}
			downY = lastY = ev.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float y = ev.getY();
			// A pull starts only when the finger has moved more than touchSlop from the down
			// point, no refresh or load is running, and the content cannot scroll further in that
			// direction.
			if (!pulling && Math.abs(y - downY) > touchSlop
					&& (state == INIT || state == RELEASE_TO_REFRESH || state == RELEASE_TO_LOAD)) {
				Pullable p = (Pullable) pullableView;
				if ((y > downY && p.canPullDown()) || (y < downY && p.canPullUp())) {
					pulling = true;
					// Resetting lastY here keeps the slop distance itself out of the pull.
					lastY = y;
				}
			}
			if (pulling) {
				Pullable p = (Pullable) pullableView;
				// Half the finger's move: a 40 px move changes the offset by 20 px, so with
				// head_height 100 px about 200 px of finger travel reaches RELEASE_TO_REFRESH.
				float dy = (y - lastY) / RADIO;
				// An open head takes the delta in both directions, clamped at 0, so dragging back
				// closes it before the foot can open; the foot works the same way with pullUpY
				// clamped at 0 from below. At most one of the two offsets is ever non-zero.
				if (pullDownY > 0 || (pullUpY == 0 && dy > 0 && p.canPullDown())) {
					pullDownY = Math.max(0, pullDownY + dy);
				} else if (pullUpY < 0 || (dy < 0 && p.canPullUp())) {
					pullUpY = Math.min(0, pullUpY + dy);
				}
				if (pullDownY > 0) {
					changeState(pullDownY >= refreshDist ? RELEASE_TO_REFRESH : INIT);
				} else if (pullUpY < 0) {
					changeState(-pullUpY >= loadmoreDist ? RELEASE_TO_LOAD : INIT);
				} else {
					changeState(INIT);
				}
				requestLayout();
				// 拉动时内容不再接收这次触摸
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			lastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// On release past the threshold the offset jumps to exactly one head or foot height
			// and the listener is called; otherwise both offsets snap back to zero.
			if (pulling) {
				pulling = false;
				if (state == RELEASE_TO_REFRESH) {
					pullDownY = refreshDist;
					changeState(REFRESHING);
					if (mListener != null) {
						mListener.onRefresh(this);
					}
				} else if (state == RELEASE_TO_LOAD) {
					pullUpY = -loadmoreDist;
					changeState(LOADING);
					if (mListener != null) {
						mListener.onLoadMore(this);
					}
				} else {
					pullDownY = 0;
					pullUpY = 0;
					changeState(INIT);
				}
				requestLayout();
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		}
		// Children always get the event, rewritten to a cancel while pulling, and the layout
		// always reports it handled.
		super.dispatchTouchEvent(ev);
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (pullableView == null) {
			super.onLayout(changed, l, t, r, b);
			return;
		}
		int w = r - l;
		// Positive when the head shows, negative when the foot shows; with pullUpY -100 the
		// content moves 100 px up and the foot's top sits at content height minus 100.
		int offset = (int) (pullDownY + pullUpY);
		int h = pullableView.getMeasuredHeight();
		// At rest the head lies fully above the top edge and the foot right below the content.
		headView.layout(0, offset - headView.getMeasuredHeight(), w, offset);
		pullableView.layout(0, offset, w, offset + h);
		footView.layout(0, offset + h, w, offset + h + footView.getMeasuredHeight());
	}

	/**
	 * Called on the UI thread from the touch release; the work must end with refreshFinish or
	 * loadmoreFinish, otherwise the head or foot stays out.
	 */
	public interface OnRefreshListener {
		/**
		 * 刷新操作
		 */
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		/**
		 * 加载操作
		 */
		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}
}
