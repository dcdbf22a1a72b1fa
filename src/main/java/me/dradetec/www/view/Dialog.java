/*
 * Static helpers that build the app's prompt dialogs. The OK-only and OK/cancel variants share the
 * private show(), which fills a hint text and wires the buttons a layout provides. The list
 * variant uses an AlertDialog item list instead. Every handler dismisses the dialog before calling
 * the listener.
 */
package me.dradetec.www.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import me.dradetec.R;

/**
 * 通用提示对话框
 */
public class Dialog {

	public interface DialogClickListener {
		void confirm();

		void cancel();
	}

	public interface DialogItemClickListener {
		void confirm(String value);
	}

	/**
	 * 只有确定按钮的提示框
	 */
	public static void showRadioDialog(Context context, String msg, DialogClickListener listener) {
		show(context, R.layout.dialog_radio, msg, listener);
	}

	/**
	 * 确定/取消选择框
	 */
	public static void showSelectDialog(Context context, String msg, DialogClickListener listener) {
		show(context, R.layout.dialog, msg, listener);
	}

	/**
	 * 列表选择框，返回所选的文字
	 */
	public static void showListDialog(Context context, String title, final String[] items, final DialogItemClickListener listener) {
		new AlertDialog.Builder(context).setTitle(title).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// which is the index of the tapped row, so the listener receives the string from
				// the same array that built the list.
				listener.confirm(items[which]);
			}
		}).show();
	}

	/**
	 * The layout must contain tv_dialog_hint and btn_dialog_ok, or the view lookup returns null
	 * and the next call throws. btn_dialog_cancel is optional and is only wired when present, so
	 * listener.cancel() is reachable only from layouts that have it.
	 */
	private static void show(Context context, int layout, String msg, final DialogClickListener listener) {
		final android.app.Dialog dialog = new android.app.Dialog(context, R.style.CommonDialog);
		dialog.setContentView(layout);
		((TextView) dialog.findViewById(R.id.tv_dialog_hint)).setText(msg);
		dialog.findViewById(R.id.btn_dialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				listener.confirm();
			}
		});
		View cancel = dialog.findViewById(R.id.btn_dialog_cancel);
		if (cancel != null) {
			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					listener.cancel();
				}
			});
		}
		dialog.show();
	}
}
