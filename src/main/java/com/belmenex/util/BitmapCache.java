/*
 * Loads a bitmap for a URL through three tiers: an in-memory map of soft references keyed by the
 * MD5 hex of the URL, then a file named from that key in the imageCache folder, then a download on
 * a new thread that saves into that file. Results come back through a Handler made inside
 * loadBitmap, with what 1 calling onComple and what 2 calling onError, so callbacks run on the
 * calling thread's Looper.
 */
package com.belmenex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belmenex.http.HttpUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapCache {

	private String TAG = "BitmapCache";
	private Context context; // 当前上下文
	private File sdFile = null; // SD卡的目录
	private int MAX_CACHAE = 10; // 最大缓存数目
	private String suf = "thum"; // 文件后缀
	private Map<String, SoftReference<Bitmap>> imageCache = null; // 图片缓存数据

	public BitmapCache(Context context) {
		this.context = context;
		imageCache = new LinkedHashMap<String, SoftReference<Bitmap>>();
		try {
			String sd = Environment.getExternalStorageDirectory()
					.getCanonicalPath().toString() + SystemUtil.DOWNLOAD + "imageCache"; // 图片缓存目录

			sdFile = new File(sd);
			if (!sdFile.exists()) {
				sdFile.mkdirs();
			}
		} catch (IOException e) {
			Log.e(TAG, "图片缓存", e);
		}
	}

	@SuppressLint("HandlerLeak")
	public void loadBitmap(final String imageURL,
			final loadBitmapCache loadbitmap) { // 图片加载 imageURL:远程图片地址

		// The no-argument Handler binds to the calling thread's Looper, so loadBitmap must run on
		// a thread that has one, and the download thread's results are delivered back there.
		final Handler handler = new Handler() { // 消息接收处理

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					loadbitmap.onComple(imageURL, (Bitmap) msg.obj);
					break;
				case 2:
					loadbitmap.onError(2, (String) msg.obj);
					break;
				default:
					break;
				}
			}

		};
		try {
			final String md5 = MD5(imageURL);

			if (imageCache.containsKey(md5)) { // 缓存中查询是否存在

				SoftReference<Bitmap> reference = imageCache.get(md5);
				Bitmap bitmap = reference.get();
				if (bitmap != null) {
					Message msg = handler.obtainMessage(1, bitmap);
					handler.sendMessage(msg);
				} else { // 软引用已被回收: 去掉旧项, 从文件或网络重新加载
					imageCache.remove(md5);
					// The retry finds no key, so it reads the saved file or downloads; the
					// recursion goes at most one level deep.
					loadBitmap(imageURL, loadbitmap);
				}

			} else {
				// The file name is the 32-character hex key plus .thum.
				final File fi = new File(sdFile, md5 + "." + suf);
				if (fi.exists()) {// 判断本地存在或者下载过了

					Bitmap bitmap = BitmapFactory.decodeFile(fi
							.getAbsolutePath());
					add(md5, bitmap);

					Message msg = handler.obtainMessage(1, bitmap);
					handler.sendMessage(msg);
				} else {// 开始下载

					new Thread(new Runnable() { // 新建线程下载

								@Override
								public void run() {
									HttpUtil http = new HttpUtil();
									boolean reg = http.downUrl(imageURL,
											fi);
									if (reg) {

										// The file is checked again after downUrl reports success,
										// and its absence is reported as a failure.
										File fi = new File(sdFile, md5 + "."
												+ suf);
										if (fi.exists()) {

											Bitmap bitmap = BitmapFactory
													.decodeFile(fi
															.getAbsolutePath());
											add(md5, bitmap);

											Message msg = handler
													.obtainMessage(1, bitmap);
											handler.sendMessage(msg);
										} else {
											Message msg = handler
													.obtainMessage(2, "下载失败");
											handler.sendMessage(msg);
										}

									} else {
										Message msg = handler.obtainMessage(2,
												"下载失败");
										handler.sendMessage(msg);
									}
								}
							}).start();

				}

			}
		} catch (Exception e) {
			// Any exception in the synchronous steps, including a call after destory, is reported
			// as code 2 with the exception text.
			Message msg = handler.obtainMessage(2, e.getMessage());
			handler.sendMessage(msg);
		}
	}

	private void add(String md5, Bitmap bitmap) { // 添加到全部缓存
		// Puts happen while size is at most 10, so the map holds up to 11 entries, and only an
		// entry whose bitmap was collected is removed; later bitmaps are returned but not kept in
		// memory. After destory the map is null, and a download still running keeps its bitmap
		// out of it.
		Map<String, SoftReference<Bitmap>> cache = imageCache;
		if (cache != null && cache.size() <= MAX_CACHAE) {
			cache.put(md5, new SoftReference<Bitmap>(bitmap));
		}
	}

	private String MD5(String inStr) { // 返回inStr字符串的md5编码

		MessageDigest md5 = null;

		try {

			md5 = MessageDigest.getInstance("MD5");

		} catch (Exception e) {

			System.out.println(e.toString());

			e.printStackTrace();

			return "";

		}

		// Each char is cut to its low byte, so ASCII URLs hash as their bytes, but U+4E2D, for
		// example, becomes 0x2D.
		char[] charArray = inStr.toCharArray();

		byte[] byteArray = new byte[charArray.length];

		for (int i = 0; i < charArray.length; i++)

			byteArray[i] = (byte) charArray[i];

		byte[] md5Bytes = md5.digest(byteArray);

		StringBuffer hexValue = new StringBuffer();

		for (int i = 0; i < md5Bytes.length; i++) {

			// Masking turns a negative byte such as -1 into 255, which prints as ff; the zero pad
			// makes 10 print as 0a, keeping two digits per byte.
			int val = ((int) md5Bytes[i]) & 0xff;

			if (val < 16) {

				hexValue.append("0");

			}

			hexValue.append(Integer.toHexString(val));

		}
		return hexValue.toString();
	}

	/**
	 * This class always passes 2 as the onError code.
	 */
	public interface loadBitmapCache {
		public void onComple(String imageUrl, Bitmap bitmap); // 加载完成

		public void onError(int code, String msg); // 出现错误
	}

	/**
	 * After this the map is null: add stops storing, and loadBitmap fails at containsKey and
	 * reports through onError.
	 */
	public void destory() {
		this.imageCache = null;
	}
}
