package com.belmenex.activity.chat;

import android.os.Bundle;
import android.widget.TextView;

import com.belmenex.activity.BackActivity;
import com.welrevel.jnwn.liuyihui.R;

/**
 * 更多资料Activity
 */
public class MoreInfoActivity extends BackActivity {

	private TextView more_phone, more_eamil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		setContentView(R.layout.more_info_layout);
		super.setBack();
		initView();
		accptedData();
	}

	private void initView() {
		super.setHeadTitle(R.string.personal_userinfo);
		// Shows fixed contact values; nothing is read from the intent.
		super.setVisabale();
		more_phone = (TextView) this.findViewById(R.id.more_phone);
		more_eamil = (TextView) this.findViewById(R.id.more_eamil);
	}

	private void accptedData() {
		more_phone.setText("10000000000");
		more_eamil.setText("contact@mail.example");
	}
}
