/*
 * Shows a request's image, video and audio attachments in one list, taking its initial data from
 * the RequestDetailsFragment2 host. Every change flows the same way: captured, picked or removed
 * media is added to or removed from the typed lists, the host gets a fresh RequestMediaEntity,
 * then rebuildAttachmentList flattens the lists and refreshView redraws. Taps open a local file
 * when it exists, otherwise a server URL after RemoteFileChecker confirms it is there; images can
 * instead be downloaded through FileDownloader. Deleting flags the row in the request_media table
 * and is offered only when the request is not read-only.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrano.adapters.RequestAttachmentAdapter;
import com.zenrano.callback.AttachmentListener;
import com.zenrano.callbacks.ResultCallback;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.ARequestAttachment;
import com.zenrano.entity.RequestMediaEntity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.ConfirmDialog2;
import com.zenrano.items.ImageOpener;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.FileDownloader;
import com.zenrano.util.MediaUtils;
import com.zenrano.util.RemoteFileChecker;
import com.zenrano.util.VideoUploadTask;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * List fragment for attachments; media capture dialogs and the capturedFilePath and context fields
 * come from MediaAttachFragment.
 */
public class AttachmentFragment extends MediaAttachFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	
	/**
	 * Static, so it is shared by every instance and is overwritten on each onCreate.
	 */
	private static long requestId;
	
	private RequestAttachmentAdapter adapter;
	/**
	 * Flattened view of the three typed lists, always in image, video, audio order; positions from
	 * the ListView index into it and are mapped back to the typed lists by subtracting group
	 * sizes.
	 */
	private ArrayList<ARequestAttachment> allAttachments = new ArrayList<ARequestAttachment>();
	/**
	 * Typed sources of truth; allAttachments is rebuilt from these and never edited directly.
	 */
	private ArrayList<ARequestAttachment> images = new ArrayList<ARequestAttachment>();
	private ArrayList<ARequestAttachment> videos = new ArrayList<ARequestAttachment>();
	private ArrayList<ARequestAttachment> audios = new ArrayList<ARequestAttachment>();
	private ListView attachmentList;
	/**
	 * Positions in allAttachments where each group begins, set by rebuildAttachmentList.
	 */
	private int imageStart, videoStart, audioStart;
	private boolean hasPendingChanges = false;
	/**
	 * Receives every media change and supplies the initial media; it is called without a null
	 * check in initViews, onDestroyView and the media handlers.
	 */
	private AttachmentListener host;
	private PrefsStore prefsStore;
	private Context activityContext;
	private boolean changed = false;
	private TextView emptyView;
	/**
	 * Guards initViews so the lists are pulled from the host only once per view; onDestroyView
	 * clears it so a recreated view reloads.
	 */
	private boolean loaded = false;
	private boolean refreshing = false;
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		// Finds the host by its class-name tag in the activity's fragment manager; if it is not
		// there, host is left unset.
		RequestDetailsFragment2 questFragment = (RequestDetailsFragment2) getActivity().getSupportFragmentManager()
				.findFragmentByTag(RequestDetailsFragment2.class.getSimpleName());
		
		if (questFragment!=null)
			host = questFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initViews, because prefsStore and activityContext are set here and used
		// when the views are built.
		loadRequestId();
		activityContext=getActivity();
		prefsStore = new PrefsStore(activityContext);
		 
	}
	   

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with no parent, so the container's layout params are not applied.
		View view = View.inflate(getActivity(), R.layout.media_frag, null);
		setHasOptionsMenu(true);
		initViews(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pushes the final flattened list back to the host before the view goes away, so changes
		// made here survive leaving the tab.
		host.onRequestAttachmentsSet(allAttachments);
		loaded = false;
	}

	private void loadRequestId(){
		try {
			// A missing arguments bundle throws inside the try and leaves requestId unchanged; a
			// missing key yields 0.
			requestId = getArguments().getLong("Request_id", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	private void initViews(View view){
		attachmentList = (ListView) view.findViewById(R.id.attach_listview);
		attachmentList.setOnItemClickListener(this);
		// Long-press deletion is wired only for editable requests, so read-only users cannot reach
		// confirmDelete.
		if (!prefsStore.isRequestReadOnly())
			attachmentList.setOnItemLongClickListener(this);
		emptyView = (TextView) view.findViewById(R.id.empty_txvw);
		
		if (!loaded) {
			loaded = true;
			// The host's lists are copied, so later adds and removals here do not touch the host's
			// lists until onMediaSelected hands them back.
			RequestMediaEntity mediaEntity = host.getMedia();
			
			images = new ArrayList<ARequestAttachment>(mediaEntity.getImages());
			videos = new ArrayList<ARequestAttachment>(mediaEntity.getVideos());
			audios = new ArrayList<ARequestAttachment>(mediaEntity.getAudios());
			
			
			// Only one of the two views is made visible here; refreshView later sets both
			// consistently.
			if (images.isEmpty() && audios.isEmpty() && videos.isEmpty()) {
				emptyView.setVisibility(View.VISIBLE);
			}else{
				attachmentList.setVisibility(View.VISIBLE);
			}
			
			// Runs before the adapter exists; this is safe because refreshView only touches the
			// adapter when the list is non-empty, and an empty rebuild is the only case that calls
			// it.
			rebuildAttachmentList();
			adapter = new RequestAttachmentAdapter(activityContext);
			adapter.setAttachments(allAttachments);
			attachmentList.setAdapter(adapter);
		}
	}
	
	
	/**
	 * Rebuilds allAttachments from scratch and flags the first entry of each non-empty group with
	 * start index 1. Example: 2 images, 3 videos, 1 audio gives imageStart 0, videoStart 2,
	 * audioStart 5 and six entries.
	 */
	private void rebuildAttachmentList(){
		allAttachments.clear();
		int nImages=0, nVideos=0, nAudios=0;
		
		if (images.size()>0){
			imageStart = 0;
			for (int i=0; i<images.size(); i++){
				allAttachments.add(images.get(i));
				nImages++;
			}
			// New attachments are created with start index 0, so only these group heads carry 1.
			allAttachments.get(imageStart).setStartIndex(1);
		}
		
		if (videos.size()>0){
			// imageStart is only ever 0, so this equals the image count; with no images the videos
			// start at 0.
			videoStart = imageStart +nImages ;
			for (int i=0; i<videos.size(); i++){
				allAttachments.add(videos.get(i));
				nVideos++;
			}
			allAttachments.get(videoStart).setStartIndex(1);
		} else {
			// Lets the audio offset below start from 0 when there are no videos.
			videoStart = 0;
		}
		
		if (audios.size()>0){
			// without videos the audios follow the images directly
			audioStart = videoStart + (nVideos > 0 ? nVideos : nImages);
			for (int i=0; i<audios.size(); i++){
				allAttachments.add(audios.get(i));
				nAudios++;
			}
			allAttachments.get(audioStart).setStartIndex(1);
		}
		
		
		// The host is told about every rebuild, including the one made when the view is first
		// built.
		host.onRequestAttachmentsSet(allAttachments);
		
		// With entries present the callers refresh themselves; this covers the empty case so the
		// empty text shows after the last delete.
		if (allAttachments.size()==0){
			refreshView();
		}
	}


	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.media_menu, menu);
		
		
		// A capture action is hidden if its permission value is 0, the request is read-only, or,
		// for image and video, the device has no camera.
		if (prefsStore.getImagePermission() == 0 || !prefsStore.hasCamera() || prefsStore.isRequestReadOnly())
			menu.findItem(R.id.image).setVisible(false);
		
		if (prefsStore.getVideoPermission() == 0 || !prefsStore.hasCamera() || prefsStore.isRequestReadOnly())
			menu.findItem(R.id.video).setVisible(false);
		
		if (prefsStore.getAudioPermission() == 0 || prefsStore.isRequestReadOnly())
			menu.findItem(R.id.audio).setVisible(false);
		
		if (prefsStore.isRequestReadOnly()){
			menu.findItem(R.id.save).setVisible(false);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The image and video items open choice dialogs and the audio item starts recording, all
		// inherited from MediaAttachFragment; their results come back through onActivityResult or
		// the onImageReady and onVideoReady callbacks.
		switch (item.getItemId()) {

		case R.id.image:

			showImageChoiceDialog(context);

			return true;

		case R.id.video:
			showVideoChoiceDialog(context);
			return true;

		case R.id.audio:

			recordAudio(context);
			return true;
			
		default:
			// Every other item, save included, is reported as handled without further action here.
			return true;
		}
	}
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// IMAGE
		if (requestCode == 11002 && resultCode == Activity.RESULT_OK) {
			try {
				// The camera writes to capturedFilePath set before launch; without it the result
				// is ignored.
				if (null != capturedFilePath) {
					File imgFile = new File(capturedFilePath);
					ARequestAttachment attach = new ARequestAttachment();
					attach.setName(imgFile.getName());
					attach.setPath(capturedFilePath);
					// A media id of "-1" marks an attachment created on the device rather than
					// loaded from the server.
					attach.setMediaId("-1");
					attach.setType("image");
					attach.setStartIndex(0);
					attach.setMediaServerName(imgFile.getName());
					
					images.add(attach);
					changed=true;
					
					// Set so a later initViews on this view does not overwrite the new item with
					// the host's older media.
					loaded=true;
					host.onVisibilityChanged(true);
					
					RequestMediaEntity mediaEntity = new RequestMediaEntity();
					mediaEntity.setAudios(audios);
					mediaEntity.setImages(images);
					mediaEntity.setVideos(videos);
					
					// The host must receive the updated lists before the rebuild, since
					// rebuildAttachmentList also calls back into the host with the flattened list.
					host.onMediaSelected(mediaEntity);
					
					rebuildAttachmentList();
					refreshView();
					
					
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// VIDEO
		if (requestCode == 11003 && resultCode == Activity.RESULT_OK) {
			try {
					// The video is added only from the task's success callback. A null path is
					// dropped, and an error adds nothing but its message.
					VideoUploadTask task = new VideoUploadTask(activityContext, data.getData(), new ResultCallback() {
					    @Override
					    public void onSuccess(final String path, String extra) {
							if (path == null) return;
					        File videoFile = new File(path);
					        ARequestAttachment attach = new ARequestAttachment();
							attach.setName(videoFile.getName());
							attach.setType("video");
							attach.setPath(path);
							attach.setStartIndex(0);
							attach.setMediaId("-1");
							attach.setMediaServerName(videoFile.getName());

							videos.add(attach);
							changed = true;

							loaded = true;
							host.onVisibilityChanged(true);

							RequestMediaEntity mediaEntity = new RequestMediaEntity();
							mediaEntity.setAudios(audios);
							mediaEntity.setImages(images);
							mediaEntity.setVideos(videos);

							host.onMediaSelected(mediaEntity);

							rebuildAttachmentList();
							refreshView();
					    }
						@Override
						public void onError(Exception e) {
							if (isAdded() && e instanceof VideoUploadTask.UploadException)
								Toast.makeText(getActivity(), ((VideoUploadTask.UploadException) e)
										.getErrorMessage(), Toast.LENGTH_SHORT).show();
						}
					});
					// Runs asynchronously; the result reaches this fragment only through the
					// callback, possibly after it is detached, and refreshView then does nothing.
					task.execute();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// AUDIO
		if (requestCode == 11004 && resultCode == 1000) {
			if (null != capturedFilePath) {
				File audioFile = new File(capturedFilePath);
				ARequestAttachment attach = new ARequestAttachment();
				attach.setName(audioFile.getName());
				attach.setMediaId("-1");
				attach.setPath(capturedFilePath);
				attach.setType("audio");
				attach.setStartIndex(0);
				attach.setMediaServerName(audioFile.getName());
				
				audios.add(attach);
				
				changed = true;
				loaded = true;
				host.onVisibilityChanged(true);
				
				
				RequestMediaEntity mediaEntity = new RequestMediaEntity();
				mediaEntity.setAudios(audios);
				mediaEntity.setImages(images);
				mediaEntity.setVideos(videos);
				
				host.onMediaSelected(mediaEntity);
				
				rebuildAttachmentList();
				refreshView();
				
			}
		}
	}
	
	
	@Override
	protected void onImageReady(String path, String mediaName) {
		// Unlike the camera path, the server name comes from the caller's mediaName rather than
		// the file name.
		File imgFile = new File(path);
		ARequestAttachment attach = new ARequestAttachment();
		attach.setName(imgFile.getName());
		attach.setPath(path);
		attach.setMediaId("-1");
		attach.setType("image");
		attach.setStartIndex(0);
		attach.setMediaServerName(mediaName);

		images.add(attach);
		changed = true;

		loaded = true;
		host.onVisibilityChanged(true);

		RequestMediaEntity mediaEntity = new RequestMediaEntity();
		mediaEntity.setAudios(audios);
		mediaEntity.setImages(images);
		mediaEntity.setVideos(videos);

		host.onMediaSelected(mediaEntity);

		rebuildAttachmentList();
		refreshView();
	}
	
	
	@Override
	protected void onVideoReady(final String path, String mediaName) {
		// A null path means no usable video, so nothing is added or reported.
		if(path==null) 
			return;
		
		File videoFile = new File(path);
        ARequestAttachment attach = new ARequestAttachment();
		attach.setName(videoFile.getName());
		attach.setType("video");
		attach.setPath(path);
		attach.setStartIndex(0);
		attach.setMediaId("-1");
		attach.setMediaServerName(mediaName);

		videos.add(attach);
		changed = true;

		loaded = true;
		host.onVisibilityChanged(true);

		RequestMediaEntity mediaEntity = new RequestMediaEntity();
		mediaEntity.setAudios(audios);
		mediaEntity.setImages(images);
		mediaEntity.setVideos(videos);

		host.onMediaSelected(mediaEntity);

		rebuildAttachmentList();
		refreshView();
				
	}

	
	

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		// Action 1000 is the only action confirmDelete acts on, and the position is carried into
		// the dialog callback.
		confirmDelete(getString(R.string.label_delete_attachment),
				getString(R.string.msg_are_you_sure_to_delete_attachment), 1000, position);
		
			return true;
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		
		// The three type checks are independent ifs, so an item whose type matches none of them is
		// ignored.
		if (allAttachments.get(position).getType().equalsIgnoreCase("image")){
			openImage(allAttachments.get(position));
		}
		
		if (allAttachments.get(position).getType().equalsIgnoreCase("audio")){
			// Server URL is the fixed host plus the url_server string, the stadium id and the
			// attachment name under RequestTracker/Audio.
			final String audioUrl = "https://api.server.example" + getResources().getString(R.string.url_server) + (prefsStore.getStadiumId())
					 + "/RequestTracker/Audio/" + allAttachments.get(position).getName();

			final File file = new File(allAttachments.get(position).getPath());
			
			// A local copy is played with openMedia mode 2; the remote URL below uses mode 1.
			if (file.exists())
				MediaUtils.openMedia(getActivity(), 2, allAttachments.get(position).getPath());
			else{
				
				if (AppUtils.isNetworkConnected(getActivity())){
					// The existence check is asynchronous; the tapped position is read again in
					// the callback, so it relies on the list not having changed meanwhile.
					new RemoteFileChecker(getActivity(), (audioUrl), new RemoteFileChecker.FileCheckCallback() {
						@Override
						public void onResult(boolean exists) {
							if(exists){
								 MediaUtils.openMedia(getActivity(), 1, audioUrl);
							} else {
								AppUtils.postItem(getActivity(), getString(R.string.error_label_file_not_found),
										allAttachments.get(position).getName()
										+ getString(R.string.error_label_not_found_at_server));
							}
						}
						}).execute(); 
				}else{
					AppUtils.postItem(getActivity(), getString(R.string.error_label_no_connection),
							getString(R.string.error_label_internet_connection_not_found));
				}
			}
		}
		
		if (allAttachments.get(position).getType().equalsIgnoreCase("video")){
			// Same URL scheme as audio, under RequestTracker/Video; remote videos open through
			// openVideoInBackground.
			final String videoUrl = "https://api.server.example" + getResources().getString(R.string.url_server) + prefsStore.getStadiumId()
			 + "/RequestTracker/Video/" +   allAttachments.get(position).getName();
			final File file = new File(allAttachments.get(position).getPath());
			if (file.exists())
				MediaUtils.openVideo(getActivity(), allAttachments.get(position).getPath());
			else{
				if (AppUtils.isNetworkConnected(getActivity())){
					
					new RemoteFileChecker(getActivity(), (videoUrl), new RemoteFileChecker.FileCheckCallback() {
						@Override
						public void onResult(boolean exists) {
							if(exists){
								MediaUtils.openVideoInBackground(getActivity(), videoUrl);
							} else {
								AppUtils.postItem(getActivity(), getString(R.string.error_label_file_not_found),
										allAttachments.get(position).getName()
										+ getString(R.string.error_label_not_found_at_server));
							}
						}
					}).execute();
				}else{
					AppUtils.postItem(getActivity(), getString(R.string.error_label_no_connection),
							getString(R.string.error_label_internet_connection_not_found));
				}
			}
		}
		
	}
	
	
	private void refreshView(){
		// Skipped when detached, so background callbacks cannot touch views of a fragment that is
		// gone.
		if (isAdded()){
			if (allAttachments.size()>0){
				attachmentList.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				// Re-passes the list so the adapter sees it even though allAttachments is the same
				// instance it already holds.
				adapter.setAttachments(allAttachments);
				adapter.notifyDataSetChanged();
			}else{
				attachmentList.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void openImage(final ARequestAttachment attach){
		try {
			
			String imgPath = attach.getPath();
			
			final File file = new File(imgPath);
			
			// A local file is previewed directly with method 2; otherwise the server copy is
			// checked and offered for download.
			if (file.exists()){
				showPreview(imgPath, null, 2);
			}else{
				if (AppUtils.isNetworkConnected(getActivity())){
					
					final String imgUrl = "https://api.server.example" + activityContext.getResources().getString(R.string.url_server) + prefsStore.getStadiumId()
							+ "/RequestTracker/Image/" + attach.getName();
					
					new RemoteFileChecker(getActivity(), (imgUrl), new RemoteFileChecker.FileCheckCallback() {
						@Override
						public void onResult(boolean exists) {
							if(exists){
								try {
									// Only reached after the server confirmed the file, so
									// downloadImage builds the same URL again.
									downloadImage(attach);
								}catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								AppUtils.postItem(getActivity(), getString(R.string.error_label_file_not_found),
										attach.getName() + getString(R.string.error_label_not_found_at_server));
							}
						}}).execute();
					 
					
				}else{
					AppUtils.postItem(getActivity(), getString(R.string.error_label_no_connection),
							getString(R.string.error_label_internet_connection_not_found));
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}
	
	
	private void downloadImage(final ARequestAttachment attach)throws MalformedURLException{
		final String imgUrl = "https://api.server.example" + this.activityContext.getResources().getString(R.string.url_server) + prefsStore.getStadiumId()
				+ "/RequestTracker/Image/" + attach.getName();
		
		// A malformed URL throws here before any dialog appears and is caught in the checker
		// callback.
		final URL url = new URL(imgUrl);
		
 // The two buttons lead to different FileDownloader modes: the positive path passes true and needs
 // mounted external storage, the negative path passes false and previews from onDownloaded.
 new ConfirmDialog2(getActivity(),
				getString(R.string.label_btn_download), getString(R.string.label_btn_preview),
				getString(R.string.msg_download_or_preview), 0, new ConfirmDialog2.ConfirmListener() {
					
					@Override
					public void onPositive() {
						 

						// Download and show
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
							// if external storage is available
							
							// start the task that downloads the image.
							new FileDownloader(getActivity(),url,attach.getName(),
									true,
									new FileDownloader.DownloadCallback() {

										@Override
										public void onDownloaded(String path) {

											// do nothing.

										}

										@Override
										public void onPreviewReady(String path) {

											// Preview the downloaded image.
											showPreview(path, null, 2);

											// After a stored download the lists are re-read from
											// the host, replacing any local edits not yet sent to
											// it.
											reloadAttachments();
										}

										@Override
										public void onFailed() {
											AppUtils.postItem(getActivity(), getResources().getString(R.string.app_name),
													getResources().getString(R.string.media_preview_failed));
										}
									}).execute();

						}
						else{
							AppUtils.postItem(getActivity(), getString(R.string.error_label_no_storage),
									getString(R.string.error_label_sd_card_not_found));
						}

					}

					@Override
					public void onNegative() {
						// download and preview.
						new FileDownloader(getActivity(),url,attach.getName(),
								false,
								new FileDownloader.DownloadCallback() {

									@Override
									public void onDownloaded(String path) {
										// Preview method 1 here versus 2 for local and stored
										// files.
										showPreview(path, null, 1);
									}

									@Override
									public void onPreviewReady(String path) {
										// do nothing
									}

									@Override
									public void onFailed() {
										AppUtils.postItem(getActivity(), getResources().getString(R.string.app_name),
												getResources().getString(R.string.media_preview_failed));
									}
								}).execute();

					}
				});
	}
	
	
	private void showPreview(String filePath, Bitmap btmap, int previewMethod){
		// The bitmap argument is not passed on; ImageOpener works from the path alone and cleanup
		// runs when it finishes.
		new ImageOpener(getActivity(), filePath, previewMethod, new ImageOpener.FinishListener() {

			@Override
			public void onFinished() {
				CleanupHelper.cleanup();
			}
		});
		
	}
	
    @Override
    public void onDestroy() {
         super.onDestroy();
         // Runs the same cleanup as the preview listener, in case a preview is still open when the
         // fragment is destroyed.
         CleanupHelper.cleanup();
    }

	
	

	private void confirmDelete(String title, String message, final int action,	final int position){
		
		new ConfirmDialog2(getActivity(),
				getString(R.string.delete), getString(R.string.cancel_btn),
				message, action, new ConfirmDialog2.ConfirmListener() {

					@Override
					public void onPositive() {
						// Marks the fragment changed before removal so the flag holds even though
						// the dialog is asynchronous.
						if (action== 1000){
							changed=true;
							
							removeAttachment(position);
						}
									}

					@Override
					public void onNegative() {
						// do nothing.
					}
				});
	}
	
	
	private void removeAttachment(int position){
		// delete the attachment
				host.onMessageShown(allAttachments.get(position).getMediaId());
				markAttachmentDeleted(allAttachments.get(position).getMediaId());
				
				// Maps the flat position back to a typed index using the image, video, audio
				// order. Example with 2 images and 3 videos: position 4 removes videos index 2,
				// position 5 removes audios index 0.
				if (allAttachments.get(position).getType().equalsIgnoreCase("audio"))
					audios.remove(position - (videos.size()+images.size()));
				else if (allAttachments.get(position).getType().equalsIgnoreCase("image"))
					images.remove(position);
				else if (allAttachments.get(position).getType().equalsIgnoreCase("video"))
					videos.remove(position - images.size());
				
				
				RequestMediaEntity mediaEntity = new RequestMediaEntity();
				mediaEntity.setAudios(audios);
				mediaEntity.setImages(images);
				mediaEntity.setVideos(videos);
				host.onMediaSelected(mediaEntity);
				

				rebuildAttachmentList();
				refreshView();
				
	}
	
	
	/**
	 * Soft-deletes by media id: the row stays and is flagged, so local attachments with id "-1"
	 * match only a row with that id.
	 */
	private void markAttachmentDeleted(String attachmentId){
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		try {
			ContentValues vals = new ContentValues();
			vals.put("is_deleted", "1");
			vals.put("is_updated", "0");
			// Flags are stored as the strings "1" and "0"; no rows matching is not treated as an
			// error.
			db.update("request_media", vals, "_id=?", new String[] { attachmentId });
			host.onVisibilityChanged(true);

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Paired with openDatabase above and run even when the update throws, so the manager's
			// open count stays balanced.
			DatabaseManager.getInstance().closeDatabase();
		}
			
	}
	
	
	/**
	 * Re-reads the host's media into the existing list instances, so the adapter keeps the same
	 * allAttachments reference.
	 */
	private void reloadAttachments(){
		try {
			allAttachments.clear();
			images.clear();
			videos.clear();
			audios.clear();
			RequestMediaEntity mediaEntity = host.getMedia();

			images.addAll(mediaEntity.getImages());
			videos.addAll(mediaEntity.getVideos());
			audios.addAll(mediaEntity.getAudios());

			// Sets one view visible before the rebuild; refreshView then fixes both views unless
			// the fragment is detached.
			if (images.isEmpty() && audios.isEmpty() && videos.isEmpty())
				emptyView.setVisibility(View.VISIBLE);
			else
				attachmentList.setVisibility(View.VISIBLE);

			rebuildAttachmentList();
			refreshView();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
