package com.belmenex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.welrevel.jnwn.liuyihui.R;

/**
 * 带表情按钮的输入框: the face icon sits on the right (chat_emo_normal, tag = its id).
 * A tap on it switches the icon to chat_emo_pressed and back (the screens reset it to
 * chat_emo_normal) and calls OnFaceClick; the tap does not reach the edit box itself.
 */
public class MyEditText extends EditText {

	private OnFaceClickListener listener;

	public MyEditText(Context context) {
		this(context, null);
	}

	public MyEditText(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.editTextStyle);
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFaceIcon(R.drawable.chat_emo_normal);
	}

	public void setListener(OnFaceClickListener listener) {
		this.listener = listener;
	}

	private void setFaceIcon(int id) {
		Drawable d = getResources().getDrawable(id);
		d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
		setCompoundDrawables(null, null, d, null);
		setTag(id);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getCompoundDrawables()[2] != null && event.getX() >= getWidth() - getTotalPaddingRight()
				&& event.getX() <= getWidth() - getPaddingRight()) {
			// 点在表情图标上
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Object tag = getTag();
				setFaceIcon(tag != null && tag.equals(R.drawable.chat_emo_pressed)
						? R.drawable.chat_emo_normal : R.drawable.chat_emo_pressed);
				if (listener != null) {
					listener.OnFaceClick();
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	public interface OnFaceClickListener {
		void OnFaceClick();
	}
}
