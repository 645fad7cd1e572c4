/*
 * Plays a local .mp4 on a SurfaceView, downloading it first when it is missing, and reports load,
 * error, completion and progress to listeners. setView() or isExists() stores the file and
 * registers a surface callback. surfaceCreated() then calls initData(), which hands an existing
 * file to loadData(), while a finished download calls loadData() itself. loadData() builds a new
 * MediaPlayer and prepares it asynchronously, and onPrepared calls play() when isAuto is set or a
 * position was saved. play() starts a thread that reports the position every 500 ms while
 * isPlaying holds, and an optional wake lock is held during playback.
 */
package com.belmenex.speech;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belmenex.util.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VideoPalyer {
	private static final String TAG = "VideoPalyer";
	/**
	 * Static, so every instance shares it: the holder set last is the one each loadData() passes
	 * to setDisplay.
	 */
	private static SurfaceHolder surfaceholder;
	private MediaPlayer mediaPlayer;
	private File path;// 文件路径
	/**
	 * Milliseconds saved by surfaceChanged, then consumed and reset by onPrepared.
	 */
	private int currentPosition = 0;// 暂停
	private OnPlayerListener onplayerListener;
	/**
	 * Loop condition of the progress thread started by play(); clearing it ends that thread within
	 * 500 ms.
	 */
	private boolean isPlaying;// 是否在循环
	private boolean isAuto;
	private Activity activty;
	private PowerManager.WakeLock mWakeLock = null; // 保持屏幕常亮

	// 播放进度
	private onSeekBarListener onSeekBarListener;

	public interface OnPlayerListener {
		// 加载完成
		public void onLoadFinish();

		public void onError();

		// 播放完成
		public void onPlayerFinish();
	}

	public void setOnSeekBarListener(
			onSeekBarListener onSeekBarListener) {
		this.onSeekBarListener = onSeekBarListener;
	}

	/**
	 * The wake lock is created here only when keepScreenOn is set; play() and ContinuePaly()
	 * acquire it.
	 */
	public VideoPalyer(Activity activty, boolean keepScreenOn,boolean isAuto) {
		this.activty = activty;
		if (keepScreenOn) {
			PowerManager pm = (PowerManager) activty
					.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK
							| PowerManager.ON_AFTER_RELEASE, TAG);
		}
		this.isAuto = isAuto;
	}

	public void setOnPlayerListener(OnPlayerListener onplayerListener) {
		this.onplayerListener = onplayerListener;
	}

	public static void setSurfaceView(SurfaceHolder surfaceholder) {
		VideoPalyer.surfaceholder = surfaceholder;
	}

	public void setView(SurfaceView sview, File path) {
		this.path = path;
		surfaceholder = sview.getHolder();
		surfaceholder.addCallback(new surfaceImp());
	}

	// 媒体资源判断
	public void isExists(SurfaceView sview, String fileid) {


		String sdcard = Environment.getExternalStorageDirectory().getPath();
		File path = new File(sdcard + SystemUtil.DOWNLOAD + "video/" + fileid
				+ ".mp4");

		// The callback is registered before any download. An existing file loads when the surface
		// is created, and a missing one is loaded by down() once it is written.
		setView(sview, path);
		// 本地没有该文件时联网下载
		if (path != null && !path.exists()) {
			down(sview, fileid);
		}
	}

	// 下载
	private void down(SurfaceView sview, final String fileid) {

		String sdcard = Environment.getExternalStorageDirectory().getPath();
		final File dir = new File(sdcard + SystemUtil.DOWNLOAD + "video/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The download runs on its own thread, so loadData() below is called off the main thread.
		new Thread() {
			@Override
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				String url = SystemUtil
						.getVideoPlay(fileid);
				HttpGet httpGet = new HttpGet(url);
				File part = null;
				try {
					HttpResponse hResponse = httpClient.execute(httpGet);
					// 只保存成功的响应, 错误页不当作视频
					if (hResponse.getStatusLine().getStatusCode() != 200) {
						throw new IOException("HTTP " + hResponse.getStatusLine().getStatusCode());
					}
					HttpEntity httpEntity = hResponse.getEntity();
					InputStream in = httpEntity.getContent();
					FileOutputStream fos = null;
					File path = new File(dir, fileid + ".mp4");
					// Written under a name of its own and renamed once whole, so the .mp4 only
					// ever exists complete.
					part = File.createTempFile(fileid + ".mp4", ".part", dir);
					if (in != null) {
						fos = new FileOutputStream(part);
						byte[] buffer = new byte[1024];
						int len = 0;
						while ((len = in.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
						}
					}
					fos.flush();
					if (fos != null) {
						fos.close();
					}
					part.renameTo(path);
					loadData(path.getAbsolutePath());
				} catch (ClientProtocolException e) {
					Log.e(TAG, "视频下载", e);
				} catch (IOException e) {
					Log.e(TAG, "视频下载IO错误", e);
					if (part != null) {
						part.delete();
					}
				}

			}
		}.start();
	}

	// 数据视图初始化
	private void initData() {
		if (path != null) {
			// A file that does not exist yet is skipped here; down() loads it when it finishes.
			if (path == null || path.exists()) {
				Log.d(TAG, "视频文件路径" + path.getAbsolutePath());
				loadData(path.getAbsolutePath());
			}
		}
	}

	/**
	 * 初始化数据
	 * 
	 * @param path
	 */
	public void loadData(String path) {
		try {
			// A surface created again, or a finished download, loads anew: the old player goes.
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(path);
			mediaPlayer.setDisplay(surfaceholder);
			Log.i(TAG, "开始装载");
			// All listeners are attached before prepareAsync(), so onPrepared cannot fire before
			// it is set.
			mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					Log.i(TAG, "装载完成");
					// 0 means nothing was saved. Resetting it stops a later load from seeking again.
					if (isAuto || currentPosition > 0) {
						// 从上次的位置播放
						play(currentPosition);
						// 用完置0
						currentPosition = 0;
					}
					if (onplayerListener != null) {
						onplayerListener.onLoadFinish();
					}
				}
			});

			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer arg0) {
					// With isAuto the video loops from the start; the lock release and
					// onPlayerFinish still run on each loop.
					if(isAuto){
						play(0);
					}
					if (mWakeLock != null) {
						mWakeLock.release();
					}
					if (onplayerListener != null) {
						onplayerListener.onPlayerFinish();
					}
				}
			});

			mediaPlayer.setOnErrorListener(new OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					isPlaying = false;
					Log.i(TAG, "播放异常");
					if (onplayerListener != null) {
						onplayerListener.onError();
					}
					// Returning false makes the player also call the completion listener, so an
					// error still reaches onPlayerFinish and, with isAuto, play(0).
					return false;
				}
			});
			// 异步加载数据
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "播放异常");
		}
	}

	// seekTo定义了媒体开始播放的文件位置。如果你想在一个地方暂停，然后再在这个地方重新播放，这个方法会显得很有用。
	public void play(int msec) {
		// Needs a prepared player; after stop() or Destroy() mediaPlayer is null and this throws.
		mediaPlayer.start();
		mediaPlayer.seekTo(msec);
		if (onSeekBarListener != null) {
			onSeekBarListener.setSeekBarMax(mediaPlayer.getDuration());
		}
		// Each call starts another polling thread, and listener callbacks run on that thread, not
		// the main thread. For example, after 1.2 s of playback the reports have been near 0, 500
		// and 1000 ms.
		new Thread() {
			@Override
			public void run() {
				try {
					isPlaying = true;
					int current = 0;
					while (isPlaying) {
						current = mediaPlayer.getCurrentPosition();
						if (onSeekBarListener != null) {
							onSeekBarListener.onSeekBar(current);
						}
						sleep(500);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}
	}

	// 重播
	public void replay() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.seekTo(0);
			return;
		}
		// When nothing is playing, play(0) restarts from the start. Clearing isPlaying right after
		// ends its progress thread after at most one report.
		play(0);
		isPlaying = false;
	}

	// 继续播放
	public void ContinuePaly() {
		// Resumes from where pause() left the player; no progress thread is started again.
		mediaPlayer.start();
		if (mWakeLock != null) {
			mWakeLock.acquire();
		}
	}

	// mdiaPlayer对象的isPlaying()方法可以判断是否正在播放，这个非常重要，可以避免一些想不到的错误
	// 暂停：定义视频停止的位置。pause()方法也暂停了播放，如果isPlaying()判断返回值为flase,则暂停按钮无效。
	public void pause() {
		// The position is not saved here; the player keeps it for ContinuePaly().
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	// 停止并释放播放器
	public void stop() {
		// Only a playing player is stopped here; a paused or prepared one is left to Destroy().
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			isPlaying = false;
		}

		// Pause or completion may have released it already; releasing an unheld lock throws.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}

		Destroy();
	}

	// 销毁对象
	public void Destroy() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	// 创建seekBarListener 传值到对象中
	public interface onSeekBarListener {
		public void onSeekBar(int position);

		public void setSeekBarMax(int max);
	}

	private class surfaceImp implements android.view.SurfaceHolder.Callback {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			// A surface change during playback saves the position and stops the player. The player
			// that the next surfaceCreated loads resumes from the saved position once prepared.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				currentPosition = mediaPlayer.getCurrentPosition();
				mediaPlayer.stop();
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d(TAG, "初始化加载视频数据");
			// The new player plays from the saved position once it is prepared (onPrepared).
			initData();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// The player is not released here; a later surfaceCreated replaces it in loadData().
			Log.d(TAG, "销毁");
		}
	}
}
