/*
 * Shows a confirmation dialog titled with the app name as soon as it is constructed, and sends its
 * button presses to a ConfirmListener. The constructor stores its arguments, sets up a separate
 * AlertDialog.Builder and shows the dialog that builder creates, so the ConfirmDialog2 instance
 * itself is not shown by this code.
 */
package com.zenrano.items;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.zenrano.imsapp.R;

public class ConfirmDialog2 extends AlertDialog
{
    Context context;
    AlertDialog.Builder builder;
    String positiveLabel, negativeLabel, message;
    int dialogType;
    ConfirmListener listener;

    public interface ConfirmListener
    {
        void onPositive();
        void onNegative();
    }

    public ConfirmDialog2(Context context, String positiveLabel, String negativeLabel, String message, int type, ConfirmListener listener)
    {
        super(context);
        this.context = context;
        this.positiveLabel = positiveLabel;
        this.negativeLabel = negativeLabel;
        this.message = message;
        this.dialogType = type;
        this.listener = listener;
        builder = new AlertDialog.Builder(this.context);
        builder.setTitle(this.context.getResources().getString(R.string.app_name));
        builder.setMessage(this.message);
        // The back key can close the dialog without either listener method running.
        builder.setCancelable(true);
        builder.setPositiveButton(this.positiveLabel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The listener is called without a null check, so callers must pass a non-null
                // one.
                ConfirmDialog2.this.listener.onPositive();
            }
        });

        // A type of 200 gives a single-button dialog; any other value also adds the negative
        // button.
        if(dialogType != 200)
        {
            builder.setNegativeButton(this.negativeLabel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    ConfirmDialog2.this.listener.onNegative();
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
