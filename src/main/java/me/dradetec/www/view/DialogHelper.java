/*
 * Shows a message through Dialog.showRadioDialog, either with empty confirm and cancel callbacks,
 * so closing the dialog does nothing more, or with a listener the caller supplies.
 */
package me.dradetec.www.view;

import android.content.Context;

public class DialogHelper {

     //显示Dialog
     public static void showSingleDialog(Context context,String msg)
     {
         Dialog.showRadioDialog(context,msg, new Dialog.DialogClickListener() {
             public void confirm() {
             }

             public void cancel() {
             }
         });
     }

    public static void showSingleDialog2(Context context,String msg,Dialog.DialogClickListener dialogClickListener)
    {
        Dialog.showRadioDialog(context,msg,dialogClickListener);
    }
}
