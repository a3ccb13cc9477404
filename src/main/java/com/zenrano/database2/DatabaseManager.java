/*
 * Process-wide singleton that shares one writable SQLiteDatabase through a reference count.
 * initializeInstance must run before getInstance, and each openDatabase call must be paired with
 * closeDatabase. The first open takes the database from the helper. Later opens reuse it, and it
 * closes only when the count returns to zero.
 */
package com.zenrano.database2;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager {
	private static AtomicInteger openCount = new AtomicInteger();
	private static DatabaseHelper helper;
	private static DatabaseManager instance;
	private SQLiteDatabase database;

	/**
	 * initialize method
	 * 
	 * @param helper
	 */
	public static synchronized void initializeInstance(DatabaseHelper helper) {
		if (instance == null) {
			instance = new DatabaseManager();
			DatabaseManager.helper = helper;
		}
	}

	/**
	 * get instance of DatabaseManager
	 * 
	 * @return DatabaseManager
	 */
	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DatabaseManager.class.getSimpleName()
					+ " is not initialized, call initializeInstance(..) method first.");
		}
		return instance;
	}

	/**
	 * open database
	 * 
	 * @return SQLiteDatabase
	 */
	public synchronized SQLiteDatabase openDatabase() {
		// A negative count comes from more closes than opens; resetting it to zero lets the next
		// open fetch the database again.
		if (openCount.get() < 0) {
			openCount.set(0);
		}
		if (openCount.incrementAndGet() == 1) {
			database = helper.getWritableDatabase();
		}
		return database;
	}

	/**
	 * close database
	 */
	public synchronized void closeDatabase() {
		if (instance != null) {
			int pendingCount = openCount.decrementAndGet();
			if (pendingCount == 0) {
				database.close();
			}
		}
	}
}
