/*
 * Shows and edits the notes text of one request in a child AdvancedEditorFragment. The flow is
 * onAttach, which links to the RequestDetailsFragment2 listener, then onCreate, which reads the
 * request id, loads the notes from SQLite and loads the ADD_DETAIL field settings. onViewCreated
 * then adds the editor, and the first onResume loads it with the text. Editing and the save menu
 * item are both turned off when ADD_DETAIL_NOTES is missing or not shown on device, or when the
 * request is read-only. Edited text that differs from the stored notes is forwarded to the
 * listener.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zenrano.advancededitor.AdvancedEditorFragment;
import com.zenrano.callback.AttachmentListener;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.ARequestTrackerFieldSettingsEntity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.models.RequestFieldSettings;
import com.zenrano.prefs.PrefsStore;

import java.util.HashMap;

public class NotesFragment2 extends BaseFragment {

	private PrefsStore fieldAccessHelper;
	private long requestId;
	private String savedNotes;
	private String notes;
	private boolean editorLoaded = false;
	private AdvancedEditorFragment notesEditor;
	AttachmentListener replyListener;
	private HashMap<String, ARequestTrackerFieldSettingsEntity> fieldSettings;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		context = activity;
		fieldAccessHelper = new PrefsStore(context);
		/* get info from activity */
		RequestDetailsFragment2 requestDetailsFragment = (RequestDetailsFragment2) getActivity().getSupportFragmentManager().findFragmentByTag(RequestDetailsFragment2.class.getSimpleName());
		if (requestDetailsFragment != null) {
			replyListener = requestDetailsFragment;
		}

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		readRequestId();
		loadNotes();
		loadFieldSettings();
	}
	
	private void loadFieldSettings(){
		RequestFieldSettings rfs = new RequestFieldSettings("ADD_DETAIL");
		fieldSettings = rfs.getFieldSettings();
		
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View v = View.inflate(getActivity(), R.layout.notes_frag, null);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initNotesEditor();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The flag limits loading to the first resume, so returning to the fragment does not reset
		// the editor or overwrite text being edited.
		if (!editorLoaded) {
			notesEditor.loadEditor();
			// When the ADD_DETAIL_NOTES setting is missing, or its show_on_device value is false,
			// the editor is loaded but locked.
			if(!fieldSettings.containsKey("ADD_DETAIL_NOTES") || !fieldSettings.get("ADD_DETAIL_NOTES").getShow_on_device()){
				notesEditor.disableEditing();
			}
			// A read-only request both locks the editor and switches it to mode 1, whatever the
			// field setting says.
			if(fieldAccessHelper.isRequestReadOnly()){
				notesEditor.disableEditing();
				notesEditor.setMode(1);
			}
			notesEditor.setText(notes);
			editorLoaded = true;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// hideEditor swallows any exception, which also covers the case where this runs before
		// onViewCreated has created notesEditor.
		if (!isVisibleToUser) {
			hideEditor();
		}
	}

	private void initNotesEditor() {
		try {
			notesEditor = AdvancedEditorFragment.newInstance(false);
			getChildFragmentManager().beginTransaction().add(R.id.advanced_editor_frag_notes, notesEditor).commit();
			notesEditor.setNoteChangeListener(new AdvancedEditorFragment.NoteChangeListener() {

				@Override
				public void onNoteChanged(final String notes) {
					// The comparison is always made against the notes loaded from the database,
					// because savedNotes is never updated here. For example, with saved text "Door
					// open", an edit to "door open" is not forwarded, while "Door closed" is.
					if (savedNotes != null && !savedNotes.equalsIgnoreCase(notes)) {
						replyListener.onLoadingChanged(true);
						replyListener.onUrlSet(notes);
					}
				}
			});
		} catch (final Exception ex) {

			ex.printStackTrace();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_note_save, menu);
		MenuItem pushNotification = menu.findItem(R.id.save);
		if(!fieldSettings.containsKey("ADD_DETAIL_NOTES") || !fieldSettings.get("ADD_DETAIL_NOTES").getShow_on_device()){
			pushNotification.setVisible(false);
		}
		if(fieldAccessHelper.isRequestReadOnly()){
			pushNotification.setVisible(false);
		}
	}

	private void readRequestId() {
		try {
			// A missing key gives 0; null arguments throw, the exception is printed, and requestId
			// stays 0.
			requestId = getArguments().getLong("Request_id", 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadNotes() {

		final SQLiteDatabase dataBase = DatabaseManager.getInstance().openDatabase();

		try {
			final String qry = "select notes from request where _id = " + requestId;
			final Cursor cursor = dataBase.rawQuery(qry, null);

			// When no row matches, savedNotes and notes stay null, and onResume passes null to the
			// editor.
			cursor.moveToFirst();

			if (cursor.getCount() > 0) {

				savedNotes = cursor.getString(cursor.getColumnIndex("notes"));

				notes = savedNotes;
			}
			cursor.close();

		} catch (final Exception ex) {

			ex.printStackTrace();
		} finally {

			// Each openDatabase here is paired with this closeDatabase, whether the query succeeds
			// or not.
			DatabaseManager.getInstance().closeDatabase();
		}

	}

	private void hideEditor() {
		try {
			notesEditor.hide();
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CleanupHelper.cleanup();
	}
}
