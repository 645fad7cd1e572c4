/*
 * Ties a camera preview and a MediaRecorder to a SurfaceView's lifecycle: surfaceCreated opens the
 * camera and starts the preview, start() makes the output file, unlocks the camera and hands it to
 * a new recorder, and stop() ends the recording and releases both. The timer Runnable, posted on a
 * Handler of the constructing thread, moves the ProgressBar once a second and at MAX_TIME calls
 * stop() and then the listener. surfaceDestroyed also calls stop(), so leaving the screen ends any
 * recording.
 */
package com.belmenex.speech;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ProgressBar;

import com.belmenex.util.SystemUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 视频录制: shows the camera preview on the SurfaceView and records camera and microphone into
 * <external>/<DOWNLOAD>videoCache/yyyyMMddHHmmss.mp4. The ProgressBar counts the seconds; at
 * MAX_TIME the recording stops by itself and the listener is told. Camera or recorder failures
 * are logged and leave no recording (getPath then names a file that does not exist).
 */
@SuppressWarnings("deprecation")
public class VideoRecorded implements SurfaceHolder.Callback {
	private static final String TAG = "VideoRecorded";
	/**
	 * Also the ProgressBar's max, so each timer tick moves the bar one step.
	 */
	private static final int MAX_TIME = 10;// 最长录制秒数

	private SurfaceHolder holder;
	private ProgressBar progressBar;
	private OnRecordFinishListener onRecordFinishListener;
	private Camera camera;
	private MediaRecorder recorder;
	private File file;
	private int rate;// 帧率, 0 keeps the device's own
	private int time;// 已录制秒数
	private boolean isRecording;
	/**
	 * Bound to the looper of the thread that built this object; timer runs there, which is where
	 * the ProgressBar is updated.
	 */
	private Handler handler = new Handler();

	public interface OnRecordFinishListener {
		// 录制到最长时间
		void onRecordFinish();
	}

	public VideoRecorded(SurfaceView surfaceView, ProgressBar progressBar,
			OnRecordFinishListener onRecordFinishListener) {
		this.progressBar = progressBar;
		this.onRecordFinishListener = onRecordFinishListener;
		progressBar.setMax(MAX_TIME);
		progressBar.setProgress(0);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
		// Push buffers were required for camera preview on old Android versions; newer ones set
		// the type themselves.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public File getPath() {
		return file;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// 预览
		try {
			openCamera();
		} catch (Exception e) {
			Log.e(TAG, "打开摄像头失败", e);
			releaseCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stop();
	}

	private void openCamera() throws Exception {
		// Does nothing when a camera is already open, so start() reuses the one surfaceCreated
		// opened for the preview.
		if (camera == null) {
			camera = Camera.open();
			// Turns the preview 90 degrees for a portrait screen; start() tags the recording with
			// the same 90 degrees so playback matches.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		}
	}

	private void releaseCamera() {
		if (camera != null) {
			try {
				camera.stopPreview();
			} catch (Exception e) {
				Log.e(TAG, "停止预览", e);
			}
			camera.release();
			camera = null;
		}
	}

	private void createFile() throws Exception {
		String path = Environment.getExternalStorageDirectory()
				.getCanonicalPath() + SystemUtil.DOWNLOAD + "videoCache";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// Names have one-second resolution, so two starts within the same second write to the same
		// file name.
		String name = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA)
				.format(System.currentTimeMillis());
		file = new File(dir, name + ".mp4");
	}

	/**
	 * 开始录制
	 */
	public void start() {
		// A second start while recording is ignored.
		if (isRecording) {
			return;
		}
		try {
			createFile();
			openCamera();
			// The camera must be unlocked before the recorder can take it; the setters below keep
			// MediaRecorder's required order: sources, then output format, then size, rate, bit
			// rate and encoders, then output file and prepare.
			camera.unlock();
			recorder = new MediaRecorder();
			recorder.setCamera(camera);
			recorder.setPreviewDisplay(holder.getSurface());
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setVideoSize(640, 480);
			if (rate > 0) {
				recorder.setVideoFrameRate(rate);
			}
			// About 1 Mbit/s: 1024 * 1024 = 1,048,576 bits per second.
			recorder.setVideoEncodingBitRate(1024 * 1024);
			recorder.setOrientationHint(90);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			isRecording = true;
			time = 0;
			progressBar.setProgress(0);
			// The first tick comes after one second; time and the bar restart at 0 for each
			// recording.
			handler.postDelayed(timer, 1000);
		} catch (Exception e) {
			Log.e(TAG, "录制失败", e);
			releaseRecorder();
			// A failed start also closes the camera, so the preview stays off until start runs
			// again or the surface is recreated.
			releaseCamera();
			// a failed start leaves no half-made file
			if (file != null && file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * 停止录制 and release the camera; safe to call more than once
	 */
	public void stop() {
		handler.removeCallbacks(timer);
		// recorder.stop runs only after a successful start; isRecording is cleared either way so
		// the next start is allowed.
		if (recorder != null && isRecording) {
			try {
				recorder.stop();
			} catch (Exception e) {
				// stop right after start has no frames to write
				Log.e(TAG, "停止录制", e);
			}
		}
		isRecording = false;
		releaseRecorder();
		releaseCamera();
	}

	private void releaseRecorder() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	// 每秒推进进度条, 到最长时间结束录制
	private Runnable timer = new Runnable() {
		@Override
		public void run() {
			time++;
			progressBar.setProgress(time);
			// After 10 ticks, about 10 seconds, stop() ends the recording and removes pending
			// ticks before the listener is told; the listener is called without a null check, so
			// one must be given.
			if (time >= MAX_TIME) {
				stop();
				onRecordFinishListener.onRecordFinish();
			} else {
				handler.postDelayed(this, 1000);
			}
		}
	};
}
