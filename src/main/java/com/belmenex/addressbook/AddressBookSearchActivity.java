/*
 * Searches people and groups from a text field. Each edit rebuilds the list with two placeholder
 * rows, "找人：" and "找群：" followed by the typed text, and switches the right-hand button between
 * search and cancel. A search starts ReceiverService with ACTION_ADB_SEARCH, the text and a search
 * type (0 all, -1 people, -2 groups), and empties the list. It can come from the button, the Enter
 * key, or a tap on a placeholder. ABSBroadCastReceiver, registered while the activity is started,
 * reads results from AddressBookSearch.getResult() and hands them to the adapter. Tapping a result
 * opens a person's homepage or a group's detail screen.
 */
package com.belmenex.addressbook;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belmenex.activity.HomepageAcivity;
import com.belmenex.addressbook.component.AddressBookSearchAdapter;
import com.belmenex.addressbook.entity.SearchResult;
import com.belmenex.service.ReceiverService;
import com.belmenex.service.task.AddressBookSearch;
import com.welrevel.jnwn.liuyihui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录搜索
 * 
 */
public class AddressBookSearchActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener,TextView.OnEditorActionListener {

    private static final String TAG = "child-ABS";

    /**
     * An ABSHandler built on the main thread; the text watcher and the receiver route list
     * refreshes and button-text updates through it.
     */
    private Handler handler;
    /** 输入框 */
    private EditText et;
    /** 搜索按钮 */
    private TextView search_btn;
    /** 清空按钮 */
    private ImageView search_ci;

    /**
     * Holds the placeholder rows, null, or the latest search results.
     */
    private AddressBookSearchAdapter adapter;

    /**
     * Non-null only between onStart and onStop.
     */
    private ABSBroadCastReceiver receiver;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        setContentView(R.layout.activity_addressbook_search);

        ListView lv = (ListView) findViewById(R.id.search_lv);
        adapter = new AddressBookSearchAdapter(this);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);

        et = (EditText) findViewById(R.id.search_tv);
        search_btn = (TextView) findViewById(R.id.search_cancel);
        search_ci = (ImageView) findViewById(R.id.search_ci);

        // The watcher updates the placeholders and the button text on every change, including the
        // clear button's setText("").
        et.addTextChangedListener(new ABSTextWatcher(this));
        // Tapping the field calls openIMM, which restores the focusability that closeIMM removes.
        et.setOnClickListener(this);
        et.setOnEditorActionListener(this);
        search_btn.setOnClickListener(this);
        search_ci.setOnClickListener(this);

        handler = new ABSHandler(this);

        Log.d(TAG, "ABS Create");

    }

    public Handler getHandler() {
        return handler;
    }

    public AddressBookSearchAdapter getAdapter() {
        return adapter;
    }

    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.search_tv:
            openIMM();
            break;
        case R.id.search_ci:
            // 搜索内容取消
            et.setText("");
            setSearchBtnText();
            break;
        case R.id.search_cancel:
            closeIMM();
            // 搜索/取消按钮：文字为搜索时执行搜索，否则关闭界面
            String t = search_btn.getText().toString();
            // The button's current text acts as the mode. Equal to adb_search means the field has
            // text (see setSearchBtnText), so it searches everything with type 0. Any other text
            // means cancel, and the screen closes.
            if (getResources().getString(R.string.adb_search).equals(t)) {
                startSearch(0);
            } else {
                finish();
            }
            break;
        }
    }
    
    
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean ret = false;
		// Reacts only when a KeyEvent with the Enter key code is supplied; calls without an event
		// return false and get default handling. Enter with an empty field is consumed but starts
		// no search.
		if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) {
			if (et.getText().length() > 0) {
				closeIMM();
				startSearch(0);
			}
			ret = true;
		}
		return ret;
	}


    /**
     * 关闭输入法
     */
    void closeIMM() {
        // Dropping focusability takes focus from the field, and openIMM restores it when the field
        // is tapped. The input method is told to hide the keyboard as well.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        // Focusability is dropped only when the field has focus, so an unfocused field keeps its
        // flags.
        if (et.isFocused()) {
            et.setFocusable(false);// EditText失去焦点
            et.setFocusableInTouchMode(false);
        }
    }

    /**
     * 打开输入法
     */
    void openIMM() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        et.setFocusable(true);// 设置输入框可聚集
        et.setFocusableInTouchMode(true);// 设置触摸聚焦
        et.requestFocus();// 请求焦点

        // With no argument, isActive reports whether any view is currently served by the input
        // method; otherwise no keyboard is requested.
        if (imm.isActive()) {// 判断输入法是否处于活动状态
            imm.showSoftInput(et, 0);// 显示软键盘
        }
    }

    /**
     * 开启服务，搜索
     * 
     * @param stype
     *            搜索条件,
     *            <li>0：全局搜索;
     *            <li>-1：查找人;
     *            <li>-2：查找群;
     */
    void startSearch(long stype) {
        // Request for ReceiverService: "ABS" carries the raw text and "stype" carries the type as
        // a long.
        Intent intent = new Intent(this, ReceiverService.class)
                .setAction("com.belmenex.intent.ACTION_ADB_SEARCH");
        intent.putExtra("ABS", et.getText().toString());
        intent.putExtra("stype", stype);
        // Results arrive later through the ACTION_ADB_SEARCH_COMPLETE or ACTION_ADB_SEARCH_FAILURE
        // broadcast.
        startService(intent);

        // 重置展示内容，通知adapter更新
        adapter.setSource(null);
        adapter.notifyDataSetChanged();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
     * android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {

        // Ids -1 and -2 are the ones given to the find-people and find-groups placeholders in
        // ABSTextWatcher, and they are passed on as the search type. For example, tapping "找群：abc"
        // searches groups for "abc".
        if (id == -1 || id == -2) {
            closeIMM();
            // 有条件跳转,点击的是,‘查找人’,‘查找群’标题
            startSearch(id);
        } else {
            // 跳转至主页
            SearchResult sr = getAdapter().getSearchResult(position);
            // Type 1 is a person and type 2 a group; any other type does nothing.
            if (sr.getType() == 1) {
                // 人
                Intent intent = new Intent(this, HomepageAcivity.class);
                intent.putExtra("id", sr.getId());
                intent.putExtra("face", 1);
                intent.putExtra("name", sr.getName());
                startActivity(intent);
            } else if (sr.getType() == 2) {
                // 群
                Intent intent = new Intent(this, GroupDetailActivity.class);
                intent.putExtra("id", sr.getId());
                startActivity(intent);
            }
        }
    }

    static class ABSTextWatcher implements TextWatcher {

        private AddressBookSearchActivity activity;

        public ABSTextWatcher(AddressBookSearchActivity activity) {
            this.activity = activity;
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Queued to the handler, so the button text updates on a later pass of the main loop.
            activity.getHandler().sendEmptyMessage(ABSHandler.WHAT_SEARCH_BTN);

            List<SearchResult> srs = null;
            // Empty text leaves srs null, which clears the list.
            if (s.length() > 0) {
                srs = new ArrayList<SearchResult>();
                // 初始化显示查找人，查找群的数据
                for (int i = 0; i < 2; i++) {
                    SearchResult sr = new SearchResult();
                    // Ids -1 and -2 double as the stype values that onItemClick passes to
                    // startSearch.
                    sr.setId((i == 0 ? -1 : -2));
                    sr.setName((i == 0 ? "找人：" + s : "找群：" + s));
                    sr.setFace(R.drawable.icon_add_friends);// 查找条目图标资源
                    sr.setType(3);// 标识类型为查找
                    srs.add(sr);
                }
            }

            // The source is replaced at once, but the redraw is queued, so the list shows the
            // change on the next handler pass.
            activity.getAdapter().setSource(srs);
            activity.getHandler().sendEmptyMessage(ABSHandler.WHAT_SEARCH_RESULT);

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    }

    static class ABSHandler extends Handler {

        /** 更新搜索结果 */
        public static final int WHAT_SEARCH_RESULT = 1;
        /** 搜索框值改变 */
        public static final int WHAT_SEARCH_BTN = 2;

        /**
         * Strong reference to the activity that created it.
         */
        private AddressBookSearchActivity activity;

        public ABSHandler(AddressBookSearchActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes come from ABSTextWatcher and ABSBroadCastReceiver; unknown codes are ignored.
            switch (msg.what) {
            case WHAT_SEARCH_RESULT:
                // 搜索结果
                activity.getAdapter().notifyDataSetChanged();
                break;
            case WHAT_SEARCH_BTN:
                activity.setSearchBtnText();
                break;
            }
        }
    }

    public void setSearchBtnText() {

        // Non-empty text sets the button to search and shows the clear icon; empty text sets it to
        // cancel and hides the icon. onClick relies on this text to choose between searching and
        // closing.
        if (et.getText().toString().length() > 0) {
            search_btn.setText(R.string.adb_search);
            search_ci.setVisibility(View.VISIBLE);
        } else {
            search_btn.setText(R.string.adb_search_cancel);
            search_ci.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (receiver == null) {
            receiver = new ABSBroadCastReceiver(this);
            IntentFilter filter = new IntentFilter();
            // 搜索成功
            filter.addAction("com.belmenex.intent.ACTION_ADB_SEARCH_COMPLETE");
            // 异常
            filter.addAction("com.belmenex.intent.ACTION_ADB_SEARCH_FAILURE");
            // Registered only while started, so results that arrive while the screen is stopped
            // are not shown.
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

    static class ABSBroadCastReceiver extends BroadcastReceiver {

        private AddressBookSearchActivity activity;

        public ABSBroadCastReceiver(AddressBookSearchActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belmenex.intent.ACTION_ADB_SEARCH_COMPLETE".equals(action)) {
                // 查询结果
                List<SearchResult> rs = AddressBookSearch.getResult();
                // Null or empty results leave the adapter's current content as it is and only show
                // a toast.
                if (rs != null && rs.size() > 0) {
                    activity.getAdapter().setSource(rs);
                    activity.getHandler().sendEmptyMessage(ABSHandler.WHAT_SEARCH_RESULT);
                } else {
                    // 查询未果
                    Toast.makeText(activity, "没有符合条件的人或群", Toast.LENGTH_SHORT).show();
                }
            } else if ("com.belmenex.intent.ACTION_ADB_SEARCH_FAILURE".equals(action)) {
                // 查询失败
                Toast.makeText(activity, "查询失败，请检查网络是否正常", Toast.LENGTH_SHORT).show();
            }
        }

    }
}
