/*
 * Keeps an in-memory list of vehicle entries for an incident and shows it in a LinearListView
 * through an AssignedPersonAdapter. Entries come back from ActAddVehicleDetail_: request 6001
 * appends one and 6002 replaces the entry with the same uniqueId, while deletion needs a yes on a
 * confirmation dialog. restoreVehicles fills the list from an AIncidentData, saveVehicles copies
 * it back, and validateVehicles checks each entry against the "VEHICLE" field settings.
 * loadVehicles must run before any result arrives, because onActivityResult uses the adapter it
 * builds without a null check.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.zenrano.activities.ActAddVehicleDetail_;
import com.zenrano.adapters.AssignedPersonAdapter;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.Entity;
import com.zenrano.entity.VehicleDetailEntity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;
import com.zenrano.util.DialogHelper;
import com.zenrano.views.LinearListView;

import java.util.ArrayList;
import java.util.HashMap;

public class VehicleDetailsFragment extends BaseFragment
{
    
    /**
     * Must be non-null when loadVehicles runs, since it receives the adapter there.
     */
    protected LinearListView vehicleListView;
     
    /**
     * Built only in loadVehicles; restoreVehicles checks it for null but onActivityResult does
     * not.
     */
    private AssignedPersonAdapter vehicleAdapter;
    private DialogHelper messageHelper;
    
    /**
     * Shared by reference with the adapter and never reassigned, only cleared, refilled or edited
     * in place, so changes show after notifyDataSetChanged.
     */
    private ArrayList<Entity> vehicleDetails = new ArrayList<>();
    /**
     * Starts empty, so until loadVehicles replaces it validateVehicles finds no keys and accepts
     * every entry.
     */
    private HashMap<String,AFieldSetting> fieldSettings = new HashMap<String, AFieldSetting>();
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // validateVehicles shows its error dialogs through this helper, so onAttach must have run
        // before validation.
        messageHelper=new DialogHelper(activity);
    }
    
    protected void loadVehicles()
    {
        // Does nothing when the fragment is not attached, since getActivity would give no context
        // for the adapter.
        if(!isAdded()) return;
        
        // Settings are reloaded on each call, and a new adapter is built over the same list.
        fieldSettings = AFieldSetting.getFieldSettingByType("VEHICLE");
        vehicleAdapter = new AssignedPersonAdapter(getActivity(), vehicleDetails, new AssignedPersonAdapter.AssignedPersonListener()
        {
            @Override
            public void onEditClick(int Pos)
            {
                Intent intent = new Intent(getActivity(), ActAddVehicleDetail_.class);
                // Sends the entry at Pos; the edited copy returns under 6002 and is matched back
                // by uniqueId.
                intent.putExtra("ITEM", (VehicleDetailEntity) vehicleDetails.get(Pos));
                startActivityForResult(intent, 6002);
            }
            
            @Override
            public void onDeleteClick(final int Pos)
            {
                new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.msg_delete_this_vehicle_details)).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Removes by the position captured when delete was tapped; the list
                        // changes only on the positive button.
                        vehicleDetails.remove(Pos);
                        vehicleAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                }).show();
            }
            
            @Override
            public void onSignatureClick(int Pos)
            {
            }
        });
        vehicleListView.setAdapter(vehicleAdapter);
    }
    
    protected void openAddVehicle() {
        Intent intent = new Intent(getActivity(), ActAddVehicleDetail_.class);
        startActivityForResult(intent, 6001);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 6001)
        {
            // A cancelled result leaves the list unchanged.
            if (resultCode == getActivity().RESULT_OK)
            {
                VehicleDetailEntity item = (VehicleDetailEntity) data.getSerializableExtra("ITEM");
                vehicleDetails.add(item);
                vehicleAdapter.notifyDataSetChanged();
            }
        }
        if (requestCode == 6002)
        {
            if (resultCode == getActivity().RESULT_OK)
            {
                VehicleDetailEntity item = (VehicleDetailEntity) data.getSerializableExtra("ITEM");
                // Replaces the first entry whose uniqueId matches ignoring case; if none matches
                // the returned item is not added, though the adapter is still notified.
                for (int i = 0; i < vehicleDetails.size(); i++)
                {
                    if (((VehicleDetailEntity) vehicleDetails.get(i)).uniqueId.equalsIgnoreCase(item.uniqueId))
                    {
                        vehicleDetails.set(i, item);
                        break;
                    }
                }
                vehicleAdapter.notifyDataSetChanged();
            }
        }
    }
    
    public boolean saveVehicles(AIncidentData incidentData)
    {
        // When not attached it reports success without touching incidentData, so the incident
        // keeps its earlier vehicle data.
        if(!isAdded()) return true;
        
        // Clearing first means the incident ends with exactly this list's entries in order, or
        // none when the list is empty.
        incidentData.vehicleDetailsData.clear();
        if (vehicleDetails != null && vehicleDetails.size() > 0)
        {
            for (Entity detail : vehicleDetails)
            {
                VehicleDetailEntity item = (VehicleDetailEntity) detail;
                incidentData.vehicleDetailsData.add(item);
            }
        }
        return true;
    }
    
    public boolean validateVehicles()
    {
        if (vehicleDetails != null && vehicleDetails.size() > 0)
        {
            VehicleDetailEntity item;
            for (int i = 0; i < vehicleDetails.size(); i++)
            {
                item = (VehicleDetailEntity) vehicleDetails.get(i);
                // Rules are checked entry by entry in list order, and within an entry in the order
                // driver, owner, year, make, model, color, state, license; a field counts only
                // when its setting exists, is shown on device and is mandatory. Example: if the
                // second entry has no owner and that setting is shown and mandatory, the dialog
                // reads the owner display name followed by " is required." and false returns
                // without looking at later entries.
                if (fieldSettings != null && fieldSettings.containsKey("VEHICLE_DRIVER") && fieldSettings.get("VEHICLE_DRIVER").isShowOnDevice() && fieldSettings.get("VEHICLE_DRIVER").isMandetory() && !AppUtils.hasValue(item.persondriving))
                {
                    messageHelper.showMessageDialog(fieldSettings.get("VEHICLE_DRIVER").getFiledDisplayName() + " is required.");
                    return false;
                }
                else if (fieldSettings != null && fieldSettings.containsKey("VEHICLE_OWNER") && fieldSettings.get("VEHICLE_OWNER").isShowOnDevice() && fieldSettings.get("VEHICLE_OWNER").isMandetory() && !AppUtils.hasValue(item.ownername))
                {
                    messageHelper.showMessageDialog(fieldSettings.get("VEHICLE_OWNER").getFiledDisplayName() + " is required.");
                    return false;
                }
                else if (fieldSettings != null && fieldSettings.containsKey("VEHICLE_YEAR") && fieldSettings.get("VEHICLE_YEAR").isShowOnDevice() && fieldSettings.get("VEHICLE_YEAR").isMandetory() && !AppUtils.hasValue(item.year))
                {
                    messageHelper.showMessageDialog(fieldSettings.get("VEHICLE_YEAR").getFiledDisplayName() + " is required.");
                    return false;
                }
                else if (fieldSettings != null && fieldSettings.containsKey("VEHICLE_MAKE") && fieldSettings.get("VEHICLE_MAKE").isShowOnDevice() && fieldSettings.get("VEHICLE_MAKE").isMandetory() && !AppUtils.hasValue(item.make))
                {
                    messageHelper.showMessageDialog(fieldSettings.get("VEHICLE_MAKE").getFiledDisplayName() + " is required.");
                    return false;
                }
                else if (fieldSettings != null && fieldSettings.containsKey("VEHICLE_MODEL") && fieldSettings.get("VEHICLE_MODEL").isShowOnDevice() && fieldSettings.get("VEHICLE_MODEL").isMandetory() && !AppUtils.hasValue(item.model))
                {
                    messageHelper.showMessageDialog(fieldSettings.get("VEHICLE_MODEL").getFiledDisplayName() + " is required.");
                    return false;
                }
                else if (fieldSettings != null && fieldSettings.containsKey("VEHICLE_COLOR") && fieldSettings.get("VEHICLE_COLOR").isShowOnDevice() && fieldSettings.get("VEHICLE_COLOR").isMandetory() && !AppUtils.hasValue(item.color))
                {
                    messageHelper.showMessageDialog(fieldSettings.get("VEHICLE_COLOR").getFiledDisplayName() + " is required.");
                    return false;
                }
                else if (fieldSettings != null && fieldSettings.containsKey("VEHICLE_STATE") && fieldSettings.get("VEHICLE_STATE").isShowOnDevice() && fieldSettings.get("VEHICLE_STATE").isMandetory() && !AppUtils.hasValue(item.state))
                {
                    messageHelper.showMessageDialog(fieldSettings.get("VEHICLE_STATE").getFiledDisplayName() + " is required.");
                    return false;
                }
                else if (fieldSettings != null && fieldSettings.containsKey("VEHICLE_LICENSE") && fieldSettings.get("VEHICLE_LICENSE").isShowOnDevice() && fieldSettings.get("VEHICLE_LICENSE").isMandetory() && !AppUtils.hasValue(item.licienseplate))
                {
                    messageHelper.showMessageDialog(fieldSettings.get("VEHICLE_LICENSE").getFiledDisplayName() + " is required.");
                    return false;
                }
            }
        }
        // Reached when the list is empty or no rule failed.
        return true;
    }
    
    public void restoreVehicles(AIncidentData incidentData)
    {
        // Clears even when the incoming data is empty, so no earlier vehicles remain. The adapter,
        // once built, is notified whether or not entries were added.
        vehicleDetails.clear();
        if (incidentData.vehicleDetailsData != null && incidentData.vehicleDetailsData.size() > 0)
        {
            vehicleDetails.addAll(incidentData.vehicleDetailsData);
        }
        if (vehicleAdapter != null)
        {
            vehicleAdapter.notifyDataSetChanged();
        }
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Runs CleanupHelper.cleanup after the parent's onDestroy has finished.
        CleanupHelper.cleanup();
    }
}
