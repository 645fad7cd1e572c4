package com.belmenex.anim;

import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * An image span over an AnimatedGifDrawable: each redraw of the text draws the GIF's current frame.
 */
public class AnimatedImageSpan extends DynamicDrawableSpan {
	private Drawable drawable;

	public AnimatedImageSpan(Drawable d) {
		super(ALIGN_BOTTOM);
		this.drawable = d;
	}

	@Override
	public Drawable getDrawable() {
		return drawable;
	}
}
