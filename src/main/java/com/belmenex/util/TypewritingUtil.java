package com.belmenex.util;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Hides the soft keyboard when the user touches anything in the layout that is not an edit box.
 */
public class TypewritingUtil {
	private Activity activity;

	public TypewritingUtil(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 给 view 及其子控件(输入框除外)设置触摸监听, 触摸时隐藏输入法; the touch is not consumed
	 */
	public void setUp(View view) {
		if (view == null)
			return;
		if (!(view instanceof EditText)) {
			view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					hideSoftKeyboard();
					return false;
				}
			});
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				setUp(group.getChildAt(i));
			}
		}
	}

	private void hideSoftKeyboard() {
		View focus = activity.getCurrentFocus();
		if (focus == null)
			return;
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}
}
