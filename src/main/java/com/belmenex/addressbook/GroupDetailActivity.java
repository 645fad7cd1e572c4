/*
 * Shows one group's home page and lets a member chat or open the menu, or a non-member apply to
 * join. onCreate checks the local Sqlite2 store to set type (1 member, 0 not), shows the matching
 * buttons, then asks ReceiverService to load the group. The answer comes back as broadcasts to
 * GDABroadcastReceiver, registered from onStart to onStop, which fills in group info and manager
 * and member avatars, and redraws the face after a download. The join request posts on a worker
 * thread and reports through GDAHandler, which updates the apply button on the main thread.
 */
package com.belmenex.addressbook;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.activity.chat.ChatMsgActivity;
import com.belmenex.addressbook.entity.Groups;
import com.belmenex.db.Sqlite2;
import com.belmenex.http.HttpUtil;
import com.belmenex.service.ReceiverService;
import com.belmenex.util.ImageUtil;
import com.welrevel.jnwn.liuyihui.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetailActivity extends BackActivity implements View.OnClickListener {
	private static final String tag = "child-GDA";
	private LinearLayout groupdfull, group_ows, group_users_img,b_btn;
	private TextView group_dn, group_dgid, group_dpeople_mgr,
	group_dpeople_gen, group_dpro, group_dcreatetime;
	private ImageView group_dimg;
	private RelativeLayout group_ow_mgr, group_users;
	/**
	 * Also sent to the service and checked before opening member lists.
	 */
	private int type;// 1成员，0不在群中
	private Button group_chat, btn_apply;

	/**
	 * Set from the local store for members; for non-members it stays null until
	 * LOADSINGLE_COMPLETE arrives.
	 */
	private Groups g;

	private int border_ow;
	private int border_mgr;
	private int border_gen;

	private long id;
	private Handler handler;

	private Drawable defaultH;
	/**
	 * Alpha out of 255, used for both the default background and the group face background.
	 */
	private static final int back_alpha = 80;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		setContentView(R.layout.activity_group_detail);

		id = getIntent().getLongExtra("id", 0);
		// A missing extra reads as 0.
		if(id <= 0){
			Toast.makeText(this, "缺少id", Toast.LENGTH_SHORT).show();
			GroupDetailActivity.this.finish();
		}
		//查询是否在群中
		Sqlite2 sqlite = new Sqlite2(this, false);//判断是否在群中
		Groups hasG = sqlite.getGroups(id);
		// A locally stored group with a positive id counts as membership.
		if(hasG != null && hasG.getId() > 0){//在群中
			type = 1; //是成员
			g = hasG; // 聊天和菜单在群信息广播到来前也要用到
		}else{
			type = 0;//不是成员
		}
		Log.d(tag, "群组详细类型："+type);
		//固定不变的
		setBack();
		setHeadTitle("群组主页");
		b_btn = (LinearLayout)findViewById(R.id.postion_1);
		btn_apply = (Button) findViewById(R.id.group_ds);
		group_chat = (Button) findViewById(R.id.group_chat);
		group_ow_mgr = (RelativeLayout) findViewById(R.id.group_ow_mgr);
		group_users = (RelativeLayout) findViewById(R.id.group_users);
		group_dn = (TextView) findViewById(R.id.group_dn);
		group_dimg = (ImageView) findViewById(R.id.group_dimg);
		group_dgid = (TextView) findViewById(R.id.group_dgid);
		group_dpro = (TextView) findViewById(R.id.group_dpro);
		group_dcreatetime = (TextView) findViewById(R.id.group_createtime);
		group_ows = (LinearLayout) findViewById(R.id.group_ows);
		group_users_img = (LinearLayout) findViewById(R.id.group_duser_imgs);
		groupdfull = (LinearLayout)findViewById(R.id.groupdfull);
		group_dpeople_mgr = (TextView) findViewById(R.id.group_dpeople);
		group_dpeople_gen = (TextView) findViewById(R.id.group_dusers_p);
		btn_apply.setOnClickListener(this);
		group_ow_mgr.setOnClickListener(this);
		group_users.setOnClickListener(this);
		group_chat.setOnClickListener(this);
		
		if(type == 1){//成员
			group_chat.setVisibility(View.VISIBLE);
			setRightTitle("菜单");
		}else{
			btn_apply.setVisibility(View.VISIBLE);
			setVisabale();
		}
		// Pixel width and height of each avatar built in setGroupsUser; set before onStart
		// registers the receiver, so it is ready when results arrive.
		civ_wh = this.getResources().getDimensionPixelSize(R.dimen.adb_groups_img_wh);
		border_ow = this.getResources().getColor(R.color.border_ow);
		border_mgr = this.getResources().getColor(R.color.border_mgr);
		border_gen = this.getResources().getColor(R.color.border_gen);
		
		groupdfull.getBackground().setAlpha(back_alpha);
		handler = new GDAHandler(this);
		defaultH = this.getResources().getDrawable(R.drawable.ic_launcher);
		Log.d(tag, defaultH+"#####");
		startSearch();
	}
	public Handler getHandler(){
		return handler;
	}
	
	/**
	 * The id and type go to the service; results return as LOADSINGLE_COMPLETE or
	 * LOADSINGLE_FAILURE broadcasts.
	 */
	public void startSearch() {
		Intent intent = new Intent(this, ReceiverService.class).setAction(
				"com.belmenex.intent.ACTION_GROUPS_LOADSINGLE")
				.putExtra("id", id).putExtra("type", type);
		this.startService(intent);
		Log.d(tag, "开启查询服务");
	}

	private int civ_wh;

	/**
	 * Called by the receiver with the loaded group; replaces any group read from the local store
	 * and retries the face now that g exists.
	 */
	public void setGroups(Groups _g) {
		this.g = _g;
		Log.d(tag, "Detail: ct="+g.getCreatetime());
		setGroupFace();
		group_dn.setText(g.getName());
		group_dgid.setText(g.getGid());
		// An empty description shows a fixed placeholder instead.
		group_dpro.setText(g.getPro().length() == 0 ? "管理员什么都没写" : g.getPro());
		// Appends to the label text already in the view, so each call adds to whatever the view
		// holds.
		group_dcreatetime.setText(group_dcreatetime.getText() + g.getCreatetime());
	}

	public void setGroupFace(){
		// 群信息还没读到时 (下载先完成), 等 LOADSINGLE_COMPLETE 再设
		if (g == null) {
			return;
		}
		Bitmap bitmap = ImageUtil.displayLoadImage_noCircle(this,
				g.getFace(), 0, 0);
		// When no bitmap is available nothing changes; a later DOWNLOAD_COMPLETE broadcast calls
		// this again.
		if (bitmap != null) {
			Drawable bg = new BitmapDrawable(getResources(), bitmap);
			bg.setAlpha(back_alpha);
			setTitle(g.getName());
			groupdfull.setBackgroundDrawable(bg);
			group_dimg.setImageBitmap(ImageUtil.circle(bitmap));
		}
	}
	
	/**
	 * gus is comma-separated "userId-faceId-role" entries, e.g. "12-34-OW,56-0-N" gives two
	 * avatars: user 12 with face 34 and the owner border, user 56 with the default icon. isMgr
	 * picks the label and row to fill.
	 */
	public void setGroupsUser(String gus, int count, boolean isMgr) {
		// The count replaces the "XX" placeholder in the label, so only the first call finds it.
		if (isMgr)
			group_dpeople_mgr.setText(group_dpeople_mgr.getText().toString()
					.replace("XX", Integer.toString(count)));
		else
			group_dpeople_gen.setText(group_dpeople_gen.getText().toString()
					.replace("XX", Integer.toString(count)));
		if (gus != null && gus.length() > 0) {
			String[] strs = gus.split(",");
			for (String str : strs) {
				// Each entry needs three dash-separated parts with numeric first and second parts,
				// or the parsing below throws.
				String[] m = str.split("-");
				long id = Long.parseLong(m[0]);
				long face = Long.parseLong(m[1]);
				String role = m[2];

				ImageView civ = new ImageView(this);
				civ.setTag(id);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(civ_wh,
						civ_wh);
				civ.setLayoutParams(params);
				civ.setPadding(5, 5, 5, 5);
				Bitmap bm = null;
				// A face id of 0 or less skips loading and falls back to the default icon.
				if(face>0){
					// Role "Y" gets the manager border, "OW" the owner border, anything else the
					// general border.
					if ("Y".equals(role)){
						bm = ImageUtil.displayLoadImage(this, face, civ_wh,
								civ_wh, 3, border_mgr);
					}
					else if ("OW".equals(role)){
						bm = ImageUtil.displayLoadImage(this, face,
								civ_wh, civ_wh, 3, border_ow);
					}
					else{
						bm = ImageUtil.displayLoadImage(this, face,
								civ_wh, civ_wh, 3, border_gen);
					}
				}
				if(bm!=null){
					civ.setImageBitmap(bm);
				}else{
					Log.d(tag, "头像无效"+face);
					civ.setImageDrawable(defaultH);
				}
				if (isMgr)
					group_ows.addView(civ);
				else
					group_users_img.addView(civ);
			}
		}
	}

	private AlertDialog dialog;
	private BroadcastReceiver receiver;

	@Override
	protected void onStart() {
		super.onStart();
		// The null check avoids registering twice; onStop clears it so the next onStart registers
		// again.
		if (receiver == null) {
			receiver = new GDABroadcastReceiver(this);
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.belmenex.intent.ACTION_GROUPS_LOADSINGLE_COMPLETE");
			filter.addAction("com.belmenex.intent.ACTION_GROUPS_LOADSINGLE_FAILURE");
			filter.addAction("com.belmenex.intent.ACTION_DOWNLOAD_COMPLETE");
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
		// Dropping the dialog here means the next menu tap builds a new one.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		Intent intent;
		switch (id) {
		case R.id.group_ds:
			// Needs the group id, which non-members only have after LOADSINGLE_COMPLETE.
			if(g!=null && g.getId()>0){
				// Blocks repeat taps; only the failure message makes the button clickable again.
				btn_apply.setClickable(false);
				new Thread(){
					@Override
					public void run(){
						HttpUtil http = new HttpUtil();
						List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
						params.add(new BasicNameValuePair("groupid", Long.toString(g.getId())));
						params.add(new BasicNameValuePair("apply", ""));
						String rsStr = http.createPost("cd/group/apply/", params);
						if(rsStr!=null){
							try {
								JSONObject jo = new JSONObject(rsStr);
								// Success needs header.result true; a null response, a JSON error
								// or false all fall through to the failure message.
								boolean result = jo.getJSONObject("header").getBoolean("result");
								if(result){
									// Sent through the handler because this runs off the main
									// thread and the result touches views.
									handler.sendEmptyMessage(GDAHandler.WHAT_APPLY_SUCCESS);
									return;
								}
							} catch (JSONException e) {
								Log.e(tag, "群组申请返回结果", e);
							}
						}
						handler.sendEmptyMessage(GDAHandler.WHAT_APPLY_FAILURE);
					}
				}.start();
			}else{
				Toast.makeText(this, "群组信息加载错误", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.group_chat:
				intent = new Intent();
				// The chat button is only shown to members, whose g is set from the local store in
				// onCreate.
				intent.putExtra("name", g.getName());
				intent.putExtra("type", 1);
				// this.id is the group id field; the local id above holds the clicked view's id.
				intent.putExtra("groupid", this.id);
				intent.setClass(this, ChatMsgActivity.class);
				startActivity(intent);
				break;
		case R.id.group_ow_mgr:
			// Only members can open the lists; list type 1 shows managers, 2 shows ordinary
			// members.
			if(type==1){
				intent = new Intent(
						GroupDetailActivity.this, GroupUserListActivity.class);
				intent.putExtra("id", g);
				intent.putExtra("type", 1);
				startActivity(intent);
			}
			break;
		case R.id.group_users:
			// Also needs at least one member avatar already added.
			if(type==1 && group_users_img.getChildCount()!=0){
				intent = new Intent(
						GroupDetailActivity.this, GroupUserListActivity.class);
				intent.putExtra("id", g);
				intent.putExtra("type", 2);
				startActivity(intent);
			}
			break;
		case R.id.finish_btn:
			// The group owner gets both options, others only the invite option.
			long uid = user.getId();
			String[] ops;
			if (uid == g.getOwner())
				ops = new String[] { "邀请好友", "删除成员" };
			else
				ops = new String[] { "邀请好友" };
			// The options are fixed when the dialog is first built and reused until onStop clears
			// it.
			if (dialog == null)
				dialog = new AlertDialog.Builder(this)
						.setItems(ops, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								// Index 0 is always the invite option in either list.
								case 0:
									Intent intent = new Intent(
											GroupDetailActivity.this,
											FriendsSelectActivity.class);
									intent.putExtra("groupid", g.getId());
									startActivity(intent);
									break;
								default:
									break;
								}
							}
						}).show();
			else
				dialog.show();
			break;
		}
	}

	/**
	 * Static and holding the activity by field, so it only works while registered between onStart
	 * and onStop.
	 */
	private static class GDABroadcastReceiver extends BroadcastReceiver {
		private GroupDetailActivity gda;

		public GDABroadcastReceiver(GroupDetailActivity gda) {
			this.gda = gda;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive while the activity is finishing are ignored.
			if (gda != null && !gda.isFinishing()) {
				String action = intent.getAction();
				if ("com.belmenex.intent.ACTION_GROUPS_LOADSINGLE_COMPLETE"
						.equals(action)) {
					Groups g = (Groups) intent.getSerializableExtra("groups");
					String mgr = intent.getStringExtra("mgr");
					String gus = intent.getStringExtra("gus");
					// Missing counts default to 0.
					int mgrc = intent.getIntExtra("mgrc", 0);
					int genc = intent.getIntExtra("genc", 0);
					// setGroups runs first so g is set before avatars and later face refreshes.
					gda.setGroups(g);
					gda.setGroupsUser(mgr, mgrc, true);
					gda.setGroupsUser(gus, genc, false);
				} else if ("com.belmenex.intent.ACTION_GROUPS_LOADSINGLE_FAILURE"
						.equals(action)) {
					Toast.makeText(gda, "群组信息加载失败", Toast.LENGTH_SHORT)
							.show();
				}else if("com.belmenex.intent.ACTION_DOWNLOAD_COMPLETE".equals(action)){
					gda.setGroupFace();
				}
			}
		}
	}

	/**
	 * Created in onCreate on the main thread, so messages from the apply thread are handled there.
	 */
	static class GDAHandler extends Handler {
		public static final int WHAT_APPLY_SUCCESS = 1;
		public static final int WHAT_APPLY_FAILURE = 2;
		private GroupDetailActivity activity;

		public GDAHandler(GroupDetailActivity activity) {
			this.activity = activity;
		}
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(activity!=null && !activity.isFinishing()){
				switch(msg.what){
				case WHAT_APPLY_SUCCESS:
					Toast.makeText(activity, "已申请，等待审核", Toast.LENGTH_SHORT).show();
					// Success changes the label and leaves the button unclickable.
					activity.btn_apply.setText("已申请");
					break;
				case WHAT_APPLY_FAILURE:
					Toast.makeText(activity, "申请失败", Toast.LENGTH_SHORT).show();
					// Failure re-enables the button so the user can try again.
					activity.btn_apply.setClickable(true);
					break;
				default:
					break;
				}
			}
		}
	}

}
