/*
 * Lets the user pick one response template from the local respond_template table and returns it to
 * the calling screen. onCreate first calls markPreviousSelections, which turns the
 * "RESPOND_TEMPLATE_KEY" extra into a SQL filter. It then calls setupViews, which loads the
 * matching rows into templates and shows them, or shows the empty text when none match. A tap
 * records the row in selectedTemplate and updates the selected flags. The save menu item returns
 * the template with RESULT_OK, and the back key returns result code 500.
 */
package com.zenrano.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrano.adapters.SingleChoiceAdapter;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.ARespondTemplate;
import com.zenrano.entity.Entity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;

import java.util.ArrayList;

public class ISSRespondTemplates extends BaseActivity implements AdapterView.OnItemClickListener {
	private TextView emptyView;
	private ListView listView;
	private SingleChoiceAdapter adapter;
	/**
	 * filterClause is a SQL condition appended verbatim to the WHERE clause in setupViews;
	 * templateKey is the raw extra it is derived from.
	 */
	private String filterClause, templateKey;
	/**
	 * Holds every row loaded by setupViews; onItemClick rewrites the selected flag on these
	 * entries.
	 */
	private ArrayList<Entity> templates = new ArrayList<Entity>();
	/**
	 * Stays null until a row is tapped; loadResolutions will not finish the screen while it is
	 * null.
	 */
	private ARespondTemplate selectedTemplate = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.respond_templates);
		setActionBarTitle(getString(R.string.act_title_select_template));
		listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		adapter = new SingleChoiceAdapter(this);
		emptyView = (TextView) findViewById(R.id.emptyTextView);
		// Must run before setupViews, because the query there concatenates filterClause.
		markPreviousSelections();
		setupViews();
		
	}

	private void markPreviousSelections() {
		try {
			templateKey = getIntent().getStringExtra("RESPOND_TEMPLATE_KEY");
			// Matching ignores case, so "incident" or "INCIDENT" both give show_in_incident=1. Any
			// other value leaves filterClause unset, and a missing extra throws inside the try and
			// is only printed.
			if (templateKey.equalsIgnoreCase("INCIDENT")) {
				filterClause = "show_in_incident=1";
			} else if (templateKey.equalsIgnoreCase("MESSAGE")) {
				filterClause = "show_in_message=1";
			} else if (templateKey.equalsIgnoreCase("REQUEST")) {
				filterClause = "show_in_request=1";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupViews() {
		// Opened through the shared manager and balanced by closeDatabase in the finally block.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = null;
		try {
			// Only rows with is_deleted=0 that also pass filterClause are read, ordered by content
			// ascending.
			cursor = db.rawQuery("select "
					+ "_id," + "_server_id," + "name," + "content,"
					+ "show_in_incident," + "show_in_request,"
					+ "show_in_message," + "is_deleted "
					+ " from respond_template where is_deleted=0 AND " + filterClause + " order by content ASC", null);
			cursor.moveToFirst();

			// The count guard is needed because the do-while body runs once before moveToNext is
			// tested; with zero rows the first read would fail.
			if (cursor.getCount() > 0) {
				do {

					ARespondTemplate item = new ARespondTemplate();

					// Numeric columns are read as strings and parsed. A null or non-numeric value
					// throws NumberFormatException, which the catch below only prints, so the
					// adapter never receives any rows.
					item.set_id(Integer.parseInt(cursor.getString(cursor
							.getColumnIndex("_id"))));
					item.set_server_id(Integer.parseInt(cursor.getString(cursor
							.getColumnIndex("_server_id"))));
					item.setName(cursor.getString(cursor
							.getColumnIndex("name")));
					item.setContent(cursor.getString(cursor
							.getColumnIndex("content")));
					item.setHasIncident(Integer.parseInt(cursor.getString(cursor
							.getColumnIndex("show_in_incident"))));
					item.setHasMessage(Integer.parseInt(cursor.getString(cursor
							.getColumnIndex("show_in_message"))));
					item.setHasRequest(Integer.parseInt(cursor.getString(cursor
							.getColumnIndex("show_in_request"))));

					item.setIsDeleted(Integer.parseInt(cursor.getString(cursor
							.getColumnIndex("is_deleted"))));
					// Every row starts unselected; only onItemClick sets the flag.
					item.setSelected(false);

					templates.add(item);
				} while (cursor.moveToNext());
				
				// The list is filled in one step after the whole cursor has been read.
				adapter.setItems(templates);
				listView.setAdapter(adapter);

			} else {
				// With no matching rows the list is hidden and emptyView is shown in its place.
				listView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
			// Closed here on the normal path; the isClosed check in finally prevents a second
			// close.
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block releases the cursor and the DatabaseManager handle even when reading fails.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			DatabaseManager.getInstance().closeDatabase();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.save_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch(id){
		case R.id.save:
			loadResolutions();
			break;
		case  android.R.id.home:
			finish();
			break;
		}
		// Returns false for every item, including the ones handled above.
		return false;
	}

	private void loadResolutions() {
		if(selectedTemplate!=null){
			Intent newIntent = new Intent();
			// The caller reads the chosen template under the "RESPOND_TEMPLATE" key; the screen
			// only finishes when a template is set.
			newIntent.putExtra("RESPOND_TEMPLATE", selectedTemplate);
			setResult(RESULT_OK, newIntent);
			finish();
		}else{
			Toast.makeText(this, getString(R.string.validation_please_select_respond_template), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Flags are matched by getKey with case ignored, not by position. Tapping one of three
		// rows with distinct keys leaves only that row selected, while rows sharing its key would
		// all be flagged.
		selectedTemplate = (ARespondTemplate) adapter.getItem(position);
		selectedTemplate.setSelected(true);
		for(int i=0;i<templates.size();i++){
			if(selectedTemplate.getKey().equalsIgnoreCase(templates.get(i).getKey())){
				templates.get(i).setSelected(true);
			}else{
				templates.get(i).setSelected(false);
			}
		}
		// Redraws the list so the changed flags are shown.
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
		// 500 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a back
		// press from a save. It is set before super, which finishes the activity.
		setResult(500);
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		CleanupHelper.cleanup();
	}

}
