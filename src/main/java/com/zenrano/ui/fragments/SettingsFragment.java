/*
 * Shows the app settings screen and sends each row tap to a ConfirmDialogs action: language,
 * event, sync items, logout, device ID, clearing messages, refreshing data, reset, and the sound,
 * vibrate and auto-correct toggles. The switches only mirror stored settings. loadSwitchStates
 * re-reads those settings on creation and after every click. A language change returns through
 * onActivityResult, which rebuilds the fragment's view and tells the host activity, if it listens.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrano.activities.ISSLanguageManager;
import com.zenrano.helpers.ConfirmDialogs;
import com.zenrano.imsapp.R;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    private TextView changeLanguageText;
    private TextView changeEventText;
    private TextView itemsToSyncText;
    private TextView logoutText;
    private TextView changeDeviceIdText;
    private TextView clearMessageText;
    private TextView refreshDataText;
    private TextView resetDeviceText;

    private SwitchCompat soundSwitch;
    private SwitchCompat vibrateSwitch;
    private SwitchCompat autoCorrectSwitch;

    private LinearLayout soundLayout;
    private LinearLayout vibrateLayout;
    private LinearLayout autoCorrectLayout;

    private boolean soundOff = true;
    private boolean vibrateOff = true;
    private boolean autoCorrectOff = true;

    /**
     * Set only when the host activity implements the listener; otherwise it stays null, and
     * language results are not forwarded.
     */
    private ISSLanguageManager.LanguageChangeListener languageListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    if (activity instanceof ISSLanguageManager.LanguageChangeListener) {
        languageListener = (ISSLanguageManager.LanguageChangeListener) activity;
    }
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //  Retain Fragment State
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
        View rootView = inflater.inflate(R.layout.frag_settings, container, false);

        setTitleText(getString(R.string.label_settings));
        notifyDashboard(R.id.linearLayoutTabletNavigationSettings);

        this.initViews(rootView);
        this.setClickListeners();
        this.loadSwitchStates();

        // The change-device-ID row is shown only for the "admin" login type.
        if(!settings.getCurrentLoginType().equals("admin")){
            changeDeviceIdText.setVisibility(View.GONE);
        }else{
            changeDeviceIdText.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    // INITIALIZATION  --------------------------------------------------------------------------------------------------------------
    public void initViews(View rootView){
        changeLanguageText = (TextView) rootView.findViewById(R.id.txtChangeLanguage);
        changeEventText = (TextView) rootView.findViewById(R.id.txtChangeEvent);
        itemsToSyncText = (TextView) rootView.findViewById(R.id.txtItemTosync);
        logoutText = (TextView) rootView.findViewById(R.id.txtLogout);
        changeDeviceIdText = (TextView) rootView.findViewById(R.id.txtChangeDeviceId);
        clearMessageText = (TextView) rootView.findViewById(R.id.txtClearMessage);
        refreshDataText = (TextView) rootView.findViewById(R.id.txtRefreshData);
        resetDeviceText = (TextView) rootView.findViewById(R.id.txtResetDevice);

        soundSwitch = (SwitchCompat) rootView.findViewById(R.id.switchCompactSound);
        vibrateSwitch = (SwitchCompat) rootView.findViewById(R.id.switchCompactVibrate);
        autoCorrectSwitch = (SwitchCompat) rootView.findViewById(R.id.switchCompactAutoCorrectNote);

        soundLayout =  (LinearLayout) rootView.findViewById(R.id.linearLayoutSettingsSound);
        vibrateLayout =  (LinearLayout) rootView.findViewById(R.id.linearLayoutSettingsVibrate);
        autoCorrectLayout =  (LinearLayout) rootView.findViewById(R.id.linearLayoutSettingAutoCorrectNote);

        // The auto-correct row starts hidden, so its branch in onClick only runs if something
        // makes the row visible again.
        autoCorrectLayout.setVisibility(View.GONE);
    }

    // CLICK LISTENERS ------------------------------------------------------------------------------------------------
    public void setClickListeners(){
        changeLanguageText.setOnClickListener(this);
        changeEventText.setOnClickListener(this);
        itemsToSyncText.setOnClickListener(this);
        logoutText.setOnClickListener(this);
        changeDeviceIdText.setOnClickListener(this);
        clearMessageText.setOnClickListener(this);
        refreshDataText.setOnClickListener(this);
        resetDeviceText.setOnClickListener(this);

        soundLayout.setOnClickListener(this);
        vibrateLayout.setOnClickListener(this);
        // The toggles listen on their whole rows, not on the switches themselves.
        autoCorrectLayout.setOnClickListener(this);
    }

    // init the switchs
    public void loadSwitchStates(){
        // Each off flag is the inverse of its stored setting and is refreshed together with the
        // switch.
        if(settings.isSoundEnabled()){
            soundSwitch.setChecked(true);
            soundOff = false;
        }else{
            soundSwitch.setChecked(false);
            soundOff = true;
        }

        if(settings.isVibrateEnabled()){
            vibrateSwitch.setChecked(true);
            vibrateOff = false;
        }else{
            vibrateSwitch.setChecked(false);
            vibrateOff = true;
        }

        if(settings.isNoteAutoCorrection()){
            autoCorrectSwitch.setChecked(true);
            autoCorrectOff = false;
        }else{
            autoCorrectSwitch.setChecked(false);
            autoCorrectOff = true;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.txtChangeLanguage:
                // open languages activity
                Intent languageItent = new Intent(getActivity(), ISSLanguageManager.class);
                // Request code 5000 is matched in onActivityResult to pick out the language
                // result.
                startActivityForResult(languageItent, 5000);
                break;
            case R.id.txtChangeEvent:
                ConfirmDialogs.getInstance().openRunningEvents(getActivity());
                break;
            case R.id.txtItemTosync:
                ConfirmDialogs.getInstance().openItemsToSync(getActivity());
                break;
            case R.id.txtLogout:
                ConfirmDialogs.getInstance().logout(getActivity());
                break;
            case R.id.txtChangeDeviceId:
                ConfirmDialogs.getInstance().confirmChangeDeviceId(getActivity());
                break;
            case R.id.txtClearMessage:
                ConfirmDialogs.getInstance().clearMessages(getActivity());
                break;
            case R.id.txtRefreshData:
                ConfirmDialogs.getInstance().refreshData(getActivity());
                break;
            case R.id.txtResetDevice:
                ConfirmDialogs.getInstance().confirmReset(getActivity());
                break;
            case R.id.linearLayoutSettingsSound:
                if(soundOff){
                    // Both branches pass the switch's current checked state to ConfirmDialogs,
                    // which performs the change.
                    ConfirmDialogs.getInstance().setOptionOne(getActivity(), soundSwitch.isChecked());
                }else{
                    ConfirmDialogs.getInstance().setOptionOne(getActivity(), soundSwitch.isChecked());
                }
                break;
            case R.id.linearLayoutSettingsVibrate:
                if(vibrateOff){
                    ConfirmDialogs.getInstance().setOptionTwo(getActivity(), vibrateSwitch.isChecked());
                }else{
                    ConfirmDialogs.getInstance().setOptionTwo(getActivity(), vibrateSwitch.isChecked());
                }
                break;
            case R.id.linearLayoutSettingAutoCorrectNote:
                if(autoCorrectOff){
                    ConfirmDialogs.getInstance().setOptionThree(getActivity(), autoCorrectSwitch.isChecked());
                }else{
                    ConfirmDialogs.getInstance().setOptionThree(getActivity(), autoCorrectSwitch.isChecked());
                }
                break;
        }

        // Re-reading after every click keeps the switches in step with whatever the dialogs
        // stored.
        this.loadSwitchStates();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

       // Detaching and reattaching rebuilds the view so its texts reload in the new language. A
       // missing LANG_CODE extra is forwarded as 0.
       if(requestCode == 5000 && resultCode == Activity.RESULT_OK){
            // refresh Fragment and change Language Text
            getActivity().getSupportFragmentManager().beginTransaction().detach(this).attach(this).commit();

           if (languageListener != null) {
               languageListener.onLanguageChanged(data.getIntExtra("LANG_CODE", 0));
           }

       }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The ConfirmDialogs singleton holds the dialog. It is dismissed here so it does not stay
        // on screen after this view is gone.
        if(ConfirmDialogs.getInstance().dialog != null){
            ConfirmDialogs.getInstance().dialog.dismissIfShowing();
        }
    }

}
