/*
 * Subclass that wires AdditionalDetailFragment's views, click handlers and threading through the
 * AndroidAnnotations runtime. During onCreate it installs its own notifier just long enough to
 * register itself as a listener, then restores the previous one. onCreateView keeps the root view,
 * falling back to inflating create_additional_detail. onViewCreated fires the notifier, so
 * onViewChanged fills the label, input, radio and checkbox fields, attaches the three signature
 * button handlers, and then calls initHelpers. applyFieldSettings is moved to the UI thread and
 * loadFieldSettings to a background thread; onDestroyView clears every view field.
 */
package com.zenrano.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenrano.imsapp.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class IMSAdditionalDetailFrag_ extends  AdditionalDetailFragment implements HasViews, OnViewChangedListener {

    private View rootView;

    private final OnViewChangedNotifier annotationHelper = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The displaced notifier is kept so it can be restored after super.onCreate, and
        // registration in injectArguments has to happen while this fragment's notifier is current.
        OnViewChangedNotifier previousNotifier =
            OnViewChangedNotifier.replaceNotifier(this.annotationHelper);
        injectArguments(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null whenever no root view is held, which turns lookups into null fields instead
        // of failures.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // Reached only when the parent's onCreateView returns null.
            rootView = inflater.inflate(R.layout.create_additional_detail, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Every field filled in onViewChanged is cleared here, so none of them outlives the view
        // hierarchy.
        super.onDestroyView();
        rootView = null;
        signatureLayout = null;
        signedByText = null;
        agencyIncidentLabel = null;
        callSignLabel = null;
        ticketLabel = null;
        alcoholRelatedLabel = null;
        customerComplaintLabel = null;
        agencyIncidentInput = null;
        callSignInput = null;
        ticketInput = null;
        alcoholRadioGroup = null;
        complaintRadioGroup = null;
        alcoholYesButton = null;
        alcoholNoButton = null;
        complaintYesButton = null;
        complaintNoButton = null;
        alcoholUnknownButton = null;
        emailCheckBox = null;
    }

    private void injectArguments(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.annotationHelper.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // All lookups go through internalFindViewById on the held root view, so this works only
        // after onCreateView has stored it.
        signatureLayout = (LinearLayout) hasViews.internalFindViewById(R.id.signature_container);
        signedByText = (TextView) hasViews.internalFindViewById(R.id.signature_name);
        agencyIncidentLabel = (TextView) hasViews.internalFindViewById(R.id.lbl_agency_incident);
        callSignLabel = (TextView) hasViews.internalFindViewById(R.id.lbl_call_sign);
        ticketLabel = (TextView) hasViews.internalFindViewById(R.id.lbl_ticket);
        alcoholRelatedLabel = (TextView) hasViews.internalFindViewById(R.id.lbl_alcohol_related);
        customerComplaintLabel = (TextView) hasViews.internalFindViewById(R.id.lbl_customer_complaint);
        agencyIncidentInput = (EditText) hasViews.internalFindViewById(R.id.agency_incident_edtx);
        callSignInput = (EditText) hasViews.internalFindViewById(R.id.call_sign_edtx);
        ticketInput = (EditText) hasViews.internalFindViewById(R.id.ticket_edtx);
        alcoholRadioGroup = (RadioGroup) hasViews.internalFindViewById(R.id.alcohol_related_radiogroup);
        complaintRadioGroup = (RadioGroup) hasViews.internalFindViewById(R.id.customer_complain_radiogroup);
        alcoholYesButton = (RadioButton) hasViews.internalFindViewById(R.id.alcho_yes_radiobtn);
        alcoholNoButton = (RadioButton) hasViews.internalFindViewById(R.id.alcho_no_radiobtn);
        complaintYesButton = (RadioButton) hasViews.internalFindViewById(R.id.yes_complaint);
        complaintNoButton = (RadioButton) hasViews.internalFindViewById(R.id.no_complaint);
        alcoholUnknownButton = (RadioButton) hasViews.internalFindViewById(R.id.na_radiobtn);
        emailCheckBox = (CheckBox) hasViews.internalFindViewById(R.id.chkbx_email);
        // The three buttons are not kept as fields; each is null-checked so a layout without one
        // simply gets no handler for it.
        View signature_btn = hasViews.internalFindViewById(R.id.signature_btn);
        View sig_edit_btn = hasViews.internalFindViewById(R.id.sig_edit_btn);
        View sig_del_btn = hasViews.internalFindViewById(R.id.sig_del_btn);
        if (signature_btn != null) {
            signature_btn.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    // Forwards to the parent's openSignatureActivity.
                    IMSAdditionalDetailFrag_.this.openSignatureActivity();
                }
            });
        }
        if (sig_edit_btn != null) {
            sig_edit_btn.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    // Forwards to the parent's editSignature.
                    IMSAdditionalDetailFrag_.this.editSignature();
                }
            });
        }
        if (sig_del_btn != null) {
            sig_del_btn.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    // Forwards to the parent's confirmDeleteSignature rather than deleting
                    // directly.
                    IMSAdditionalDetailFrag_.this.confirmDeleteSignature();
                }
            });
        }
        // Runs last, after every field and click handler is in place.
        initHelpers();
    }

    @Override
    protected void applyFieldSettings() {
        // Whatever thread calls it, the parent's applyFieldSettings body is posted to the UI
        // thread with no delay.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                IMSAdditionalDetailFrag_.super.applyFieldSettings();
            }
        }, 0);
    }

    @Override
    public void loadFieldSettings() {
        // The parent's loadFieldSettings runs on a background thread; the task arguments are id
        // "", delay 0 and serial "".
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    IMSAdditionalDetailFrag_.super.loadFieldSettings();
                } catch (Throwable e) {
                    // Throwables go to the default uncaught handler instead of being swallowed by
                    // the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
