package com.belmenex.util;

import android.os.Environment;

import java.io.File;

/**
 * App folders under the external storage: <ext> + SystemUtil.DOWNLOAD + name. Each getter creates
 * its folder when it is absent, so callers can write new File(dir, name) at once.
 */
public class FileUtils {

	/** 头像和文件id图片的缓存目录, 文件名为文件id */
	public static File getImageDir() {
		return getDir("image");
	}

	/** 裁剪后待上传的头像目录 */
	public static File getImageHostDir() {
		return getDir("imageHost");
	}

	private static File getDir(String name) {
		File dir = new File(Environment.getExternalStorageDirectory().getPath()
				+ SystemUtil.DOWNLOAD + name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
}
