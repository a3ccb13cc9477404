/*
 * Binds a list of attachment records to rows that each show a name, an icon or thumbnail, and an
 * optional group header. getView reuses row views through a holder kept in the view tag, then
 * bindView fills that holder. A header appears only on the row whose start index matches its media
 * type. An image whose file exists first gets a placeholder while AttachmentThumbnailTask decodes
 * a small bitmap off the main thread. The image view's tag holds the bound attachment, so a task
 * that finishes after its row was reused leaves the newer content alone.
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
public class AttachmentAdapter extends BaseAdapter {
	/**
	 * List of attachments which will be displayed.
	 */
	private ArrayList<AttachmentEntity> attachments = new ArrayList<AttachmentEntity>();
	/**
	 * Context of application
	 */
	private Context context;
	
	/**
	 * Constructor to initialize list and context object.
	 * @param context Application context
	 * @param attachments List of attachment entities
	 */
	public AttachmentAdapter(Context context, ArrayList<AttachmentEntity> attachments) {
		// The caller's list is kept by reference, not copied, so later changes to it show up once
		// the adapter is told its data changed; a null list makes getCount throw.
		this.context = context;
		this.attachments = attachments;
	}

	@Override
	public int getCount() {
		return attachments.size();
	}

	/**
	 * For getting attachment entity of a particular index.
	 * @param position Index of attachment.
	 * @return Object of AttachementEntity.
	 */
	public AttachmentEntity getAttachmentAt(int position) {
		// Positions outside 0 to size minus one throw IndexOutOfBoundsException from
		// ArrayList.get.
		return attachments.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getAttachmentAt(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AttachmentViewHolder holder;	
		if (convertView == null) {
			holder = new AttachmentViewHolder();
			// Passing the parent with attach set to false builds the root's layout parameters for
			// that parent type without adding the row; the list view adds it itself.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.media_attach_item, parent, false);
			
			holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.headerLayout);
			holder.attachLayout = (LinearLayout) convertView.findViewById(R.id.attach_layout);
			holder.typeLabel = (TextView) convertView.findViewById(R.id.type);
			holder.nameLabel = (TextView) convertView.findViewById(R.id.attchName);
			holder.mediaView = (ImageView) convertView.findViewById(R.id.media);
			// Keeping the holder in the tag lets recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
			
		} else {			
			holder = (AttachmentViewHolder) convertView.getTag();
		}		
		bindView(holder, position);
		return convertView;
	}
	
	/**
	 * This method is used for binding data with list view
	 * @param holder View holder
	 * @param position index of particular attachment
	 */
	private void bindView(AttachmentViewHolder holder, int position){
		// Start index 1, 2 and 3 mark the first row of the photo, video and audio groups. A header
		// shows only when the number and the type agree, so an audio row with start index 1 gets
		// none. Every other row hides the header, which also clears one left visible by a recycled
		// view.
		if(attachments.get(position).getStartIndex() == 1 && attachments.get(position).getType().equalsIgnoreCase("image")){
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.typeLabel.setText(context.getString(R.string.view_label_photos));
		}else if(attachments.get(position).getStartIndex() == 2 && attachments.get(position).getType().equalsIgnoreCase("video")){
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.typeLabel.setText(context.getString(R.string.view_label_videos));
		}else if(attachments.get(position).getStartIndex() == 3 && attachments.get(position).getType().equalsIgnoreCase("audio")){
			holder.headerLayout.setVisibility(View.VISIBLE);
			holder.typeLabel.setText(context.getString(R.string.view_label_audios));			
		}else{
			
			holder.headerLayout.setVisibility(View.GONE);
		}
		holder.nameLabel.setText(attachments.get(position).getName());	
		
		// The tag must be set before the task starts: onPostExecute compares it by identity and
		// drops its bitmap if the row now shows another attachment.
		holder.mediaView.setTag(attachments.get(position));
		if (attachments.get(position).getType().equalsIgnoreCase("image")) {
			// A missing file, or a null path that fileExists turns into false, shows the static
			// image icon and starts no task.
			if(fileExists(attachments.get(position).getPath())){
				File file = new File(attachments.get(position).getPath());
				holder.mediaView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				
				holder.mediaView.setImageDrawable(context.getResources().getDrawable(R.drawable.loading_bar));
				new AttachmentThumbnailTask(context, holder,
						attachments.get(position)).execute();
			} else {
				holder.mediaView.setScaleType(ImageView.ScaleType.CENTER);
				
				holder.mediaView.setImageResource(R.drawable.details_image);
			}
		} else if (attachments.get(position).getType().equalsIgnoreCase("video")) {
			holder.mediaView.setScaleType(ImageView.ScaleType.CENTER);
			
			holder.mediaView.setImageResource(R.drawable.details_video);
		} else if (attachments.get(position).getType().equalsIgnoreCase("audio")) {	
			holder.mediaView.setScaleType(ImageView.ScaleType.CENTER);
			
			holder.mediaView.setImageResource(R.drawable.details_audio);
		}
	}
	
	private class AttachmentThumbnailTask extends AsyncTask<String, String, String> {
		private Context context;
		private AttachmentViewHolder holder;
		private Bitmap thumbnail;
		private AttachmentEntity attachment;
		
		public AttachmentThumbnailTask(Context context, AttachmentViewHolder holder, AttachmentEntity attachment) {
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
				// Runs on a worker thread with 60 and 60 as the size arguments. If decoding
				// throws, clearCache is skipped and thumbnail stays null; onPostExecute then sets
				// null, which leaves the view with no image.
				thumbnail = com.zenrano.util.MediaUtils.decodeSampledPath(attachment.getPath(),60,60);			
				AppUtils.clearCache(context);	
				
			} catch (Exception e) {
				e.printStackTrace();
			}		
			return null;
		}		
		
		@Override
		protected void onPostExecute(String result){			
			super.onPostExecute(result);
			// This is a reference comparison, not equals, so only the exact attachment object that
			// started the task may receive its bitmap.
			if (holder.mediaView.getTag() != attachment) {
				return;
			}
			holder.mediaView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.mediaView.setImageBitmap(thumbnail);			
		}
	}
	
	/**
	 * new File(null) throws NullPointerException, and the catch turns that into false.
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

	/**
	 * 
	 * This class is used to store all views of list item.
	 *
	 */
	static class AttachmentViewHolder {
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
	}
  
}
