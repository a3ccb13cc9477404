/*
 * Binds chat messages to rows whose layout holds both an own-message bubble and a received-message
 * bubble; isMine decides which one is shown and which is hidden. getView reuses rows through a
 * ChatViewHolder kept in the view tag. It records the bound message in the holder and then calls
 * bindMyMessage or bindSenderMessage, which choose text, icon, progress bar or thumbnail by
 * message type. ChatThumbnailTask decodes image thumbnails off the main thread and applies one
 * only if the holder still shows the same message. The own profile photo is read from the database
 * once in the constructor. The received-side photo is decoded once and then reused for every
 * received row.
 */
package com.zenrano.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrano.activities.ActMessageThread;
import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.config.AppConstants;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AChatMessage;
import com.zenrano.entity.ApplicationSettings;
import com.zenrano.fragments.ThreadFragment;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * 
 * This class is for displaying chat messages.
 *
 */
@SuppressWarnings("all")
public class ChatMessageAdapter extends BaseAdapter {
	/**
	 * List of chat messages.
	 */
	private ArrayList<AChatMessage> messages = new ArrayList<AChatMessage>();
	/**
	 * Context of application
	 */
	Context context;
	/**
	 * Profile bitmap of sender.
	 */
	private Bitmap senderProfileBitmap = null;
	/**
	 * Bitmap of login user profile.
	 */
	private Bitmap myProfileBitmap;
	/**
	 * Points at the latest thumbnail task started by any bind; each new image bind overwrites it,
	 * and the shown code reads it nowhere else.
	 */
	ChatThumbnailTask thumbTask;
	/**
	 * Constructor for initialization.
	 * @param context Application context
	 * @param messages List of messages.
	 */
	public ChatMessageAdapter(Context context, ArrayList<AChatMessage> messages) {
		this.context = context;
		this.messages = messages;
		// Runs a database query and a bitmap decode on the constructing thread. If the result is
		// null, no own row ever gets its profile image set.
		myProfileBitmap = loadMyProfileBitmap(); // Load your profile image
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when messages are inserted or removed ahead
		// of a row.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatViewHolder holder;
		if (convertView == null) {
			holder = new ChatViewHolder();
			// With a null root, the row's root layout attributes are not turned into parent
			// LayoutParams here; the list view supplies its own when it adds the row.
			convertView = LayoutInflater.from(context).inflate(R.layout.chat_message_row, null);
			
			holder.senderDate = (TextView) convertView.findViewById(R.id.senderdate);
			holder.myDate = ((TextView) convertView.findViewById(R.id.mydate));
			
			holder.senderContainer = (RelativeLayout) convertView.findViewById(R.id.sender);
			holder.myContainer = (RelativeLayout) convertView.findViewById(R.id.my);
			
			//sender
			holder.senderLayout = (RelativeLayout) convertView.findViewById(R.id.senderLayout);
			holder.senderMedia = (ImageView) convertView.findViewById(R.id.senderMedia);
			holder.senderProfile = (ImageView) convertView.findViewById(R.id.senderProfile);
			holder.senderText = (TextView) convertView.findViewById(R.id.senderText);
			
			//my
			holder.myLayout = (RelativeLayout) convertView.findViewById(R.id.myLayout);
			holder.myMedia = (ImageView) convertView.findViewById(R.id.myMedia);
			holder.myProfile = (ImageView) convertView.findViewById(R.id.myProfile);
			holder.myText = (TextView) convertView.findViewById(R.id.myText);
			holder.myProgress = (ProgressBar) convertView.findViewById(R.id.myMediaProgressBar);
			convertView.setTag(holder);
			
		} else {
			holder = (ChatViewHolder) convertView.getTag();
		}
		// Set on every bind, including reuse, before any thumbnail task starts; tasks compare it
		// by reference to decide whether their bitmap still belongs to this row.
		holder.boundMessage = messages.get(position);
		if (messages.get(position).isMine()) {
			
			// Both bubbles exist in every row, so each branch sets both visibilities; otherwise a
			// recycled row would keep the other side visible.
			holder.myContainer.setVisibility(View.VISIBLE);
			holder.senderContainer.setVisibility(View.GONE);
			
			holder.myDate.setText(formatTime(messages.get(position)
					.getDate()));
			
		
			if (myProfileBitmap != null) {
				holder.myProfile.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.myProfile.setImageBitmap(myProfileBitmap);
			}
			AChatMessage msg = messages.get(position);
			bindMyMessage(holder, msg);
			// Links are added after bindMyMessage has set the text, because Linkify scans whatever
			// text the view currently holds.
			if(messages.get(position).getIsPushNotification() == 1){
				linkifyAssignments(holder.myText, msg);		
			}
		} else {
				try{
					holder.senderContainer.setVisibility(View.VISIBLE);
					holder.myContainer.setVisibility(View.GONE);
					
					holder.senderDate.setText(formatTime(messages
							.get(position).getDate()));
					
					// A null profile path makes new File throw. The empty catch swallows it, but
					// the date is already set, and message binding continues below the try.
					File file = new File(messages.get(position).getProfilePath());
					if (file.exists() && file.isFile()) {
						// The bitmap is decoded only for the first received row whose file exists;
						// later received rows reuse it whatever path they carry.
						if (senderProfileBitmap == null) {
							
							senderProfileBitmap = AppUtils.decodeSampledBitmap(file);
						}
						holder.senderProfile.setScaleType(ImageView.ScaleType.CENTER_CROP);
						holder.senderProfile.setImageBitmap(senderProfileBitmap);
					}
				}catch (Exception e) {}
					AChatMessage msg = messages.get(position);
					bindSenderMessage(holder, msg);
					if(messages.get(position).getIsPushNotification() == 1){
						linkifyAssignments(holder.senderText, msg);		
					}
		}
		return convertView;
	}
	
	/**
	 * This method is used to bind own chat message with widgets.
	 * @param holder Chat view holder object.
	 * @param msg Message object.
	 */
	private void bindMyMessage(ChatViewHolder holder, AChatMessage msg){
			holder.myLayout.setVisibility(View.VISIBLE);
			// Type is matched ignoring case. While isSync is 1, the progress bar takes the media
			// view's place, and both are set on every bind so a recycled row drops its earlier
			// state.
			if(msg.getType().equalsIgnoreCase("audio")){
				holder.myText.setVisibility(View.GONE);
				holder.myMedia.setVisibility(View.VISIBLE);
				holder.myMedia.setBackgroundColor(Color.TRANSPARENT);
				if (msg.isSync() == 1) {
					holder.myMedia.setVisibility(View.GONE);
					holder.myProgress.setVisibility(View.VISIBLE);
				}else{
					holder.myMedia.setVisibility(View.VISIBLE);
					holder.myMedia.setImageResource(R.drawable.ic_audio);
					holder.myProgress.setVisibility(View.GONE);
				}

			}else if(msg.getType().equalsIgnoreCase("image")){
				holder.myText.setVisibility(View.GONE);
				holder.myMedia.setVisibility(View.VISIBLE);

				if (msg.isSync() == 1) {
					holder.myMedia.setVisibility(View.GONE);
					holder.myProgress.setVisibility(View.VISIBLE);
				}else{
					holder.myProgress.setVisibility(View.GONE);
					holder.myMedia.setVisibility(View.VISIBLE);
					holder.myMedia.setScaleType(ImageView.ScaleType.FIT_XY);
					holder.myMedia.setBackgroundColor(Color.BLACK);
					// The loading drawable fills the view until ChatThumbnailTask delivers its
					// bitmap; if the holder is rebound first, that bitmap is dropped.
					holder.myMedia.setImageDrawable(context.getResources().getDrawable(R.drawable.loading));
					thumbTask = new ChatThumbnailTask(msg.getMediaPath(), holder, msg);
					thumbTask.execute();

				}


			}else if(msg.getType().equalsIgnoreCase("video")){
				
				holder.myText.setVisibility(View.GONE);
				holder.myMedia.setVisibility(View.VISIBLE);
				holder.myMedia.setBackgroundColor(Color.TRANSPARENT);
				holder.myMedia.setScaleType(ImageView.ScaleType.CENTER);	
				if (msg.isSync() == 1) {
					holder.myMedia.setVisibility(View.GONE);
					holder.myProgress.setVisibility(View.VISIBLE);
				}else{
					holder.myProgress.setVisibility(View.GONE);
					holder.myMedia.setVisibility(View.VISIBLE);
					holder.myMedia.setImageDrawable(context.getResources().getDrawable(R.drawable.video_icon5));
					
				}
				
				
			}else if(msg.getType().equalsIgnoreCase("TEXT")){
				// Hiding the progress bar here matters for a reused row whose last message was a
				// media item still syncing.
				holder.myMedia.setVisibility(View.GONE);
				holder.myProgress.setVisibility(View.GONE);
				holder.myText.setVisibility(View.VISIBLE);
				holder.myText.setText(msg.getMessage());

			}else{
				// Unknown types hide the whole own bubble; the first line of the next
				// bindMyMessage makes it visible again.
				holder.myLayout.setVisibility(View.GONE);
			}
	}
	
	private void linkifyAssignments(TextView tv, AChatMessage msg){
		// Both fixed phrases are regular expressions, so each dot matches any character. The third
		// pattern quotes the whole message, so the full text becomes one link even when it is
		// neither phrase.
		Pattern incidentMessagePattern = Pattern.compile("New Incident Assigned to You.");
		Pattern requestMessagePattern = Pattern.compile("New Request Assigned to You.");
		// the message text is matched literally
		Pattern newMessagePattern = Pattern.compile(Pattern.quote(msg.getMessage()));
		
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only this intent's data string is used. It becomes the scheme that Linkify puts in front
		// of the matched text, so for id 42 the incident phrase links to assigned_to_device:42/
		// followed by that phrase.
		intent.setData(Uri.parse("assigned_to_device:" + msg.getPushNotificationId()+ "/"));
				
		// An id of 0 adds no link in any of the three calls.
		if(msg.getPushNotificationId() != 0){
			Linkify.addLinks(tv, incidentMessagePattern, intent.getData().toString());		
		}
		if(msg.getPushNotificationId() != 0){
			Linkify.addLinks(tv, requestMessagePattern, intent.getData().toString());		
		}
		if(msg.getPushNotificationId() != 0){
			Linkify.addLinks(tv, newMessagePattern, intent.getData().toString());		
		}
	}
	
	private void bindSenderMessage(ChatViewHolder holder, final AChatMessage msg){
		holder.senderLayout.setVisibility(View.VISIBLE);
		// Any exception during binding is printed, and the row keeps whatever was set before the
		// failing step.
		try{
			if(msg.getType().equalsIgnoreCase("audio")){	
				//~~~~ hide msg layout and display media layout for every audio item	
				holder.senderText.setVisibility(View.GONE);
				holder.senderMedia.setVisibility(View.VISIBLE);
				holder.senderMedia.setBackgroundColor(Color.TRANSPARENT);
				holder.senderMedia.setImageResource(R.drawable.ic_audio);
			}else if(msg.getType().equalsIgnoreCase("image")){	
				//~~~~ hide msg layout and display media layout for every image item	
				
				holder.senderText.setVisibility(View.GONE);
				holder.senderMedia.setVisibility(View.VISIBLE);
				holder.senderMedia.setBackgroundColor(Color.BLACK);

				// A null media path shows the download icon and starts no task.
				if (msg.getMediaPath() != null) {
					holder.senderMedia.setScaleType(ImageView.ScaleType.FIT_XY);
					
						holder.senderMedia.setImageDrawable(context.getResources().getDrawable(R.drawable.loading));
						thumbTask = new ChatThumbnailTask(msg.getMediaPath(), holder, msg);
						thumbTask.execute();

				}else{
					holder.senderMedia.setScaleType(ImageView.ScaleType.CENTER);
					holder.senderMedia.setBackgroundColor(Color.TRANSPARENT);
					holder.senderMedia.setImageDrawable(context.getResources().getDrawable(R.drawable.download_icon_2));
				}
				
			}else if(msg.getType().equalsIgnoreCase("document")){	
				//~~~~ hide media layout and display the document name as text
				
				holder.senderMedia.setVisibility(View.GONE);
				holder.senderText.setVisibility(View.VISIBLE);
				// With a caption, the text is caption, space, then file name, and only the name is
				// tappable; LinkMovementMethod is what lets the ClickableSpan receive taps. With
				// an empty caption, the name is underlined and blue but has no click span.
				if(!TextUtils.isEmpty(msg.getMessage())){
					holder.senderText.setText(buildClickableMessage(msg));
					
					holder.senderText.setMovementMethod(LinkMovementMethod
							.getInstance());
				}else{
					holder.senderText.setText(buildUnderlinedMedia(msg));
				}
				
			}else if(msg.getType().equalsIgnoreCase("video")){		
				//~~~~ hide msg layout and display media layout for every video item	
				holder.senderText.setVisibility(View.GONE);
				holder.senderMedia.setVisibility(View.VISIBLE);
				holder.senderMedia.setBackgroundColor(Color.TRANSPARENT);
				holder.senderMedia.setScaleType(ImageView.ScaleType.CENTER);
				if (msg.getMediaPath() != null) {
					// The video thumbnail is created synchronously during binding;
					// createVideoThumbnail can return null, which leaves the view with no image.
					holder.senderMedia.setImageBitmap(ThumbnailUtils.createVideoThumbnail(msg.getMediaPath(),
							MediaStore.Video.Thumbnails.MINI_KIND));
				}else{
					holder.senderMedia.setImageDrawable(context.getResources().getDrawable(R.drawable.video_icon5));
				}
				
				
			}else if(msg.getType().equalsIgnoreCase("TEXT")){
				holder.senderMedia.setVisibility(View.GONE);
				holder.senderMedia.setVisibility(View.GONE);
				holder.senderText.setVisibility(View.VISIBLE);
				holder.senderText.setText(msg.getMessage());
			}else{
				// Unknown types hide the received bubble; the first line of the next
				// bindSenderMessage makes it visible again.
				holder.senderLayout.setVisibility(View.GONE);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	private Bitmap loadMyProfileBitmap() {
		Bitmap bitmap = null;
		Cursor crs = null;
		try {
			// The subquery takes device_server_id from the login table and selects the contact
			// rows with that device id.
			crs = DatabaseManager.getInstance().openDatabase()
					.rawQuery(
							"select username,photo from "
									+ "contact where device_id=(select device_server_id from login)",
							null);
			crs.moveToFirst();
			if (crs.moveToFirst()) {
				do {
					
					// Usernames are stored encrypted and are decrypted row by row before being
					// compared with the name in preferences. Each match overwrites bitmap, so the
					// last matching row wins.
					String userName = com.zenrano.util.AesCipher.decrypt(crs.getString(crs
							.getColumnIndex("username")));
					if (userName.equals(new PrefsStore((
							context)).getUserName())) {
						String photoPath = AppConstants.appDataImagesDirAlt
								+ crs.getString(crs.getColumnIndex("photo"));
						File file = new File(photoPath);
						bitmap = AppUtils.toRoundedBitmap(AppUtils
								.decodeSampledBitmap(file));
					}
				} while (crs.moveToNext());
			}
			return bitmap;
		} catch (Exception e) {
			// On any failure the bitmap found so far, possibly null, is returned.
			return bitmap;
		} finally {
			if (crs != null) {
				crs.close();
			}
			// Runs on every path, including a failed query, and pairs with the openDatabase call
			// above.
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Expects a date part, a space, then a time. The year, month and day of month, the last three
	 * '-' tokens of the date, are compared with today's: equal shows the time, otherwise the date. Input
	 * that does not split this way returns an empty string.
	 */
	private String formatTime(String time) {
		try {
			String[] splits = time.split(" ");
			String dTokens[] = splits[0].split("-");
			String tTokens[] = splits[1].split(" ")[0].split(":");
			Calendar calendar = Calendar.getInstance();
			int currentDate = calendar.get(Calendar.DAY_OF_MONTH);
			// Tokens are read from the end of the date part, so a date part with extra leading
			// dash tokens still yields day, month and year.
			int date = Integer.parseInt(dTokens[dTokens.length - 1]);
			int month = Integer.parseInt(dTokens[dTokens.length - 2]);
			int year = Integer.parseInt(dTokens[dTokens.length - 3]);
			// Calendar.MONTH counts from 0, hence the +1 before comparing with the parsed month.
			if (currentDate == date && calendar.get(Calendar.MONTH) + 1 == month
					&& calendar.get(Calendar.YEAR) == year) {
				return ApplicationSettings.getTimeByDeviceSettings(
						context, time);
			} else {
				return ApplicationSettings.getDateByDeviceSettings(
						context, time);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}
	
	public SpannableString buildClickableMessage(final AChatMessage msg) {
		
		// For caption "See" and name "a.pdf" the text is "See a.pdf", and the spans below run from
		// 4 to 9, exactly over the name.
		SpannableString spannable = new SpannableString(msg.getMessage()+" "+msg.getMediaName());
		try{
			ClickableSpan clickSpan = new ClickableSpan() {
				  @Override
				  public void onClick(View widget) {
						ThreadFragment threadFragment = null;
						// The document opens only when the hosting activity's fragment container
						// holds a ThreadFragment. Otherwise the tap does nothing.
						if (context instanceof ActTabletDashboard) {
							if (((ActTabletDashboard) context).getSupportFragmentManager()
									.findFragmentById(R.id.containerToReplaceFragments) instanceof ThreadFragment) {
								threadFragment = (ThreadFragment) ((ActTabletDashboard) context)
										.getSupportFragmentManager().findFragmentById(
												R.id.containerToReplaceFragments);
							}
						} else if (context instanceof ActMessageThread) {
							if (((ActMessageThread) context)
									.getSupportFragmentManager().findFragmentById(R.id.flContainerMessageThread) instanceof ThreadFragment) {
								threadFragment = (ThreadFragment) ((ActMessageThread) context)
										.getSupportFragmentManager().findFragmentById(R.id.flContainerMessageThread);
							}
						}

						if (threadFragment != null) {
							threadFragment.openMessageDocument(msg);
						}
				  }
			};
			
			// Start is the caption length plus one to skip the space, and end adds the name
			// length. A null name makes length throw; the catch prints it and the text is returned
			// without spans.
			spannable.setSpan(clickSpan, msg.getMessage().length()+1, msg.getMessage().length()+msg.getMediaName().length()+1, 0);
			spannable.setSpan(new UnderlineSpan(), msg.getMessage().length()+1, msg.getMessage().length()+msg.getMediaName().length()+1, 0);
			spannable.setSpan(new ForegroundColorSpan(Color.BLUE), msg.getMessage().length()+1, msg.getMessage().length()+msg.getMediaName().length()+1, 0);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return spannable;
	}
	
	public SpannableString buildUnderlinedMedia(final AChatMessage msg) {
		SpannableString spannable = new SpannableString(msg.getMediaName());
		try{			
			// Both spans cover the whole name, so the label looks like a link although no click
			// span is attached.
			spannable.setSpan(new UnderlineSpan(), 0, msg.getMediaName().length(), 0);
			spannable.setSpan(new ForegroundColorSpan(Color.BLUE), 0, msg.getMediaName().length(), 0);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return spannable;
	}
	
	/**
	 * 
	 * This class is used to store all views of list item.
	 *
	 */
	static class ChatViewHolder {
		RelativeLayout myContainer, senderContainer;
		TextView senderDate, myDate;
		//sender
		RelativeLayout senderLayout; 
		ImageView senderMedia, senderProfile;
		TextView senderText;
		//my
		RelativeLayout myLayout; 
		ImageView myMedia, myProfile;
		TextView myText;
		ProgressBar myProgress;
		/**
		 * The message last bound to these views; ChatThumbnailTask reads it to discard results for
		 * a row that now shows another message.
		 */
		AChatMessage boundMessage;

	}
	
	private class ChatThumbnailTask extends AsyncTask<String, String, String> {
		ChatViewHolder holder;
		Bitmap thumbnail;
		String path;
		AChatMessage message;
		
		public ChatThumbnailTask(String  path, ChatViewHolder holder, AChatMessage message) {
			this.holder = holder;
			this.path = path;
			this.message = message;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected String doInBackground(String... params) {			
			try {
				// Runs off the main thread with 200 and 200 as the size arguments and the
				// adapter's context for clearCache. On an exception, thumbnail stays null and
				// clearCache is skipped.
				thumbnail = com.zenrano.util.MediaUtils.decodeSampledPath(path, 200, 200);
				AppUtils.clearCache(context);	
				
			} catch (Exception e) {
				e.printStackTrace();
			}		
			return null;
		}		
		
		@Override
		protected void onPostExecute(String result){			
			super.onPostExecute(result);
			// Compares by reference with the holder's current message, so a recycled row that now
			// shows another message keeps its content.
			if (holder.boundMessage != message) {
				return;
			}
			// isMine picks the image view on the same side as the bubble that getView made visible
			// for this message.
			if (message.isMine()) {
				holder.myMedia.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.myMedia.setImageBitmap(thumbnail);
			} else {	
				holder.senderMedia.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.senderMedia.setImageBitmap(thumbnail);
			}
		}
	}

}
