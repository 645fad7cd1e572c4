/*
 * Shows the user's address-book groups in a draggable list and keeps them in step with the server.
 * Each time the screen resumes, the groups are read from local SQLite on a worker thread. Deletes
 * (from a long-press menu) and reorders (from drags reported by the adapter) are sent as HTTP
 * POSTs on worker threads. Every worker posts a Message to the weakly referencing handler, whose
 * `what` code picks the UI update: 1 removes a row, 2 ends a reorder, 3 toasts an error and 4
 * fills the list. Leaving the screen starts the address-book sync service.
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
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.adapter.GroupManagerAdapter;
import com.belmenex.bean.AddressGroup;
import com.belmenex.db.SQLiteUtil;
import com.belmenex.http.HttpUtil;
import com.belmenex.service.ReceiverService;
import com.belmenex.view.DialogView;
import com.belmenex.view.DragListView;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * @ClassName: GroupManagerActivity
 * @Description: 通讯录分组管理
 */
public class GroupManagerActivity extends BackActivity implements GroupManagerAdapter.onGroupListener {

    /**
     * Log tag used by the worker threads when they report DB and HTTP results.
     */
    private String TAG = "GroupManagerActivity";

    private DragListView listView;
    private GroupManagerAdapter groupAdapter;
    private Button add_group_bt;
    /**
     * Created in initView on the main thread, so handleMessage runs there; worker threads only
     * send messages and never touch views directly.
     */
    private myHandler handler;
    /**
     * Shown by onDrag before a reorder request and hidden by handler cases 1–3 and by onDestroy.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        setContentView(R.layout.group_manager_layout);
        super.setBack();//设置返回按钮
        initView();
    }

    private void initView() {
        super.setHeadTitle(R.string.group_manager_title);
        super.setVisabale();
        // Must exist before onResume starts the loader thread, which dereferences this field;
        // onCreate always runs before onResume.
        handler = new myHandler(this);
        pd = DialogView.init(this, "操作中...");
        listView = (DragListView) findViewById(R.id.listView);
        add_group_bt = (Button) findViewById(R.id.add_group_bt);
        groupAdapter = new GroupManagerAdapter(this);
        // Registers this activity so the adapter can report finished drags through onDrag.
        groupAdapter.setListener(this);
        listView.setAdapter(groupAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long id) {
                AddressGroup ag = (AddressGroup) groupAdapter.getItem(position);
                Intent in = new Intent();
                in.putExtra("type", 1);//0为新增，1为修改
                // Passing the group's id and name lets AddGroupActivity edit that group rather
                // than create a new one.
                in.putExtra("id", ag.getGroupid());
                in.putExtra("name", ag.getGroupname());
                in.setClass(GroupManagerActivity.this, AddGroupActivity.class);
                startActivity(in);
            }
        });
        // Only builds the context menu here; the chosen item is handled in onContextItemSelected.
        ItemOnLongClick();
        // The activity itself handles the click, via its onClick override.
        add_group_bt.setOnClickListener(this);
    }

    /**
     * Builds ten sample groups with ids 0–9, names "分组0"–"分组9" and dir values 1–10 (one more than
     * the id).
     */
    private List<AddressGroup> test() {
        List<AddressGroup> grouplist = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            AddressGroup ag = new AddressGroup();
            ag.setGroupid(i);
            ag.setGroupname("分组" + i);
            ag.setDir(i + 1);
            grouplist.add(ag);
        }

        return grouplist;
    }

    @Override
    protected void onResume() {
        // The groups are reloaded on every resume, so changes made in AddGroupActivity show when
        // the user returns.
        super.onResume();
        //加载分组列表
        new Thread(new Runnable() {
            public void run() {
                SQLiteUtil su = new SQLiteUtil(GroupManagerActivity.this);
                List<AddressGroup> grouplist = su.getGroups();
                // The database is closed before the message is posted, so the handler receives
                // only the in-memory list.
                su.closeBd();
                Log.d(TAG, "分组数据:" + grouplist.size());
                Message msg = new Message();
                // Code 4 routes this result to the list-filling branch of the handler.
                msg.what = 4;
                msg.obj = grouplist;
                handler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Starts the sync service whenever this screen is destroyed.
        startABService();//启动同步服务
        if (pd != null) {
            pd.hide();
        }
    }

    /**
     * Static and holding only a weak reference, so pending messages don't keep a finished activity
     * reachable; once the activity has been collected, messages are dropped.
     */
    private static class myHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        myHandler(Activity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final GroupManagerActivity activity = (GroupManagerActivity)
                    mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1: //删除分组
                        activity.pd.hide();
                        // arg1 holds the adapter position recorded when the delete was requested,
                        // so the row removed is the one that was long-pressed.
                        int position = msg.arg1;
                        activity.groupAdapter.remove(position);
                        Log.d("xxxxxxxxxxxxxxxxx", "删除" + position);
                        break;
                    case 2:   //更新排序
                        activity.pd.hide();
                        break;
                    case 3:    //异常
                        activity.pd.hide();
                        if (msg.obj instanceof String) {
                            String reson = (String) msg.obj;
                            Toast.makeText(activity, reson, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 4://分组
                        if (msg.obj instanceof List<?>) {
                            List<AddressGroup> grouplist = (List<AddressGroup>) msg.obj;
                            // An empty result leaves the rows the adapter already shows unchanged.
                            if (grouplist.size() > 0) {
                                activity.groupAdapter.setData(grouplist);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * @Title: ItemOnLongClick
     * @Description: 设置长按事件
     * @return: void
     */
    private void ItemOnLongClick() {
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                // Item id 1 is the value that onContextItemSelected matches for delete; group and
                // order are both 0.
                menu.add(0, 1, 0, R.string.menu_item_d);
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info carries the position of the long-pressed row, which is used both to look
        // up the group and to remove the row later.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        switch (item.getItemId()) {
            case 1:   // 删除
                AddressGroup ag = (AddressGroup) groupAdapter.getItem(info.position);
                deleteGroup(ag.getGroupid(), info.position);
                break;
            default:
                break;
        }
        // The super result is returned whether or not the item was handled here.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // BackActivity handles the click first, then only the add button is handled here; that
        // launch carries no extras.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.add_group_bt:
                Intent in = new Intent();
                in.setClass(this, AddGroupActivity.class);
                startActivity(in);
                break;
        }
    }

    /**
     * @Title: deleteGroup
     * @Description: 删除分组
     * @param: @param groupid 分组id
     * @param: @param position 分组位置
     * @return: void 返回类型
     */
    private void deleteGroup(final long groupid, final int position) {
        // Runs the network request off the main thread; the outcome comes back only through the
        // handler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpUtil httpclient = new HttpUtil();
                List<BasicNameValuePair> params = new ArrayList<>();
                // The group id is sent as text under "abg", e.g. id 7 becomes "7".
                params.add(new BasicNameValuePair("abg", groupid + ""));
                String result = httpclient.createPost("cd/addressbook/delABG", params);
                Log.d(TAG, "  删除分组:" + result);
                Message msg = new Message();
                // Starts as a failure (code 3, "删除失败"); only header.result == true turns it into
                // code 1. If the JSON cannot be parsed, the message stays a failure with this
                // default text.
                msg.what = 3;
                msg.obj = "删除失败";
                if (result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONObject json2 = json.getJSONObject("header");
                        boolean reg = json2.getBoolean("result");
                        if (reg) {
                            msg.what = 1;
                            msg.arg1 = position;
                        } else {
                            // For a reply such as {"header":{"result":false,"reason":"X"}}, the
                            // toast shows "X".
                            String reson = json2.getString("reason");
                            msg.obj = reson;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "json 解析异常", e);
                    }
                } else {
                    // A null response is reported to the user as a network error.
                    msg.obj = "网络异常";
                }
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * @Title: updateGroupDir
     * @Description: 更新分组排序
     * @param: @param ag 分组
     * @param: @param old 原排序位置
     * @param: @param position 新排序位置
     * @return: void 返回类型
     */
    private void updateGroupDir(final AddressGroup ag, final int old, final int position) {
        // Same pattern as deleteGroup: the POST runs on a worker thread and the outcome is
        // reported to the handler as code 2 or 3.
        new Thread(new Runnable() {

            @Override
            public void run() {
                HttpUtil httpclient = new HttpUtil();
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("abg", ag.getGroupid() + ""));
                // "dir" is the new position and "ydir" the old one; a drag from 2 to 5 sends dir=5
                // and ydir=2.
                params.add(new BasicNameValuePair("dir", position + ""));
                params.add(new BasicNameValuePair("ydir", old + ""));
                String result = httpclient.createPost("cd/addressbook/updateABGDir", params);
                Log.d(TAG, "   更新分组排序:" + result);
                Message msg = new Message();
                // Defaults to failure code 3; success (code 2) only hides the dialog, as the
                // adapter already shows the new order.
                msg.what = 3;
                msg.obj = "更新排序";
                if (result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONObject json2 = json.getJSONObject("header");
                        boolean reg = json2.getBoolean("result");
                        if (reg) {
                            msg.what = 2;
                        } else {
                            String reson = json2.getString("reason");
                            //error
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

    @Override
    public void onDrag(AddressGroup ag, int old, int position) {
        // The dialog is shown before the thread starts, and the handler's reply hides it.
        pd.show();
        updateGroupDir(ag, old, position);
    }

    /**
     * @Title: startABService
     * @Description: 启动通讯录同步服务
     * @return void 返回类型
     */
    private void startABService() {
        // The action string on the intent tells ReceiverService which work to do.
        Intent intent = new Intent(this, ReceiverService.class)
                .setAction("com.belmenex.intent.ACTION_ADDRESSBOOK_UPDATE");
        startService(intent);
    }

    private ABGroupReceiver abReceiver;

    @Override
    protected void onStart() {
        super.onStart();
        // The null check prevents registering twice; onStop resets the field, so the next onStart
        // registers again.
        if (abReceiver == null) {
            abReceiver = new ABGroupReceiver(this);
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.belmenex.intent.ACTION_ADDRESSBOOK_UPDATE_COMPLETE");
            registerReceiver(abReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (abReceiver != null) {
            // Pairs with the registration in onStart, so the receiver is active only while the
            // screen is visible.
            unregisterReceiver(abReceiver);
            abReceiver = null;
        }
    }

    /**
     * @ClassName: ABGroupReceiver
     * @Description: 静态 广播接收器
     */
    private static class ABGroupReceiver extends BroadcastReceiver {

        /**
         * Held weakly so the registered receiver does not keep the activity reachable.
         */
        private WeakReference<Activity> activity;

        public ABGroupReceiver(Activity activity) {
            this.activity = new WeakReference<Activity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the update-complete action is considered.
            if ("com.belmenex.intent.ACTION_ADDRESSBOOK_UPDATE_COMPLETE".equals(intent.getAction())) {
                GroupManagerActivity activity = (GroupManagerActivity)
                        this.activity.get();
            }
        }
    }
}
