/*
 * Shows the address book as an expandable list of groups and friends, backed by
 * FirendsListViewAdapter, with buttons for new-friend requests, the group screen and search.
 * Pulling down starts ReceiverService with ACTION_ADDRESSBOOK_UPDATE. The service's completion,
 * failure and avatar-download broadcasts come back through ABReceiver while the activity is
 * started. Completion reloads the adapter and ends the pull; failure shows a toast and also ends
 * it; an avatar download is passed to ABHandler, which redraws the list. Long-pressing a group row
 * offers group management, and tapping a friend opens that friend's homepage.
 */
package com.belmenex.addressbook;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.activity.HomepageAcivity;
import com.belmenex.activity.friend.FriendsApplyActivity;
import com.belmenex.addressbook.entity.AddressBook;
import com.belmenex.pull.PullToRefreshLayout;
import com.belmenex.service.ReceiverService;
import com.belmenex.view.PullExpandableListView;
import com.welrevel.jnwn.liuyihui.R;

/**
 * 通讯录主界面
 */
public class AddressBookActivity extends BackActivity implements View.OnClickListener,
        ExpandableListView.OnChildClickListener, PullToRefreshLayout.OnRefreshListener {
    /**
     * Also read by ABReceiver to end the pull-to-refresh state.
     */
    private PullToRefreshLayout pullToRefreshLayout;
    /**
     * Non-null only between onStart and onStop.
     */
    private ABReceiver abReceiver;
    private static final String TAG = "child-AddressBook";
    /**
     * An ABHandler built on the main thread in onCreate, so its redraws run there.
     */
    private Handler handler;
    private FirendsListViewAdapter fAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        setContentView(R.layout.activity_address_book);
        setBack();// 显示返回键

        // 设置标题标题
        setHeadTitle(R.string.adb_addressbook);
        // 显示右侧按钮文字
        setRightTitle(R.string.adb_add);

        handler = new ABHandler(this);

        pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
        pullToRefreshLayout.setOnRefreshListener(this);

        PullExpandableListView elv = (PullExpandableListView) findViewById(R.id.firends);
        // Null removes the default expand and collapse indicator from group rows.
        elv.setGroupIndicator(null);

        fAdapter = new FirendsListViewAdapter(AddressBookActivity.this);
        elv.setAdapter(fAdapter);
        elv.setOnChildClickListener(AddressBookActivity.this);

        RelativeLayout gbtn = (RelativeLayout) findViewById(R.id.groupBtn);
        gbtn.setOnClickListener(AddressBookActivity.this);

        RelativeLayout fbtn = (RelativeLayout) findViewById(R.id.newFriendBtn);
        fbtn.setOnClickListener(AddressBookActivity.this);

        // Expands the first group only when the adapter already holds groups at the moment the
        // screen is built.
        if (fAdapter.getGroupCount() > 0) {
            elv.expandGroup(0);
        }

        // 当前分组长按，进行分组管理操作
        elv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                // Requires each row view to carry an Integer tag under R.id.group_manager, where 1
                // marks a group row; other values open no menu.
                final int tag = (Integer) view.getTag(R.id.group_manager);
                if (tag == 1) {
                    // 分组条目长按才有分组管理
                    String title = getResources().getString(R.string.group_manager_title);
                    // A single-item menu, so which is 0 only when that item is chosen.
                    CharSequence[] items = { title };
                    AlertDialog.Builder bu = new AlertDialog.Builder(AddressBookActivity.this);
                    bu.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // 点击分组编辑按钮
                                Intent in = new Intent();
                                in.setClass(AddressBookActivity.this,
                                        GroupManagerActivity.class);
                                startActivity(in);
                            }
                        }
                    });
                    bu.show();
                }
                // Returning false leaves the long press unconsumed, so other long-click handling
                // still runs.
                return false;
            }
        });

    }

    /*
     * (non-Javadoc) 设置Title按钮监听器 {@link BackActivity}
     * 
     * @see android.view.View.OnClickListener#onClick(android.view .View)
     */
    @Override
    public void onClick(View v) {
        Log.d(TAG, "AAAA  " + v.getId());
        // BackActivity handles its own title buttons first.
        super.onClick(v);

        switch (v.getId()) {
        case R.id.newFriendBtn:
            // 加入新朋友按钮
            Intent intent = new Intent(this, FriendsApplyActivity.class);
            // 新朋友汇总行的 p_id 是 9 (OtherPullTask), 打开后未读清零
            intent.putExtra("id", 9L);
            this.startActivity(intent);
            break;
        case R.id.groupBtn:
            // 加入群按钮
            Intent intent2 = new Intent(this, GroupActivity.class);
            this.startActivity(intent2);
            break;
        // The finish_btn id opens the search screen.
        case R.id.finish_btn:
        	Intent intent3 = new Intent(this,AddressBookSearchActivity.class);
        	this.startActivity(intent3);
        	break;
        }
    }

    /**
     * 通讯录点击事件，跳转至主页
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
            int childPosition, long id) {

        // 跳转至好友主页
        Log.d(TAG, "点击的child" + groupPosition + "-" + childPosition);
        // Group and child positions index straight into the adapter's current data.
        AddressBook ab = fAdapter.getData(groupPosition, childPosition);
        Intent intent = new Intent(this, HomepageAcivity.class);
        intent.putExtra("id", ab.getId());
        intent.putExtra("name", ab.getNickName());
        intent.putExtra("face", ab.getFace());
        startActivity(intent);

        // Returning true marks the child click as handled.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (abReceiver == null) {
            abReceiver = new ABReceiver(this);
            IntentFilter filter = new IntentFilter();
            // 更新成功
            filter.addAction("com.belmenex.intent.ACTION_ADDRESSBOOK_UPDATE_COMPLETE");
            // 异常
            filter.addAction("com.belmenex.intent.ACTION_ADDRESSBOOK_UPDATE_FAILURE");
            // 头像下载完成
            filter.addAction("com.belmenex.intent.ACTION_DOWNLOAD_COMPLETE");
            // Registered only while started, so update results that arrive while the screen is
            // stopped are not applied here.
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
     * 通讯录接收器
     */
    static class ABReceiver extends BroadcastReceiver {
        /**
         * Strong reference to the activity; the receiver is registered only between onStart and
         * onStop.
         */
        private AddressBookActivity activity;

        public ABReceiver(AddressBookActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.belmenex.intent.ACTION_ADDRESSBOOK_UPDATE_COMPLETE".equals(intent.getAction())) {
                // 更新完成
                activity.getFirendsAdapter().reLoadData();
                if (activity.pullToRefreshLayout != null) {
                    activity.pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                }
            } else if ("com.belmenex.intent.ACTION_DOWNLOAD_COMPLETE".equals(intent.getAction())) {
                // 头像下载完成
                activity.getHandler().sendEmptyMessage(ABHandler.WHAT_FIRENDS_FLUSH);
            } else if ("com.belmenex.intent.ACTION_ADDRESSBOOK_UPDATE_FAILURE".equals(intent.getAction())) {
                // 更新失败
                Toast.makeText(activity, "通讯录更新失败", Toast.LENGTH_SHORT).show();
                if (activity.pullToRefreshLayout != null) {
                    // Failure also ends the pull with SUCCEED, the same code a successful update
                    // uses, after the toast.
                    activity.pullToRefreshLayout.refreshFinish(PullToRefreshLayout.SUCCEED);
                }
            }

        }
    }

    /**
     * Used by ABReceiver to queue redraw messages.
     */
    public Handler getHandler() {
        return handler;
    }

    /**
     * Shared with ABReceiver and ABHandler, which reload or redraw through it.
     */
    public FirendsListViewAdapter getFirendsAdapter() {
        return fAdapter;
    }

    /*
     * (non-Javadoc) 刷新
     * 
     * @see com.belmenex.pull.PullToRefreshLayout.OnRefreshListener#onRefresh(com.belmenex.pull.
     * PullToRefreshLayout)
     */
    @Override
    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
        // Each pull starts the update service; the refresh state ends when ABReceiver gets a
        // completion or failure broadcast.
        startService();
    }

    /*
     * (non-Javadoc) 加载更多
     * 
     * @see com.belmenex.pull.PullToRefreshLayout.OnRefreshListener#onLoadMore(com.belmenex.pull.
     * PullToRefreshLayout)
     */
    @Override
    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

    }

    /**
     * 开启通讯录服务
     */
    private void startService() {
        // Same action that AddGroupActivity uses to refresh the address book.
        Intent intent = new Intent(this, ReceiverService.class)
                .setAction("com.belmenex.intent.ACTION_ADDRESSBOOK_UPDATE");
        startService(intent);
    }

    static class ABHandler extends Handler {

        /** 更新好友列表 */
        public static final int WHAT_FIRENDS_FLUSH = 1;

        private AddressBookActivity activity;

        public ABHandler(AddressBookActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WHAT_FIRENDS_FLUSH:
                // Redraws the rows from the adapter's existing data without reloading it, after an
                // avatar download.
                activity.getFirendsAdapter().notifyDataSetChanged();
                break;
            }
        }
    }
}
