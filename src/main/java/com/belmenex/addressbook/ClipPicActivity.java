/*
 * Loads the image at the path passed in the intent, shows it under a translucent layer with a
 * circular window, and lets the user drag the circle with one finger or resize it with two. Touch
 * events on the layout feed deltas to calculateMask, which applies them to a snapshot of the
 * circle taken when the gesture starts, clamps the result to the bitmap and redraws the mask. The
 * finish button crops the circle's bounding square out of the bitmap, saves it as a JPEG and
 * returns that file's path as the result. Circle coordinates are bitmap pixels, and touch deltas
 * are added to them unchanged.
 */
package com.belmenex.addressbook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belmenex.activity.BackActivity;
import com.belmenex.util.FileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.welrevel.jnwn.liuyihui.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ClipPicActivity extends BackActivity implements View.OnClickListener,
		View.OnTouchListener {
	private static final String tag = "child-ClipPic";

	public static final String RESULT_IMAGE = "image";
	public static final String IMAGE_PATH = "path";

	private Bitmap bitmap;
	private ImageView iv;
	private ImageView mask;
	private RelativeLayout rl;
	private String path;

	/**
	 * w and h are the loaded bitmap's size; r, cx and cy are the circle's radius and centre in
	 * that bitmap's pixels.
	 */
	private int w, h, r, cx, cy;
	private static final int MODE_NONE = 0, MODE_MOVE = 1, MODE_SCALE = 2;
	private int mode = MODE_NONE;
	/**
	 * startX/startY hold where the first finger went down; oldS is the finger spacing when the
	 * second finger went down.
	 */
	private float startX = 0, startY = 0, oldS;
	private boolean isMove = false;
	/**
	 * Snapshot of the circle at the start of the current gesture; _r of zero or less means no
	 * snapshot has been taken yet.
	 */
	private int _r = 0, _cx, _cy;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		path = getIntent().getStringExtra(IMAGE_PATH);
		if (path == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		WindowManager wmgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int ww = wmgr.getDefaultDisplay().getWidth();
		int wh = wmgr.getDefaultDisplay().getHeight();
		// Decoding is targeted at the display size, so the bitmap, and with it every mask
		// coordinate, is near screen scale.
		ImageSize is = new ImageSize(ww, wh);
		bitmap = ImageLoader.getInstance().loadImageSync("file:///" + path, is);
		// 图片读不出或解不了码
		if (bitmap == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		setContentView(R.layout.activity_clippic);
		setBack();
		setHeadTitle("更换头像");

		iv = (ImageView) findViewById(R.id.iv_clip);
		mask = (ImageView) findViewById(R.id.iv_mask);
		rl = (RelativeLayout) findViewById(R.id.rl_clip);
		rl.setOnTouchListener(this);

		iv.setImageBitmap(bitmap);
		// The mask is sized to the bitmap, not to the view.
		initMaskData(bitmap.getWidth(), bitmap.getHeight());
		mask.setImageBitmap(createMaskBitmap());
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.finish_btn:
			// Crop the square that bounds the circle; calculateMask keeps cx±r and cy±r inside the
			// bitmap, so it stays in range. Example: an 800x600 bitmap starts with r=200 at
			// (400,300), giving a 400x400 crop from (200,100).
			int dx = cx - r, dy = cy - r;
			
			int dw = r*2, dh = r*2;
			Bitmap bm = Bitmap.createBitmap(bitmap, dx, dy, dw, dh);
			// createBitmap can hand back the source itself when the crop covers the whole bitmap,
			// and recycling it then would destroy bm.
			if (bm != bitmap) bitmap.recycle();

			final File clipImg = new File(FileUtils.getImageHostDir(),
					System.currentTimeMillis() + ".jpg");
			try {
				FileOutputStream fos = new FileOutputStream(clipImg);
				boolean isCompress = bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
				// RESULT_OK is set only when compression succeeds; otherwise the activity finishes
				// with the default cancelled result.
				if (isCompress) {
					Intent intent = new Intent();
					intent.putExtra(RESULT_IMAGE, clipImg.getPath());
					setResult(RESULT_OK, intent);
				}
			} catch (FileNotFoundException e) {
				Log.e(tag, "剪裁头像存储异常", e);
			} catch (IOException e) {
				Log.e(tag, "剪裁头像存储异常", e);
			}
			finish();
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking strips the pointer index so the POINTER_DOWN and POINTER_UP cases match for any
		// finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mode = MODE_MOVE;
			startX = event.getX();
			startY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			isMove = true;
			mode = MODE_SCALE;
			// Clears the snapshot, so the first scale move snapshots the circle as it is now.
			calculateMask(0, 0, 0, true);
			oldS = getSpace(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mode = MODE_NONE;
			calculateMask(0, 0, 0, true);
			break;
		case MotionEvent.ACTION_MOVE:
			isMove = true;
			switch (mode) {
			case MODE_MOVE:
				// The offset is measured from the down position, not the previous event, so it is
				// added to the snapshot rather than to the current centre.
				int x = (int) (event.getX() - startX);
				int y = (int) (event.getY() - startY);
				calculateMask(x, y, 0, false);
				break;
			case MODE_SCALE:
				float newS = getSpace(event);
				// Spacing change in pixels; calculateMask halves it, so fingers going from 300 to
				// 400 apart grow the radius by 50.
				int radiusDelta = (int) (newS - oldS);
				calculateMask(0, 0, radiusDelta, false);
				break;
			}
			break;
		case MotionEvent.ACTION_UP:
			// A touch with no movement is passed on as a click on the layout.
			if (!isMove) v.performClick();
			mode = MODE_NONE;
			calculateMask(0, 0, 0, true);
			break;
		}
		// Consuming every event keeps the rest of the gesture coming to this listener.
		return true;
	}

	/**
	 * 两个触摸点之间的距离 
	 */
	private static float getSpace(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Mask的初始化
	 * 
	 * @param width
	 *            图片宽度
	 * @param height
	 *            图片高度
	 */
	private void initMaskData(int width, int height) {
		w = width;
		h = height;
		// Diameter is the larger of 400 and half the shorter side, capped by the shorter side.
		// Example: 800x600 gives min(600, max(400,300))/2 = 200; 300x200 gives min(200,400)/2 =
		// 100.
		r = Math.min(Math.min(w, h), Math.max(400, Math.min(w / 2, h / 2)))/2;
		cx = w / 2;
		cy = h / 2;
		Log.d(tag, "Mask初始化w:" + w + " h:" + h + " r:" + r + " cx:" + cx
				+ " cy:" + cy);
	}

	/**
	 * 计算Mask
	 * 
	 * @param x
	 *            移动的X
	 * @param y
	 *            移动的Y
	 * @param radiusDelta
	 *            两指间距的变化量，半径按其一半变化
	 * @param clearCache
	 *            是否清除起始位置缓存
	 */
	private void calculateMask(int x, int y, int radiusDelta, boolean clearCache) {
		if (_r <= 0) {
			_r = r;
			_cx = cx;
			_cy = cy;
		}

		if (x != 0 || y != 0 || radiusDelta != 0) {

			// Radius is limited to half the shorter side, with 60 applied last as the floor.
			int nr = _r + radiusDelta / 2;
			nr = Math.max(Math.min(nr, Math.min(w, h) / 2), 60);
			// The centre is pushed back so the circle stays inside the bitmap. Example: w=800,
			// nr=200, nx=700 leaves 100 on the right, so nx becomes 600.
			int nx = _cx + x;
			if (nx < nr) {//左边界检测
				nx = nr;
			} else {
				if (w - nx < nr) {//右边界检测
					nx = w - nr;
				}
			}
			int ny = _cy + y;
			if (ny < nr) {//上边界检测
				ny = nr;
			} else {//下边界检测
				if (h - ny < nr) {
					ny = h - nr;
				}
			}
			cx = nx;
			cy = ny;
			r = nr;
			mask.setImageBitmap(createMaskBitmap());
		}
		// Dropping the snapshot makes the next gesture start from the circle as it is now.
		if(clearCache){
			_r = 0;
			_cx = 0;
			_cy = 0;
		}
	}

	private Bitmap createMaskBitmap() {
		Bitmap bm = null;
		if (w > 0 && h > 0) {
			bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Paint paint = new Paint();
			Canvas canvas = new Canvas(bm);// 在bm上初始化画布
			// An opaque circle is drawn first, so the SRC_OUT rectangle below keeps its colour
			// only where the circle is absent. That leaves a 150-alpha layer with a fully
			// transparent hole. Null is returned when w or h is not positive.
			canvas.drawCircle(cx, cy, r, paint);// 画圆圈
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
			paint.setAlpha(150);
			Rect rect = new Rect(0, 0, w, h);
			canvas.drawRect(rect, paint);
		}
		return bm;
	}
}
