/*
 * Shows the right compound drawable only while the text is non-empty, kept current by a
 * TextWatcher, and treats touches on that drawable's column as presses of the icon rather than
 * edits. On release it calls the listener set through setListener, or clears the text when none is
 * set.
 */
package com.belmenex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.welrevel.jnwn.liuyihui.R;

/**
 * 带删除图标的输入框: the icon (del_icon_normal) shows on the right while there is text.
 * A touch on the icon calls the listener given to setListener; without one it clears the text.
 */
public class ClearEditText extends EditText {

	private Drawable mClearDrawable;
	private OnClickListener listener;

	public ClearEditText(Context context) {
		this(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Index 2 is the right drawable, so an icon given in the layout wins over the default.
		mClearDrawable = getCompoundDrawables()[2];
		if (mClearDrawable == null) {
			mClearDrawable = getResources().getDrawable(R.drawable.del_icon_normal);
		}
		// setCompoundDrawables uses the bounds as given, so without them the icon would draw at
		// zero size.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
		setClearIconVisible(getText().length() > 0);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setClearIconVisible(s.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	public void setListener(OnClickListener listener) {
		this.listener = listener;
	}

	private void setClearIconVisible(boolean visible) {
		Drawable[] d = getCompoundDrawables();
		// Left, top and bottom drawables are kept; only the right one is toggled.
		setCompoundDrawables(d[0], d[1], visible ? mClearDrawable : null, d[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The hit area is the horizontal strip between the inner edge of the icon and the right
		// padding, over the full height.
		if (getCompoundDrawables()[2] != null && event.getX() >= getWidth() - getTotalPaddingRight()
				&& event.getX() <= getWidth() - getPaddingRight()) {
			// 点在图标上
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (listener != null) {
					listener.OnClick();
				} else {
					setText("");
				}
			}
			// Every action on the icon is consumed, DOWN included, so those touches never move the
			// cursor.
			return true;
		}
		return super.onTouchEvent(event);
	}

	public interface OnClickListener {
		void OnClick();
	}
}
