/*
 * Lists request attachments, with each row showing a name, a media preview and, at the first item
 * of a type group, a header for photos, videos or audios. getView recycles rows through a
 * ViewHolder kept in the row's tag, and bindRow fills the holder from the attachment at that
 * position. For images whose file exists, bindRow shows a loading drawable and starts a
 * ThumbnailTask that decodes off the UI thread. The attachment is also stored as the image view's
 * tag, so the task can tell whether the row has since been rebound to another item.
 */
package com.zenrano.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrano.entity.ARequestAttachment;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;
import com.zenrano.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;

public class RequestAttachmentAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ARequestAttachment> attachments = new ArrayList<>();
    int pendingCount = 0;


    public RequestAttachmentAdapter(Context context) {

        this.context=context;
    }

    /**
     * Keeps the caller's list reference in place of the current one; nothing here refreshes the
     * displayed rows.
     */
    public void setAttachments(ArrayList<ARequestAttachment> attachments) {
        this.attachments = attachments;
    }

    @Override
    public int getCount() {

        return attachments.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent. The holder lookups below run once per new row, and
            // recycled rows reuse them through the tag.
            convertView = LayoutInflater.from(context).inflate(R.layout.media_attach_item, null);
            holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.headerLayout);
            holder.attachLayout = (LinearLayout) convertView.findViewById(R.id.attach_layout);
            holder.typeLabel = (TextView) convertView.findViewById(R.id.type);
            holder.nameLabel = (TextView) convertView.findViewById(R.id.attchName);
            holder.mediaView = (ImageView) convertView.findViewById(R.id.media);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        bindRow(holder, position);

        return convertView;
    }

    /**
     * A header shows only when getStartIndex is 1 and the type, compared ignoring case, is image,
     * video or audio. For example, a row of type "VIDEO" with start index 1 shows the videos
     * label, while the same row with start index 2 hides the header. Every other row sets it to
     * GONE, which also clears a header left visible on a recycled view.
     */
    private void bindRow(ViewHolder holder, int position) {

        if (attachments.get(position).getStartIndex() == 1 && attachments.get(position).getType().equalsIgnoreCase("image") ) {
            holder.headerLayout.setVisibility(View.VISIBLE);
            holder.typeLabel.setText(context.getString(R.string.view_label_photos));
        } else if (attachments.get(position).getStartIndex() == 1 && attachments.get(position).getType().equalsIgnoreCase("video")) {
            holder.headerLayout.setVisibility(View.VISIBLE);
            holder.typeLabel.setText(context.getString(R.string.view_label_videos));
        } else if (attachments.get(position).getStartIndex() == 1 && attachments.get(position).getType().equalsIgnoreCase("audio")) {
            holder.headerLayout.setVisibility(View.VISIBLE);
            holder.typeLabel.setText(context.getString(R.string.view_label_audios));

        }else {
            holder.headerLayout.setVisibility(View.GONE);
        }

        // The tag records which attachment this row now shows, and ThumbnailTask compares it by
        // reference before drawing.
        holder.mediaView.setTag(attachments.get(position));
        holder.nameLabel.setText(attachments.get(position).getName());

        if (attachments.get(position).getType().equalsIgnoreCase("image")) {

            if (fileExists(attachments.get(position).getPath())) {

                File file = new File(attachments.get(position).getPath());

                holder.mediaView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.mediaView.setImageDrawable(context.getResources().getDrawable(R.drawable.loading_bar));
                // Passing a String array as the whole varargs array lets doInBackground cast its
                // Object[] argument back to String[].
                new ThumbnailTask(context, holder, attachments.get(position)).execute(new String[0]);
            } else {
                // A missing file falls back to the camera icon without starting a task.
                holder.mediaView.setScaleType(ImageView.ScaleType.CENTER);
                holder.mediaView.setImageResource(R.drawable.ic_action_camera_attachment);
            }
        }

        else if (attachments.get(position).getType().equalsIgnoreCase("video")) {
            holder.mediaView.setScaleType(ImageView.ScaleType.CENTER);
            holder.mediaView.setImageResource(R.drawable.ic_action_video_dark);
        } else if (attachments.get(position).getType().equalsIgnoreCase("audio")) {
            holder.mediaView.setScaleType(ImageView.ScaleType.CENTER);
            holder.mediaView.setImageResource(R.drawable.ic_action_mic);
        }
    }

    /**
     * Any exception while building or checking the File, such as the NullPointerException that a
     * null path raises, counts as the file not existing.
     */
    private boolean fileExists(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Caches the row's child views so a recycled row skips findViewById.
     */
    static class ViewHolder {
        LinearLayout headerLayout;
        LinearLayout attachLayout;
        TextView typeLabel;
        TextView nameLabel;
        ImageView mediaView;
    }

    /**
     * Decodes a thumbnail off the UI thread. The result goes to the holder captured when the row
     * was bound, only if that row still shows the same attachment.
     */
    private class ThumbnailTask extends AsyncTask {

        private Context context;
        private ViewHolder holder;
        private ARequestAttachment attachment;
        private Bitmap bitmap;

        public ThumbnailTask(Context context, ViewHolder holder, ARequestAttachment reqAttach) {

            this.context = context;
            this.holder = holder;
            this.attachment = reqAttach;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(final Object[] objects) {

            // The returned value carries nothing. The decoded image travels in the bitmap field,
            // which onThumbnailLoaded later reads on the UI thread.
            return loadThumbnail((String[]) objects);
        }

        protected String loadThumbnail(String... params) {
            try {
                // Asks for a bitmap sampled for 60 by 60. On failure the stack trace is printed
                // and bitmap stays null, so the camera icon is then shown.
                bitmap = MediaUtils.decodeSampledPath(attachment.getPath(), 60, 60);
                // Reached only when the decode did not throw.
                AppUtils.clearCache(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            onThumbnailLoaded((String) result);
        }

        protected void onThumbnailLoaded(String result) {
            super.onPostExecute(result);
            // A row recycled for a different attachment holds a different tag object, so this
            // stale result is dropped and that row's own task fills it.
            if (holder.mediaView.getTag() != attachment) {
                return;
            }
            // Resets the CENTER_INSIDE scale type that was set for the loading drawable.
            holder.mediaView.setScaleType(ImageView.ScaleType.CENTER);
            if (bitmap != null) {
                holder.mediaView.setImageBitmap(bitmap);
            } else {
                holder.mediaView.setImageResource(R.drawable.ic_action_camera_attachment);
            }
        }
    }


}
