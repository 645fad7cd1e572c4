/*
 * Lists the members of one group, read from the local Sqlite2 database. The group (a Serializable
 * under extra "id") and an int "type" come from the launching intent. Members are reloaded on a
 * worker thread on every resume, and the handler feeds them to the adapter. Row taps go through
 * the same handler to open HomepageAcivity for that member. The "邀请" header button opens
 * FriendsSelectActivity for this group.
 */
package com.belmenex.addressbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belmenex.activity.BackActivity;
import com.belmenex.activity.HomepageAcivity;
import com.belmenex.addressbook.component.GroupUserListAdapter;
import com.belmenex.addressbook.entity.Groups;
import com.belmenex.addressbook.entity.GroupsUser;
import com.belmenex.db.Sqlite2;
import com.welrevel.jnwn.liuyihui.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class GroupUserListActivity extends BackActivity implements
        View.OnClickListener {

    /**
     * Receives both the loaded member list (code 1) and row taps (code 2) on the main thread.
     */
    private My_Handler handler;
    private GroupUserListAdapter adapter;
    /**
     * 2 makes the header's right-hand control visible; 1 turns on the boolean flag passed to
     * getGroupsUser_mgr.
     */
    private int type;
    private Groups g;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        setContentView(R.layout.activity_groupuser_list);
        super.setBack();//设置返回按钮
        initView();
    }

    private void initView() {
        handler = new My_Handler(this);
        super.setHeadTitle("群组成员");
        super.setRightTitle("邀请");
        Intent intent = getIntent();
        // The whole Groups object is passed as a Serializable extra under the key "id".
        g = (Groups) intent.getSerializableExtra("id");
        type = intent.getIntExtra("type", 0);
        // A missing group or a non-positive id shows "群组不存在" and finishes the screen.
        if (g == null || g.getId() <= 0) {
            Toast.makeText(this, "群组不存在", Toast.LENGTH_SHORT).show();
            finish();
        }
        if (type == 2) {
            super.setVisabale();
        }
        ListView lv = (ListView) findViewById(R.id.group_user_list);
        adapter = new GroupUserListAdapter(this);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long id) {
                // The tap is handed to the handler as code 2, with the row position in arg1.
                Message msg = new Message();
                msg.what = 2;
                msg.arg1 = position;
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        switch (id) {
            case R.id.finish_btn:// 邀请事件
                Intent intent = new Intent(this, FriendsSelectActivity.class);
                // The group id tells FriendsSelectActivity which group the selected friends are
                // invited to.
                intent.putExtra("groupid", g.getId());
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume shows members added from FriendsSelectActivity when the user
        // returns.
        loadMemberById();
    }

    /**
     * @Title: loadMemberById
     * @Description: 加载群成员
     * @return void 返回类型
     */
    private void loadMemberById() {
        new Thread(new Runnable() {
            public void run() {
                Sqlite2 sql = new Sqlite2(GroupUserListActivity.this, false);
                // The second argument is true only when type == 1.
                List<GroupsUser> l = sql.getGroupsUser_mgr(g, type == 1);
                // The database is closed before the list is posted to the handler.
                sql.close();
                Message msg = new Message();
                msg.what = 1;
                msg.obj = l;
                handler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * @ClassName: My_Handler
     * @Description: 处理自定义消息
     */
    private static class My_Handler extends Handler {
        /**
         * Weak, so queued messages do nothing once the activity has been collected.
         */
        private WeakReference<Activity> weakActivity;

        My_Handler(Activity activity) {
            weakActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            GroupUserListActivity activity = (GroupUserListActivity) weakActivity.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1://加载本地群成员
                        if (msg.obj instanceof List<?>) {
                            List<GroupsUser> l = (List<GroupsUser>) msg.obj;
                            activity.adapter.setData(l);
                        }
                        break;
                    case 2://点击群成员
                        // arg1 is the tapped position, which looks up that member in the adapter;
                        // its id, nickname and face go to the profile screen.
                        GroupsUser gu = (GroupsUser) activity.adapter.getItem(msg.arg1);
                        Intent in = new Intent();
                        in.putExtra("id", gu.getUserid());
                        in.putExtra("name", gu.getNickname());
                        in.putExtra("face", gu.getFace());
                        in.setClass(activity, HomepageAcivity.class);
                        activity.startActivity(in);
                        break;
                }
            }
        }
    }
}
