/*
 * Lists inbox conversations, each row showing the sender's first and last name, date, last
 * message, an unread badge when the count is positive, and a profile picture. The adapter keeps
 * two list references: allMessages, the full list given at construction, and messages, the list
 * currently shown. InboxFilter matches the typed text against each sender's lowercased full name,
 * replaces messages with the result on the UI thread and notifies the view. An empty query
 * restores the full list.
 */
package com.zenrano.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrano.entity.AMessage;
import com.zenrano.imsapp.R;
import com.zenrano.util.MediaUtils;

import java.io.File;
import java.util.ArrayList;

public class InboxMessageAdapter extends BaseAdapter implements Filterable {
	/**
	 * Rows currently displayed; this starts as the same list object as allMessages and is replaced
	 * by each filter result.
	 */
	private ArrayList<AMessage> messages = new ArrayList<AMessage>();
	/**
	 * Unfiltered source that every filter pass searches; it is not reassigned after the
	 * constructor.
	 */
	private ArrayList<AMessage> allMessages = new ArrayList<AMessage>();
	private Context context;
	private InboxFilter filter;

	public InboxMessageAdapter(Context context, ArrayList<AMessage> messages) {
		super();
		this.context = context;
		this.messages = messages;
		this.allMessages = messages;

	}

	public int getCount() {
		return messages.size();
	}

	/**
	 * Returns the position itself, boxed as an Integer, not the AMessage at that position.
	 */
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final InboxViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new InboxViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.inbox_message_item, null);
			viewHolder.profileImage = (ImageView) convertView
					.findViewById(R.id.profile);
			viewHolder.firstNameView = (TextView) convertView
					.findViewById(R.id.firstname);
			viewHolder.lastNameView = (TextView) convertView
					.findViewById(R.id.lastname);
			viewHolder.dateView = (TextView) convertView
					.findViewById(R.id.date);
			viewHolder.messageView = (TextView) convertView
					.findViewById(R.id.last_message);
			viewHolder.unreadCountView = (TextView) convertView
					.findViewById(R.id.msg_count);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (InboxViewHolder) convertView.getTag();
		}
		bindMessage(viewHolder, position);
		return convertView;
	}

	private void bindMessage(InboxViewHolder viewHolder, int position) {
		try {
			viewHolder.firstNameView.setText(messages.get(position).getFirstname());
			viewHolder.lastNameView.setText(messages.get(position).getLastname());
			viewHolder.dateView.setText(messages.get(position).getDate());
			viewHolder.messageView.setText(messages.get(position).getMessage());
			// The badge appears only for a positive count; zero hides it, so a recycled row does
			// not keep an old badge.
			if (messages.get(position).getUnreadCount() > 0) {
				viewHolder.unreadCountView.setVisibility(View.VISIBLE);
				viewHolder.unreadCountView.setText(""
						+ messages.get(position).getUnreadCount());
			} else
				viewHolder.unreadCountView.setVisibility(View.GONE);

			// Rows with no profile photo path skip this block and have the recycled row's image
			// cleared.
			if (messages.get(position).getProfilePhoto() != null) {
				// The announcement conversation, identified by this fixed contact id, always shows
				// the bundled announcements image instead of a photo file.
				if (messages.get(position).getContactID()
						.equals("announcement_chat_id_constant")) {
					Bitmap bitmapImage = BitmapFactory.decodeResource(
							context.getResources(), R.drawable.announcements);
					viewHolder.profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					viewHolder.profileImage.setImageBitmap(bitmapImage);

				} else {
					// The photo file is decoded through MediaUtils.decodeSampledFile with 100, 100
					// as its size arguments and then shaped by AMessage.getRoundedCornerBitmap,
					// all on the UI thread for each bound row.
					Bitmap roundedBitmap= AMessage.getRoundedCornerBitmap(MediaUtils.decodeSampledFile(new File(messages.get(position).getProfilePhoto()), 100, 100));

					viewHolder.profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					viewHolder.profileImage.setImageBitmap(roundedBitmap);
				}
			} else {
				viewHolder.profileImage.setImageDrawable(null);
			}
		} catch (Exception e) {
		}
	}

	static class InboxViewHolder {
		ImageView profileImage;
		TextView firstNameView;
		TextView lastNameView;
		TextView dateView;
		TextView messageView;
		TextView unreadCountView;
	}

	@Override
	public Filter getFilter() {
		// The filter is created on the first request and reused afterwards.
		if (filter == null) {
			filter = new InboxFilter();
		}
		return this.filter;
	}

	private class InboxFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			constraint = constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();
			// An empty query returns allMessages itself, so publishing it restores the full,
			// unfiltered list.
			if (constraint != null && constraint.toString().length() > 0) {
				ArrayList<AMessage> filterList = new ArrayList<AMessage>();
				ArrayList<AMessage> list;
				synchronized (this) {
					list = new ArrayList<AMessage>();
					list.addAll(allMessages);
				}
				// A message matches when the lowercased query occurs anywhere in "firstname
				// lastname". For the query "Jo", John Smith matches at index 0 and Mary Jones at
				// index 5 of "mary jones", while Anna Lee does not match.
				for (int i = 0; i < allMessages.size(); i++) {
					AMessage message = allMessages.get(i);
					String fullName = message.getFirstname().toLowerCase() + " "
							+ message.getLastname().toLowerCase();
					String strSearch = constraint.toString().toLowerCase();
					if (fullName.indexOf(strSearch) > -1) {
						filterList.add(message);
					}
				}

				result.count = filterList.size();
				result.values = filterList;
			} else {
				synchronized (this) {
					result.count = allMessages.size();
					result.values = allMessages;
				}
			}

			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {

			// NOTE: this function is *always* called from the UI thread.
			messages = (ArrayList<AMessage>) results.values;
			// A search with no matches publishes an empty list and invalidates the data set; any
			// matches, or the restored full list, trigger a normal change notification.
			if (results.count > 0)
				notifyDataSetChanged();
			else
				notifyDataSetInvalidated();
		}

	}
}
