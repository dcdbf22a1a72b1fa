/*
 * Shows one redeemable item passed in through the launching intent's extras and lets the user
 * exchange a chosen quantity of it for coins. onCreate fills the fields from the extras, binds the
 * views, then writes the values into them, in that order because each step reads what the previous
 * one set. The redeem button opens a quantity dialog that checks stock and balance. An
 * ExchangeTask then posts the order and, on success, lowers the locally held balance and stock.
 * The back button and the back key both finish with result code 501.
 */
package me.dradetec.www.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import me.dradetec.R;
import me.dradetec.www.http.HttpHelper;
import me.dradetec.www.tool.HttpResponseHelper;
import me.dradetec.www.tool.MyOptions;
import me.dradetec.www.view.DialogHelper;

import org.json.JSONObject;

public class MyExchange extends Activity implements View.OnClickListener {

	// 页面视图
	private TextView tv_chg_title;// 标题
	private TextView tv_chg_number;// 数量
	private TextView tv_chg_shengchangdate;// 生产日期
	private TextView tv_chg_sale;// 市场价
	private TextView tv_chg_address;// 产地
	private TextView tv_chg_price;// 所需铜币
	private ImageView iv_chg_logo;// 产家logo
	private ImageView iv_duihuan;// 确认兑换
	LinearLayout title_left_btn;// 左攀按钮

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = MyOptions.getListOptions();

	private int id = 0;

	private String title = "";// 标题
	private String photourl = "";// 图片
	private int business_id = 0;//商家信息
	private int goods_id = 0;//商品id
	private int price = 0;//铜币
	private int number = 0;//库存
	private String shengchangdate = "";//生产日期
	private Double sale = 0.0;// 市场价
	private String address = "";// 产地
	private String danwei="";//单位
	/**
	 * Zero means an ordinary item with a loaded picture, sale price and origin. Any other value
	 * switches to the silver-coin icon, leaves those two values unset and posts to the
	 * exchange/yinyuan endpoint.
	 */
	private int istodollar=0;//是否是银圆
	/**
	 * Compared with price times quantity before each order and reduced locally after each
	 * successful one, so it holds the balance given at launch minus the exchanges made on this
	 * screen.
	 */
	private Double userPrice=0.0;//用户铜币数 如果铜币大于消耗的铜币开始执行dialog

	@SuppressLint("NewApi")
	@TargetApi(9)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange);
		// On API 11 and above, StrictMode logs disk and network access on the main thread and
		// kills the process on leaked SQLite objects.
		if (Build.VERSION.SDK_INT > 10) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads().detectDiskWrites().detectNetwork()
					.penaltyLog().build());
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
					.build());
		}
		initBundle();
		initUI();
		setValueToUI();
	}

	public void initBundle() {
		// getExtras returns null when the intent carries no extras, so the launcher must always
		// supply them. Absent int and double keys read as 0, and absent string keys read as null.
		Bundle bundle = getIntent().getExtras();
		id = bundle.getInt("id");
		business_id=bundle.getInt("business_id");
		goods_id=bundle.getInt("goods_id");
		price=bundle.getInt("price");
		number=bundle.getInt("number");
		istodollar=bundle.getInt("istodollar");
		title = bundle.getString("title");
		photourl = bundle.getString("photourl");
		address = bundle.getString("address");
		danwei=bundle.getString("danwei");
		sale = bundle.getDouble("sale");
		userPrice=bundle.getDouble("userPrice");
		shengchangdate=bundle.getString("shengchangdate");
	}

	public void initUI() {
		TextView title_content = (TextView) findViewById(R.id.title_content);
		title_content.setText("兑换"+title);
		ImageView title_left_image = (ImageView) findViewById(R.id.title_left_image);
		title_left_image
				.setBackgroundResource(R.drawable.btn_top_back);
		title_left_btn = (LinearLayout) findViewById(R.id.title_left_btn);
		title_left_btn.setOnClickListener(this);

		iv_chg_logo = (ImageView) findViewById(R.id.iv_chg_logo);
		iv_chg_logo.setOnClickListener(this);

		tv_chg_title = (TextView) findViewById(R.id.tv_chg_title);// 标题
		tv_chg_number = (TextView) findViewById(R.id.tv_chg_number);// 数量
		tv_chg_shengchangdate = (TextView) findViewById(R.id.tv_chg_shengchangdate);// 生产日期
		tv_chg_sale = (TextView) findViewById(R.id.tv_chg_sale);// 市场价
		tv_chg_address = (TextView) findViewById(R.id.tv_chg_address);// 产地
		iv_duihuan = (ImageView) findViewById(R.id.iv_duihuan);// 兑换
		iv_duihuan.setOnClickListener(this);
		tv_chg_price = (TextView) findViewById(R.id.tv_chg_price);// 所需铜钱
		
		// Only ordinary items load their picture from photourl; the logo stays clickable either
		// way and opens the merchant's goods.
		if(istodollar==0)
			imageLoader.displayImage(photourl, iv_chg_logo, options);
		else
			iv_chg_logo.setBackgroundResource(R.drawable.ic_yinyuan);
	}

	@SuppressLint("SimpleDateFormat")
	public void setValueToUI() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
		// The pattern "#0.00" always prints two decimals and at least one integer digit, so a sale
		// of 12.5 shows as 12.50 and 0.5 as 0.50.
		DecimalFormat df = new DecimalFormat("#0.00");
		String strsale_jiesuan = df.format(sale);
		tv_chg_title.setText(title); 
		// Unit price in coins, for example price 30 with danwei "box" gives "30枚 /box".
		tv_chg_price.setText(String.valueOf(price)+"枚 /"+danwei);
		tv_chg_number.setText(String.valueOf(number)+danwei);
		tv_chg_shengchangdate.setText(shengchangdate);
		// Silver-coin items leave the sale and origin views at their layout defaults.
		if(istodollar==0){
			tv_chg_sale.setText(strsale_jiesuan+"元");
			tv_chg_address.setText(address);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_btn:
			Intent intent = new Intent();
			// Result 501 with an empty intent tells the caller this screen was closed, the same
			// result the back key returns.
			setResult(501, intent);
			finish();
			break;
		case R.id.iv_duihuan:
			doDuihuan();
			break;
		case R.id.iv_chg_logo:
			// Opens the merchant's goods list for business_id with request code 12; this activity
			// does not handle that result itself.
			Intent intent2=new Intent(MyExchange.this, Goods.class);
			Bundle bundle=new Bundle();
			bundle.putInt("business_id", business_id);
			intent2.putExtras(bundle);
			startActivityForResult(intent2, 12);
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default finish, which sets no result, does
		// not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			setResult(501, intent);
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * 处理兑换
	 */
	public void doDuihuan(){
		// A balance below one unit's price fails before the dialog opens; the check against the
		// full quantity runs again on confirm.
		if(userPrice<price){
			DialogHelper.showSingleDialog(MyExchange.this, "铜钱不足,兑换失败");
		}else{
			final AlertDialog dlg=new AlertDialog.Builder(MyExchange.this).create();
			// show() has to come before the window's setContentView, since showing the AlertDialog
			// installs its own layout, which would otherwise replace the custom view.
			dlg.show();
			Window window=dlg.getWindow();
			// Clearing these flags lets the EditText in the custom view take focus and raise the
			// soft keyboard, and SOFT_INPUT_STATE_VISIBLE opens the keyboard at once.
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			View view=getLayoutInflater().inflate(R.layout.activity_coin_alertdialog, null);
			view.setMinimumWidth(600);
			final EditText et_coin=(EditText) view.findViewById(R.id.et_coin);
			
			TextView cancel_alert_coin=(TextView) view.findViewById(R.id.cancel_alert_coin);
			cancel_alert_coin.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
			
			TextView confirm_alert_coin=(TextView) view.findViewById(R.id.confirm_alert_coin);
			confirm_alert_coin.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					// Dismissing first means every outcome, a rejection included, closes the
					// dialog, and the user must tap redeem again.
					dlg.dismiss();
					if(et_coin.getText().toString().trim().equals("")){
						DialogHelper.showSingleDialog(MyExchange.this, "兑换数量不能为空");
					}
					else if(Integer.parseInt(et_coin.getText().toString().trim())>number){
						DialogHelper.showSingleDialog(MyExchange.this, "库存不足,请重新输入兑换数量");
					}
					else if(userPrice<(price*Integer.parseInt(et_coin.getText().toString().trim()))){
						DialogHelper.showSingleDialog(MyExchange.this, "铜钱不足,兑换失败");
					}else{
						Handler handler = new Handler();
						// The Handler is created on the UI thread, so the zero-delay runnable runs
						// there after this click returns and starts the AsyncTask from that
						// thread.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								JSONObject obj = new JSONObject();
								SharedPreferences p = getSharedPreferences("USERINFO",
										Context.MODE_PRIVATE);
								// When no user id was saved, -1 is sent as uid.
								int userid = p.getInt("USERID", -1);
								// Ordinary items also send business_id and goods_id to "exchange";
								// silver-coin items send only uid, id and the total to
								// "exchange/yinyuan".
								if(istodollar==0){
									try {
										
										obj.put("uid", userid);
										obj.put("id", id);
										// The price sent is the total for the whole quantity, not
										// the unit price.
										obj.put("price", price*Integer.parseInt(et_coin.getText().toString().trim()));
										obj.put("business_id", business_id);
										obj.put("goods_id", goods_id);
										new ExchangeTask(obj, et_coin).execute("exchange");
									} catch (Exception e) {
										Toast.makeText(MyExchange.this, "兑换失败", Toast.LENGTH_SHORT).show();
									}
								}else{
									try {
										
										obj.put("uid", userid);
										obj.put("id", id);
										obj.put("price", price*Integer.parseInt(et_coin.getText().toString().trim()));
										new ExchangeTask(obj, et_coin).execute("exchange/yinyuan");
									} catch (Exception e) {
										Toast.makeText(MyExchange.this, "兑换失败", Toast.LENGTH_SHORT).show();
									}
								}
							}

						}, 0);
					}
					
				}
			});
			
			// Both button listeners are attached before the view becomes the window's content, so
			// they work as soon as it appears.
			window.setContentView(view);
		}
	}

	/** Posts an exchange to the endpoint given off the UI thread, and shows the reply on it. */
	class ExchangeTask extends AsyncTask<String, Void, JSONObject> {
		/**
		 * obj is the request body built by the caller. et_coin is kept so onPostExecute can reread
		 * the quantity, which assumes its text is unchanged since the order was sent.
		 */
		private JSONObject obj;
		private EditText et_coin;

		public ExchangeTask(JSONObject obj, EditText et_coin) {
			this.obj = obj;
			this.et_coin = et_coin;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// params[0] is the endpoint path given to execute, either "exchange" or
			// "exchange/yinyuan". The parsed reply, or null, is handed to onPostExecute on the UI
			// thread.
			return HttpResponseHelper.operateResponse(HttpHelper.post(params[0], obj));
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			try {
				if(json==null){
					Toast.makeText(MyExchange.this, "兑换失败", Toast.LENGTH_SHORT).show();
				}else{
					// Only code 1 counts as success. With userPrice 100, price 30, number 5 and
					// quantity 3, the balance becomes 10 and the stock 2; the stock view is
					// redrawn while the price view stays as it was.
					if(json.getInt("code")==1){
						userPrice=userPrice- price*Integer.parseInt(et_coin.getText().toString().trim());
						number=number-Integer.parseInt(et_coin.getText().toString().trim());
						tv_chg_number.setText(String.valueOf(number)+danwei);
						DialogHelper.showSingleDialog(MyExchange.this, json.getString("msg"));
					}else{
						Toast.makeText(MyExchange.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(MyExchange.this, "兑换失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
