/*
 * A settings screen built on VersionActivity that registers itself as that base class's
 * version-comparison listener. Each resume starts a background version lookup, and onCompare
 * stores the result in the update row's tag. A tap on that row then either reports the app as
 * current or offers the download. The other rows open feedback, two web pages told apart by a
 * "type" extra, or a logout confirmation. Logout clears the stored user, the push alias and the
 * static sync timestamps, then restarts at the login screen.
 */
package com.belmenex.activity.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmenex.activity.LoginActivity;
import com.belmenex.activity.WebViewActivity;
import com.belmenex.bean.User;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.jPush.JpushTag;
import com.welrevel.jnwn.liuyihui.R;

public class SettingActivity extends VersionActivity implements VersionActivity.onFinishListenter{
	
	private TextView version_tv;
	private ImageView newversion_iv;
	private LinearLayout newversion_layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		setContentView(R.layout.setting_layout);
		super.setBack();
		initView();
	}
	
	private void initView() {
		super.setHeadTitle(R.string.setting_system_title);
		super.setVisabale();
		// The listener must be registered before onResume starts the lookup, because
		// VersionActivity's handler calls it without a null check.
		super.setListenter(this);
		version_tv=(TextView)findViewById(R.id.version_textview);
		newversion_iv=(ImageView)findViewById(R.id.setting_newVersion);
		
		// These four rows and the update row all route to onClick below; only the update row
		// carries state in its tag.
		findViewById(R.id.edit_layout_0).setOnClickListener(this);
		findViewById(R.id.edit_layout_1).setOnClickListener(this);
		findViewById(R.id.edit_layout_2).setOnClickListener(this);
		findViewById(R.id.edit_layout_6).setOnClickListener(this);
		
		newversion_layout=(LinearLayout)findViewById(R.id.edit_layout_5);
		newversion_layout.setOnClickListener(this);
		// -1 means no lookup result has arrived yet, so onClick's inner switch falls to default
		// and a tap does nothing until onCompare replaces the tag.
		newversion_layout.setTag(-1);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The lookup runs again on every resume, so the version row refreshes after returning from
		// another screen.
		initData();
	}
	
	private void initData() {
		super.getVercodeByThread();
	}
	
	@Override
	public void onCompare(String name, int index) {
		// index is 1 when the server's version number is greater than the installed code and 0
		// otherwise; for example server 12 against installed 10 gives 1, the server's version name
		// and the badge.
		newversion_layout.setTag(index);
		version_tv.setText(name);
		// The badge is only ever made visible here, never hidden again.
		if(index==1){
			newversion_iv.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		Integer tag;
		Intent intent;
		
		switch (view.getId()) {
		case R.id.edit_layout_0://反馈信息
			intent=new Intent();
			intent.setClass(this,FeedBackActivity.class);
			startActivity(intent);
			break;
		case R.id.edit_layout_2://关于我们
			intent=new Intent();
			intent.putExtra("title", R.string.about_us_title);
			intent.putExtra("type", 2);
			intent.setClass(this,WebViewActivity.class);
			startActivity(intent);
			break;
		case R.id.edit_layout_1://用户协议
			intent=new Intent();
			intent.putExtra("title", R.string.use_terms_title);
			intent.putExtra("type", 1);
			intent.setClass(this,WebViewActivity.class);
			startActivity(intent);
			break;
		case R.id.edit_layout_5:
			// The tag always holds an Integer, set by setTag(-1) or setTag(index), so the cast and
			// unboxing hold.
			tag=(Integer) newversion_layout.getTag();
			switch (tag) {
			case 0:
				notNewVersionDlgShow();
				break;
			case 1:
				// A new horizontal progress dialog is built for each update attempt.
				doNewVersionUpdate(progressDialog());
				break;
			default: break;
			}
			break;
		case R.id.edit_layout_6:
			Dialog dialog = new AlertDialog.Builder(SettingActivity.this)
					.setMessage("确定退出当前用户?")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//针对JpushId处理
						SQLiteUtil su = new SQLiteUtil(SettingActivity.this, 0L);
						// Logout goes ahead only when annulmentUser returns true; on false the
						// dialog simply closes and the user stays signed in.
						boolean reg = su.annulmentUser(user.getId());
						su.closeBd();
						
						if(reg){
							//更改JPUSH Alias
							JpushTag jpush = new JpushTag(SettingActivity.this);
							jpush.setAlias(0l);
							// 同步时间戳属于这个用户: 下一个登录的用户从自己的库里读
							User.MsgTimestamp = User.AddressTimestamp = User.FCTimestamp = User.ShowTimestamp = 0;
							User.AlbumTimestamp = User.LIKETimestamp = User.otherTimestamp = 0;
							
							// Finishing first takes settings itself off the stack before the login
							// screen starts.
							finish();
							Intent intent = new Intent();
							intent.setClass(SettingActivity.this,LoginActivity.class);
							// A new task with CLEAR_TASK closes the main screen under settings
							// too, so Back does not return to the logged-out user's screens.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						}
					}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					
				}
			}).create();
			dialog.show();
			break;
		default:  break;
		}
	}
}
