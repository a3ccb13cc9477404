/*
 * Binds attachment records to list rows that show a group header, a name and an icon or thumbnail.
 * The list starts empty and is replaced through setAttachments. getView reuses rows through a
 * PlainViewHolder kept in the view tag, and bindView fills it. An image row whose file exists
 * starts a PlainThumbnailTask, and the holder keeps that task. The next bind of the same row
 * cancels it, which stops a late result from landing on a reused row.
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

import com.zenrano.entity.AttachmentEntity;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * 
 * This class is custom list adapter to bind data with attachments list.
 * 
 * 
 */
@SuppressWarnings("all")
public class PlainAttachmentAdapter extends BaseAdapter {
	/**
	 * List of attachments which will be displayed.
	 */
	private ArrayList<AttachmentEntity> attachments = new ArrayList<AttachmentEntity>();
	/**
	 * Application context object
	 */
	private Context context;
	int selectedPosition = 0;

	/**
	 * Constructor to get context.
	 * 
	 * @param context
	 *            Application context object.
	 */
	public PlainAttachmentAdapter(Context context) {
		this.context = context;
	}

	/**
	 * This method is use to set list of attachments.
	 * 
	 * @param attachments
	 *            List of attachments.
	 */
	public void setAttachments(ArrayList<AttachmentEntity> attachments) {
		// The list is kept by reference; the list view sees the change only after the adapter is
		// notified.
		this.attachments = attachments;
	}

	@Override
	public int getCount() {
		return attachments.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so entities cannot be read back through this method.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PlainViewHolder holder;
		if (convertView == null) {
			holder = new PlainViewHolder();
			// Inflated with a null root, so the row's root layout attributes are not turned into
			// parent LayoutParams here.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.media_attach_item, null);

			holder.headerLayout = (LinearLayout) convertView
					.findViewById(R.id.headerLayout);
			holder.attachLayout = (LinearLayout) convertView
					.findViewById(R.id.attach_layout);
			holder.typeLabel = (TextView) convertView.findViewById(R.id.type);
			holder.nameLabel = (TextView) convertView
					.findViewById(R.id.attchName);
			holder.mediaView = (ImageView) convertView.findViewById(R.id.media);
			convertView.setTag(holder);

		} else {
			holder = (PlainViewHolder) convertView.getTag();
		}
		bindView(holder, position);
		return convertView;
	}

	/**
	 * This method is used for binding data with list view
	 * 
	 * @param holder
	 *            View holder
	 * @param position
	 *            index of particular attachment
	 */
	private void bindView(PlainViewHolder holder, int position) {
		// Every header needs start index 1 plus a matching type, so each group's header sits on
		// that group's row marked 1; the labels are fixed English strings, not resources.
		if (attachments.get(position).getStartIndex() == 1
				&& attachments.get(position).getType()
						.equalsIgnoreCase("image")) {
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.typeLabel.setText("PHOTOS");
		} else if (attachments.get(position).getStartIndex() == 1
				&& attachments.get(position).getType()
						.equalsIgnoreCase("video")) {
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.typeLabel.setText("VIDEOS");
		} else if (attachments.get(position).getStartIndex() == 1
				&& attachments.get(position).getType()
						.equalsIgnoreCase("audio")) {
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.typeLabel.setText("AUDIOS");
		} else {
			// Hiding the header otherwise also clears one left visible by a recycled row.
			holder.headerLayout.setVisibility(View.GONE);
		}
		holder.nameLabel.setText(attachments.get(position).getName());
		// Cancelling the task from this row's previous bind must come first, since AsyncTask skips
		// onPostExecute once a task is cancelled, so the old thumbnail cannot overwrite this row.
		// With false, a decode already running is not interrupted; only its result is discarded.
		if (holder.thumbnailTask != null) {
			holder.thumbnailTask.cancel(false);
			holder.thumbnailTask = null;
		}

		if (attachments.get(position).getType().equalsIgnoreCase("image")) {
			// A missing file, or a null path that fileExists turns into false, shows the camera
			// icon and starts no task.
			if (fileExists(attachments.get(position).getPath())) {
				File file = new File(attachments.get(position).getPath());
				holder.mediaView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

				holder.mediaView.setImageDrawable(context.getResources()
						.getDrawable(R.drawable.loading_bar));
				holder.thumbnailTask = new PlainThumbnailTask(context, holder,
						attachments.get(position));
				// Stored in the holder before execute, so the next bind of this row can find and
				// cancel it.
				holder.thumbnailTask.execute();
			} else {
				holder.mediaView.setScaleType(ImageView.ScaleType.CENTER);

				holder.mediaView
						.setImageResource(R.drawable.ic_action_camera_attachment);
			}
		} else if (attachments.get(position).getType().equalsIgnoreCase("video")) {
			holder.mediaView.setScaleType(ImageView.ScaleType.CENTER);

			holder.mediaView.setImageResource(R.drawable.ic_action_video_dark);
		} else if (attachments.get(position).getType().equalsIgnoreCase("audio")) {
			holder.mediaView.setScaleType(ImageView.ScaleType.CENTER);

			holder.mediaView.setImageResource(R.drawable.ic_action_mic);
		}
	}

	/**
	 * new File(null) throws NullPointerException, which the catch turns into false.
	 */
	private boolean fileExists(String path) {
		try {
			File file = new File(path);
			boolean exist = file.exists();
			if (exist)
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	private class PlainThumbnailTask extends
			AsyncTask<String, String, String> {
		private Context context;
		private PlainViewHolder holder;
		private Bitmap thumbnail;
		private AttachmentEntity attachment;

		public PlainThumbnailTask(Context context, PlainViewHolder holder,
				AttachmentEntity attachment) {
			this.context = context;
			this.holder = holder;
			this.attachment = attachment;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Runs on a worker thread with 60 and 60 as the size arguments. If it throws,
				// clearCache is skipped and thumbnail stays null.
				thumbnail = com.zenrano.util.MediaUtils.decodeSampledPath(
						attachment.getPath(), 60, 60);
				AppUtils.clearCache(context);

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// No identity check is made here; a stale task is stopped earlier by the cancel in
			// bindView, and a null thumbnail leaves the view with no image.
			holder.mediaView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.mediaView.setImageBitmap(thumbnail);
		}
	}

	/**
	 * 
	 * This class is used to store all views of list item.
	 * 
	 * 
	 */
	static class PlainViewHolder {
		/**
		 * Header layout.
		 */
		LinearLayout headerLayout,
		/**
		 * Attachment layout.
		 */
		attachLayout;
		/**
		 * Type header label and name of attachment.
		 */
		TextView typeLabel, nameLabel;
		/**
		 * View for showing the thumbnail or type icon of the attachment.
		 */
		ImageView mediaView;
		/**
		 * Thumbnail task currently loading into mediaView, if any.
		 */
		PlainThumbnailTask thumbnailTask;
	}
}
