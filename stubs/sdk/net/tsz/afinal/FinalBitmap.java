package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Stand-in for afinal's FinalBitmap, which is not served anywhere now: a small replacement that
 * hands each display on to universal-image-loader (initialised with a default configuration if the
 * app has not done it yet), caching in memory and on disk. An ImageView gets the image; any other
 * view gets the loaded bitmap as its background.
 */
public class FinalBitmap {

	private final Context context;
	private final DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();

	private FinalBitmap(Context context) {
		this.context = context.getApplicationContext();
	}

	public static FinalBitmap create(Context context) {
		FinalBitmap fb = new FinalBitmap(context);
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(fb.context));
		}
		return fb;
	}

	public void display(final View view, String uri) {
		if (view instanceof ImageView) {
			ImageLoader.getInstance().displayImage(uri, (ImageView) view, options);
			return;
		}
		ImageLoader.getInstance().loadImage(uri, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View v, Bitmap bitmap) {
				if (bitmap != null) {
					view.setBackgroundDrawable(new BitmapDrawable(context.getResources(), bitmap));
				}
			}
		});
	}
}
