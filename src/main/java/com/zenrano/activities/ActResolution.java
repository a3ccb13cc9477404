/*
 * Lets the user pick resolutions for an incident and, where a resolution allows it, how many times
 * each applies, then hands the picks back to the calling activity. onCreate reads the label, the
 * earlier picks and the incident number from the intent, builds the list adapter, loads active
 * resolutions with any counts already stored for this incident, and then overlays the earlier
 * picks. The adapter, its click and dialog handlers and getSelected all read and write the one
 * shared resolutions list, so each row's check mark and count come from its entity, not from the
 * view. The picks go back through the save menu item or when a push-notification broadcast
 * arrives.
 */
package com.zenrano.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.EntitityNumber;
import com.zenrano.entity.ResolutionEntity;
import com.zenrano.imsapp.R;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ActResolution extends BaseActivity {
    /**
     * Single backing list for the adapter's getCount, getItem and getView and for getSelected,
     * kept in the row order returned by the database query.
     */
    private ArrayList<ResolutionEntity> resolutions = new ArrayList<ResolutionEntity>();
    private ResolutionAdapter adapter;
    private TextView emptyView;
    private ListView listView;
    /**
     * Stays 0 if the "_ID" extra is missing or not a number, and the count lookup in
     * loadResolutions then queries incident 0.
     */
    private int incidentNo;
    private HashMap<String, AFieldSetting> fieldSettings = new HashMap<>();
    private String resolutionLabel = "";
    /**
     * Null when the caller passed no "SELECTED_RESOLUTION" extra, in which case
     * markPreviousSelections is skipped.
     */
    private ArrayList<ResolutionEntity> seletedResolutions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_resolutions_dialog);

        fieldSettings = AFieldSetting
                .getFieldSettingByType("INCIDENT_STATUS");
        // Without this setting the label stays empty, the title is left as it is, and the empty
        // and "please select" messages are formatted with an empty label.
        if (fieldSettings.containsKey("INCIDENT_STATUS_RESOLUTION")) {
            resolutionLabel = fieldSettings
                    .get("INCIDENT_STATUS_RESOLUTION").getFiledDisplayName();
            setActionBarTitle(getString(R.string.select_label)+resolutionLabel);
        }
        // The cast runs before the parse, so a bad "_ID" still leaves the earlier picks assigned.
        try {
            Intent intent = getIntent();
            seletedResolutions = (ArrayList<ResolutionEntity>) intent.getSerializableExtra("SELECTED_RESOLUTION");
            incidentNo = Integer.parseInt(intent.getStringExtra("_ID"));
        }catch (Exception ex){
            ex.printStackTrace();
        }
        // The order matters: loadResolutions uses the adapter and emptyView created here, and
        // markPreviousSelections can only match against rows that are already loaded.
        setupViews();
        loadResolutions();
        if(seletedResolutions!=null) {
            markPreviousSelections();
        }
    }

    /**
     * For each earlier pick, scans the loaded rows for the first with the same resolution_id,
     * marks it selected and copies its count, overriding any count read from the database; picks
     * with no matching row are ignored.
     */
    private void markPreviousSelections() {
        int max = resolutions.size();
        for (ResolutionEntity previousSelection : seletedResolutions) {
            for(int i=0;i<max;i++) {
                if(TextUtils.equals(previousSelection.getResolution_id(),resolutions.get(i).getResolution_id())) {
                    resolutions.get(i).setResolutionSelectede(true);
                    resolutions.get(i).setHowManyTimes(previousSelection.getHowManyTimes());
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void setupViews() {
        listView = (ListView) findViewById(R.id.lstItemResolution);
        emptyView = (TextView) findViewById(R.id.txtEmptyView);
        adapter = new ResolutionAdapter(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);

        // Paired with the unregister call in onDestroy.
        receiverRegistry.registerReceiver(pushReceiver, new IntentFilter("PUSH_NOTIFICATION_RECEIVED"));
    }

    private void loadResolutions() {
        SQLiteDatabase sqLiteDatabase = DatabaseManager.getInstance().openDatabase();
        // Fields are read by column index (1 id, 2 name, 3 ims, 4 can_add_multiple), so this
        // depends on the column order of the resolution table.
        Cursor cursor = sqLiteDatabase.rawQuery("select * From resolution where deleted_status=0 and ims=1 and show_on_device=1", null);
        if (cursor.moveToFirst()) {
            do {
                ResolutionEntity entity = new ResolutionEntity();
                entity.setResolution_id(cursor.getString(1));
                entity.setResolution(cursor.getString(2));
                entity.setIms(cursor.getString(3));
                entity.setCan_add_multiple(cursor.getString(4));
                // Looks up the count already stored for this incident and resolution; both values
                // are placed straight into the SQL text.
                Cursor cursor1 = sqLiteDatabase.rawQuery("select resolution_count from IncidentResolutions where incident_no="+incidentNo+" AND resolution_id="+cursor.getString(1),null);
                cursor1.moveToFirst();
                // A missing or unparsable count leaves the resolution unselected
                try{
                    int count = Integer.parseInt(cursor1.getString(0));
                    // A stored count of 0 still marks the row selected, but getCountLabel shows no
                    // number for it.
                    if(count>=0){
                        entity.setHowManyTimes(count);
                        entity.setResolutionSelectede(true);
                    }
                }catch (Exception e){

                }
                cursor1.close();
                resolutions.add(entity);
            } while (cursor.moveToNext());
            adapter.notifyDataSetChanged();
        } else {
            // With no active resolutions the list is hidden and a "not found" message built from
            // the label is shown in its place.
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(String.format(getString(R.string.not_found), resolutionLabel));
            listView.setVisibility(View.GONE);
        }
        cursor.close();
        // Balances the openDatabase call at the start of this method.
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns the selected entity objects themselves, in list order, or an empty list if none is
     * selected.
     */
    private ArrayList<ResolutionEntity> getSelected(ArrayList<ResolutionEntity> items){
        ArrayList<ResolutionEntity> newItems = new ArrayList<>();
        int count = items.size();
        for(int i=0;i<count;i++){
            if(items.get(i).isResolutionSelectede()){
                newItems.add(items.get(i));
            }
        }
        return newItems;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Back returns RESULT_OK with no extra. A save returns 1 with a "resolution"
                // extra, so the caller can tell the two apart.
                setResult(RESULT_OK, new Intent());
                finish();
                break;
            case R.id.save:
                ArrayList<ResolutionEntity> selectedResolution = getSelected(resolutions);
                // Saving needs at least one selection; otherwise a message built from the label is
                // shown and the screen stays open.
                if(selectedResolution.size()>0) {
                    Intent intent = new Intent();
                    intent.putExtra("resolution", selectedResolution);
                    setResult(1, intent);
                    finish();
                }else{
                    AppUtils.postItem(ActResolution.this, resolutionLabel, String.format(getString(R.string.please_select), resolutionLabel));
                }
        }
        // Both handled cases still fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_note_save, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops push broadcasts from reaching a finished activity.
        receiverRegistry.unregisterReceiver(pushReceiver);
        CleanupHelper.cleanup();
    }

    /**
     * Ignores ArrayAdapter's own item storage: getCount and getItem read the outer resolutions
     * list, so changing that list and calling notifyDataSetChanged is enough to refresh the rows.
     */
    public class ResolutionAdapter extends ArrayAdapter {

        private Context context;
        /**
         * Shared by all count dialogs and reset to 1 each time chooseCount runs.
         */
        private int selectedCount;
        private ArrayList<EntitityNumber> numbers;
        private String[] choices;

            @Override
            public int getCount() {
                return resolutions.size();
            }

            @Override
            public Object getItem(int position) {
                return getEntity(position);
            }

            public ResolutionAdapter(Context context, int textViewResourceId) {
                super(context, textViewResourceId);
                this.context = context;

                numbers = new ArrayList<>();
                for (int i = 1; i < 31; i++) {
                    EntitityNumber number = new EntitityNumber();
                    number.setmNumber("" + i);
                    numbers.add(number);
                }
                // Dialog labels "1" to "30"; list index which maps to a count of which + 1, so
                // tapping index 4 gives a count of 5.
                choices = new String[30];
                for (int i = 0; i < 30; i++) {
                    choices[i] = "" + (i + 1);
                }
            }

            public ResolutionEntity getEntity(int position) {
                return resolutions.get(position);
            }

            @Override
            public View getView(final int position, View convertView,
                                ViewGroup parent) {
                View row = null;

                ItemHolder holder = null;

                // Reuses recycled rows by keeping the holder in the row's tag, so the view lookup
                // happens once per inflated row.
                if (convertView == null) {
                    holder = new ItemHolder();
                    row = View.inflate(context, R.layout.item_multiple_choicelist,
                            null);
                    holder.checkBox = (CheckedTextView) row
                            .findViewById(R.id.chkTxtItmMultipleChoice);
                    row.setTag(holder);
                } else {
                    row = convertView;
                    holder = (ItemHolder) row.getTag();
                }

                // Shows, for example, "Part replaced (3)" for a count of 3; with a count of 0 only
                // the name and a trailing space appear.
                holder.checkBox.setText(resolutions.get(position).getResolution()+" "+getCountLabel(position));
                holder.checkBox.setChecked(resolutions.get(position).isResolutionSelectede());

                final ItemHolder finalholder = holder;
                // A fresh listener is set on every bind so it captures this row's current position
                // when views are recycled.
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // CheckedTextView does not toggle itself on click, so isChecked still
                        // holds the state from before the tap.
                        if (!finalholder.checkBox.isChecked()) {
                            chooseCount(position);
                            // The count dialog is not modal in code: show returns at once, so the
                            // row is checked now and a later Cancel unselects it.
                            finalholder.checkBox.setChecked(true);
                            resolutions.get(position).setResolutionSelectede(true);
                        } else {
                            finalholder.checkBox.setChecked(false);
                            resolutions.get(position).setResolutionSelectede(false);
                            resolutions.get(position).setHowManyTimes(0);
                        }
                        notifyDataSetChanged();
                    }
                });

                return row;
            }

        private String getCountLabel(int position) {
            int countOfResolution = resolutions.get(position).getHowManyTimes();
            if(countOfResolution>0){
                return "("+countOfResolution+")";
            }
            return "";
        }

        /**
         * Selects the row with a count of 1 straight away; only when can_add_multiple is "1" does
         * a dialog let the user choose from 1 to 30.
         */
        private void chooseCount(final int position) {
            selectedCount = 1;
            resolutions.get(position).setHowManyTimes(selectedCount);
            resolutions.get(position).setResolutionSelectede(true);
            if (resolutions.get(position).getCan_add_multiple().equals("1")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.label_how_many));
                // Not cancelable, so the dialog closes only through OK or Cancel and the row's
                // state is always set by one of them.
                builder.setCancelable(false);
                // Index 0 starts checked to match the default count of 1, and each tap applies its
                // count immediately.
                builder.setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedCount = which + 1;
                        resolutions.get(position).setHowManyTimes(selectedCount);
                        resolutions.get(position).setResolutionSelectede(true);
                        notifyDataSetChanged();
                    }
                });
                // Reapplies the last count tapped, or 1 if the user tapped none.
                builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resolutions.get(position).setHowManyTimes(selectedCount);
                        resolutions.get(position).setResolutionSelectede(true);
                        notifyDataSetChanged();
                    }
                });
                // Cancel clears the selection entirely rather than restoring any earlier count.
                builder.setNegativeButton(getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resolutions.get(position).setResolutionSelectede(false);
                        resolutions.get(position).setHowManyTimes(0);
                        notifyDataSetChanged();
                    }
                });
                builder.create().show();
            }
        }

        class ItemHolder {
                CheckedTextView checkBox;
            }

        }

    // Returns the current selection and closes the screen when a push notification arrives
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Returns result code 1 like a save, but without the non-empty check, so an empty list
            // can be returned here.
            ArrayList<ResolutionEntity> selectedResolution = getSelected(resolutions);
            Intent intent1 = new Intent();
            intent1.putExtra("resolution",selectedResolution);
            ActResolution.this.setResult(1,intent1);
            ActResolution.this.finish();
        }
    };

}
