/*
 * Shows the departments stored on the device as a tappable grid and, when one is tapped, opens the
 * incident types for that department. The list is loaded in onCreate. If the department table is
 * empty when the view appears, a loading dialog is shown and a template refresh service is
 * started; templateUpdateReceiver then reloads the list and fills the grid once the
 * "template_updated_action" broadcast arrives. The receiver is registered in onCreate and removed
 * in onDestroy, so it lives for the whole fragment, not only while a view exists.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.zenrano.activities.IncidentTypes;
import com.zenrano.adapters.DepartmentGridAdapter;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.DepartmentEntity;
import com.zenrano.helpers.AppHelper;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.LoadingDialog;
import com.zenrano.services.ServiceRefreshTemplateData;
import com.zenrano.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Displays the list of available incident departments as a grid view.
 */
public class DepartmentFragment extends BaseFragment
{
	private GridView departmentGrid;
	private TextView emptyView;
	private LoadingDialog progressDialog;
	/**
	 * The adapter used for the list view/grid view
	 */
	private DepartmentGridAdapter adapter;

	/**
	 * Filled in onCreate and replaced by the receiver after a refresh. Grid positions index into
	 * this list, so the adapter and the click listener must see the same list.
	 */
	private ArrayList<DepartmentEntity> departments = new ArrayList<>();
	/**
	 * Settings for the "WHAT" field type, keyed by field key. Only "WHAT_DEPARTMENT" is read here,
	 * for its display name.
	 */
	private HashMap<String, AFieldSetting> fieldSettings = new HashMap<>();
	/**
	 * Stays empty if no "WHAT_DEPARTMENT" setting exists. The title is then not changed, and the
	 * not-found text is formatted with an empty label.
	 */
	private String departmentLabel = "";

	/**
	 * Waits for the template update and, if the loading dialog is showing, dismisses it and shows the departments
	 * grid view
	 */
	BroadcastReceiver templateUpdateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The dialog check limits the reload to refreshes this fragment started; a broadcast
			// arriving while no dialog is showing is ignored.
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismissSafely();
				departments = new DepartmentEntity().getDepartments(getActivity());
				showDepartments();

			}
		}
	};

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		departments = new DepartmentEntity().getDepartments(getActivity());
		broadcastManager.registerReceiver(templateUpdateReceiver, new IntentFilter("template_updated_action"));
	}

	@Override
	public android.view.View onCreateView(android.view.LayoutInflater inflater,
	                                      android.view.ViewGroup container, Bundle savedInstanceState)
	{
		fieldSettings = AFieldSetting.getFieldSettingByType("WHAT");
		if (fieldSettings.containsKey("WHAT_DEPARTMENT"))
		{
			departmentLabel = fieldSettings.get("WHAT_DEPARTMENT").getFiledDisplayName();
			setTitleText(getString(R.string.select_label) + departmentLabel);
		}
		notifyDashboard(R.id.linearLayoutTabletNavigationNewIncident);
		View rootView = View.inflate(getActivity(), R.layout.ims_department_frag, null);
		bindViews(rootView);
		return rootView;
	}

	/**
	 * Sets up grid view and sets {@link AdapterView.OnItemClickListener} for {@link GridView}
	 *
	 * @param view The root view of {@link DepartmentFragment}
	 */
	private void bindViews(View view)
	{
		departmentGrid = (GridView) view.findViewById(R.id.deptGridview);
		emptyView = (TextView) view.findViewById(R.id.empty_txvw);
		departmentGrid.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// When isAppReady returns false, the department is handed to the IncidentTypes
				// activity with request code 100. Otherwise the incident type grid replaces this
				// fragment in the same container and is pushed on the back stack under
				// "DEPARTMENT", so Back returns here. Both paths pass the same id and name keys.
				if (!AppHelper.isAppReady(getActivity()))
				{
					Intent intent = new Intent(getActivity(), IncidentTypes.class);
					intent.putExtra("DEPARTMENT_ID", departments.get(position).getId());
					intent.putExtra("DEPARTMENT_NAME", departments.get(position).getDepartment());
					startActivityForResult(intent, 100);
				} else
				{
					FragIncidentTypeGrid fragIncidentTypeGrid = new FragIncidentTypeGrid();
					Bundle args = new Bundle();
					args.putString("DEPARTMENT_ID", departments.get(position).getId());
					args.putString("DEPARTMENT_NAME", departments.get(position).getDepartment());
					fragIncidentTypeGrid.setArguments(args);

					fragmentManager.beginTransaction().replace(R.id.containerToReplaceFragments, fragIncidentTypeGrid).addToBackStack("DEPARTMENT").commit();
				}
			}

		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Checks the table rather than the list loaded in onCreate, so an empty table always
		// triggers a download before anything is shown.
		if (AppUtils.isTableEmpty("department"))
		{
			refreshTemplateData();
		} else
		{
			showDepartments();
		}
	}

	/**
	 * Sets up adapter for the list/grid view
	 */
	private void showDepartments()
	{
		// The receiver can fire after the fragment has left its activity; the null check skips
		// building the adapter then.
		if (getActivity() != null)
		{
			adapter = new DepartmentGridAdapter(getActivity(), departments);
			departmentGrid.setAdapter(adapter);
			if (departments.size() > 0)
			{
				departmentGrid.setVisibility(View.VISIBLE);
				departmentGrid.setAdapter(adapter);
				emptyView.setVisibility(View.GONE);
			} else
			{
				departmentGrid.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			}
			emptyView.setText(String.format(getString(R.string.not_found), departmentLabel));
		}
	}

	/**
	 * Creates a loading dialog and starts {@link ServiceRefreshTemplateData} to refresh the template data.
	 */
	private void refreshTemplateData()
	{
		progressDialog = new LoadingDialog(getActivity(), getString(R.string.label_downloading_data));
		progressDialog.show();
		Intent templateUpdateServiceIntent = new Intent(getActivity(), ServiceRefreshTemplateData.class);
		getActivity().startService(templateUpdateServiceIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Switches on the result code, not the request code. A 100 or 200 from the started
		// activity is passed up as this activity's result and the activity is closed; other codes
		// are ignored.
		switch (resultCode)
		{
			case 100:
				getActivity().setResult(100);
				getActivity().finish();
				break;
			case 200:
				getActivity().setResult(200);
				getActivity().finish();
				break;
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		broadcastManager.unregisterReceiver(templateUpdateReceiver);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		CleanupHelper.cleanup();
	}
}
