package com.zenrano.imsapp;

/**
 * App-wide singleton handed to the sync tasks.
 */
public class AppController {

	private static AppController instance;

	private AppController() {
	}

	public static synchronized AppController getInstance() {
		if (instance == null) {
			instance = new AppController();
		}
		return instance;
	}
}
