/*
 * Hosts four fragments behind a bottom tab bar built in code. Tab views are inflated into the
 * android.R.id.tabs layout from the parallel name and icon arrays, each given an equal share of
 * the width, and a click calls select with the tab's index. select hides the fragment shown so far
 * and shows the chosen one, adding it to realtabcontent the first time, so each fragment keeps its
 * state once added.
 */
package me.dradetec.www.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.dradetec.R;
import me.dradetec.www.fragment.FragmentPage1;
import me.dradetec.www.fragment.FragmentPage2;
import me.dradetec.www.fragment.FragmentPage3;
import me.dradetec.www.fragment.FragmentPage4;

/**
 * 主界面：底部四个标签，切换首页、商家、我的、更多；各页面打开的界面的返回结果由FragmentActivity转给对应页面
 */
public class MainTab extends FragmentActivity {

	private Fragment[] fragments = { new FragmentPage1(), new FragmentPage2(), new FragmentPage3(),
			new FragmentPage4() };
	private String[] names = { "首页", "商家", "我的", "更多" };
	private int[] icons = { R.drawable.red_round, R.drawable.round, R.drawable.ic_default_head,
			R.drawable.ic_zhangjibang };
	private View[] tabs = new View[4];
	/**
	 * -1 means no tab is shown yet, so the first select has nothing to hide.
	 */
	private int current = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maintab);

		LinearLayout bar = (LinearLayout) findViewById(android.R.id.tabs);
		for (int i = 0; i < tabs.length; i++) {
			tabs[i] = LayoutInflater.from(this).inflate(R.layout.tab_item_view, bar, false);
			((ImageView) tabs[i].findViewById(R.id.imageview)).setImageResource(icons[i]);
			((TextView) tabs[i].findViewById(R.id.textview)).setText(names[i]);
			final int index = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					select(index);
				}
			});
			// Width 0 with weight 1 splits the bar evenly among the four tabs.
			bar.addView(tabs[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		select(0);
	}

	/**
	 * 显示第index个标签页，已打开过的页面只隐藏不销毁
	 */
	private void select(int index) {
		// Tapping the tab already shown does nothing, so no empty transaction is built.
		if (index == current) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (current >= 0) {
			transaction.hide(fragments[current]);
			tabs[current].setSelected(false);
		}
		// Adding the same fragment twice throws, so a fragment added earlier is only shown again.
		if (fragments[index].isAdded()) {
			transaction.show(fragments[index]);
		} else {
			transaction.add(R.id.realtabcontent, fragments[index]);
		}
		transaction.commit();
		tabs[index].setSelected(true);
		current = index;
	}
}
