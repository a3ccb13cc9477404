package com.zenrano.advancededitor;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zenrano.imsapp.R;

/**
 * Notes (narrative) editor that the incident, task and request screens add as a child fragment.
 * It keeps the note text itself, so the text can be set and read before and after its view
 * exists, and tells a NoteChangeListener whenever the user changes it. The screens call the
 * getters and setters under different names; they all read or write the same text.
 */
public class AdvancedEditorFragment extends Fragment {

	/** Told about every change the user makes to the note text. */
	public interface NoteChangeListener {
		default void onNoteChanged(String notes) {
		}

		default void onTextChanged(String html) {
		}

		default void onNoteUpdated(String notes) {
		}
	}

	private static final String ARG_READ_ONLY = "read_only";

	private String content = "";
	private boolean editable = true;
	private int mode;
	private boolean settingText;
	private EditText editText;
	private NoteChangeListener noteChangeListener;

	public static AdvancedEditorFragment newInstance(boolean readOnly) {
		AdvancedEditorFragment fragment = new AdvancedEditorFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_READ_ONLY, readOnly);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null && getArguments().getBoolean(ARG_READ_ONLY)) {
			editable = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		editText = (EditText) inflater.inflate(R.layout.advanced_editor, container, false);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (settingText) {
					return;
				}
				content = s.toString();
				notifyChanged();
			}
		});
		showContent();
		return editText;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		editText = null;
	}

	public void setNoteChangeListener(NoteChangeListener listener) {
		noteChangeListener = listener;
	}

	private void notifyChanged() {
		if (noteChangeListener != null) {
			noteChangeListener.onNoteChanged(content);
			noteChangeListener.onTextChanged(content);
			noteChangeListener.onNoteUpdated(content);
		}
	}

	private void showContent() {
		if (editText == null) {
			return;
		}
		settingText = true;
		editText.setText(content);
		settingText = false;
		editText.setEnabled(editable && mode != 1);
	}

	public String getContent() {
		return content;
	}

	public void setContent(String text) {
		content = text == null ? "" : text;
		showContent();
	}

	public String getNotes() {
		return getContent();
	}

	public void setNotes(String text) {
		setContent(text);
	}

	public String getNotesText() {
		return getContent();
	}

	public void setNotesText(String text) {
		setContent(text);
	}

	public String getNoteText() {
		return getContent();
	}

	public void setText(String text) {
		setContent(text);
	}

	public void clear() {
		setContent("");
	}

	/** Shows the kept text again, e.g. after the host replaced it while the view was gone. */
	public void refresh() {
		showContent();
	}

	public void loadEditor() {
		showContent();
	}

	public void disableEditing() {
		editable = false;
		showContent();
	}

	/** 1 = read only. */
	public void setMode(int mode) {
		this.mode = mode;
		showContent();
	}

	/** Puts the keyboard away when the editor's tab is left. */
	public void hide() {
		if (editText != null && getActivity() != null) {
			editText.clearFocus();
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}
}
