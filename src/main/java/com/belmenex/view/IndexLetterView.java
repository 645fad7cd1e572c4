/*
 * Splits its height into 26 equal bands, one per letter, for both drawing and touch.
 * dispatchTouchEvent maps each event's y to a band, reports a band only when it differs from
 * choose, and onDraw paints the chosen letter red; UP or CANCEL resets choose and hides the
 * TextView. Once the view has a height, every touch is consumed here.
 */
package com.belmenex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welrevel.jnwn.liuyihui.R;

/**
 * 右侧字母索引条 A-Z: touching or sliding over a letter calls onTouchingLetterChanged with it and
 * shows it in the TextView given to setTextView; lifting the finger hides that TextView again.
 */
public class IndexLetterView extends View {

	private static final String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener listener;
	private TextView mTextDialog;
	// 当前按下的字母, -1 为没有
	private int choose = -1;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public IndexLetterView(Context context) {
		this(context, null);
	}

	public IndexLetterView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IndexLetterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.sidebar_text_size));
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * 显示当前字母的TextView
	 */
	public void setTextView(TextView textView) {
		this.mTextDialog = textView;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight();
		int width = getWidth();
		float singleHeight = height / (float) letters.length;
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == choose ? Color.RED : Color.DKGRAY);
			// Places the baseline at the band top plus half of band height plus text size; e.g.
			// height 520 gives 20px bands, and a 12px text puts A's baseline at 16.
			float y = singleHeight * i + (singleHeight + paint.getTextSize()) / 2;
			canvas.drawText(letters[i], width / 2f, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int height = getHeight();
		if (height == 0) {
			// Before layout no band can be computed, so the touch is not taken.
			return false;
		}
		// Band from y, e.g. y 130 in a 520px view gives 130 / 520 * 26 = 6, the seventh letter;
		// touches beyond the edges can give indexes outside 0 to 25, which the check below skips.
		int c = (int) (event.getY() / height * letters.length);
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setBackgroundColor(Color.TRANSPARENT);
			choose = -1;
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			invalidate();
			break;
		default:
			// DOWN and MOVE both darken the bar while it is touched.
			setBackgroundColor(getResources().getColor(R.color.black_alpha));
			// Only a change of band fires, so sliding within one letter calls the listener once.
			if (c != choose && c >= 0 && c < letters.length) {
				if (listener != null) {
					listener.onTouchingLetterChanged(letters[c]);
				}
				if (mTextDialog != null) {
					mTextDialog.setText(letters[c]);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				choose = c;
				invalidate();
			}
			break;
		}
		return true;
	}

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}
}
