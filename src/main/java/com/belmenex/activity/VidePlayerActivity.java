/*
 * Plays the video file whose path arrives in the "data" extra, inside a surface sized from the
 * screen width, and mirrors playback progress in a progress bar. VideoUtil.isExists reports the
 * file; a VideoPalyer is created on the first report and bound to the surface, and loading starts
 * only for type 1. The player's load-finish callback hides the loading text and starts playback at
 * position 0. Stopping or destroying the activity stops the player.
 */
package com.belmenex.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belmenex.speech.VideoPalyer;
import com.belmenex.speech.VideoUtil;
import com.welrevel.jnwn.liuyihui.R;

import java.io.File;

public class VidePlayerActivity extends BackActivity implements
		VideoPalyer.onSeekBarListener {

	private String TAG = "VidePlayerActivity";

	private TextView loading_tv;
	private SurfaceView surfaceView;
	private ProgressBar pb;

	private VideoPalyer vplayer = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.video_player_layout);
		super.setBack();
		initView();
	}

	private void initView() {
		super.setVisabale();
		super.setBg(null);
		RelativeLayout vl = (RelativeLayout) findViewById(R.id.video_surface_layout);
		surfaceView = (SurfaceView) this.findViewById(R.id.video_surfaceView);
		loading_tv = (TextView) findViewById(R.id.video_loading_tv);
		pb = (ProgressBar) findViewById(R.id.myVideoProgressBar);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int w_screen = dm.widthPixels;
		ViewGroup.LayoutParams params = vl.getLayoutParams();
		// 宽度占据屏幕百分比
		params.width = (int) ((w_screen * 0.7));
		// 播放比例为 0.75
		params.height = (int) ((w_screen * 0.7) / 0.75);
		vl.setLayoutParams(params);
		
		
		String path = getIntent().getStringExtra("data");
		initVideo(path);
	}

	private void initVideo(String path) {
		VideoUtil.isExists(path, new VideoUtil.onLoadingListener() {
			@Override
			public void onLoadFinish(File file, int type) {
				// Created only on the first callback; later callbacks reuse it and just rebind the
				// surface and file.
				if(vplayer == null){
					vplayer = new VideoPalyer(VidePlayerActivity.this,
							false, true);
					vplayer.setOnPlayerListener(new onPlayerImpl());
					vplayer.setOnSeekBarListener(VidePlayerActivity.this);
				}
				vplayer.setView(surfaceView, file);
				// Other type values bind the view without calling loadData.
				if(type == 1)vplayer.loadData(file.getAbsolutePath());
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		Destroy();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Destroy();
	}

	/**
	 * Called from both onStop and onDestroy; the null check covers a player that was never
	 * created.
	 */
	public void Destroy() {
		if (vplayer != null)
			vplayer.stop();
		Log.d(TAG, "销毁视频播放资源");
	}

	public class onPlayerImpl implements VideoPalyer.OnPlayerListener {
		@Override
		public void onPlayerFinish() {
			Log.d(TAG, "播放完成：");
		}

		@Override
		public void onError() {
			Log.d(TAG, "播放异常事件：");
			if (vplayer != null)
				vplayer.Destroy();
		}

		@Override
		public void onLoadFinish() {
			loading_tv.setVisibility(View.GONE);
			if (vplayer != null) {
				vplayer.play(0);
			}
		}
	}

	@Override
	public void setSeekBarMax(int max) {
		pb.setMax(max);
	}

	@Override
	public void onSeekBar(int current) {
		pb.setProgress(current);
	}
}
