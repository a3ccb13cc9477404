/*
 * Shows an informational dialog with the given title, message and one OK button as soon as it is
 * constructed. The dialog shown is the one the builder creates, not this instance. The OK button
 * is wired to this object's onClick, which dismisses whichever dialog was clicked.
 */
package com.zenrano.items;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.zenrano.imsapp.R;

public class MessageDialog2 extends AlertDialog implements DialogInterface.OnClickListener
{
    private Context context;
    private AlertDialog.Builder builder;
    private String message;

    public MessageDialog2(Context context, String message, String title)
    {
        super(context);
        this.context = context;
        this.message = message;
        builder = new  AlertDialog.Builder (this.context);
        builder.setPositiveButton(this.context.getString(R.string.dialog_ok), this);
        builder.setCancelable(true);
        builder.setMessage(this.message);
        builder.setTitle(title);
        builder.create().show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
