/*
 * Shows an OK/Cancel alert titled with the app name as soon as it is constructed, and forwards the
 * buttons to MessageListener. OK passes the dialog and Cancel passes nothing. Each button calls
 * the listener first and then dismisses. The dialog is kept so dismissIfShowing can close it
 * later.
 */
package com.zenrano.items;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;

import com.zenrano.imsapp.R;

public class MessageDialog {

  public interface MessageListener {
    void onPositive(Dialog dialog);
    void onNegative();
  }

  private Context context;
  private String message;
  private MessageListener listener;

  private AlertDialog dialog;
  private AlertDialog.Builder builder;

  /**
   * Always cancelable: back or an outside tap closes the dialog without calling either listener
   * method.
   */
  public MessageDialog(Context context, String message, MessageListener listener) {
    this.context = context;
    this.message = message;
    this.listener = listener;

    this.builder = new AlertDialog.Builder(this.context);
    this.builder.setTitle(this.context.getResources().getString(R.string.app_name));
    this.builder.setMessage(this.message);
    this.builder.setCancelable(true);
    this.builder.setPositiveButton(context.getString(R.string.dialog_ok),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            listener.onPositive(MessageDialog.this.dialog);
            // Dismisses through the clicked DialogInterface, which is the same dialog as the
            // stored one.
            dialog.dismiss();
          }
        });

    this.builder.setNegativeButton(context.getString(R.string.cancel_btn),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            listener.onNegative();
            dialog.dismiss();
          }
        });

    this.dialog = builder.create();
    this.dialog.show();
  }

  /**
   * Same dialog, built with a themed context and a caller-chosen cancelable flag. Any failure
   * while building or showing is caught and printed, leaving dialog null or not shown, which
   * dismissIfShowing tolerates.
   */
  public MessageDialog(Context context, String message, MessageListener listener, boolean cancelable) {
    try {
      this.context = context;
      this.message = message;
      this.listener = listener;

      this.builder = new AlertDialog.Builder(new ContextThemeWrapper(this.context,
          R.style.AppBaseTheme));
      this.builder.setTitle(this.context.getResources().getString(
          R.string.app_name));
      this.builder.setMessage(this.message);

      this.builder.setCancelable(cancelable);
      this.builder.setPositiveButton(context.getString(R.string.dialog_ok),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              listener.onPositive(MessageDialog.this.dialog);
              // Uses the stored field, which is set before show(), so it is non-null by the time a
              // button can be clicked.
              MessageDialog.this.dialog.dismiss();
            }
          });

      this.builder.setNegativeButton(context.getString(R.string.cancel_btn),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              listener.onNegative();
              MessageDialog.this.dialog.dismiss();
            }
          });

      this.dialog = builder.create();
      this.dialog.show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void dismissIfShowing() {
    if (this.dialog != null && this.dialog.isShowing())
      this.dialog.dismiss();
  }
}
