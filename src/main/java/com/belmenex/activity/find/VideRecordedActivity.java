/*
 * Records a video into a surface view sized from the screen width, then passes the recorded file
 * to SendVideoActivity. The start button sets isStarting and starts the VideoRecorded instance.
 * The stop button and the recorder's own finish callback both go through videoFinish, which stops
 * recording, forwards the file and the incoming "type" extra, and closes this screen. Leaving
 * through the back button or the back key calls Destroy instead, which stops the recorder and
 * deletes its file.
 */
package com.belmenex.activity.find;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.speech.VideoRecorded;
import com.welrevel.jnwn.liuyihui.R;

import java.io.File;

/**
 *@describe 视频录制的activity
**/
@SuppressWarnings("deprecation")
public class VideRecordedActivity extends BackActivity implements VideoRecorded.OnRecordFinishListener{
	private Button start_btn,stop_btn;
	private VideoRecorded vrecorded;
	/**
	 * Set when recording starts and cleared once the clip is handed on; videoFinish refuses to
	 * proceed while it is false.
	 */
	private boolean isStarting=false;
	
	private SurfaceView surfaceview;
	private int type;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.video_recorded_layout);
		super.setBack();
		initView();
	}

	
	private void initView(){
		super.setVisabale();
		super.setBg(null);
		
		surfaceview=(SurfaceView)findViewById(R.id.video_surfaceView);
	
		start_btn=(Button)findViewById(R.id.video_start_btn);
		stop_btn=(Button)findViewById(R.id.video_stop_btn);
		
		ProgressBar pb=(ProgressBar)findViewById(R.id.myProgressBar);
		
		DisplayMetrics dm=getResources().getDisplayMetrics();
		int w_screen=dm.widthPixels;
		
		ViewGroup.LayoutParams params=surfaceview.getLayoutParams();
		// Width is 70% of the screen and height is width divided by 0.75, giving a 3:4 portrait
		// box; a 1080-pixel-wide screen gives 756 by 1008.
		params.width=(int) (w_screen*0.7);
		params.height=(int) (w_screen*0.7/0.75);
		surfaceview.setLayoutParams(params);
		
		start_btn.setOnClickListener(this);
		stop_btn.setOnClickListener(this);
		
		// Passing this registers the activity as the OnRecordFinishListener, so onRecordFinish can
		// be called from the recorder side.
		vrecorded=new VideoRecorded(surfaceview,pb,this);
		vrecorded.setRate(0);//设置关键帧数
		// Read only to be forwarded unchanged to SendVideoActivity.
		type=getIntent().getIntExtra("type", 0);
	}
	@Override
	public void onClick(View arg0) {
		switch(arg0.getId()){
		case R.id.btn_back:
			// Cleanup runs before finish so a partial recording is stopped and its file removed,
			// not left behind.
			Destroy();
			finish();
			break;
		case R.id.video_start_btn:
			isStarting=true;
			vrecorded.start();
			break;
		case R.id.video_stop_btn:
			videoFinish();
			break;
		}
	}

	@Override
	public void onRecordFinish() {
		// An end reported by the recorder follows the same path as pressing stop.
		videoFinish();
	}


	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("销毁1", "页面销毁");
	}
	
	
	/**
	 * 销毁要做的事情
	 */
	private void Destroy(){
		
		if(vrecorded!=null){
			
			vrecorded.stop();
			File file=vrecorded.getPath();
			// getPath may return null if nothing was recorded, so both null and a missing file are
			// skipped.
			if(file!=null&&file.exists()){
				file.delete();
			}
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The hardware back key does the same cleanup as the back button; returning the super
			// result keeps the default back handling that closes the activity.
			Destroy();
		}
		
		return super.onKeyDown(keyCode, event);
	}


	private void videoFinish(){
		if(isStarting){
			vrecorded.stop();
			File file=vrecorded.getPath();
			Intent in=new Intent();
			in.setClass(this, SendVideoActivity.class);
			// File is Serializable, so it can travel as an intent extra.
			in.putExtra("data", file);
			in.putExtra("type", type);
			in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
			startActivity(in);
			
			isStarting=false;
			// isStarting is reset before finishing so a second stop event after the hand-off shows
			// the toast instead of launching SendVideoActivity again.
			finish();
			
		}else{
			Toast.makeText(this, "请开始录制视频", Toast.LENGTH_SHORT).show();
			
		}
	}
	
}
