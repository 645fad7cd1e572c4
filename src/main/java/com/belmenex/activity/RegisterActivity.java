/*
 * Collects a phone number and password, checks them locally and opens RegisterOtherActivity with
 * the phone as "data" and the password as "data_2"; no network call happens here.
 */
package com.belmenex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.util.TypewritingUtil;
import com.welrevel.jnwn.liuyihui.R;

public class RegisterActivity extends BackActivity {
	private Button register_btn;
	private TextView e_password;
	private TextView e_phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.register_layout);
		super.setBack();
		initView();
	}

	private void initView() {
		super.setVisabale();
		super.setBg(null);
		register_btn = (Button) findViewById(R.id.register_botton);
		e_phone = (EditText) findViewById(R.id.phone_label);
		e_password = (EditText) findViewById(R.id.password_label);
		register_btn.setOnClickListener(this);
		View view = findViewById(R.id.register_layout);
		new TypewritingUtil(this).setUp(view);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.register_botton:
			String password = e_password.getText().toString();
			String phone = e_phone.getText().toString();
			// The checks run in order and the first failure shows its toast. A 10-digit entry
			// fails the length check, while any 11 characters pass because only the length is
			// tested.
			if (phone.length() == 0) {
				Toast.makeText(this, "请输入用户手机号码", Toast.LENGTH_SHORT).show();
			} else if (phone.length() != 11) {
				Toast.makeText(this, "请输入正确的手机格式", Toast.LENGTH_SHORT).show();
			} else if (password.length() == 0) {
				Toast.makeText(this, "请输入用户密码", Toast.LENGTH_SHORT).show();
			} else {
				Intent in = new Intent();
				in.putExtra("data", phone);
				in.putExtra("data_2", password);
				in.setClass(this, RegisterOtherActivity.class);
				// This screen is not finished, so Back returns to the form with its input still
				// filled in.
				startActivity(in);
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without adding items leaves the options menu empty.
		return true;
	}
}
