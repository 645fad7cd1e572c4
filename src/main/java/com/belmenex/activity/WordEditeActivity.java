/*
 * Edits a piece of text passed in the "data" extra and returns it with RESULT_OK when finish_btn
 * is pressed; empty text shows a toast and keeps the screen open.
 */
package com.belmenex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welrevel.jnwn.liuyihui.R;

public class WordEditeActivity extends BackActivity {

	private EditText edite_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.edit_word__layout);
		super.setBack();
		initView();
		accpectData();
	}

	private void initView() {
		super.setHeadTitle(R.string.homepage_label);
		edite_tv = (EditText) findViewById(R.id.edite_word);
	}
	
	private void accpectData(){
		String text = getIntent().getStringExtra("data");
		edite_tv.setText(text);
		// Places the cursor after the last character so typing continues at the end.
		edite_tv.setSelection(text.length());
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.finish_btn:
			CharSequence word = edite_tv.getText();
			if (word.length() > 0) {
				Intent data = new Intent();
				// The CharSequence is put as an extra under "data", the same key the text arrived
				// with.
				data.putExtra("data", word);
				setResult(RESULT_OK, data);
				finish();
			} else {
				Toast.makeText(this, "什么都没留下?", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
}
