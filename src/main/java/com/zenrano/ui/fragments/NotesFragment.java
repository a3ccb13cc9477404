/*
 * Shows and edits the narrative notes of one incident. onCreate reads the incident id from the
 * arguments and loads notes_narrative for that row from the incidents table. The view hosts an
 * AdvancedEditorFragment, added as a child, which onResume fills once with the loaded text. Each
 * edit that differs from that text is passed to the IncidentDetailsFragment through
 * onLoadingChanged and onUrlSet. Hiding the page refreshes the editor.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrano.advancededitor.AdvancedEditorFragment;
import com.zenrano.callback.AttachmentListener;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;

public class NotesFragment extends BaseFragment {

	private String originalNotes;
	private String currentNotes;
	private AdvancedEditorFragment editor;
	private long incidentId;
	private boolean notesLoaded = false;
	/**
	 * The IncidentDetailsFragment found by tag; it receives edited notes and stays null if no such
	 * fragment exists.
	 */
	private AttachmentListener attachmentStore;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Replaces the inherited PrefsStore with one built on the activity context rather than the
		// application context.
		context = activity;
		settings = new PrefsStore(context);
		IncidentDetailsFragment f = ((IncidentDetailsFragment) getActivity().getSupportFragmentManager()
				.findFragmentByTag(IncidentDetailsFragment.class.getSimpleName()));
		if (f != null)
			attachmentStore = f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Must run before loadNotes, whose query needs incidentId; with no arguments the id stays
		// 0.
		loadArguments();
		loadNotes();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = View.inflate(getActivity(), R.layout.notes_frag, null);
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupEditor();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The editor is filled only once per instance, so returning to the page keeps unsaved
		// edits; a missing row leaves originalNotes null.
		if (!notesLoaded) {
			editor.clear();
			editor.setText(originalNotes);
			notesLoaded = true;
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Can be called before the view exists; refreshEditor skips a null editor and only prints
		// any exception.
		if (!isVisibleToUser) {
			refreshEditor();
		}

	}

	private void setupEditor() {
		editor = new AdvancedEditorFragment();
		// The child is added with an asynchronous commit, and the listener is set on the same
		// instance right after.
		getChildFragmentManager().beginTransaction().add(R.id.advanced_editor_frag_notes, editor).commit();
		editor.setNoteChangeListener(new AdvancedEditorFragment.NoteChangeListener() {
			@Override
			public void onTextChanged(String html) {
				try {
					// Edits are compared with the text as loaded, since currentNotes is not
					// updated here. Any exception, such as from a null store, drops the
					// change silently.
					if (currentNotes == null || !currentNotes.equalsIgnoreCase(html)) {
						attachmentStore.onLoadingChanged(true);
						attachmentStore.onUrlSet(html);
					}
				} catch (Exception e) {
				}
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_note_save, menu);
		menu.findItem(R.id.save);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		CleanupHelper.cleanup();
	}

	private void loadNotes() {
		Cursor notes = DatabaseManager.getInstance().openDatabase()
				.rawQuery("select notes_narrative from incidents where _id=" + incidentId, null);
		if (notes.moveToFirst()) {
			originalNotes = currentNotes = notes.getString(notes.getColumnIndex("notes_narrative"));
		}
		notes.close();
		// The cursor is closed before the shared database handle is released.
		DatabaseManager.getInstance().closeDatabase();
	}

	private void refreshEditor() {
		try {
			if (editor != null)
				editor.refresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadArguments() {
		try {
			Bundle args = getArguments();
			incidentId = args.getLong("incident_id", 0);
			setNetworkAvailable(args.getBoolean("incident_is_notification", false));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
