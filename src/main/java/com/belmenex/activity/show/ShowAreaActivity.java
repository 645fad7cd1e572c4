/*
 * Lets the user pick a province and then a city from two wheel pickers, starting from the names
 * passed in the launch intent and returning the pick as a result. At start, the bundled
 * area_data.xml asset is parsed once into a province-name array and a province-to-city-names map,
 * and every later step reads only these two. Tapping one of the two header rows shows the wheel
 * area with only the matching wheel. When a wheel stops scrolling, the current names and labels
 * are updated, and a province change also reloads the city wheel. The finish button sends the
 * names back under the same extra keys they arrived with.
 */
package com.belmenex.activity.show;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belmenex.activity.BackActivity;
import com.belmenex.bean.CityModel;
import com.belmenex.bean.ProvinceModel;
import com.belmenex.util.XmlParserHandler;
import com.welrevel.jnwn.liuyihui.R;
import com.wheel.widget.OnWheelChangedListener;
import com.wheel.widget.OnWheelScrollListener;
import com.wheel.widget.WheelView;
import com.wheel.widget.adapters.ArrayWheelAdapter;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class ShowAreaActivity extends BackActivity implements
		OnWheelChangedListener, OnWheelScrollListener  {
	private WheelView area_choose;
	private WheelView area_choose2;
	private String TAG = "ShowAreaActivity";
	// 所有省
	protected String[] mProvinceDatas;
	// key - 省 value - 市
	protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
	//解析后的省份和城市
	private String mCurrentCityName;
	private String mCurrentProviceName;
	//城市和省份
	private String  intentProvice;
	private String intentCity;
	//当前选中的省份和城市
	private int courrentCIndex;
	private int courrentPIndex;
	private LinearLayout area_linearlayout;
	private LinearLayout area_linearlayout2;
	private LinearLayout area_wheelView_layout;
	private TextView provice_tv;
	private TextView city_tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置切换的动画
		this.overridePendingTransition(android.R.anim.slide_in_left,
		android.R.anim.slide_out_right);
		// 加载布局文件
		setContentView(R.layout.show_choose_area_layout);
		super.setBack();
		initView();
		initData();
		// accpectData must run after initView because it fills the wheels and labels that initView
		// looks up; initData does nothing.
		accpectData();
	}

	private void initView(){
		super.setHeadTitle(R.string.area_choose);
		provice_tv=(TextView) findViewById(R.id.area_provice_tv);
		city_tv=(TextView) findViewById(R.id.area_city_tv);
		area_linearlayout=(LinearLayout) findViewById(R.id.area_linearlayout);
		area_linearlayout2=(LinearLayout) findViewById(R.id.area_linearlayout2);
		area_wheelView_layout=(LinearLayout) findViewById(R.id.area_wheelView_layout);
		area_choose = (WheelView) findViewById(R.id.area_choose_wheelview);
		area_choose2 = (WheelView) findViewById(R.id.area_choose_wheelview2);
		area_choose.setWheelForeground(R.drawable.wheel_val);
		area_choose2.setWheelForeground(R.drawable.wheel_val);
		area_choose.addChangingListener(this);
		area_choose.addScrollingListener(this);
		area_choose2.addChangingListener(this);
		area_choose2.addScrollingListener(this);
		area_linearlayout.setOnClickListener(this);
		area_linearlayout2.setOnClickListener(this);
	}
	
	private void accpectData(){
		Intent in=getIntent();
		intentProvice=in.getStringExtra("Provice");
		intentCity=in.getStringExtra("city");
		// Parsing needs intentProvice and intentCity set first, since they decide the starting
		// province and city.
		initProvinceDatas();
		area_choose.setViewAdapter(new ArrayWheelAdapter<String>(ShowAreaActivity.this, mProvinceDatas));
		area_choose.setVisibleItems(7);// 可见的项目数量
		area_choose2.setVisibleItems(7);// 可见的项目数量
		// courrentPIndex stays 0 when the incoming province is not in the parsed list, so the
		// wheel then starts on the first province.
		area_choose.setCurrentItem(courrentPIndex);
		provice_tv.setText(intentProvice);
		city_tv.setText(intentCity);
		// Runs after the province is known so that the city wheel shows that province's cities.
		setCitysData();
	}
	/**
	 * 解析省市区的XML数据
	 */
	private void initProvinceDatas() {
		List<ProvinceModel> provinceList = null;
		AssetManager asset = getAssets();
		try {
			InputStream input = asset.open("area_data.xml");
			// 创建一个解析xml的工厂对象
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// 解析xml
			SAXParser parser = spf.newSAXParser();
			XmlParserHandler handler = new XmlParserHandler();
			parser.parse(input, handler);
			
			input.close();
			// 获取解析出来的数据
			provinceList = handler.getDataList();
			if (provinceList != null && !provinceList.isEmpty()) {
				// An incoming province or city wins over the parsed defaults. The default city
				// comes from the chosen province's list.
				mCurrentProviceName =!TextUtils.isEmpty(intentProvice)? intentProvice:provinceList.get(0).getName();
				int p = 0;
				// Keeps the last matching index; if no name matches, p stays 0 and the default
				// city is taken from the first province.
				for (int i = 0; i < provinceList.size(); i++) if (TextUtils.equals(mCurrentProviceName, provinceList.get(i).getName())) p = i;
				List<CityModel> cityList = provinceList.get(p).getCityList();
				if (cityList != null && !cityList.isEmpty()) {
					mCurrentCityName =!TextUtils.isEmpty(intentCity)?intentCity:cityList.get(0).getName();
				}
			}
			// A null list from the handler throws here and is caught below, so mProvinceDatas then
			// stays null.
			mProvinceDatas = new String[provinceList.size()];
			for (int i = 0; i < provinceList.size(); i++) {
				// 遍历所有省的数据
				String pro = provinceList.get(i).getName();
				if (TextUtils.equals(mCurrentProviceName, pro)) {
					courrentPIndex = i;
				}
				mProvinceDatas[i] = pro;
				List<CityModel> cityList = provinceList.get(i).getCityList();
				String[] cityNames = new String[cityList.size()];
				for (int j = 0; j < cityList.size(); j++) {
					// 遍历省下面的所有市的数据
				    String city=cityList.get(j).getName();
					// This check runs for every province, so courrentCIndex ends as the position
					// in the last list, in parse order, that holds the current city name.
					if (TextUtils.equals(mCurrentCityName, city)) {
						courrentCIndex = j;
					}
					cityNames[j] = city;
				}
				mCitisDatasMap.put(provinceList.get(i).getName(), cityNames);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} 
	}
	
	private void initData() {
	}
	
	@Override
	public void onScrollingFinished(WheelView wheel) {
		//滚轮滑动结束触发的接口
		if(wheel==area_choose){
			provice();
		}else if(wheel==area_choose2){
			cities();
		}
	}

	@Override
	public void onScrollingStarted(WheelView wheel) {
		//开始滚动的时候
	}
	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		//值发生改变的时候
	}
	
	
	
	private void cities() {
		try {
			int cCurrent = area_choose2.getCurrentItem();
			// Looks up the cities of the province last set by provice() or by parsing; a province
			// missing from the map or an index out of range throws and is only printed.
			mCurrentCityName= mCitisDatasMap.get(mCurrentProviceName)[cCurrent];
			city_tv.setText(mCurrentCityName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void provice() {
		try {
			int pCurrent = area_choose.getCurrentItem();
			mCurrentProviceName = mProvinceDatas[pCurrent];
			provice_tv.setText(mCurrentProviceName);
			// The old city belongs to the previous province, so it is cleared; it stays empty
			// until the city wheel is scrolled, and a result sent before that carries an empty
			// city.
			city_tv.setText("");
			mCurrentCityName="";
			setCitysData();
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	private void setCitysData() {
		String[] cities = mCitisDatasMap.get(mCurrentProviceName);
		// A province absent from the map, such as an incoming name not found in area_data.xml,
		// gets one empty entry so the wheel still has an item.
		if (cities == null) {
			cities = new String[] { "" };
		}
		area_choose2.setViewAdapter(new ArrayWheelAdapter<String>(ShowAreaActivity.this, cities));
		area_choose2.setCurrentItem(courrentCIndex);
		// The stored city index applies only to the first fill at start; resetting it makes every
		// later province change open its city wheel on item 0.
		courrentCIndex=0;
	}
	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.finish_btn:
			showSelectedResult();
			break;
		case R.id.area_linearlayout:
			// Each header row shows the shared wheel area and swaps which of the two wheels is
			// visible inside it.
			if (area_wheelView_layout.getVisibility()==View.GONE) {
				area_wheelView_layout.setVisibility(View.VISIBLE);
			}
			area_choose2.setVisibility(View.GONE);
			if (area_choose.getVisibility()==View.GONE) {
				area_choose.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.area_linearlayout2:
			if (area_wheelView_layout.getVisibility()==View.GONE) {
				area_wheelView_layout.setVisibility(View.VISIBLE);
			}
			area_choose.setVisibility(View.GONE);
			if (area_choose2.getVisibility()==View.GONE) {
				area_choose2.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	
	private void showSelectedResult() {
		Intent data = new Intent();
		data.putExtra("Provice", mCurrentProviceName);
		data.putExtra("city", mCurrentCityName);
		setResult(RESULT_OK, data);
		finish();
	}
	

}
