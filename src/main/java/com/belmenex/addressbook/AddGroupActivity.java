/*
 * Lets the user name a new address-book group or rename an existing one, choosing the mode from
 * the launching intent's "type" extra: 0 adds, and 1 renames using "id" and "name". The finish
 * button runs the server request on a worker thread. That thread reports back to My_Handler on the
 * main thread with a message code: 1 added, 2 renamed, 3 failed, 4 done. After an add, the
 * address-book update service is started and the screen waits for its completion broadcast, which
 * ABGroupReceiver catches while the activity is started. After a rename, the local database is
 * updated instead. Codes 3 and 4 dismiss the progress dialog and close the screen.
 */
package com.belmenex.addressbook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.db.Sqlite2;
import com.belmenex.http.HttpUtil;
import com.belmenex.service.ReceiverService;
import com.belmenex.view.DialogView;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 添加分组或修改分组名称
 */
public class AddGroupActivity extends BackActivity {
    /** 编辑框 */
    private EditText edite_tv;
    /** 显示类型参数（type = 0时添加分组界面，type = 1是编辑分组界面） */
    private int type;
    /** 如果type==1,这个参数有用，标识的是group的id） */
    private long groupid;

    private String TAG = "AddGroupActivity";
    /** 加载dialog */
    private ProgressDialog dialog;
    /**
     * Receives worker-thread results. It is built in initView on the main thread, so handleMessage
     * runs there and may touch the dialog and show toasts.
     */
    private My_Handler handler;
    /**
     * Non-null only between onStart and onStop; the null check and the reset let each start
     * register the receiver once.
     */
    private ABGroupReceiver abReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        setContentView(R.layout.edit_word__layout);
        super.setBack();
        // initView must run before accpectData, because accpectData writes into edite_tv.
        initView();
        accpectData();
    }

    private void initView() {
        super.setHeadTitle(R.string.personal_remarks);

        handler = new My_Handler(this);
        // One dialog serves both modes; the rename path changes its message to "更新中..." before
        // showing it, so the initial text appears only for adds.
        dialog = DialogView.init(this, "添加中...");
        edite_tv = (EditText) findViewById(R.id.edite_word);
        edite_tv.setFocusable(true);
    }

    /**
     * 接收分组数据
     */
    private void accpectData() {
        Intent in = getIntent();
        // Missing extras default to type 0 (add) and groupid 0, and a groupid of 0 makes onClick
        // refuse a rename.
        type = in.getIntExtra("type", 0);
        groupid = in.getLongExtra("id", 0);
        if (type == 1) {
            String groupname = in.getStringExtra("name");
            edite_tv.setText(groupname);
            // Puts the cursor after the existing name, e.g. after the 4th character for a
            // 4-character name, so typing appends.
            edite_tv.setSelection(groupname.length());
        }
    }

    @Override
    public void onClick(View v) {
        // BackActivity handles its own buttons first; only finish_btn is handled here.
        super.onClick(v);
        switch (v.getId()) {
        case R.id.finish_btn:
            String groupname = edite_tv.getText().toString();
            // Only emptiness is checked: a name made of spaces passes, while an empty name shows a
            // toast and sends no request.
            if (groupname.length() > 0) {
                // A type other than 0 or 1 with a non-empty name does nothing.
                if (type == 0) {
                    // 添加分组
                    dialog.show();
                    // The dialog stays visible until My_Handler receives code 3 or 4.
                    addGroup(groupname);
                } else if (type == 1) {
                    // 编辑分组名称
                    if (groupid > 0) {
                        // 更新分组名称
                        dialog.setMessage("更新中...");
                        dialog.show();
                        updateGroup(groupname);
                    } else {
                        Toast.makeText(this, "不能修改", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(this, "分组名称不能为空", Toast.LENGTH_SHORT).show();
            }
            break;
        }
    }

    /**
     * 添加分组
     * 
     * @param groupname
     *            分组名称;
     */
    private void addGroup(final String groupname) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUtil httpclient = new HttpUtil();
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("abgname", groupname));
                // Blocking network call, which is why it runs on this worker thread; a null result
                // is reported below as "网络异常".
                String result = httpclient.createPost("cd/addressbook/createABG", params);
                Log.d(TAG, "  添加分组:" + result);
                // The message starts as a failure (3, "添加失败") and is only changed on a parsed
                // success. A JSON exception keeps that default, so the user still sees a failure
                // toast.
                Message msg = new Message();
                msg.what = 3;
                msg.obj = "添加失败";
                if (result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONObject json2 = json.getJSONObject("header");
                        // Expected reply shape is {"header":{"result":true}}, or result false with
                        // a "reason" string. True gives code 1 with no text; false sends the
                        // reason as the toast text.
                        boolean reg = json2.getBoolean("result");
                        if (reg) {
                            msg.what = 1;
                        } else {
                            String reson = json2.getString("reason");
                            msg.obj = reson;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "json 解析异常", e);
                    }
                } else {
                    msg.obj = "网络异常";
                }
                // Posts to the main thread, where the dialog and toasts can be used.
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * 编辑分组名称
     * 
     * @param groupname
     *            分组名称;
     */
    private void updateGroup(final String groupname) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUtil httpclient = new HttpUtil();
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("abg", groupid + ""));
                params.add(new BasicNameValuePair("abgname", groupname));
                // Same request pattern as addGroup, but it sends the group id as text alongside
                // the new name.
                String result = httpclient.createPost("cd/addressbook/updateAGBName", params);
                Log.d(TAG, "   更新编辑分组:" + result);
                Message msg = new Message();
                msg.what = 3;
                msg.obj = "更新失败";
                if (result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONObject json2 = json.getJSONObject("header");
                        boolean reg = json2.getBoolean("result");
                        if (reg) {
                            // Success carries the new name so My_Handler can write it to the local
                            // database.
                            msg.what = 2;
                            msg.obj = groupname;
                        } else {
                            String reson = json2.getString("reason");
                            msg.obj = reson;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "json 解析异常", e);
                    }
                } else {
                    msg.obj = "网络异常";
                }
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * 更新本地数据库中的分组名称
     * 
     * @param groupname
     *            分组名称;
     */
    private void updateGroupBySqlite(final String groupname) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The database work runs off the main thread, and the connection is opened and
                // closed within this run.
                Sqlite2 sql = new Sqlite2(AddGroupActivity.this, true);
                sql.updateGroupName(groupid, groupname);
                sql.close();

                Message msg = new Message();
                // Code 4 tells My_Handler the local copy is updated, which dismisses the dialog
                // and finishes the screen.
                msg.what = 4;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * 开启通信录更新服务
     */
    private void startABService() {
        // Asks ReceiverService to refresh the address book. Its ACTION_ADDRESSBOOK_UPDATE_COMPLETE
        // broadcast is what closes this screen after an add.
        Intent intent = new Intent(this, ReceiverService.class)
                .setAction("com.belmenex.intent.ACTION_ADDRESSBOOK_UPDATE");
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes a dialog that is still showing when the screen is destroyed, e.g. during the wait
        // for the update broadcast.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (abReceiver == null) {
            abReceiver = new ABGroupReceiver(this);
            IntentFilter filter = new IntentFilter();
            // 更新成功
            filter.addAction("com.belmenex.intent.ACTION_ADDRESSBOOK_UPDATE_COMPLETE");
            // Registered only while started, so a completion broadcast sent while the screen is
            // stopped is not received here.
            registerReceiver(abReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (abReceiver != null) {
            unregisterReceiver(abReceiver);
            abReceiver = null;
        }
    }

    /**
     * 通讯录更新Receiver
     */
    private static class ABGroupReceiver extends BroadcastReceiver {

        /**
         * Weak reference, so the receiver does not keep the activity alive; a collected activity
         * makes onReceive do nothing.
         */
        private WeakReference<Activity> activity;

        public ABGroupReceiver(Activity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.belmenex.intent.ACTION_ADDRESSBOOK_UPDATE_COMPLETE".equals(intent.getAction())) {
                AddGroupActivity aga = (AddGroupActivity) activity.get();
                if (aga != null) {
                    Message msg = new Message();
                    msg.what = 4;
                    // Forwards the broadcast as code 4 instead of acting directly, so closing goes
                    // through the same handler path as the database update.
                    aga.handler.sendMessage(msg);
                }
            }
        }
    }

    private static class My_Handler extends Handler {
        WeakReference<Activity> mActivityReference;

        My_Handler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A cleared weak reference means the activity is gone, and the message is dropped.
            final AddGroupActivity activity = (AddGroupActivity) mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                // Failure: shows the text as a toast when one was set, then leaves the switch to
                // dismiss and finish.
                case 3:
                    activity.dialog.dismiss();
                    if (msg.obj instanceof String) {
                        String reson = (String) msg.obj;
                        Toast.makeText(activity, reson, Toast.LENGTH_SHORT).show();
                    }
                    break;
                // Completion from the update broadcast or the local database update; leaves the
                // switch to dismiss and finish.
                case 4:
                    break;
                // Server add succeeded: the dialog stays up and the screen stays open until code 4
                // arrives from the update broadcast.
                case 1:
                    activity.startABService();
                    return;
                case 2:
                    // Rename succeeded: starts the local update, which later sends code 4. The
                    // dialog is dismissed now instead of waiting for it.
                    if (msg.obj instanceof String) {
                        final String groupname = (String) msg.obj;
                        activity.updateGroupBySqlite(groupname);
                    }
                    activity.dialog.dismiss();
                    return;
                // Unknown codes are ignored.
                default:
                    return;
                }
                // 失败提示后或通讯录更新完成后关闭界面
                activity.dialog.dismiss();
                activity.finish();
            }
        }
    }
}
