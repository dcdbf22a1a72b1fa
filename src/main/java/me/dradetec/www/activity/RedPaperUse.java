/*
 * Spends part of a red-paper balance whose details arrive as intent extras. doPay checks the
 * entered amount and the agreement checkbox, then PageTask posts a JSON request to the "yong"
 * endpoint. When the server answers with code 1, the response params are kept in objRep, the shown
 * balance drops by the amount, and a QR code built from the returned id and snid is displayed.
 * objRep also works as a flag: once it is set, leaving the screen returns result code 1000.
 */
package me.dradetec.www.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import me.dradetec.R;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.view.CustomProgressDialog;
import me.dradetec.www.view.DialogHelper;
import me.dradetec.www.zxing.encoding.EncodingHandler;

import org.json.JSONObject;

public class RedPaperUse extends Activity implements View.OnClickListener {
	private LinearLayout title_left_btn;
	private TextView title_content;
	private TextView tv_use_price;
	private TextView tv_use_dir;
	private TextView tv_use_dirbus;
	private TextView tv_policy;
	private EditText et_use_price;
	private Button btn_use;
	private ImageView iv_qcode;
	
	private CheckBox chb_use;
	
	//red paper information
	double price = 0.00;
	String start_time = "";
	String end_time = "";
	int goods_id = -1;
	int business_id = -1;
	int goodsinfoid = -1;
	String title = "";
	/**
	 * Null until the server accepts a use. It is written on the background thread and read later
	 * on the UI thread.
	 */
	JSONObject objRep = null;
	
	@SuppressLint({ "NewApi", "NewApi" })
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_use);
		Bundle bundle = getIntent().getExtras();
		price = bundle.getDouble("price");
		start_time = bundle.getString("start_time");
		end_time = bundle.getString("end_time");
		goodsinfoid = bundle.getInt("goodsinfoid");
		business_id = bundle.getInt("business_id");
		goods_id = bundle.getInt("goods_id");
		title = bundle.getString("title");
		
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
		title_content = (TextView) findViewById(R.id.title_content);
		title_content.setText("红包使用");
		ImageView title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image.setBackgroundResource(R.drawable.btn_top_back);
		title_left_btn = (LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);
		tv_use_price = (TextView) findViewById(R.id.tv_use_price);
		et_use_price = (EditText) findViewById(R.id.et_use_price);
		tv_policy = (TextView) findViewById(R.id.tv_policy);
		tv_policy.setOnClickListener(this);

		btn_use = (Button) findViewById(R.id.btn_use);
		btn_use.setOnClickListener(this);
		iv_qcode = (ImageView) findViewById(R.id.iv_qcode);

		chb_use = (CheckBox) findViewById(R.id.chb_use);
		
		// Shows two decimals, e.g. 5 becomes "5.00" and 0.5 becomes "0.50".
		DecimalFormat df = new DecimalFormat("#0.00");
		tv_use_price.setText(df.format(price)+" 元");
		
		tv_use_dir=(TextView)findViewById(R.id.tv_use_dir);
		tv_use_dirbus=(TextView)findViewById(R.id.tv_use_dirbus);
	}    

	public void doPay(){
		if(et_use_price.getText().toString().trim().equals(""))
		{
			DialogHelper.showSingleDialog(RedPaperUse.this, "请输入使用金额");
			return;
		}
		// The amount is parsed as a whole number and compared with the double balance, so a
		// balance of 12.50 allows at most 12.
		if(Integer.parseInt(et_use_price.getText().toString())>price)
		{
			DialogHelper.showSingleDialog(RedPaperUse.this, "你的余额不足");
			return;
		}
		if(Integer.parseInt(et_use_price.getText().toString())<=0)
		{
			DialogHelper.showSingleDialog(RedPaperUse.this, "输入金额要大于0");
			return;
		}
		// The request is sent only when the agreement box is checked; tv_policy opens the
		// agreement screen.
		if (!chb_use.isChecked()) {
			DialogHelper.showSingleDialog(RedPaperUse.this,
					"请阅读本软件相关协议,并同意");

		} else {
			new PageTask(RedPaperUse.this).execute("");
		}

	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_policy:
			Intent intent = new Intent(RedPaperUse.this, Policy.class);
			startActivityForResult(intent, 110);
			break;
		case R.id.btn_use:
			doPay();
			break;
		case R.id.title_left_btn:
			// Result code 1000 is set only after a successful use, so the caller can tell that
			// something changed.
			if(objRep==null)
				finish();
			else
			{
				Intent mIntent = new Intent();
				setResult(1000, mIntent);
				finish();
			}	
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(objRep==null)
				finish();
			else
			{
				Intent mIntent = new Intent();
				setResult(1000, mIntent);
				finish();
			}	
			return true;
		}	
		return super.onKeyDown(keyCode, event);
	}

	
	class PageTask extends AsyncTask<String, Integer, String> {

		private CustomProgressDialog pdialog;
		private Context context;
		private boolean accepted;

		public PageTask(Context context) {
			this.context = context;
		}

		protected String doInBackground(String... params) {
			String strRep = null;
			try {
				JSONObject jobj = new JSONObject();
				SharedPreferences sp=getSharedPreferences("USERINFO", MODE_PRIVATE); 
				int userid = sp.getInt("USERID", -1);
				// The amount is parsed again from the field here on the background thread and sent
				// as an integer.
				jobj.put("price",Integer.parseInt(et_use_price.getText().toString()));
				jobj.put("goodsinfoid", goodsinfoid);
				jobj.put("business_id", business_id);
				jobj.put("goods_id", goods_id);
				jobj.put("uid", userid);
				JSONObject json = HttpResponseHelper.operateResponse(HttpHelper
						.post("yong", jobj));
				
				// A null response or any exception leaves strRep null, which onPostExecute shows
				// as a network error. A code other than 1 returns the server message with accepted
				// still false.
				if (json != null) {
					int code = json.getInt("code");
					if (code == 1) {
						objRep = json.getJSONObject("params");
						accepted = true;
						strRep = json.getString("msg");
					} else {
						strRep = json.getString("msg");
					}
				}

			} catch (Exception e) {
			}
			return strRep;
		}

		protected void onPreExecute() {
			pdialog = new CustomProgressDialog(RedPaperUse.this, "正在拼命获取数据...",
					R.anim.frame);
			pdialog.show();
			super.onPreExecute();
		}

		@SuppressLint({ "SimpleDateFormat" })
		@SuppressWarnings("deprecation")
		protected void onPostExecute(String result) {
			if (result == null) {
				DialogHelper.showSingleDialog(context, "网络连接异常");
			} else {
				if (accepted) {
					try {
						// The QR code encodes the use URL formed from the returned id and snid.
						String useURL = "http://www.redpaper.example/app/rest/yong/use/"+objRep.getInt("id")+"/"+objRep.getString("snid");
						// The balance is lowered locally by the entered amount, e.g. 12.50 − 5
						// shows "7.50 元".
						price = price -Double.parseDouble(et_use_price.getText().toString());
						DecimalFormat df = new DecimalFormat("#0.00");
						tv_use_price.setText(df.format(price)+" 元");
						tv_use_dirbus.setText(title+"商家");
						tv_use_dir.setText("支付"+df.format(Double.parseDouble(et_use_price.getText().toString().trim()))+"元");
						Bitmap qrCode = EncodingHandler.createQRCode(useURL,350);
						iv_qcode.setImageBitmap(qrCode);
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}
				// The server's message is shown for both accepted and refused requests.
				DialogHelper.showSingleDialog(context, result);
			}
			// The progress dialog is closed on every path, including the network-error path.
			pdialog.removeCache();
			pdialog.dismiss();
		}
	}

}
