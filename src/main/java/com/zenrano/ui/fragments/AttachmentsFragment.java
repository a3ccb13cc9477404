/*
 * Shows the attachments of one incident as a list and lets the user add photos, videos and audio
 * recordings, open them, and delete them. The list comes from the IncidentDetailsFragment found by
 * tag, and refreshList hands every change back to it while this fragment is attached. New media
 * arrive either through onActivityResult request codes or through the inherited
 * onImageReady/onVideoReady hooks. Each path builds an AttachmentEntity with id "-1" and appends
 * it to the list. Taps and long presses go to AttachmentHandler, which reports back through
 * onPreviewed and onDeleteRequested.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

import com.zenrano.adapters.PlainAttachmentAdapter;
import com.zenrano.callback.AttachmentListener;
import com.zenrano.callbacks.ResultCallback;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AttachmentHandler;
import com.zenrano.util.IncidentHelper;
import com.zenrano.util.VideoUploadTask;

import java.util.ArrayList;

public class AttachmentsFragment extends MediaAttachFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, AttachmentHandler.AttachmentListener {

	private TextView emptyView;
	private ListView attachListView;
	private String incidentNumber;
	private PrefsStore prefsStore;
	private String incidentTitle;
	private AttachmentHandler mediaLauncher;
	private boolean changed = false;
	/**
	 * Makes setupViews take the list from the store only once per view; onDestroyView resets it,
	 * and every add path sets it.
	 */
	private boolean listLoaded = false;
	private long incidentId;
	/**
	 * The IncidentDetailsFragment that owns the incident's attachment list; it stays null when no
	 * fragment with that tag is in the activity.
	 */
	private AttachmentListener attachmentStore;
	private Context activityContext;
	/**
	 * Working copy of the list; the add and delete paths replace it with what the AttachmentEntity
	 * helpers return rather than editing it in place.
	 */
	private ArrayList<AttachmentEntity> attachments = new ArrayList<>();
	private PlainAttachmentAdapter adapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The lookup uses the class's simple name as the tag, so it matches only when the details
		// fragment was added under that tag.
		IncidentDetailsFragment f = (IncidentDetailsFragment) getActivity().getSupportFragmentManager()
				.findFragmentByTag(IncidentDetailsFragment.class.getSimpleName());
		if (f != null)
			attachmentStore = f;
		// Arguments are read here and again in onCreate; both calls read the same bundle, so the
		// second only repeats the first.
		loadArguments();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = getActivity();
		mediaLauncher = new AttachmentHandler(activityContext);
		mediaLauncher.setListener(this);
		loadArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.media_frag, container, false);
		prefsStore = new PrefsStore(getActivity());
		setHasOptionsMenu(true);
		setupViews(view);
		return view;
	}

	private void setupViews(View view) {
		attachListView = (ListView) view.findViewById(R.id.attach_listview);
		attachListView.setOnItemClickListener(this);
		attachListView.setOnItemLongClickListener(this);
		emptyView = (TextView) view.findViewById(R.id.empty_txvw);
		if (!listLoaded) {
			listLoaded = true;
			// The list comes from the store, so a tab whose view is rebuilt shows what the store
			// last received through onAttachmentsLoaded.
			attachments = attachmentStore.getAttachments();
			adapter = new PlainAttachmentAdapter(getActivity().getBaseContext());
			attachListView.setAdapter(adapter);
			refreshList();
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.media_menu, menu);
		// Each media type is offered only when its setting equals "1", ignoring case; photo and
		// video also require prefsStore.hasCamera().
		if (!settings.getAudioAllowed().equalsIgnoreCase("1")) {
			MenuItem audioItem = menu.findItem(R.id.audio);
			audioItem.setVisible(false);
		}
		if (!settings.getPhotoAllowed().equalsIgnoreCase("1") || !prefsStore.hasCamera()) {
			MenuItem photoItem = menu.findItem(R.id.image);
			photoItem.setVisible(false);
		}
		if (!settings.getVideoAllowed().equalsIgnoreCase("1") || !prefsStore.hasCamera()) {
			MenuItem videoItem = menu.findItem(R.id.video);
			videoItem.setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.audio:
			// context is an inherited field set when the fragment is attached.
			recordAudio(context);
			break;
		case R.id.image:
			showImageChoiceDialog(context);
			break;
		case R.id.video:
			showVideoChoiceDialog(context);
			break;
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Types are matched ignoring case, and a type other than image, audio or video does
		// nothing on tap.
		if (attachments.get(position).getType().equalsIgnoreCase("image"))
			mediaLauncher.openAttachment(attachments.get(position));
		if (attachments.get(position).getType().equalsIgnoreCase("audio"))
			mediaLauncher.playAudio(attachments.get(position));
		if (attachments.get(position).getType().equalsIgnoreCase("video"))
			mediaLauncher.playVideo(attachments.get(position));
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The final list is handed to the store before the view goes, and listLoaded is cleared so
		// the next view reloads from the store.
		attachmentStore.onAttachmentsLoaded(attachments);
		listLoaded = false;
		CleanupHelper.cleanup();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The long press is always consumed; a confirmed delete comes back through
		// onDeleteRequested.
		mediaLauncher.confirmDelete(attachments.get(position), 1000);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Computed once for all three branches: when incidentTitle (the server id from
		// loadArguments) is empty, new attachments get the value 1, otherwise 0.
		boolean needsReview = TextUtils.isEmpty(incidentTitle);
		// Photo capture: the file path is the inherited capturedFilePath set before the camera was
		// launched, and the result intent is not read.
		if (requestCode == 11002) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					// Setting listLoaded keeps a later setupViews from replacing the list that now
					// holds the new item.
					listLoaded = true;
					changed = true;
					attachmentStore.onVisibilityChanged(true);
					if (capturedFilePath != null) {
						String date = capturedFilePath;
						String rID = this.incidentNumber;
						String iID = incidentTitle;
						String id = Long.toString(incidentId);
						String deviceID = settings.getDeviceId(),
								deviceName = settings.getDeviceName();
						// The thumbnail argument is empty here; the same argument order is used by
						// every add path in this class.
						AttachmentEntity attachment = AttachmentEntity
								.getAttachment("-1", date, "image", rID, iID,
										id, "1", "1", needsReview ? 1 : 0, "",
										deviceID, deviceName);
						attachments = AttachmentEntity.addAttachmentToList(
								attachments, attachment);
						refreshList();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (requestCode == 11003) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					listLoaded = true;
					changed = true;
					attachmentStore.onVisibilityChanged(true);
					// Video pick: the URI from the result goes to VideoUploadTask, and the entity
					// is built only later in onSuccess, reading the incident fields as they stand
					// then.
					new VideoUploadTask(getActivity(), data.getData(),
							new ResultCallback() {

								@Override
								public void onSuccess(String path,
										String thumbnail) {
									// A null path adds nothing, although the store has already
									// been told of a change.
									if (path != null) {
										AttachmentEntity attachment = AttachmentEntity
												.getAttachment(
														"-1",
														path,
														"video",
														incidentNumber,
														incidentTitle,
														Long.toString(incidentId),
														"1",
														"1",
														needsReview ? 1 : 0,
														"",
														settings.getDeviceId(),
														settings.getDeviceName());
										attachments = AttachmentEntity
												.addAttachmentToList(attachments,
														attachment);
										refreshList();
									}
								}

								// A failed video task adds nothing; its message is shown while the fragment is attached.
								@Override
								public void onError(Exception exception) {
									if (exception != null)
										exception.printStackTrace();
									if (isAdded() && exception instanceof VideoUploadTask.UploadException)
										Toast.makeText(getActivity(), ((VideoUploadTask.UploadException) exception)
												.getErrorMessage(), Toast.LENGTH_SHORT).show();
								}
							}).execute();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		if (requestCode == 11004) {
			// Audio recording reports success with result code 1000 rather than RESULT_OK.
			if (resultCode == 1000) {
				listLoaded = true;
				changed = true;
				attachmentStore.onVisibilityChanged(true);
				if (capturedFilePath != null) {
					AttachmentEntity attachment = AttachmentEntity.getAttachment("-1", capturedFilePath, "audio",
							incidentNumber, incidentTitle, Long.toString(incidentId), "1", "1", needsReview ? 1 : 0, "",
							settings.getDeviceId(), settings.getDeviceName());
					attachments = AttachmentEntity.addAttachmentToList(attachments, attachment);
					refreshList();
				}
			}
		}

	}

	/**
	 * Does nothing while the fragment is detached. Otherwise the store is always updated first,
	 * and an empty list swaps the ListView for the empty-text view without touching the adapter.
	 */
	private void refreshList() {
		if (isAdded()) {
			attachmentStore.onAttachmentsLoaded(attachments);
			if (!attachments.isEmpty()) {
				attachListView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
				adapter.setAttachments(attachments);
				adapter.notifyDataSetChanged();
			} else {
				attachListView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onPreviewed(AttachmentEntity attachment) {
		// The attachment must already be in the list, found by indexOf (equals); it replaces that
		// entry in place.
		attachments.set(attachments.indexOf(attachment), attachment);
		refreshList();
	}

	@Override
	public void onDeleteRequested(AttachmentEntity attachment) {
		changed = true;
		// The store is told the deleted media id, and the list becomes whatever
		// getRefreshedDataList returns for that attachment.
		attachmentStore.onMessageShown(attachment.getMediaId());
		attachmentStore.onVisibilityChanged(true);
		attachments = AttachmentEntity.getRefreshedDataList(attachments, attachment);
		refreshList();
	}

	/**
	 * Missing arguments raise an exception that is only printed, leaving incidentId at 0 and both
	 * strings unset.
	 */
	private void loadArguments() {
		try {
			Bundle args = getArguments();
			incidentId = args.getLong("incident_id", 0);
			setNetworkAvailable(args.getBoolean("incident_is_notification", false));
			// Both identifiers are derived from incidentId through IncidentHelper, so a change of
			// incident only requires a new "incident_id" argument.
			incidentNumber = IncidentHelper.getDeviceUniqueId(Long.toString(incidentId));
			incidentTitle = IncidentHelper.getIncidentServerId(incidentId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onImageReady(String path, String thumbnailPath) {
		listLoaded = true;
		changed = true;
		attachmentStore.onVisibilityChanged(true);
		if (path != null) {
			boolean needsReview = TextUtils.isEmpty(incidentTitle);
			AttachmentEntity attachment = AttachmentEntity.getAttachment("-1", path, "image", incidentNumber,
					incidentTitle, Long.toString(incidentId), "1", "1", needsReview ? 1 : 0, thumbnailPath,
					settings.getDeviceId(), settings.getDeviceName());
			attachments = AttachmentEntity.addAttachmentToList(attachments, attachment);
			refreshList();
		}
	}

	@Override
	protected void onVideoReady(String path, String thumbnailPath) {
		listLoaded = true;
		changed = true;
		attachmentStore.onVisibilityChanged(true);
		if (path != null) {
			boolean needsReview = TextUtils.isEmpty(incidentTitle);
			AttachmentEntity attachment = AttachmentEntity.getAttachment("-1", path, "video", incidentNumber,
					incidentTitle, Long.toString(incidentId), "1", "1", needsReview ? 1 : 0, thumbnailPath,
					settings.getDeviceId(), settings.getDeviceName());
			attachments = AttachmentEntity.addAttachmentToList(attachments, attachment);
			refreshList();
		}

	}
}
