/*
 * Form for creating a group from a name, a description and an avatar image. Tapping the avatar
 * opens the image selector (request 1), and its first pick goes to ClipPicActivity for cropping
 * (request 2); the cropped file's path is kept in bmPath and previewed. The finish button checks
 * the input, disables itself and hands creation to ReceiverService. The nested receiver then
 * either closes the form with RESULT_OK on the completion broadcast or re-enables the button on
 * the failure broadcast. The receiver is registered only between onStart and onStop.
 */
package com.belmenex.addressbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.activity.MultiImageSelectorActivity;
import com.belmenex.service.ReceiverService;
import com.belmenex.util.ImageUtil;
import com.welrevel.jnwn.liuyihui.R;

import java.util.List;

public class CreateGroupActivity extends BackActivity implements View.OnClickListener {
	private static final String tag = "child-CG";
	private EditText et, etd;
	private ImageView iv;
	private CGOverReceiver receiver;
	private String bmPath;
	private View finish_btn;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.activity_creategroup);
		setBack();
		super.setHeadTitle("创建群组");
		et = (EditText) this.findViewById(R.id.adb_et_cg);
		etd = (EditText) this.findViewById(R.id.adb_et_cgd);
		iv = (ImageView) this.findViewById(R.id.adb_iv_cg);
		finish_btn=findViewById(R.id.finish_btn);
		iv.setOnClickListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The null guard stops a second registration, and onStop nulls the field so the next
		// onStart registers again. Results are only heard while the activity is started.
		if (receiver == null) {
			receiver = new CGOverReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.belmenex.intent.ACTION_GROUPS_ADD_COMPLETE");
			filter.addAction("com.belmenex.intent.ACTION_GROUPS_ADD_FAILURE");
			registerReceiver(receiver, filter);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent;
		switch (v.getId()) {
		case R.id.adb_iv_cg:
			Log.d(tag, "选择图片");
			intent = new Intent(CreateGroupActivity.this,
					MultiImageSelectorActivity.class);
			// 单选模式
			intent.putExtra("select_count_mode", 0);
			startActivityForResult(intent, 1);
			break;
		case R.id.finish_btn:
			// Disabled so repeated taps can't send duplicate create requests; re-enabled on a
			// validation failure or a failure broadcast.
			finish_btn.setClickable(false);
			String gname = et.getText().toString(), pro = etd.getText()
					.toString();
			Log.d(tag, gname + "  " + pro + "  " + bmPath);
			// The name must be non-blank after trimming, but it is sent untrimmed; the description
			// may be empty. When both checks fail, only the name message is shown.
			if (gname.trim().length() == 0 || bmPath == null
					|| bmPath.length() == 0) {
				finish_btn.setClickable(true);
				if (gname.trim().length() == 0) {
					Toast.makeText(this, "请填写群组名称", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "请点击头像，选择群组头像",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				// 交由服务创建群组
				intent = new Intent(this, ReceiverService.class)
						.setAction("com.belmenex.intent.ACTION_GROUPS_ADD");
				intent.putExtra("name", gname);
				intent.putExtra("pro", pro);
				intent.putExtra("path", bmPath);
				this.startService(intent);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks and crops are ignored, leaving any earlier bmPath and preview
		// in place.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				// Only the first selected path is used.
				List<String> rs = data.getStringArrayListExtra("select_result");
				Log.d(tag, "返回" + requestCode + "   " + resultCode + "  "
						+ rs.get(0));
				// 移步到剪裁页面，进行图像剪裁
				Intent intent = new Intent(this, ClipPicActivity.class);
				intent.putExtra(ClipPicActivity.IMAGE_PATH, rs.get(0));
				startActivityForResult(intent, 2);
				break;
			case 2:
				// The path returned by the crop screen becomes the avatar that is sent on finish.
				bmPath = data.getStringExtra(ClipPicActivity.RESULT_IMAGE);
				Bitmap bm = ImageUtil.circle(bmPath);
				iv.setImageBitmap(bm);
				break;
			}
		}
	}

	/**
	 * Static, so it holds only the explicit activity reference; the isFinishing checks keep it
	 * from acting on a form that is already closing.
	 */
	static class CGOverReceiver extends BroadcastReceiver {
		private CreateGroupActivity cga;

		public CGOverReceiver(CreateGroupActivity activity) {
			cga = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(tag, "CGA Receiver - " + action);
			if ("com.belmenex.intent.ACTION_GROUPS_ADD_COMPLETE".equals(action)) {
				Toast.makeText(context, "创建完成", Toast.LENGTH_SHORT).show();
				if (cga != null && !cga.isFinishing()) {
					cga.setResult(RESULT_OK);
					cga.finish();
				}
			} else if ("com.belmenex.intent.ACTION_GROUPS_ADD_FAILURE".equals(action)) {
				Toast.makeText(context, "创建群组失败", Toast.LENGTH_SHORT).show();
				if (cga != null && !cga.isFinishing()) {
					cga.finish_btn.setClickable(true);
				}
			}
		}
	}
}
