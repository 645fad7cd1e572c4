package com.belmenex.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fades an image in the first time its URI is shown; later displays of the same URI (list
 * recycling, cache hits) appear at once.
 */
public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
	private static final int FADE_TIME = 500; //ms
	private static final Set<String> shown = Collections.synchronizedSet(new HashSet<String>());

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (loadedImage != null && view != null && shown.add(imageUri)) {
			FadeInBitmapDisplayer.animate(view, FADE_TIME);
		}
	}
}
