package com.belmenex.activity;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belmenex.bean.CityModel;
import com.belmenex.bean.DistrictModel;
import com.belmenex.bean.ProvinceModel;
import com.belmenex.util.XmlParserHandler;
import com.welrevel.jnwn.liuyihui.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * 省市区选择: 省 -> 市 -> 区 三级列表, 选中区后返回 "Provice","city","District"
 * 传入的三个值是当前的地区, 在列表中勾选出来
 */
public class AreaActivity extends BackActivity implements AdapterView.OnItemClickListener {
	private String TAG = "AreaActivity";
	private ListView province_lv, city_lv, district_lv;
	private List<ProvinceModel> provinceList = new ArrayList<ProvinceModel>();
	private ProvinceModel province;
	private CityModel city;
	private String intentProvice, intentCity, intentDistrict;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		setContentView(R.layout.area_layout);
		super.setBack();
		initView();
		accpectData();
		initProvinceDatas();
		showProvince();
	}

	private void initView() {
		super.setVisable(R.string.area_choose);
		province_lv = (ListView) findViewById(R.id.id_province);
		city_lv = (ListView) findViewById(R.id.id_city);
		district_lv = (ListView) findViewById(R.id.id_district);
		province_lv.setOnItemClickListener(this);
		city_lv.setOnItemClickListener(this);
		district_lv.setOnItemClickListener(this);
	}

	private void accpectData() {
		Intent in = getIntent();
		intentProvice = in.getStringExtra("Provice");
		intentCity = in.getStringExtra("city");
		intentDistrict = in.getStringExtra("District");
	}

	/**
	 * 解析 assets/area_data.xml
	 */
	private void initProvinceDatas() {
		AssetManager asset = getAssets();
		try {
			InputStream input = asset.open("area_data.xml");
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser parser = spf.newSAXParser();
			XmlParserHandler handler = new XmlParserHandler();
			parser.parse(input, handler);
			input.close();
			provinceList = handler.getDataList();
		} catch (Throwable e) {
			Log.e(TAG, "加载省市区", e);
		}
	}

	private void showProvince() {
		List<String> names = new ArrayList<String>();
		for (ProvinceModel p : provinceList)
			names.add(p.getName());
		setList(province_lv, names, intentProvice);
		show(province_lv);
	}

	private void showCity() {
		List<String> names = new ArrayList<String>();
		for (CityModel c : province.getCityList())
			names.add(c.getName());
		setList(city_lv, names, intentCity);
		show(city_lv);
	}

	private void showDistrict() {
		List<String> names = new ArrayList<String>();
		for (DistrictModel d : city.getDistrictList())
			names.add(d.getName());
		setList(district_lv, names, intentDistrict);
		show(district_lv);
	}

	/**
	 * 填充列表, 勾选与当前地区同名的一行
	 */
	private void setList(ListView lv, List<String> names, String current) {
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, names));
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		int i = names.indexOf(current);
		if (i >= 0) {
			lv.setItemChecked(i, true);
			lv.setSelection(i);
		}
	}

	private void show(ListView lv) {
		province_lv.setVisibility(lv == province_lv ? View.VISIBLE : View.GONE);
		city_lv.setVisibility(lv == city_lv ? View.VISIBLE : View.GONE);
		district_lv.setVisibility(lv == district_lv ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == province_lv) {
			province = provinceList.get(position);
			showCity();
		} else if (parent == city_lv) {
			city = province.getCityList().get(position);
			if (city.getDistrictList().isEmpty()) {
				// 没有区的城市直接返回
				resultData("");
			} else {
				showDistrict();
			}
		} else if (parent == district_lv) {
			resultData(city.getDistrictList().get(position).getName());
		}
	}

	private void resultData(String district) {
		Intent data = new Intent();
		data.putExtra("Provice", province.getName());
		data.putExtra("city", city.getName());
		data.putExtra("District", district);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_back) {
			onBackPressed();
			return;
		}
		super.onClick(view);
	}

	/**
	 * 返回上一级列表, 在省列表时关闭
	 */
	@Override
	public void onBackPressed() {
		if (district_lv.getVisibility() == View.VISIBLE) {
			show(city_lv);
		} else if (city_lv.getVisibility() == View.VISIBLE) {
			show(province_lv);
		} else {
			super.onBackPressed();
		}
	}
}
