/*
 * Lets the user pick an area (nationwide, a province or a city) and hands the choice back to the
 * caller as the "data" extra with RESULT_OK. On creation it parses area_data.xml from assets into
 * one flat list of provinces and cities sorted by first letter, shows it under a header in a
 * ListView with a letter side bar, and re-filters it as the search box changes. On every resume a
 * worker thread fetches popular areas and the current location is read from the application or
 * requested from the Baidu location client. Both results are posted to My_Handler, which updates
 * the views on the main thread. Every selection path writes its text into choose_tv, which the
 * finish button reads.
 */
package com.belmenex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.belmenex.adapter.IndexLetterAdapter;
import com.belmenex.appliction.JpushApplication;
import com.belmenex.bean.CityModel;
import com.belmenex.bean.Letter;
import com.belmenex.bean.Location;
import com.belmenex.bean.ProvinceModel;
import com.belmenex.common.Chinese;
import com.belmenex.http.HttpUtil;
import com.belmenex.util.LocationUtil;
import com.belmenex.util.XmlParserHandler;
import com.belmenex.view.ClearEditText;
import com.belmenex.view.FlowLayout;
import com.belmenex.view.IndexLetterView;
import com.welrevel.jnwn.liuyihui.R;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class IndexAreaActivity extends BackActivity implements ClearEditText.OnClickListener{
	
	/**
	 * Created in initView on the main thread, so messages posted from the network thread or the
	 * location callback are handled on the main looper.
	 */
	private My_Handler handler;
	private ClearEditText mClearEditText;
	private String TAG = "IndexAreaActivity";
	
	private IndexLetterView right_letter;//侧边导航条  
	private TextView tv_mid_letter;//提示框   
	/**
	 * The popular-area TextView currently highlighted, or null before the first tap; it is painted
	 * white again whenever another choice is made.
	 */
	private TextView chooseView;
	private TextView place_tv;//定位地址
	private TextView choose_tv;//选择的地址
	private FlowLayout hitAddress;
	 
	 private IndexLetterAdapter mAdapter;//所有城市对应 listview的适配器   
	 
	 /**
	  * Provinces (type 0) and cities (type 1) share this one list; it is filled once and stays the
	  * unfiltered source that filterData restores.
	  */
	 private List<Letter> llist = new ArrayList<Letter>();//所有省市列表   
	 /**
	  * Entry 0 is the nationwide item added in initView, and server results are appended after it
	  * on each resume; the flow layout is built from this list only once, guarded by its tag.
	  */
	 private List<String> hitA = new ArrayList<String>(); 
	 
	 /**
	  * The caller's current choice from the "data" extra; it may be null when no extra was passed.
	  */
	 private String choose;
	 private LinearLayout area_linearlayout;
	 private LinearLayout area_linearlayout1;
	 private LinearLayout area_linearlayout2;
	 private InputMethodManager inputMethodManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		setContentView(R.layout.index_area_layout);
		super.setBack();
		// initView must run first, because setListener attaches to the views and the adapter that
		// it creates.
		this.initView();
		this.setListener();
		this.accpectData();
	}
	
	private ListView listView;
	
	private void initView(){
		super.setHeadTitle(R.string.area_choose);
		handler = new My_Handler(this);
		this.hitA.add("全国");
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View header = View.inflate(this, R.layout.index_letter_head_layout, null);
		listView = (ListView) findViewById(R.id.list);
		// The header takes list position 0, so the item click handler subtracts one to get the
		// adapter index.
		listView.addHeaderView(header);
		mClearEditText = (ClearEditText) findViewById(R.id.et_msg_search);
		right_letter = (IndexLetterView) findViewById(R.id.right_letter);
		tv_mid_letter = (TextView) findViewById(R.id.tv_mid_letter);
		place_tv = (TextView) findViewById(R.id.place_tv);
		choose_tv = (TextView) findViewById(R.id.choose_tv);
		area_linearlayout = (LinearLayout) findViewById(R.id.area_linearlayout);
		area_linearlayout1 = (LinearLayout) findViewById(R.id.area_linearlayout1);
		area_linearlayout2 = (LinearLayout) findViewById(R.id.area_linearlayout2);
		hitAddress = (FlowLayout) findViewById(R.id.index_letter_flow);
		right_letter.setTextView(tv_mid_letter);
		// Tag 0 means the located-place row is not highlighted; onClick casts this tag to Integer,
		// so it has to be set before any click can arrive.
		area_linearlayout1.setTag(0);
		mAdapter = new IndexLetterAdapter(this, initProvinceDatas());
		listView.setAdapter(mAdapter);
		mClearEditText.setListener(this);
		area_linearlayout1.setOnClickListener(this);
	}
	
	
	private void setListener(){
		right_letter.setOnTouchingLetterChangedListener(
				new IndexLetterView.OnTouchingLetterChangedListener() {
					@Override
					public void onTouchingLetterChanged(String s) {
						// getPositionForSection returns -1 when no entry starts with the touched
						// letter. In that case the list is left where it is. The list's positions
						// count the header first.
						int position = mAdapter.getPositionForSection(s.charAt(0));
						if (position != -1) {
							listView.setSelection(position + listView.getHeaderViewsCount());
						}
					}
				});
		// Each change, including the one made by OnClick when it trims a character, re-filters
		// from the full list.
		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				filterData(s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		}); 
		// Returning false lets the list still scroll and deliver item clicks after the keyboard is
		// hidden.
		listView.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility") @Override
			public boolean onTouch(View v, MotionEvent event) {
				if(getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						&& IndexAreaActivity.this.getCurrentFocus() != null){
					inputMethodManager.hideSoftInputFromWindow(IndexAreaActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the header, which selects nothing; other positions are shifted
				// down by one and handled as message 4.
				if(position > 0){
					Message msg = new Message();
					msg.what = 4;
					msg.arg1 = position-1;
					handler.sendMessage(msg);
				}
			}
		});
	

	}
	
	
	private void accpectData(){
		choose = this.getIntent().getStringExtra("data");
		// A null extra leaves the label empty, and the finish button then falls back to the
		// nationwide entry.
		choose_tv.setText(choose);
	}
	
	
	private List<Letter> initProvinceDatas() {
		AssetManager asset = this.getAssets();
		try {   
			// Any failure here (missing asset, bad XML) is logged, and whatever entries were added
			// before it are still sorted and returned.
			InputStream input = asset.open("area_data.xml");   
			// 创建一个解析
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser parser = spf.newSAXParser();
			XmlParserHandler handler = new XmlParserHandler();
			parser.parse(input, handler);
			input.close();   
			// 获取解析出来的数据   
			List<ProvinceModel> provinceList = handler.getDataList();   
			for(int i=0;i<provinceList.size();i++){

				Letter lp = new Letter();   
				String pro = provinceList.get(i).getName(); 
				lp.setProvince(pro);
				lp.setType(0);
				lp.setContent(pro);
				// Provinces take their key straight from Chinese.String2Alpha, while cities go
				// through getAlpha.
				lp.setSortLetters(Chinese.String2Alpha(pro));   
				this.llist.add(lp);   

				List<CityModel> cityList = provinceList.get(i).getCityList();   
				for(int j=0;j<cityList.size();j++){   
					String city = cityList.get(j).getName();   
					Letter lc = new Letter();   
					lc.setProvince(city);   
					lc.setType(1);   
					lc.setContent(city);   
					lc.setSortLetters(getAlpha(city));   
					this.llist.add(lc);   
				}   
			}   
		}catch (Throwable e){   
			Log.e("parse","加载城市" , e);   
		}   
		//按首字母排序
		Collections.sort(llist, new Comparator<Letter>() {   
			@Override 
			public int compare(Letter lhs, Letter rhs) {   
				return lhs.getSortLetters().substring(0, 1).compareToIgnoreCase(rhs.getSortLetters().substring(0, 1)); 
			} 

		}); 
		return llist;
	}
	
	
	private String getAlpha(String city){
		String s;
		// These five city names get fixed keys instead of Chinese.String2Alpha; every other name
		// is converted by it.
		if(city.equals("亳州市"))
			s="BZS";
		else if(city.equals("漯河市"))
			s="LHS";
		else if(city.equals("濮阳市"))
			s="PYS";
		else if(city.equals("泸州市"))
			s="LZS";
		else if(city.equals("衢州市"))
			s="QZS";
		else 
			s=Chinese.String2Alpha(city);
		
		return s;
	}
	
	
	private void show(){
		area_linearlayout1.setVisibility(View.VISIBLE);
		area_linearlayout2.setVisibility(View.VISIBLE);
	}
	private void hide(){
		area_linearlayout1.setVisibility(View.GONE);
		area_linearlayout2.setVisibility(View.GONE);
	}

	private void filterData(String keyword){
		List<Letter> filterDateList = new ArrayList<Letter>();
		// An entry matches when its key contains the keyword as typed or its String2Alpha form,
		// compared case-sensitively; for example, "BZ" matches the key "BZS" at index 0.
		if(!TextUtils.isEmpty(keyword)){
			filterDateList.clear();
			for(Letter l:llist){
				String s = l.getSortLetters();
				if(s != null){
					if(s.indexOf(keyword)!=-1||s.indexOf(Chinese.String2Alpha(keyword))!=-1){
						filterDateList.add(l);
					}
				}

			}
			mAdapter.updateListView(filterDateList);
			// While a keyword is present, the location and popular-area rows are hidden so only
			// matches show; an empty keyword restores the full list and those rows.
			hide();
		}else{
			mAdapter.updateListView(llist);
			show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both run on every resume, so returning to this screen fetches the popular areas and the
		// location again.
		this.initData();
		this.location();
	}
	
	private void initData(){
		new Thread(new Runnable(){
			@Override
			public void run() {   
              HttpUtil httpclient = new HttpUtil();
              List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
              // Runs off the main thread because it does network I/O. The message starts as code 2
              // with a network-error text, which stays if the result is null or the JSON fails
              // before the success flag is read.
              String result = httpclient.createGet("cd/show/getArea", params);
              Log.d(TAG, "userinfo "+result);
              Message msg = new Message();
              msg.what = 2;
              msg.obj = "网络异常";
              if(result!=null){
            	  try {
        			    JSONObject json = new JSONObject(result);
        			    JSONObject  header = json.getJSONObject("header");
        			    // The expected body is a "header" object with a boolean "result" and, on
        			    // success, a top-level "result" array of area names; on failure a
        			    // top-level "reason" text becomes the toast.
        			    boolean reg = header.getBoolean("result");
        			    if(reg){
        			    	// Code 1 is set before the array is read, so a parse error after this
        			    	// point still reports success with whatever names were added.
        			    	msg.what = 1;
        			    	JSONArray data = json.getJSONArray("result");
        			    	int size =data.length();
        			    	for(int i=0 ; i< size;i++){
        			    		String address = data.getString(i);
                                hitA.add(address);
        			    	}
        			    }else{
					 	   String reson = json.getString("reason");
					 	   msg.obj = reson;
					    }
				    } catch (Exception e) {
					    Log.e(TAG, "json parseException", e);
				    }
                }
              handler.sendMessage(msg);    
	          }
            }).start();
		}
	
	
	
	/**
	 * Holds the activity only weakly, so pending messages don't keep it alive; messages that
	 * arrive after it is collected are dropped. Codes: 1 popular areas loaded, 2 load error, 3
	 * location text, 4 list item chosen, 5 list choice cleared.
	 */
	private static class My_Handler extends Handler {  
        WeakReference<Activity > weakActivity;

        My_Handler(Activity mActivity) {
            weakActivity = new WeakReference<Activity>(mActivity);
        }
  
        @Override
        public void handleMessage(Message msg)   
        {
            IndexAreaActivity mActivity = (IndexAreaActivity) weakActivity.get();
            if(mActivity!=null){
            	String reson;
                switch(msg.what)   
                {
                case 1:
                	mActivity.markeHitView();
                	break;
                case 2:
                	// The popular row is still built on error, so the nationwide entry is at least
                	// shown.
                	mActivity.markeHitView();
                	if(msg.obj instanceof String){
                    	reson = (String)msg.obj;
                    	Toast.makeText(mActivity, reson, Toast.LENGTH_SHORT).show();
                    }
                	break;
                case 3:
                	if(msg.obj instanceof String){
                		String text = (String)msg.obj;
                		// arg1 of 1 means a location was found and is shown in the place row;
                		// otherwise the text is a failure reason shown as a toast.
                		if(msg.arg1 ==1)
                			mActivity.place_tv.setText(text);
                		else
                        	Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
                	}
                	break;
                case 4:{
                    int position = msg.arg1;
                	// arg1 indexes the adapter's current list, which may be filtered, so the item
                	// matches what the user tapped.
                	Letter l = (Letter) mActivity.mAdapter.getItem(position);
                	mActivity.choose_tv.setText(l.getContent());
                	if(null!=mActivity.chooseView)
                		mActivity.chooseView.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
                	mActivity.mAdapter.setIsChoose(position);
                	mActivity.mAdapter.notifyDataSetChanged();
                    // Picking from the list un-paints the popular-area and location rows, so only
                    // the list item appears chosen.
                    mActivity.area_linearlayout1.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
                    break;
                }	
                case 5:
                	mActivity.mAdapter.setIsChoose(-1);
                	mActivity.mAdapter.notifyDataSetChanged();
                	break;
                }
            }
         
        }   
          
    };    
	
	
	//删除输入框中最后一个字符
	@Override
	public void OnClick() {
		// Called through ClearEditText's listener and removes one trailing character; setText
		// fires the TextWatcher, so the list re-filters, and the cursor is moved back to the end.
		String str = mClearEditText.getText().toString();
		if(str.length() > 0){
			str = str.substring(0,str.length()-1);
			mClearEditText.setText(str);
			mClearEditText.setSelection(str.length());
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch(view.getId()){
		   case R.id.choose_plcae_tv:{
			    // The tag is the item's index in hitA, set in markeHitView, so hitA.get(t) and
			    // getChildAt(t) refer to the same entry.
			    Object o = view.getTag();
			    if(o!=null){
			    	int t = (Integer)o;
			    	this.choose_tv.setText(this.hitA.get(t));
			    	if(null!=this.chooseView)
				    	this.chooseView.setBackgroundColor(this.getResources().getColor(R.color.white));
					this.chooseView = (TextView)this.hitAddress.getChildAt(t);
					this.chooseView.setBackgroundColor(this.getResources().getColor(R.color.bule));
			    	this.area_linearlayout1.setBackgroundColor(this.getResources().getColor(R.color.white));
			    	this.area_linearlayout1.setTag(0);
			    	Message msg = new Message();
			    	// Message 5 clears the highlighted list item, so only the popular area stays
			    	// marked.
			    	msg.what = 5;
			    	handler.sendMessage(msg);
		    	}
		    	break;  
		   }
		   case R.id.finish_btn:{
			   String ct = this.choose_tv.getText().toString();
			   // No choice at all is returned as the nationwide entry.
			   if(TextUtils.isEmpty(ct)){
				   ct ="全国";
			   }
			   this.showSelectedResult(ct);
			   break;
		   }
		   case R.id.area_linearlayout1:{
			   // The located text is copied even when this tap turns the highlight off; the tag
			   // flips between 0 and 1 together with the colour.
			   this.choose_tv.setText(this.place_tv.getText());
			   int tag = (Integer)this.area_linearlayout1.getTag();
			   if(tag == 0){
				   this.area_linearlayout1.setBackgroundColor(this.getResources().getColor(R.color.bule));
				   this.area_linearlayout1.setTag(1);
			   }else{
				   this.area_linearlayout1.setBackgroundColor(this.getResources().getColor(R.color.white));
				   this.area_linearlayout1.setTag(0);
			   }
			   if(null!=this.chooseView)
			      this.chooseView.setBackgroundColor(this.getResources().getColor(R.color.white));
			   Message msg = new Message();
		       msg.what = 5;
		       handler.sendMessage(msg);
			   break;
		   }
		}
	}
	
	
	
	private void showSelectedResult(String ct){
		Intent data = new Intent();
		data.putExtra("data", ct);
		this.setResult(RESULT_OK, data);
		this.finish();
	}
	
	
	private void location(){
		JpushApplication ja = (JpushApplication)this.getApplication();
		// A location cached in the application skips a new request. Otherwise MyLocationListener
		// reports back and caches its result for the next resume.
		Location l = ja.getLocation();
		if(l == null)
		  LocationUtil.startLocation(this,new MyLocationListener());
		else{
			String ad;
			// City is preferred, then province, then the nationwide entry, and arg1 of 1 sends the
			// text to the place row.
			if(null!=l.getCity()&&l.getCity().length()>0)
				ad = l.getCity();
			else if(null!=l.getProvince()){
				ad = l.getProvince();
			}else
				ad = "全国";
			Message msg = new Message();
		    msg.what = 3;
		    msg.arg1 = 1;
		    msg.obj = ad;
		    handler.sendMessage(msg);
		}
		
	}
	
	
	private class MyLocationListener implements BDLocationListener{

		@Override
		public void onReceiveLocation(BDLocation location) {
			String reson;
			int locResult = 0;
			// Only network-type fixes are accepted and cached; every other type yields an error
			// text with arg1 left at 0, which the handler shows as a toast.
			if(location.getLocType() == BDLocation.TypeNetWorkLocation){
				// An empty city name falls back to the province.
				if(location.getCity().length()>0)
		          reson = location.getCity();
				else
				  reson = location.getProvince();
				JpushApplication ja = (JpushApplication)IndexAreaActivity.this.getApplication();
				Location place = new Location();
				place.setAddress(location.getAddrStr());
				place.setProvince(location.getProvince());
				place.setCity(location.getCity());
				place.setResult(true);
				place.setDistrict(location.getDistrict());
				place.setType("WEB");
				ja.setLocation(place);
				locResult = 1;
			}else{
				if(location.getLocType() == BDLocation.TypeServerError){
			        reson = "服务端网络定位失败.";
				}else if(location.getLocType() == BDLocation.TypeNetWorkException){
			        reson = "网络不同导致定位失败，请检查网络是否通畅.";
				}else if(location.getLocType() == BDLocation.TypeCriteriaException){
			        reson = "无法获取有效定位依据导致定位失败.";
				}else{
					reson = "未知错误";
				}
				
			}
			Message msg = new Message();
		    msg.what = 3;
		    msg.arg1 = locResult;
		    msg.obj = reson;
		    handler.sendMessage(msg);
			
		}
		
	}
	
	//标注热门地点
	private void markeHitView(){
		// A null tag means the popular-area views are not built yet; the tag is set to 1
		// afterwards, so later messages add no duplicates and names added to hitA later are not
		// shown.
		Object o = this.hitAddress.getTag();
		if(o==null){
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);  
	        //屏幕宽度  
	        DisplayMetrics  dm = new DisplayMetrics ();
	        wm.getDefaultDisplay().getMetrics(dm);  
	        int size = this.hitA.size();
	        // Each item is a quarter of the screen width less 120 pixels, at half that height; on
	        // a 1080-pixel-wide screen that gives (1080-120)/4 = 240 wide and 120 high.
	        int width = (dm.widthPixels-120)/4;
	        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,width/2);
            lp.setMargins(100, 0, 100, 100);
	        for(int i=0;i<size;i++){
	        	TextView  tv = new TextView(this);
	        	// Every item shares the id choose_plcae_tv, so onClick routes them through one
	        	// case and tells them apart by this index tag.
	        	tv.setTag(i);
	        	tv.setText(hitA.get(i));
	        	tv.setGravity(Gravity.CENTER);
	        	tv.setBackgroundColor(getResources().getColor(R.color.white));
	        	tv.setLayoutParams(lp);
	        	tv.setId(R.id.choose_plcae_tv);
	        	tv.setOnClickListener(this);
	        	this.hitAddress.addView(tv);
	        }
	        hitAddress.setTag(1);
		}
	}

}
