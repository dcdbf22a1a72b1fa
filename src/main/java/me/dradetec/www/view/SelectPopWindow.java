/*
 * Builds a popup with one tappable row per map in data, each row followed by a 1-px white divider.
 * A row's label comes from categoryName when type is 0 and from sortName otherwise. Tapping a row
 * dismisses the popup and sends that row's map to handler, with what 1000 for type 0 or 1001
 * otherwise. The popup is half the screen wide, focusable, and closes when a touch is released
 * above the list.
 */
package me.dradetec.www.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import me.dradetec.R;

/**
 * 弹出选择分类界面
 *
 */
public class SelectPopWindow extends PopupWindow {

	private LinearLayout ll_pop;

	private View mMenuView;

	@SuppressWarnings("deprecation")
	public SelectPopWindow(final Context context, View.OnClickListener itemsOnClick,
			final ArrayList<HashMap<String, Object>> data,
			final Handler handler, final int type) {
		// context must be an Activity, because it is cast to read the display size. Every map must
		// hold the label key for the given type, because toString() is called on that value.
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mMenuView = inflater.inflate(R.layout.select_popwindow, null);

		ll_pop = (LinearLayout) mMenuView.findViewById(R.id.ll_pop);

		// An empty data list gives a popup with no rows and no dividers.
		for (int i = 0; i < data.size(); i++) {
			LinearLayout layout = new LinearLayout(mMenuView.getContext());
			layout.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams lLayoutlayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.setPadding(8, 16, 8, 16);
			TextView tv = new TextView(mMenuView.getContext());

			Resources resource = context.getResources();
			ColorStateList csl = resource
					.getColorStateList(R.color.white);
			tv.setTextColor(csl);

			if (type == 0) {
				tv.setText(data.get(i).get("categoryName").toString());
			} else {
				tv.setText(data.get(i).get("sortName").toString());
			}

			tv.setTextSize(15);
			tv.setGravity(Gravity.CENTER);

			LinearLayout.LayoutParams textviewParams;
			textviewParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			layout.addView(tv, textviewParams);

			// Captured per row so each listener sends its own map.
			final HashMap<String, Object> map = data.get(i);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SelectPopWindow.this.dismiss();
					Message msg = handler.obtainMessage();
					if (type == 0) {
						msg.what = 1000;
						msg.obj = map;
					} else {
						msg.what = 1001;
						msg.obj = map;
					}

					handler.sendMessage(msg);
				}
			});

			ll_pop.addView(layout, lLayoutlayoutParams);

			// 画线
			if (i < data.size()) {

				// The check always holds inside the loop, so a divider follows every row,
				// including the last.
				TextView tv_line = new TextView(mMenuView.getContext());
				tv_line.setBackgroundResource(R.color.white);
				LinearLayout.LayoutParams textviewParams2;
				textviewParams2 = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, 1);

				ll_pop.addView(tv_line, textviewParams2);

			}
		}

		int h = ((Activity) context).getWindowManager().getDefaultDisplay()
				.getHeight();
		int w = ((Activity) context).getWindowManager().getDefaultDisplay()
				.getWidth();

		this.setContentView(this.mMenuView);

		// For example, a display 1080 px wide gives a popup 540 px wide.
		this.setWidth(w / 2);

		this.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

		this.setFocusable(true);

		this.setAnimationStyle(R.style.pop_style);

		ColorDrawable dw = new ColorDrawable(0);

		this.setBackgroundDrawable(dw);

		this.mMenuView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Top edge of ll_pop inside mMenuView. Releasing a touch with y above it dismisses
				// the popup.
				int height = mMenuView.findViewById(R.id.ll_pop).getTop();
				int y = (int) event.getY();

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returns true so mMenuView consumes every touch it receives.
				return true;
			}
		});
	}

}
