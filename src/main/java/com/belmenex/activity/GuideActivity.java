package com.belmenex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.belmenex.adapter.ViewPagerAdapter;
import com.welrevel.jnwn.liuyihui.R;

import java.util.ArrayList;

/**
 * 引导页: 没有登录用户时由启动页打开, 几页介绍图, 下面登录和注册两个按钮
 */
public class GuideActivity extends Activity implements View.OnClickListener {
	private static final int[] PAGES = { R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_layout);
		initView();
	}

	private void initView() {
		ArrayList<View> views = new ArrayList<View>();
		for (int i = 0; i < PAGES.length; i++) {
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setImageResource(PAGES[i]);
			views.add(iv);
		}
		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		viewPager.setAdapter(new ViewPagerAdapter(views));
		findViewById(R.id.bottom_lyaout_left).setOnClickListener(this);
		findViewById(R.id.bottom_lyaout_right).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		Intent in = new Intent();
		switch (view.getId()) {
		case R.id.bottom_lyaout_left:// 登录
			in.setClass(this, LoginActivity.class);
			break;
		case R.id.bottom_lyaout_right:// 注册
			in.setClass(this, RegisterActivity.class);
			break;
		default:
			return;
		}
		startActivity(in);
		// 登录成功后返回键不再回到引导页
		finish();
	}
}
