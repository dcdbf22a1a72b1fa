/*
 * Shows a user's usage records in a pull-to-refresh list, fetched ten at a time through
 * CacheOrHttp. initUI starts PageTask, which fills the shared `list` and then builds the adapter
 * and registers this activity as the refresh listener. Pull-down and load-more each run
 * PageTaskRefresh after a one-second delay: pull-down replaces `list`, load-more appends to it.
 * The `index` field is the paging offset; it is reset or advanced before each fetch reads it.
 * Tapping a record with status 0 opens a dialog with a QR code for a usage URL, while statuses 1
 * and 2 only show a message.
 */
package me.dradetec.www.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.WriterException;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.adapter.YongListViewAdapter;
import me.dradetec.www.tool.CacheOrHttp;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.DialogHelper;
import me.dradetec.www.view.OnRefreshListener;
import me.dradetec.www.view.RefreshListView;
import me.dradetec.www.zxing.encoding.EncodingHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class YongList extends Activity implements View.OnClickListener,
		OnRefreshListener {
	protected RefreshListView mListView;
	private List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private YongListViewAdapter adapter;
	private LinearLayout ll_yonglist;

	private LinearLayout title_left_btn;
	private TextView title_content;
	/**
	 * Offset of the first record to request; getData sends it with a fixed page size of 10.
	 */
	private int index = 0;// 显示的个数
	int refreshFlag = 0;

	@SuppressLint("NewApi")
	@TargetApi(9)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yonglist);

		// On API 11 and later, disk and network access on the main thread is logged, and a leaked
		// SQLite object ends the process because of penaltyDeath.
		if (Build.VERSION.SDK_INT > 10) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
		initUI();
	}

	public void initUI() {
		ll_yonglist = (LinearLayout) findViewById(R.id.ll_yonglist);
		title_content = (TextView) findViewById(R.id.title_content);
		title_content.setText("使用记录");
		ImageView title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setBackgroundResource(R.drawable.btn_top_back);
		title_left_btn = (LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);
		mListView = (RefreshListView) findViewById(R.id.list_circle_common);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// List positions are offset by one, so position 0 is ignored and position 1 maps
				// to list[0]. The bound `arg2 > listSize` still allows the last entry,
				// list[listSize - 1].
				int listSize = list.size();
				if (arg2 > listSize || arg2 <= 0) {
					return;
				}
				HashMap<String, Object> hm = list.get(arg2 - 1);
				if (hm == null || hm.size() <= 0) {
					return;
				}
				// The status is parsed from its string form, so a missing key here would throw a
				// NullPointerException inside the click handler.
				int status = Integer.parseInt(hm.get("status").toString());
				if (status == 0) {
					getEditCustomDialog(
							hm.get("snid").toString(),
							Integer.parseInt(hm.get("id").toString()),
							hm.get("title").toString(),
							Double.parseDouble(hm.get("price").toString()));
				} else if (status == 1) {
					DialogHelper.showSingleDialog(YongList.this, "交易已经成功");
				} else if (status == 2) {
					DialogHelper.showSingleDialog(YongList.this, "已经过期");
				}
			}
		});
		new PageTask(this).execute("");
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.title_left_btn:
			this.finish();
			break;
		default:
			break;
		}
	}

	@SuppressLint("InflateParams")
	public AlertDialog getEditCustomDialog(String snid, int yongid,
			String title, double prices) {
		// "#0.00" always keeps two decimals and a leading zero, so 0.5 is shown as "0.50".
		DecimalFormat decimalFormat2 = new DecimalFormat("#0.00");
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		// The dialog is shown before its window's content is replaced further below, so the custom
		// view takes the place of the default AlertDialog layout.
		dlg.show();
		Window window = dlg.getWindow();

		LayoutInflater inflater = this.getLayoutInflater();
		View view = inflater.inflate(R.layout.activity_alertdialog, null);
		view.setMinimumWidth(600);

		TextView tv_title = (TextView) view.findViewById(R.id.tv_alert_point);
		tv_title.setText("扫描二维码支付");

		TextView ok_alert = (TextView) view.findViewById(R.id.ok_alert);
		ok_alert.setVisibility(View.GONE);

		TextView tv_alert_direction = (TextView) view
				.findViewById(R.id.tv_alert_direction);
		tv_alert_direction.setText("支付" + decimalFormat2.format(prices) + "元");

		TextView tv_alert_prices = (TextView) view
				.findViewById(R.id.tv_alert_prices);
		tv_alert_prices.setText(title + "商家");

		LinearLayout ll_et_alert = (LinearLayout) view
				.findViewById(R.id.ll_et_alert);
		ll_et_alert.setVisibility(View.GONE);

		LinearLayout ll_iv_alert = (LinearLayout) view
				.findViewById(R.id.ll_iv_alert);
		ll_iv_alert.setVisibility(View.VISIBLE);

		ImageView iv_alert = (ImageView) view.findViewById(R.id.iv_alert);
		iv_alert.setVisibility(View.VISIBLE);
		String useURL = "http://www.shop.example/app/rest/yong/use/" + yongid + "/" + snid;
		try {
			// The QR image is 350 pixels square; if encoding fails, the image view stays empty and
			// the dialog still opens.
			Bitmap qrCodeBitmap = EncodingHandler.createQRCode(useURL, 350);
			iv_alert.setImageBitmap(qrCodeBitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}

		TextView cancel_alert = (TextView) view.findViewById(R.id.cancel_alert);
		cancel_alert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dlg.dismiss();
			}
		});

		TextView confirm_alert = (TextView) view
				.findViewById(R.id.confirm_alert);
		confirm_alert.setText("确定");
		// Confirm does the same as cancel: it only closes the dialog.
		confirm_alert.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dlg.dismiss();
			}
		});
		window.setContentView(view);
		return dlg;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The type argument is passed to CacheOrHttp unchanged. Pull-down passes 1, while the first
	 * load and load-more pass 0.
	 */
	public List<HashMap<String, Object>> getData(int type) {
		List<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		try {
			// A missing USERID becomes -1 in both request paths.
			SharedPreferences p = getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
			// With index 20 and user 7, this builds "yong/list/7/20/10".
			String url = "yong/list/" + p.getInt("USERID", -1) + "/" + index
					+ "/10";
			String normalurl = "yong/list/" + p.getInt("USERID", -1);
			JSONObject json = CacheOrHttp.getData(url, normalurl, type);
			// An empty list is returned when there is no response or when code is not 1. Because
			// rows are added one at a time, an exception partway through returns the rows parsed
			// so far.
			if (json == null) {
				return result;
			}
			if (json.getInt("code") == 1) {
				JSONArray jarray = json.getJSONArray("params");
				for (int j = 0; j < jarray.length(); j++) {
					HashMap<String, Object> hm = new HashMap<String, Object>();
					hm.put("id", jarray.getJSONObject(j).getInt("id"));
					hm.put("snid", jarray.getJSONObject(j).getString("snid"));
					hm.put("status", jarray.getJSONObject(j).getInt("status"));
					hm.put("title", jarray.getJSONObject(j).getString("title"));
					hm.put("cover", jarray.getJSONObject(j).getString("cover"));
					// Price is read with its fraction; the dialog formats it with two decimals, so 5.5
					// shows as "支付5.50元".
					hm.put("price", jarray.getJSONObject(j).getDouble("price"));
					result.add(hm);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setBackGround() {
		// With no records, the background is made fully opaque and an "无内容" toast appears;
		// otherwise it is set to alpha 0.
		if (list == null || list.size() <= 0) {
			ll_yonglist.getBackground().setAlpha(255);
			Toast.makeText(this, "无内容", Toast.LENGTH_SHORT).show();
		} else {
			ll_yonglist.getBackground().setAlpha(0);
		}
	}

	/**
	 * 下拉刷新 监听器
	 */
	@Override
	public void onDownPullRefresh() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Resetting the offset makes the fetch start from the first page; the refresh task
				// then clears `list` and refills it.
				index = 0;
				new PageTaskRefresh(YongList.this).execute(1);
			}
		}, 1000);
	}

	/**
	 * 加载更多 监听器
	 */
	@Override
	public void onLoadingMore() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Each load-more advances the offset by one page before fetching, so after the
				// first page the requests use 10, then 20, then later offsets.
				index = index + 10;
				new PageTaskRefresh(YongList.this).execute(0);
			}
		}, 1000);
	}

	class PageTask extends AsyncTask<String, Integer, String> {
		private Context context;
		private CustomProgressDialog pdialog;

		public PageTask(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			List<HashMap<String, Object>> result = getData(0);
			// An empty fetch leaves `list` as it was, so it stays empty on first load.
			if (result != null && result.size() > 0) {
				list.clear();
				list.addAll(result);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			pdialog = new CustomProgressDialog(context, "正在拼命获取数据...",
					R.anim.frame);
			pdialog.show();
			super.onPreExecute();
		}

		@SuppressLint({ "SimpleDateFormat", "InlinedApi", "ResourceAsColor" })
		@Override
		protected void onPostExecute(String result) {
			setBackGround();
			refreshFlag = 1;
			adapter = new YongListViewAdapter(context, list);
			// The refresh listener is registered only after the adapter exists, because
			// PageTaskRefresh calls adapter.notifyDataSetChanged.
			mListView.setAdapter(adapter);
			mListView.setOnRefreshListener(YongList.this);
			pdialog.removeCache();
			pdialog.dismiss();
		}
	}

	/**
	 * 刷新 使用记录
	 */
	class PageTaskRefresh extends AsyncTask<Integer, Integer, Integer> {
		private Context context;
		private List<HashMap<String, Object>> rows;

		public PageTaskRefresh(Context context) {
			super();
			this.context = context;
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// The mode is returned so that onPostExecute, which runs on the UI thread, knows
			// whether to append rows or replace the list.
			if (params[0] == 0) {
				rows = getData(0);
				return 0;
			} else {
				rows = getData(1);
				return 1;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressLint({ "SimpleDateFormat", "ResourceAsColor", "InlinedApi" })
		@Override
		protected void onPostExecute(Integer result) {
			// Mode 0 is load-more, so the footer is hidden and the rows are appended. The other
			// mode is pull-down, so the header is hidden and `list` is replaced. In both modes an
			// empty fetch still hides the indicator but leaves `list` unchanged.
			if (result == 0) {
				mListView.hideFooterView();
				if (rows != null && rows.size() > 0) {
					list.addAll(rows);
				}
				adapter.notifyDataSetChanged();
			} else {
				mListView.hideHeaderView();
				if (rows != null && rows.size() > 0) {
					list.clear();
					list.addAll(rows);
				}
				adapter.notifyDataSetChanged();
			}
			// Runs after every refresh so that the empty-state background and toast reflect the
			// updated list.
			setBackGround();
		}
	}
}
