/*
 * Hosts a FragIncidentTypeGrid in the contact-list container and hands it the extras from the
 * launching intent as its arguments. It also carries the admin dashboard options menu with three
 * items hidden, and sends each remaining action to the ConfirmDialogs singleton.
 */
package com.zenrano.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zenrano.ui.fragments.FragIncidentTypeGrid;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.helpers.ConfirmDialogs;
import com.zenrano.imsapp.R;

public class IncidentTypes extends BaseActivity {

	private Bundle arguments;

	private void markPreviousSelections() {
		try {
			// getExtras is null when the intent carries no extras; the fragment then gets null
			// arguments.
			arguments = getIntent().getExtras();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		markPreviousSelections();
		setContentView(R.layout.act_contact_list);
		FragIncidentTypeGrid fragIncidentTypeGrid = new FragIncidentTypeGrid();
		// Arguments are set before the transaction commits, so the fragment can read them when it
		// is created.
		fragIncidentTypeGrid.setArguments(arguments);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.flContainerContactList, fragIncidentTypeGrid).commit();
		setupViews();
	}

	private void setupViews() {
		// actionBar is inherited from BaseActivity; these two calls make the home icon act as up,
		// which onOptionsItemSelected handles with finish.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		setActionBarTitle(getString(R.string.act_title_incident_types));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_admin_dash_board, menu);
		// The shared dashboard menu is reused, and these three entries are hidden on this screen.
		menu.findItem(R.id.unsync_items).setVisible(false);
		menu.findItem(R.id.menu_autocorrection).setVisible(false);
		menu.findItem(R.id.menu_change_language).setVisible(false);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is about to show, so the check marks follow the current
		// preferences even after they change elsewhere.
		menu.findItem(R.id.menu_sound).setChecked(appPreferences.isSoundEnabled());
		menu.findItem(R.id.menu_vibration).setChecked(appPreferences.isVibrateEnabled());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_clear_messages:
			return ConfirmDialogs.getInstance().clearMessages(this);
		case R.id.menu_refresh_data_dashboard:
			return ConfirmDialogs.getInstance().refreshData(this);
		case R.id.menu_change_event:
			return ConfirmDialogs.getInstance().openRunningEvents(this);
		case R.id.menu_logout_admin_dashboard:
			return ConfirmDialogs.getInstance().logout(this);
		case R.id.menu_reset_device:
			return ConfirmDialogs.getInstance().confirmReset(this);
		case R.id.menu_sound:
			// Options-menu items are not toggled automatically, so isChecked passes the state
			// shown at the moment of the tap.
			return ConfirmDialogs.getInstance().setOptionOne(this,
					item.isChecked());
		case R.id.menu_vibration:
			return ConfirmDialogs.getInstance().setOptionTwo(this,
					item.isChecked());
		default:
			break;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		CleanupHelper.cleanup();
	}

}
