/*
 * Base activity for screens with a shared header bar. setBack looks up the header views and takes
 * the current user from the application. The setters then change the title, the right-hand button,
 * the background and the loading spinner. setBack must run after setContentView with a layout
 * containing these view ids, and before any setter, because the setters use the fields it fills.
 * On each resume the user is reloaded from the database when the user or the static login code is
 * missing.
 */
package com.belmenex.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmenex.appliction.JpushApplication;
import com.belmenex.bean.User;
import com.belmenex.db.SQLiteUtil;
import com.welrevel.jnwn.liuyihui.R;

public class BackActivity extends Activity implements View.OnClickListener{
	private TextView title_tv , right_tv,back_tv;//右边按钮
	private LinearLayout btn_back;
	private LinearLayout back_layout;
	private ImageView back_right_btn;
	private LinearLayout finish_layout;
	private ProgressBar loadding;
	/**
	 * Current user for subclasses. It is first set in setBack and may be replaced in onResume.
	 */
	public User user;
	public void setBack(){
		JpushApplication ja = (JpushApplication) getApplication();
		user = ja.getUser_2();
		title_tv = (TextView) findViewById(R.id.head_label_title);
		right_tv = (TextView) findViewById(R.id.finish_textview_btn);
		back_tv = (TextView) findViewById(R.id.backBtn_title);
		btn_back = (LinearLayout) findViewById(R.id.btn_back);
		back_layout = (LinearLayout) findViewById(R.id.head_layout);
		back_right_btn = (ImageView) findViewById(R.id.back_right_btn);
		finish_layout = (LinearLayout) findViewById(R.id.finish_btn);
		loadding = (ProgressBar) findViewById(R.id.back_loading);
		// Both clicks go to onClick, which subclasses may override; only the back button is
		// handled here.
		finish_layout.setOnClickListener(this);
		btn_back.setOnClickListener(this);
	}

	public void setVisable(int resId){
		//隐藏完成按钮
		title_tv.setText(resId);
		// INVISIBLE keeps the button's space in the header, so the title does not shift.
		finish_layout.setVisibility(View.INVISIBLE);
	}
	
	public void setHeadTitle(int resId){
		title_tv.setText(resId);
		Log.d("xxx", "xxx"+title_tv.getText());
	}
	
	public void showLoading(){
		this.loadding.setVisibility(View.VISIBLE);
	}
	public void hideLoading(){
		this.loadding.setVisibility(View.GONE);
	}
	
	public void setHeadTitle(String text){
		title_tv.setText(text);
	}
	
	public void setHeadTitle(CharSequence text){
		title_tv.setText(text);
	}
	
	public void setRightTitle(int resId){
		right_tv.setText(resId);
	}
	@SuppressWarnings("deprecation")
	public void setRightBg(Drawable background){
		right_tv.setBackgroundDrawable(background);
	}
	
	public void setRightTitle(String text){
		right_tv.setText(text);
	}
	
	@SuppressWarnings("deprecation")
	public void setBg(Drawable background){
		back_layout.setBackgroundDrawable(background);
	}
	public void setBgColor(int color){
		back_layout.setBackgroundColor(color);
	}
	
	public void setVisabale(){
		finish_layout.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * 将完成文字变成图片显示*/
	public void setRightImage(){
		right_tv.setVisibility(View.GONE);
		back_right_btn.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 将完成文字变成图片显示*/
	public void setRightImage(Drawable image){
		// Unlike the no-argument form, this also makes the finish area visible again after
		// setVisabale or setVisable hid it.
		finish_layout.setVisibility(View.VISIBLE);
		right_tv.setVisibility(View.GONE);
		back_right_btn.setVisibility(View.VISIBLE);
		back_right_btn.setImageDrawable(image);
	}
	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_back:
				finish();
				break;
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		loadCode();
		Log.d("bcak_activity", "重新加载");
	}


	private void loadCode() {
		JpushApplication ja = (JpushApplication) getApplication();
		// Reloads when there is no user, or when the static login code is null or empty.
		if (user == null
				|| User.logincode == null
				|| (User.logincode != null && User.logincode.length() == 0)) {
			// Reads the saved user with id 0 and stores whatever loginUser returns, null included,
			// as the application's user.
			SQLiteUtil su = new SQLiteUtil(BackActivity.this, 0l);
			user = su.loginUser();
			ja.setUser(BackActivity.this.user);
			su.closeBd();
		}
		
		// Runs on every resume, whether or not the user was reloaded.
		ja.imageInit(this);
		
	}
}
