/*
 * Binds a list of string-keyed map rows into goods item views and turns a tap on a row's button
 * into an exchange request. getView inflates each item once and caches its child views in a
 * ViewHolder kept as the view's tag. It then fills the texts and cover image and attaches a click
 * listener that captures that row's id, price, minimum amount and title. That listener opens
 * getEditCustomDialog, which checks the typed amount and, if valid, posts a Message to the Handler
 * given to the constructor. The context must be an Activity, because the dialog inflates its
 * layout through the Activity's inflater.
 */
package me.dradetec.www.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;

import me.dradetec.R;
import me.dradetec.www.tool.MyOptions;

/**
 * 列表页面Adapter
 * 
 */
public class BagListViewAdapter extends BaseAdapter {

	/**
	 * Each row must hold non-null values for title, gtitle, price, smalloneprice, cover and
	 * goodsinfoid, since getView calls toString on every one of them.
	 */
	private List<HashMap<String, Object>> list;
	private Context context;
	/**
	 * Shared across getView calls; it only points at the holder of the row currently being bound
	 * and is reassigned before each use.
	 */
	private ViewHolder holder;
	/**
	 * Receives the exchange request built when the dialog's confirm button accepts an amount.
	 */
	private Handler handler;

	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options = MyOptions.getListOptions();

	public BagListViewAdapter(Context c, List<HashMap<String, Object>> ls,
			Handler handler) {
		list = ls;
		context = c;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		// Follows the backing list directly, so the list must not be null.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are read from list by position inside getView, so neither an item object nor a
		// stable id is exposed.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh view is inflated and its children looked up only once; a recycled view gets the
		// same holder back from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.activity_bag_item, null);
			holder.tv_bg_title = (TextView) convertView
					.findViewById(R.id.tv_bg_title);
			holder.tv_bg_gtitle = (TextView) convertView
					.findViewById(R.id.tv_bg_gtitle);
			holder.tv_smalloneprice = (TextView) convertView
					.findViewById(R.id.tv_smalloneprice);
			holder.tv_bg_price = (TextView) convertView
					.findViewById(R.id.tv_bg_price);
			holder.btn_bg_duihuan = (Button) convertView
					.findViewById(R.id.btn_bg_duihuan);
			holder.iv_bag_image = (ImageView) convertView
					.findViewById(R.id.iv_bag_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tv_bg_title.setText(list.get(position).get("title").toString());
		holder.tv_bg_gtitle.setText(list.get(position).get("gtitle").toString());
		holder.tv_bg_price.setText(list.get(position).get("price").toString());
		holder.tv_smalloneprice.setText(list.get(position).get("smalloneprice")
				.toString());
		// A blank or whitespace-only cover shows the placeholder; otherwise the trimmed string is
		// handed to the image loader.
		if (list.get(position).get("cover").toString().trim().equals("")) {
			holder.iv_bag_image.setImageResource(R.drawable.ic_nopic);
		} else {
			imageLoader.displayImage(list.get(position).get("cover").toString()
					.trim(), holder.iv_bag_image, options);
		}
		// Parsed while binding, so a non-numeric goodsinfoid, price or smalloneprice throws here;
		// for example "12" becomes 12 and "3.5" becomes 3.5.
		final int goodsinfoid = Integer.parseInt(list.get(position)
				.get("goodsinfoid").toString());
		final double price = Double.parseDouble(list.get(position).get("price")
				.toString());
		final double smalloneprice = Double.parseDouble(list.get(position)
				.get("smalloneprice").toString());
		final String dir = list.get(position).get("title").toString();

		// The listener is replaced on every bind, so a recycled button always carries the values
		// of the row it now shows.
		holder.btn_bg_duihuan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getEditCustomDialog("兑换", goodsinfoid, price, dir,
						smalloneprice);
			}
		});
		return convertView;
	}

	private static class ViewHolder {
		TextView tv_bg_title;
		TextView tv_bg_gtitle;
		TextView tv_bg_price;
		TextView tv_smalloneprice;
		Button btn_bg_duihuan;
		ImageView iv_bag_image;
	}

	/**
	 * Shows the amount-entry dialog for one goods row. The handler only gets a message when the
	 * entered amount is a number and not below smalloneprice.
	 */
	@SuppressLint("InflateParams")
	public AlertDialog getEditCustomDialog(String title, final int goodsinfoid,
			final double price, final String dir, final double smalloneprice) {
		// The dialog is shown first so its window exists; the custom content is set on that window
		// at the end of this method.
		final AlertDialog dlg = new AlertDialog.Builder(context).create();
		dlg.show();
		Window window = dlg.getWindow();
		// 让对话框中的编辑框可以获得焦点并弹出输入法
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		// This cast fails unless the adapter was built with an Activity context.
		View view = ((Activity) context).getLayoutInflater().inflate(
				R.layout.activity_alertdialog, null);
		view.setMinimumWidth(600);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_alert_point);
		TextView ok_alert = (TextView) view.findViewById(R.id.ok_alert);
		TextView tv_alert_direction = (TextView) view
				.findViewById(R.id.tv_alert_direction);
		tv_alert_direction.setText(dir);
		final EditText et_alert = (EditText) view.findViewById(R.id.et_alert);
		// 去掉原有确认按钮
		ok_alert.setVisibility(View.GONE);
		tv_title.setText(title);
		// 启用编辑框和提示
		((LinearLayout) view.findViewById(R.id.ll_et_alert))
				.setVisibility(View.VISIBLE);
		// 为取消按钮设置点击监听事件
		TextView cancel_alert = (TextView) view.findViewById(R.id.cancel_alert);
		cancel_alert.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dlg.dismiss();
			}
		});
		// 为确认按钮设置点击监听事件
		TextView confirm_alert = (TextView) view
				.findViewById(R.id.confirm_alert);
		confirm_alert.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Dismissed before validation, so an invalid amount also closes the dialog and the
				// user must tap the row's button again.
				dlg.dismiss();
				// Blank text, a lone decimal point or other characters are no amount.
				if (!et_alert.getText().toString().trim().matches("\\d+\\.?\\d*|\\.\\d+")) {
					Toast.makeText(context, "金额不能为空", Toast.LENGTH_SHORT)
							.show();
				} else if (Double.parseDouble(et_alert.getText().toString()
						.trim()) < smalloneprice) {
					Toast.makeText(context, "金额不足最小兑换额,无法兑换",
							Toast.LENGTH_SHORT).show();
				} else {
					// Reached only for a numeric amount of at least smalloneprice; for example,
					// with smalloneprice 5.0, "3" gives the second toast while "5" or "12.5"
					// arrive here.
					HashMap<String, Object> hp = new HashMap<String, Object>();
					hp.put("goodsinfoid", goodsinfoid);
					// Stores the text as typed, not the trimmed or parsed value that was checked.
					hp.put("duihuanprice", et_alert.getText().toString());
					hp.put("price", price);
					// The Handler gets what 1 with the map as obj and handles it on its own looper
					// thread.
					Message msg = new Message();
					msg.what = 1;
					msg.obj = hp;
					handler.sendMessage(msg);
				}
			}
		});
		window.setContentView(view);
		// The click listener in getView ignores the returned dialog; the dialog is already
		// showing.
		return dlg;
	}
}
