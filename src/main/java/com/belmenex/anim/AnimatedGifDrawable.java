package com.belmenex.anim;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A Drawable that plays a GIF (an animated emoticon). The whole stream is read in the
 * constructor, so the caller may close it at once. The frames are drawn with android.graphics.Movie;
 * when Movie can't decode the data the first frame is shown still (BitmapFactory).
 * While the drawable is being drawn it asks for the next frame through UpdateListener.update(),
 * which the host answers by invalidating its view.
 */
public class AnimatedGifDrawable extends Drawable {
	private static final int FRAME_DELAY = 100; //ms

	private Movie movie;
	private Bitmap still;
	private int width;
	private int height;
	private long startTime;
	private boolean posted;
	private UpdateListener listener;
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Handler handler = new Handler(Looper.getMainLooper());
	private Runnable next = new Runnable() {
		@Override
		public void run() {
			posted = false;
			if (listener != null)
				listener.update();
		}
	};

	public AnimatedGifDrawable(InputStream is, UpdateListener listener) throws IOException {
		this.listener = listener;
		byte[] data = readAll(is);
		Movie m = null;
		try {
			m = Movie.decodeByteArray(data, 0, data.length);
		} catch (Throwable e) {
			// no Movie decoder here (e.g. a host without it): the first frame is shown instead
		}
		if (m != null && m.width() > 0 && m.height() > 0) {
			movie = m;
			width = m.width();
			height = m.height();
		} else {
			still = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (still == null)
				throw new IOException("not an image");
			width = still.getWidth();
			height = still.getHeight();
		}
		setBounds(0, 0, width, height);
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		if (movie == null) {
			canvas.drawBitmap(still, null, b, paint);
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (startTime == 0)
			startTime = now;
		int duration = movie.duration();
		movie.setTime(duration > 0 ? (int) ((now - startTime) % duration) : 0);
		canvas.save();
		canvas.translate(b.left, b.top);
		canvas.scale((float) b.width() / width, (float) b.height() / height);
		movie.draw(canvas, 0, 0, paint);
		canvas.restore();
		// 动画: 下一帧
		if (duration > 0 && !posted) {
			posted = true;
			handler.postDelayed(next, FRAME_DELAY);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return width;
	}

	@Override
	public int getIntrinsicHeight() {
		return height;
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	public interface UpdateListener {
		void update();
	}
}
