/*
 * Builds the universal-image-loader settings: getConfig makes the global configuration, with
 * getOptions as its default display options, and getOptions_4 serves large local pictures;
 * getFinalBitmap wraps FinalBitmap.create. Every call builds new objects.
 */
package com.belmenex.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import net.tsz.afinal.FinalBitmap;

/**
 * Image loader set-up: the universal-image-loader configuration made once in the Application, the
 * display options the screens share, and the FinalBitmap the picture viewers use.
 */
public class ImageCache {

	/**
	 * 列表中的头像和缩略图: 内存和磁盘缓存, 复用的ImageView先清空
	 */
	public static DisplayImageOptions getOptions() {
		// RGB_565 uses 2 bytes a pixel instead of 4 for ARGB_8888, halving memory for images
		// without transparency; EXIF orientation is applied on decode.
		return new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	/**
	 * 大图(本地相册的图片): 按控件大小解码, 不写磁盘缓存
	 */
	public static DisplayImageOptions getOptions_4() {
		// EXACTLY decodes the image down to the target view's size, keeping big photos small in
		// memory.
		return new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	/**
	 * 全局配置, width/height: 内存缓存中图片的最大尺寸
	 */
	public static ImageLoaderConfiguration getConfig(Context context, int width, int height) {
		// LIFO loads the most recently requested image first, which suits fast scrolling; three
		// threads below normal priority leave room for the UI thread, and only one decoded size
		// per URI is kept in memory.
		return new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.memoryCacheExtraOptions(width, height)
				.threadPoolSize(3)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.defaultDisplayImageOptions(getOptions())
				.build();
	}

	public static FinalBitmap getFinalBitmap(Context context) {
		return FinalBitmap.create(context);
	}
}
