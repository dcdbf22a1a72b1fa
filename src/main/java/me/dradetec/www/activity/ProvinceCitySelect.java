/*
 * Lets the user pick a province, city and district on three cascading wheels, fed by a JSON file
 * in raw resources. The file is read and parsed once in onCreate. provinceNames, cityNames and
 * districtNames hold what each wheel shows. Changing the province rebuilds the city wheel, which
 * in turn rebuilds the district wheel, each reset to its first item. Confirming returns the three
 * selected names with result code 11.
 */
package me.dradetec.www.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import me.dradetec.R;
import me.dradetec.www.view.OnWheelChangedListener;
import me.dradetec.www.view.WheelAdapter;
import me.dradetec.www.view.WheelView;

import org.json.JSONArray;

/**
 * 用三个滚轮选择省、市、区，确定后以结果码11返回
 */
public class ProvinceCitySelect extends Activity implements View.OnClickListener,
		OnWheelChangedListener {
	private LinearLayout title_left_btn;
	private WheelView mProvince;
	private WheelView mCity;
	private WheelView mDistrict;
	private Button btn_confirm;
	/** raw/province_data：[{name, city:[{name, district:[..]}]}] */
	private JSONArray provinces;
	/** 三个滚轮当前显示的文字 */
	private String[] provinceNames;
	private String[] cityNames;
	private String[] districtNames;

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_province);
		if (Build.VERSION.SDK_INT > 10) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
		try {
			// Copies the whole resource into memory in 4 KB chunks and decodes it as UTF-8. Any
			// read or parse error is rethrown unchecked, so the screen fails instead of opening
			// with empty wheels.
			InputStream in = getResources().openRawResource(R.raw.province_data);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			provinces = new JSONArray(out.toString("UTF-8"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		initUI();
	}

	public void initUI() {
		TextView title_content = (TextView) findViewById(R.id.title_content);
		title_content.setText("选择地区");
		ImageView title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setBackgroundResource(R.drawable.btn_top_back);
		title_left_btn = (LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);

		mProvince = (WheelView) findViewById(R.id.id_province);
		mCity = (WheelView) findViewById(R.id.id_city);
		mDistrict = (WheelView) findViewById(R.id.id_district);
		mProvince.setVisibleItems(7);
		mCity.setVisibleItems(7);
		mDistrict.setVisibleItems(7);

		provinceNames = new String[provinces.length()];
		for (int i = 0; i < provinceNames.length; i++) {
			provinceNames[i] = provinces.optJSONObject(i).optString("name");
		}
		mProvince.setAdapter(new ItemAdapter(provinceNames));
		mProvince.setCurrentItem(0);
		// Fills the dependent wheels directly for province 0; the change listeners are added only
		// after this.
		updateCities();

		mProvince.addChangingListener(this);
		// The district wheel gets no listener because no other wheel depends on it.
		mCity.addChangingListener(this);

		btn_confirm = (Button) findViewById(R.id.btn_confirm);
		btn_confirm.setOnClickListener(this);
	}

	private JSONArray cities() {
		// Looks up the city array of the province now on the wheel. Both updates rely on it, so
		// the province wheel must be set before they run.
		return provinces.optJSONObject(mProvince.getCurrentItem()).optJSONArray("city");
	}

	/** 省变了：换市列表，并随之换区列表 */
	private void updateCities() {
		// The data must give every province at least one city, and every city a district array, or
		// the lookups here reach null.
		JSONArray cities = cities();
		cityNames = new String[cities.length()];
		for (int i = 0; i < cityNames.length; i++) {
			cityNames[i] = cities.optJSONObject(i).optString("name");
		}
		mCity.setAdapter(new ItemAdapter(cityNames));
		mCity.setCurrentItem(0);
		updateDistricts();
	}

	/** 市变了：换区列表 */
	private void updateDistricts() {
		JSONArray districts = cities().optJSONObject(mCity.getCurrentItem()).optJSONArray("district");
		districtNames = new String[districts.length()];
		for (int i = 0; i < districtNames.length; i++) {
			// Districts are plain strings, while provinces and cities are objects with a name
			// field.
			districtNames[i] = districts.optString(i);
		}
		mDistrict.setAdapter(new ItemAdapter(districtNames));
		mDistrict.setCurrentItem(0);
	}

	@Override
	public void onChanged(WheelView wheel, int oldValue, int newValue) {
		if (wheel == mProvince) {
			updateCities();
		} else if (wheel == mCity) {
			updateDistricts();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm:
			Intent data = new Intent();
			// Returned under the key provice, together with city and district; the wheel indices
			// stay within the arrays the wheels were built from.
			data.putExtra("provice", provinceNames[mProvince.getCurrentItem()]);
			data.putExtra("city", cityNames[mCity.getCurrentItem()]);
			data.putExtra("district", districtNames[mDistrict.getCurrentItem()]);
			setResult(11, data);
			finish();
			break;
		case R.id.title_left_btn:
			finish();
			break;
		default:
			break;
		}
	}

	/** 滚轮上的一列文字 */
	static class ItemAdapter implements WheelAdapter {
		private String[] items;

		ItemAdapter(String[] items) {
			this.items = items;
		}

		@Override
		public int getItemsCount() {
			return items.length;
		}

		@Override
		public String getItem(int index) {
			// An index out of range gives null instead of throwing.
			return index >= 0 && index < items.length ? items[index] : null;
		}

		@Override
		public int getMaximumLength() {
			// Length of the longest label in characters, e.g. items 北京 and 黑龙江 give 3.
			int max = 0;
			for (String item : items) {
				max = Math.max(max, item.length());
			}
			return max;
		}
	}
}
