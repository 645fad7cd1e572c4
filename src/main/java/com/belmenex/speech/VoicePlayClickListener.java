/*
 * Plays the voice clip of one chat message when its row is tapped: onstart either stops the clip
 * already playing, plays a local path at once, plays a cached file, or downloads the clip into the
 * speech cache and asks the handler to play it. UI changes go through the Handler given to
 * setHandler, using what 1 to show the ProgressBar, 2 to hide it, 3 carrying this listener once a
 * download succeeds, and 4 carrying an error text. Each instance owns at most one MediaPlayer, and
 * isPlaying, currentMessage and isLoadding tell a later tap what is under way.
 */
package com.belmenex.speech;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belmenex.bean.MsgBen;
import com.belmenex.http.HttpUtil;
import com.belmenex.util.ConstantUtil;
import com.belmenex.util.JsonUtil;
import com.belmenex.util.SystemUtil;
import com.welrevel.jnwn.liuyihui.R;

import java.io.File;

public class VoicePlayClickListener {

	// 缓存文件名前缀
	private String fileKey = "ewq233ew4q12fjpjoj";
	// 播放动画AnimationDrawable帧动画
	private AnimationDrawable voiceAnimation = null;
	// 播放语音唯一的MediaPlayer对象
	public MediaPlayer mediaPlayer = null;
	// 记录是否正在播放的boolean值
	public boolean isPlaying = false;
	/**
	 * True from the start of a download until it ends or fails; while true, onstart starts no
	 * second download for a status 0 message.
	 */
	public boolean isLoadding = false;
	// 播放的消息Msg
	private MsgBen message;
	// 语音播放控件
	private ImageView voiceIconView;
	private ProgressBar pb;
	private ImageView iv_read_status;
	
	private VoicePlayClickListener currentPlayListener = null;
	private BaseAdapter adapter;
	private JsonUtil jsonutli = new JsonUtil();
	// 缓存SD卡存放地址
	private String path;
	// 当前消息
	private MsgBen currentMessage = null;
	private Activity activity;
	private Handler handler; // 消息返回到界面上，并更新界面

	/**
	 * Every posting path dereferences handler, so it must be set before onstart, playVoice,
	 * loadAnimation or hideLoad run.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public VoicePlayClickListener(MsgBen message, ProgressBar pb,
			ImageView v, ImageView iv_read_status, BaseAdapter adapter,
			Activity activity) {

		this.message = message;
		this.pb = pb;
		this.iv_read_status = iv_read_status;
		this.adapter = adapter;
		voiceIconView = v;
		this.activity = activity;
		try {
		// The cache folder is the canonical external storage path plus SystemUtil.DOWNLOAD plus
		// speechCache; onstart and isInCacheDir both build on it.
		path = Environment.getExternalStorageDirectory()
							.getCanonicalPath()
							.toString()+SystemUtil.DOWNLOAD+"speechCache";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 停止语音播放
	 * */

	public void stopPlayVoice() {
		// 停止动画
		// 换成默认图标for声音
		if (voiceAnimation != null) {
			voiceAnimation.stop();
		}
		if (message.dir == 0) {
			voiceIconView.setImageResource(R.drawable.chatto_voice_playing);

		} else {
			voiceIconView.setImageResource(R.drawable.chatto_voice_playing);
		}
		Log.d("stop", "停止语音" + mediaPlayer);
		// 停止播放
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		isPlaying = false;
	}

	/**
	 * 播放语音 * @param filePath 语音文件路径
	 * */
	public void playVoice(String filePath) {

		// A missing file returns without posting to the handler or changing any state.
		if (!(new File(filePath).exists())) {
			Log.d("VoicePlayClickListener", "is exists");
			return;
		}
		if (mediaPlayer != null) {
			stopPlayVoice(); // 停止播放
		}

		AudioManager audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
		mediaPlayer = new MediaPlayer();
		audioManager.setMode(AudioManager.MODE_NORMAL);
		audioManager.setSpeakerphoneOn(true);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		try {
			mediaPlayer.setDataSource(filePath);
			// prepare runs synchronously; if setDataSource or prepare throws, the outer catch
			// posts what 4 and resets through stopPlayVoice.
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopPlayVoice(); // 停止播放
				}
			});
			mediaPlayer.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
					Message msg = new Message();
					msg.what = 4;
					msg.obj = "播放失败";
					handler.sendMessage(msg);
					// Returning false lets MediaPlayer go on to call the completion listener, so
					// the player is released after the error text is posted.
					return false;
				}
			});
			// State is set before start so a second tap can find this message as the one playing.
			isPlaying = true;
			currentPlayListener = this;
			currentMessage = message;
			mediaPlayer.start();
			showAnimation();
			// 如果不是接收的消息，或者已经读过了，就不去做修改
			try {
				if (message.dir == 0 && iv_read_status != null && iv_read_status.getVisibility() == View.VISIBLE) {
					iv_read_status.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("palyer", "播放异常", e);
				Message msg = new Message();
				msg.what = 4;
				msg.obj = "播放失败";
				handler.sendMessage(msg);
			}

		} catch (Exception e) {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = "播放失败";
			handler.sendMessage(msg);
			Log.e("palyer", "播放异常", e);
			stopPlayVoice();
			
		}

	}

	// 显示语音图标按钮动画
	private void showAnimation() {
		// 播放动画
		if (message.dir == 0) {
			voiceIconView.setImageResource(R.anim.voice_to_icon);
		} else {
			voiceIconView.setImageResource(R.anim.voice_to_icon);
		}
		// The cast needs voice_to_icon to inflate to an AnimationDrawable; any other drawable type
		// throws ClassCastException here.
		voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
		voiceAnimation.start();
	}

	/**
	 * 显示加载
	 */
	public void loadAnimation() {
		Message msg = new Message();
		msg.what = 1; // 发送消息，显示加载
		msg.obj = pb;
		handler.sendMessage(msg);
	}

	/**
	 * 隐藏进度
	 */
	public void hideLoad() {
		// hideLoad is called from the download worker thread; posting to the handler moves the
		// ProgressBar change onto the handler's thread.
		Message msg = new Message();
		msg.what = 2; // 发送消息，隐藏加载
		msg.obj = pb;
		handler.sendMessage(msg);
	}

	public void onstart() {
		try {
			// 如果是正在播放
			if (isPlaying) {
				// A second tap on the same message only stops it; the hashCode comparison treats
				// two messages with equal hashes as the same one.
				currentPlayListener.stopPlayVoice(); // 停止播放
				// 如果是同一条消息，只停止不再播放
				if (currentMessage != null
						&& currentMessage.hashCode() == message.hashCode()) {
					currentMessage = null;
					return;
				}
			}
			if (mediaPlayer != null) {
				stopPlayVoice(); // 停止播放
			}
			
			// Example: if parseString yields abc, filepath is the cache folder, a slash, fileKey,
			// then abc.sp.
			final String content = jsonutli.parseString(1, message.content);
			final String filepath = path + "/" + fileKey
					+ content+".sp";
			int type = jsonutli.parse(message.content);
			Log.d("palyer", filepath);
			// 类型为-1时直接播放content路径
			if (type == -1) {
				// No isInCacheDir check or download applies on this branch.
				this.playVoice(content);
			} else if(message.status == 0 && !isLoadding) {
				// 检查文件是否存在
				File file = new File(filepath);
				// A target whose canonical path leaves the cache folder, for example through ..
				// segments in content, is reported as a failure and never read or downloaded.
				if (!isInCacheDir(file)) {
					Message msg = new Message();
					msg.what = 4;
					msg.obj = "播放失败";
					handler.sendMessage(msg);
					return;
				}
				Log.d("palyer", "是否存在:" + file.exists());
				// 存在则直接播放
				if (file.exists() && file.isFile()) {
					this.playVoice(filepath);
				} else {// 不存在就下载进行播放
					
					// The loader is shown and the flag set before the task starts, so taps during
					// the download pass every branch without effect.
					loadAnimation();
					isLoadding = true;
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected Void doInBackground(Void... params) {
							// 下载声音，下载完成通知界面播放
							try {
								HttpUtil http = new HttpUtil();
								// The clip address is downUrl with content appended, e.g.
								// cd/r/abc; a null result counts as a failed download.
								String result = http.down(ConstantUtil.downUrl + content,
										filepath);
								Log.d("down_speech", "下载语音 result: "
										+ result);
								// 隐藏加载条; after a failure a later tap downloads again
								isLoadding = false;
								hideLoad();
								if (result != null) {
									Message msg = new Message();
									msg.what = 3; // 发送消息，播放语音
									// Hands this listener to the handler with what 3 rather than
									// playing from the worker thread.
									msg.obj = VoicePlayClickListener.this;
									handler.sendMessage(msg);
								} else {
									Message msg = new Message();
									msg.what = 4;
									msg.obj = "下载失败,请检查网络连接";
									handler.sendMessage(msg);
								}

							} catch (Exception e) {
								Log.e("specch play", "下载异常", e);
								isLoadding = false;
								hideLoad();
								Message msg = new Message();
								msg.what = 4;
								msg.obj = "下载失败,请检查网络连接";
								handler.sendMessage(msg);
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
						}

					}.execute();
				}
			} else if(message.status == 1) {
				// Status 1 and 2 only post a message; any other status, or status 0 during a
				// download, does nothing.
				Message msg = new Message();
				msg.what = 4;
				msg.obj = "下载失败,请检查网络连接";
				handler.sendMessage(msg);
			}else if(message.status == 2){
				Message msg = new Message();
				msg.what = 4;
				msg.obj = "正在下载语音，稍后点击";
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			// Any exception above, including an unset handler or a failed canonical path, is only
			// printed.
			e.printStackTrace();
		}
	}

	private boolean isInCacheDir(File file) throws java.io.IOException {
		// The trailing separator keeps a sibling folder from matching: /x/speechCache2/a.sp does
		// not start with /x/speechCache/.
		String base = new File(path).getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	interface OnVoiceStopListener {
		void onStart();

		void onStop();
	}
}
