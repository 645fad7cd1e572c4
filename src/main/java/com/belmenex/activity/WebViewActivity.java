/*
 * Shows a web page chosen by the "type" extra, with a title from the "title" extra, keeping
 * navigation inside the WebView and hiding a progress bar once loading reaches 100. Types 1 and 2
 * load URLs from SystemUtil. Type 3 adds a right-hand image instead and loads an empty URL, as
 * does any other value. A popup window is built once in onStart and dropped down below the clicked
 * view when finish_btn is pressed.
 */
package com.belmenex.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.belmenex.util.SystemUtil;
import com.welrevel.jnwn.liuyihui.R;

public class WebViewActivity extends BackActivity {

	private WebView webview;

	private PopupWindow popupwindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);

		setContentView(R.layout.use_webview_layout);
		super.setBack();
		accpectData();
	}

	private void accpectData() {
		Intent in = getIntent();
		// Missing extras default to 0, which matches none of the branches and leaves url empty.
		int type = in.getIntExtra("type", 0);
		int title = in.getIntExtra("title", 0);
		super.setHeadTitle(title);
		String url = "";
		if(type == 1){
			super.setVisabale();
			url = SystemUtil.getUseUrl();
		}else if(type == 2){
			super.setVisabale();
			url = SystemUtil.getAboutUsUrl();
		}else if(type == 3){
			Drawable d = getResources().getDrawable(R.drawable.icon_seting);
			super.setRightImage(d);
		}
		initView(url);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView(String url) {
		webview = (WebView) findViewById(R.id.setting_webView);
		final ProgressBar bar = (ProgressBar) findViewById(R.id.myProgressBar);
		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					bar.setVisibility(View.GONE);
				} else {
					bar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		// 设置内容
		webview.loadUrl(url);
		webview.setWebViewClient(new WebViewClient() {
			// Returning true after loading the URL here keeps link clicks in this WebView rather
			// than handing them to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// 使支持js
		WebSettings settings = webview.getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setJavaScriptEnabled(true);
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onStart() {
		super.onStart();
		// The null check makes repeated onStart calls reuse the same popup, which is 550 pixels
		// wide with a height that wraps the inflated layout.
		if (popupwindow == null) {
			View view = LayoutInflater.from(this).inflate(
					R.layout.activity_popupwindow_layout, null);
			popupwindow = new PopupWindow(view, 550, ViewGroup.LayoutParams.WRAP_CONTENT);
			popupwindow.setFocusable(true);
			// Focusable plus outside-touchable, with a background set, lets a touch outside the
			// popup dismiss it.
			popupwindow.setOutsideTouchable(true);
			Drawable d = getResources().getDrawable(R.drawable.popupwindow_bg);
			popupwindow.setBackgroundDrawable(d);
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.finish_btn:
			if (popupwindow != null && view != null) {
				popupwindow.showAsDropDown(view, -280, 15);
			}
			break;
		}
	}
}
