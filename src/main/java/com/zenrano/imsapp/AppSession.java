package com.zenrano.imsapp;

import java.util.ArrayList;

/**
 * In-memory state of the incident being edited: the ids of media removed from it, its notes
 * narrative, and whether its status was updated or it is being edited. Cleared when the edit
 * screen closes.
 */
public class AppSession {

	private static AppSession instance;

	public static ArrayList<String> deletedMediaIds = new ArrayList<String>();

	private static boolean editing;

	private String notesNarrative;

	private boolean statusUpdated;

	private AppSession() {
	}

	public static synchronized AppSession getInstance() {
		if (instance == null) {
			instance = new AppSession();
		}
		return instance;
	}

	public static void setEditing(boolean value) {
		editing = value;
	}

	public static void clearSession() {
		deletedMediaIds.clear();
		editing = false;
		getInstance().notesNarrative = null;
		getInstance().statusUpdated = false;
	}

	// The media ids recorded as removed in this session
	public ArrayList<String> getMediaIds() {
		return deletedMediaIds;
	}

	public void setNotesNarrative(String notesNarrative) {
		this.notesNarrative = notesNarrative;
	}

	public void setStatusUpdated(boolean statusUpdated) {
		this.statusUpdated = statusUpdated;
	}
}
