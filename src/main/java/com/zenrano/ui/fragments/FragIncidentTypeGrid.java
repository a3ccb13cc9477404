/*
 * Shows the incident types of one department in a grid and opens the incident screen for the
 * tapped type. onCreate reads the department from the arguments, loads the types, builds the
 * adapter, and starts ServiceRefreshTemplateData if the incidentType table is empty. The
 * "template_updated_action" broadcast reloads the list, builds a new adapter and redraws.
 * refreshGrid binds the current adapter and replaces the grid with a message when there are no
 * types. A tap either starts an activity for result or swaps in a fragment, depending on
 * AppHelper.isAppReady and the user type. Result codes 100, 200 and 300 are passed up to the host,
 * which then finishes.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.zenrano.activities.ActCreateIncident;
import com.zenrano.activities.ActNewIncident;
import com.zenrano.adapters.IncidenceTypeGridAdapter;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.IncidenceTypeEntity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.LoadingDialog;
import com.zenrano.services.ServiceRefreshTemplateData;
import com.zenrano.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class FragIncidentTypeGrid extends BaseFragment {

	private GridView gridView;
	private TextView emptyView;
	private IncidenceTypeGridAdapter adapter;

	/**
	 * The click listener indexes this list by grid position, so it must stay the same list the
	 * current adapter was built from; the receiver replaces both together.
	 */
	private ArrayList<IncidenceTypeEntity> incidentTypes = new ArrayList<>();
	private HashMap<String, AFieldSetting> fieldSettings = new HashMap<>();
	private String departmentId;
	private String departmentName;
	/**
	 * Stays empty unless the WHAT_INCIDENT_TYPE field setting exists; it is used in the title and
	 * in the empty-grid message.
	 */
	private String whatLabel = "";
	/**
	 * Created only when a template download is started; the receiver dismisses it when one exists.
	 */
	private LoadingDialog progressDialog;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered in onCreate and unregistered in onDestroy, so broadcasts can arrive while no
		// view exists; the receiver guards for that.
		broadcastManager.registerReceiver(receiver,new IntentFilter("template_updated_action"));

		// With no arguments, the exception is caught and departmentId and departmentName stay
		// null.
		readArguments(getArguments());

		// The list is read here and again when the template broadcast arrives. refreshGrid only
		// rebinds the current list.
		incidentTypes = new IncidenceTypeEntity().getIncidentTypes(getActivity(), departmentId);

		adapter = new IncidenceTypeGridAdapter(getActivity(), incidentTypes);

		refreshTemplateData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = View.inflate(getActivity(), R.layout.ims_department_frag, null);

		bindViews(rootView);

		// The title and dashboard highlight are set only when the fragment was given arguments.
		if (getArguments() != null) {
			fieldSettings = AFieldSetting.getFieldSettingByType("WHAT");
			if (fieldSettings.containsKey("WHAT_INCIDENT_TYPE")) {
				whatLabel = fieldSettings.get("WHAT_INCIDENT_TYPE").getFiledDisplayName();
				setTitleText(getString(R.string.select_label) + whatLabel);
			}

			notifyDashboard(R.id.linearLayoutTabletNavigationNewIncident);
		}

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Runs after onCreateView has bound gridView and emptyView, which refreshGrid uses.
		refreshGrid();
	}

	private void bindViews(View rootView) {
		emptyView = (TextView) rootView.findViewById(R.id.empty_txvw);
		gridView = (GridView) rootView.findViewById(R.id.deptGridview);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				openIncidentType(incidentTypes.get(position));
			}

		});
	}

	public void readArguments(Bundle arguments) {
		try {
			departmentId = arguments.getString("DEPARTMENT_ID");
			departmentName = arguments.getString("DEPARTMENT_NAME");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void refreshTemplateData() {

		// The service is started only when the incidentType table has no rows.
		if (AppUtils.isTableEmpty("incidentType")) {
			progressDialog = new LoadingDialog(getActivity(),
									getString(R.string.label_downloading_data));
			Intent objIntent = new Intent(getActivity(), ServiceRefreshTemplateData.class);
			getActivity().startService(objIntent);
		}
	}

	private void refreshGrid() {
		if (isAdded()) {
			gridView.setAdapter(adapter);

			if (incidentTypes.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
				emptyView.setText(String.format(getString(R.string.not_found), whatLabel));
				gridView.setVisibility(View.GONE);
			} else {
				emptyView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Branches on resultCode, not requestCode; for example a child finishing with 200 makes
		// the host set 200 and finish, while 250 and any unlisted code leave this screen open.
		switch (resultCode) {
		case 100:
			getActivity().setResult(100);
			getActivity().finish();
			break;
		case 200:
			getActivity().setResult(200);
			getActivity().finish();
			break;
		case 250:
			break;
		case 300:
			getActivity().setResult(300);
			getActivity().finish();
			break;
		}
	}

	private void openIncidentType(IncidenceTypeEntity incidenceTypeEntity) {
		int userType = settings.getUserType();
		Intent objIntent = null;

		// When isAppReady returns false, the type opens in a separate activity; otherwise it
		// replaces the fragment in containerToReplaceFragments. In both paths user type 1 picks
		// the new-incident screen and any other type picks the create-incident screen.
		if (!AppHelper.isAppReady(getActivity())) {

			if (userType == 1) {
				objIntent = new Intent(getActivity(), ActNewIncident.class);
			} else {
				objIntent = new Intent(getActivity(), ActCreateIncident.class);
			}

			objIntent.putExtra("PROTOCOL_TO_HANDLE_DEVICE", incidenceTypeEntity.getProtocol_device());
			objIntent.putExtra("INCIDENT_TYPE_ID", incidenceTypeEntity.getIncident_type_id());
			objIntent.putExtra("INCIDENT_TYPE_NAME", incidenceTypeEntity.getIncident_name());
			objIntent.putExtra("DEPARTMENT_ID", departmentId);
			objIntent.putExtra("DEPARTMENT_NAME", departmentName);

			startActivityForResult(objIntent, 100);
		} else {
			if (userType == 1) {
				NewIncidentFragment objFragment = new NewIncidentFragment();
				Bundle arguments = new Bundle();
				arguments.putString("PROTOCOL_TO_HANDLE_DEVICE", incidenceTypeEntity.getProtocol_device());
				arguments.putString("INCIDENT_TYPE_ID", incidenceTypeEntity.getIncident_type_id());
				arguments.putString("INCIDENT_TYPE_NAME", incidenceTypeEntity.getIncident_name());
				arguments.putString("DEPARTMENT_ID", departmentId);
				arguments.putString("DEPARTMENT_NAME", departmentName);

				objFragment.setArguments(arguments);

				// The back-stack entry is named "INCIDENT_TYPE" here but uses the class name in
				// the other branch.
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerToReplaceFragments, objFragment, NewIncidentFragment.class.getSimpleName()).addToBackStack("INCIDENT_TYPE").commit();
			} else {
				CreateIncidentFragment objFragment = new CreateIncidentFragment();
				Bundle arguments = new Bundle();
				arguments.putString("PROTOCOL_TO_HANDLE_DEVICE", incidenceTypeEntity.getProtocol_device());
				arguments.putString("INCIDENT_TYPE_ID", incidenceTypeEntity.getIncident_type_id());
				arguments.putString("INCIDENT_TYPE_NAME", incidenceTypeEntity.getIncident_name());
				arguments.putString("DEPARTMENT_ID", departmentId);
				arguments.putString("DEPARTMENT_NAME", departmentName);

				objFragment.setArguments(arguments);

				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerToReplaceFragments, objFragment, CreateIncidentFragment.class.getSimpleName()).addToBackStack(CreateIncidentFragment.class.getSimpleName()).commit();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		broadcastManager.unregisterReceiver(receiver);

	}

	// Fired once the template data has been refreshed in the background.
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (progressDialog != null) {
				progressDialog.dismissSafely();
			}
			// Reloading needs getActivity(), so the list and adapter are rebuilt only while the
			// fragment is attached.
			if (isAdded()) {
				incidentTypes = new IncidenceTypeEntity().getIncidentTypes(getActivity(), departmentId);
				adapter = new IncidenceTypeGridAdapter(getActivity(), incidentTypes);
			}
			// The views exist only between onCreateView and the end of the fragment, so redraw is
			// skipped when they are null.
			if (emptyView != null && gridView != null) {
				refreshGrid();
			}
		}
	};

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		CleanupHelper.cleanup();

	}

}
