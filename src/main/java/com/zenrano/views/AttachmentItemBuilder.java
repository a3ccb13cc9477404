/*
 * Builds one row per attachment inside a given LinearLayout and wires its gestures: a click opens
 * the attachment according to its type, and a long press asks for confirmation and then deletes
 * it. Each row's tag holds its index among the container's children. That index is also used to
 * remove the matching entry from the caller's list, so rows and list entries must stay in the same
 * order. The public modified flag becomes true after a confirmed deletion so the owner can read
 * it.
 */
package com.zenrano.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrano.activities.AudioRecorder;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.imsapp.R;
import com.zenrano.items.ConfirmDialog2;
import com.zenrano.items.ConfirmDialog2.ConfirmListener;
import com.zenrano.items.ImageOpener;
import com.zenrano.items.ImageOpener.FinishListener;
import com.zenrano.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;

public class AttachmentItemBuilder {

    private Context context;
    private LinearLayout container;
    /**
     * Set only after a confirmed deletion; nothing here clears it, so the owner resets it if
     * needed.
     */
    public boolean modified = false;

    public AttachmentItemBuilder(Context context, LinearLayout container) {
        this.context = context;
        this.container = container;
    }

    /**
     * Returns null if inflation fails. On any later failure the exception is printed and a partly
     * set-up row is returned, which may not be in the container or have its handlers.
     */
    public View createAttachmentView(final ArrayList<AttachmentEntity> list, final AttachmentEntity attch) {
        View exp_row_view = null;
        try {
            exp_row_view = LayoutInflater.from(context).inflate(R.layout.media_attach_item, null);
            ((LinearLayout) exp_row_view.findViewById(R.id.headerLayout)).setVisibility(View.GONE);

            ((TextView) exp_row_view.findViewById(R.id.attchName)).setText(attch.getName());
            ImageView mediaView = (ImageView) exp_row_view.findViewById(R.id.media);
            // Type checks ignore case, so "Image" and "IMAGE" both take the thumbnail branch; any
            // other type keeps the layout's default image.
            if (attch.getType().equalsIgnoreCase("audio")) {
                mediaView.setScaleType(ScaleType.CENTER);
                mediaView.setImageResource(R.drawable.ic_action_mic);
            } else if (attch.getType().equalsIgnoreCase("image")) {
                mediaView.setScaleType(ScaleType.FIT_XY);
                // The thumbnail goes through a sampled decode with a 50 by 50 target instead of a
                // plain full-size bitmap load.
                Bitmap bitmap = MediaUtils.decodeSampledFile(
                        new File(attch.getPath()),
                        50,
                        50
                );
                mediaView.setImageBitmap(bitmap);
            } else if (attch.getType().equalsIgnoreCase("video")) {
                mediaView.setScaleType(ScaleType.CENTER);
                mediaView.setImageResource(R.drawable.ic_action_video_dark);
            }
            container.addView(exp_row_view);
            // The tag is read after addView, so it equals the row's position; with two rows
            // already present, the new one gets tag 2.
            exp_row_view.setTag(container.indexOfChild(exp_row_view));
            setClickHandler(exp_row_view, attch);
            setLongClickHandler(exp_row_view, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exp_row_view;
    }

    private void setClickHandler(View row, final AttachmentEntity attchment) {
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (Integer) v.getTag();
                openAttachment(attchment);
            }
        });
    }

    private void setLongClickHandler(View row, final ArrayList<AttachmentEntity> list) {
        row.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                // Position is read when the press happens, not captured at creation, because
                // refreshTags renumbers rows after deletions.
                final int position = (int) v.getTag();
                new ConfirmDialog2(
                        context,
                        context.getResources().getString(R.string.delete),
                        context.getResources().getString(R.string.cancel_btn),
                        context.getResources().getString(R.string.delete_or_preview),
                        1000,
                        new ConfirmListener() {
                            @Override
                            public void onPositive() {
                                // Assumes row index and list index match: the row tagged 1 removes
                                // list entry 1.
                                list.remove(position);
                                container.removeView(v);
                                // After the middle row of rows tagged 0, 1, 2 is deleted, the
                                // remaining rows hold 0 and 2; renumbering makes them 0 and 1 so
                                // later deletes hit the right list entry.
                                refreshTags();
                                modified = true;
                            }

                            @Override
                            public void onNegative() {
                            }
                        }
                );
                // Returning true consumes the long press, so releasing it does not also open the
                // attachment.
                return true;
            }
        });
    }

    private void refreshTags() {
        try {
            int childViewCount = container.getChildCount();
            for (int i = 0; i < childViewCount; i++) {
                View v = container.getChildAt(i);
                v.setTag(container.indexOfChild(v));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on type with the same case-insensitive match used for the row icon; unknown types
     * do nothing.
     */
    private void openAttachment(AttachmentEntity attchment) {
        if (attchment.getType().equalsIgnoreCase("image")) {
            openImage(attchment);
        } else if (attchment.getType().equalsIgnoreCase("video")) {
            MediaUtils.openVideo(context, attchment.getPath());
        } else if (attchment.getType().equalsIgnoreCase("audio")) {
            // Audio opens the AudioRecorder screen and passes the file path and the type string as
            // extras.
            Intent i = new Intent(context, AudioRecorder.class);
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.putExtra("AUDIO_FILE_PATH", attchment.getPath());
            i.putExtra("MEDIA_TYPE", attchment.getType());
            context.startActivity(i);
        }
    }

    private void openImage(AttachmentEntity attch) {
        new ImageOpener(context, attch.getPath(), 2, new FinishListener() {
            @Override
            public void onFinished() {
                // Do nothing
            }
        });
    }

}
