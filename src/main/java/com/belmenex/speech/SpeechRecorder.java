/*
 * Records microphone audio into a timestamped .amr file in a cache folder on external storage. The
 * constructor resolves and creates that folder. startRecorder() builds a fresh MediaRecorder
 * through createMedia(), then prepares and starts it, and stopRecorder() stops it, releases it and
 * drops the reference. isRecording is shared between these calls and the recorder's error
 * listener.
 */
package com.belmenex.speech;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.belmenex.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SpeechRecorder {

	private String path;
	private MediaRecorder myRecorder;
	private File savefile;
	private Context context;

	private boolean isRecording; // 录音状态 true录音中

	public SpeechRecorder() {
		this.getFilePath();
	}

	public SpeechRecorder(Context context) {
		this.context = context;
		this.getFilePath();
	}

	private void getFilePath() {
		// When storage is not mounted, or getCanonicalPath fails, path stays null and no folder is
		// created.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				path = Environment.getExternalStorageDirectory()
						.getCanonicalPath().toString()
						+ SystemUtil.DOWNLOAD + "speechCache";
				File pathFile = new File(path);
				if (!pathFile.exists()) {
					pathFile.mkdirs();
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public String getAPath() {
		return path;
	}

	/**
	 * 删除指定文件
	 * 
	 * @param file
	 */
	public boolean deleteFile(File file) {
		boolean flag = false;
		try {
			// This log line calls file.exists() before the null check, so a null argument throws,
			// is caught below and yields false.
			Log.d("deleteFile", file + "    " + file.exists());
			if (file != null && file.exists()) {
				flag = file.delete();
				Log.d("deleteFile", file + "    " + file.exists() + "       "
						+ flag);
			}
		} catch (Exception e) {
			flag = false;
		}

		return flag;
	}

	/**
	 * 创建发送缓存文件
	 */
	public void createMedia() {
		try {
			myRecorder = new MediaRecorder();
			// MediaRecorder needs this order: source, then output format, then encoder, with the
			// output file set before prepare().
			myRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			myRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			myRecorder
					.setOnErrorListener(new MediaRecorder.OnErrorListener() {
						@Override
						public void onError(MediaRecorder mr, int what,
								int extra) {
							// Clearing the flag makes stopRecorder skip stop() and go straight to
							// release.
							isRecording = false;
						}
					});
			// Fourteen digits, year down to seconds, so two recordings started in the same second
			// share one name.
			String dateTime = new SimpleDateFormat("yyyyMMddHHmmss",
					Locale.CHINA).format(System.currentTimeMillis());
			String pathTemp = path + "/" + dateTime + ".amr";
			savefile = new File(pathTemp); // amr
			// A leftover file of that name is deleted and left for the recorder to create again.
			if (savefile.exists()) {
				savefile.delete();
			} else {
				savefile.createNewFile();
			}
			myRecorder.setOutputFile(pathTemp);
		} catch (Exception e) {
			e.printStackTrace();
			this.isRecording = false;
		}

	}

	public File getPath() {
		return savefile;
	}

	public void startRecorder() {
		try {
			createMedia();
			if (myRecorder != null) {
				myRecorder.prepare();
				myRecorder.start();
				isRecording = true;
			}
			Log.d("speech", "语音录入并缓存");
		} catch (Exception e) {
			// When prepare or start fails, the output file made by createMedia is removed.
			deleteFile(savefile);
			e.printStackTrace();
			Log.e("speech","语音录入并缓存"+ e);
		}
	}

	public boolean stopRecorder() {

		boolean flag = false;
		try {

			// Stops only if recording actually started, yet returns true either way. The recorder
			// is released even when stop throws (a very short recording) or an error has cleared
			// isRecording. savefile is cleared, so getPath() returns null after a stop.
			if (myRecorder != null) {
				try {
					if (isRecording) {
						myRecorder.stop();
					}
				} finally {
					isRecording = false;
					myRecorder.release();
					savefile = null;
					myRecorder = null;
				}
			}
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return flag;
	}

	public boolean isRecorder() {
		return true;
	}

}
