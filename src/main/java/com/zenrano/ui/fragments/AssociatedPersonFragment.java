/*
 * Manages the associated persons on an incident form. It shows them through an
 * AssignedPersonAdapter bound to a LinearListView. It opens separate screens to add, edit or sign
 * a person, and onActivityResult merges each screen's result back into the list by request code.
 * The adapter and this fragment share the same persons list, so changes are made to that list in
 * place and followed by notifyDataSetChanged. loadPersons fills the list from an AIncidentData,
 * copyPersonsInto writes it back, and validatePersons checks every person against the ASSO_PERSON
 * field settings. For signatures, onSignatureClick records pendingSignIndex, which the result
 * handler reads when the signature screen returns.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;

import com.zenrano.activities.ActSignature_;
import com.zenrano.activities.AddAssociatedPersion_;
import com.zenrano.adapters.AssignedPersonAdapter;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.AssociatedPersionEntity;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.entity.Entity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.util.AppUtils;
import com.zenrano.util.DialogHelper;
import com.zenrano.views.LinearListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives edit, delete and signature taps from the adapter through
 * AssignedPersonAdapter.AssignedPersonListener. Each callback gets an index that this class uses
 * directly with persons.get or persons.remove.
 */
public class AssociatedPersonFragment extends BaseFragment implements AssignedPersonAdapter.AssignedPersonListener {
    /**
     * The adapter is shown in this view. It must be set before setUpAdapter or a non-empty
     * loadPersons runs, since both call setAdapter on it.
     */
    protected LinearListView listView;
    private AssignedPersonAdapter adapter;
    /**
     * Backing list shared by reference with the adapter. Every method here that reads an entry
     * casts it to AssociatedPersionEntity, so only that type may be stored. loadPersons can
     * replace this list with a new one, which is why it also builds a new adapter.
     */
    private ArrayList<Entity> persons = new ArrayList<Entity>();
    /**
     * Index of the person whose signature screen is open. onSignatureClick sets it and the 2002
     * result reads it. Being static, it is one value shared by all instances of this fragment. It
     * stays correct only if persons is not reordered or shortened while that screen is open.
     */
    public static int pendingSignIndex;

    /**
     * Binds a new adapter over the current persons list. It is skipped while the fragment is not
     * attached, because the adapter is built from getActivity().
     */
    protected void setUpAdapter() {
        if (isAdded()) {
            adapter = new AssignedPersonAdapter(getActivity(), persons, this);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Opens the add-person screen under request 3001. The new person comes back as the ITEM extra
     * and is appended in onActivityResult.
     */
    @SuppressWarnings("UnusedDeclaration")
    protected void onAddPerson() {
        Intent intent = new Intent(getActivity(), AddAssociatedPersion_.class);
        startActivityForResult(intent, 3001);

    }

    /**
     * Routes each returning screen by request code: 3001 adds a person, 3002 replaces an edited
     * one, and 2002 stores a signature. Results other than RESULT_OK are ignored. On RESULT_OK the
     * data intent is read directly, so each launched screen must return an intent carrying the
     * ITEM extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 3001 && resultCode == Activity.RESULT_OK) {
            AssociatedPersionEntity personEntity = (AssociatedPersionEntity) data.getSerializableExtra("ITEM");

            // Appending to the shared list and notifying is enough for the new row to appear. The
            // adapter must already exist here, so setUpAdapter or loadPersons has to have run
            // first.
            persons.add(personEntity);
            adapter.notifyDataSetChanged();
        }
        if (requestCode == 3002 && resultCode == Activity.RESULT_OK) {
            AssociatedPersionEntity person = (AssociatedPersionEntity) data.getSerializableExtra("ITEM");
            // The edited person arrives as a separate object from the one held in persons, so it
            // is matched to its slot by uniqueId, compared without regard to case. Only the first
            // match is replaced. If no entry matches, the list is unchanged, but the adapter is
            // still refreshed.
            for (int i = 0; i < persons.size(); i++) {
                if (((AssociatedPersionEntity) persons.get(i)).uniqueId.equalsIgnoreCase(person.uniqueId)) {
                    persons.set(i, person);
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }

        if (requestCode == 2002 && resultCode == Activity.RESULT_OK) {

            AttachmentEntity mediaEntity = (AttachmentEntity) data.getSerializableExtra("ITEM");
            AssociatedPersionEntity entity = (AssociatedPersionEntity) persons.get(pendingSignIndex);
            // Sets isSignSync to 1 when the person had no signature name yet, or when the returned
            // name differs after trimming both names. An empty returned name leaves the flag as it
            // was. The first branch wins, so a person with no stored name is flagged even if the
            // returned name is empty. Example: stored sig_a with returned sig_b sets the flag,
            // while stored sig_a with returned " sig_a " leaves it unchanged.
            if (TextUtils.isEmpty(entity.detailEntity.signature_name)) {
                //first time signing
                entity.detailEntity.isSignSync = 1;
            } else if (TextUtils.isEmpty(mediaEntity.getName())) {
                //not signing, do nothing
            } else if (!entity.detailEntity.signature_name.trim().equals(mediaEntity.getName().trim())) {
                //signing, but it's a new signature/a different signature
                entity.detailEntity.isSignSync = 1;
            }
            // Signer, name and disclaimer are copied only after the flag is decided, because the
            // checks above compare against the old name. They are copied even when empty, so an
            // empty returned name clears the stored one.
            entity.detailEntity.signature_created_by = mediaEntity.getSignedBy();
            entity.detailEntity.signature_name = mediaEntity.getName();
            entity.detailEntity.signatureDisclaimer = mediaEntity.getSignatureDisclaimer();

            // entity is the object already held at this index, so its fields are changed in place
            // before this call.
            persons.set(pendingSignIndex, entity);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Writes the current persons into icd.associatedPersonDatas, replacing whatever it held, and
     * returns true in every case. When the fragment is not attached, icd is left untouched.
     */
    public boolean copyPersonsInto(AIncidentData icd) {
        if (isAdded()) {
            // Clearing first means an empty persons list leaves icd with an empty list rather than
            // its previous entries. icd.associatedPersonDatas must be non-null at this point.
            icd.associatedPersonDatas.clear();
            if (persons != null && persons.size() > 0) {
                // A fresh list is built, so icd never holds the same list object as this fragment.
                // Later adds or removals here do not change icd's list, though the person objects
                // themselves are the same references.
                icd.associatedPersonDatas = new ArrayList<AssociatedPersionEntity>();
                for (Entity entity : persons) {
                    icd.associatedPersonDatas.add((AssociatedPersionEntity) entity);
                }
            }
        }
        return true;
    }

    /**
     * Checks every person in list order against the ASSO_PERSON field settings. It stops at the
     * first failure, shows one dialog naming the field and returns false. It returns true when all
     * checks pass or when persons is empty. Most fields are required only when their setting is
     * both mandatory and shown on device.
     */
    public boolean validatePersons() {


        // Settings are keyed by field code. If the map is null or lacks a code, that field is
        // never checked. With no settings at all, only the signature pairing checks at the end of
        // the loop apply.
        HashMap<String, AFieldSetting> personSettings = AFieldSetting.getFieldSettingByType("ASSO_PERSON");

        DialogHelper dialogHelper = new DialogHelper(getActivity());
        if (persons != null && persons.size() > 0) {
            for (Entity entity : persons) {
                AssociatedPersionEntity person = (AssociatedPersionEntity) entity;
                // First name, and last name below, are required whenever the field is shown on
                // device, whatever its mandatory flag says. Every other presence check also
                // requires isMandetory().
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_FIRST_NAME") && personSettings.get("ASSO_PERSON_FIRST_NAME").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.firstName)) {
                        // The message is the field's display name joined directly to the
                        // validation_is_mandatory string, with no space added between them.
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_FIRST_NAME").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_MIDDLE_NAME") && personSettings.get("ASSO_PERSON_MIDDLE_NAME").isMandetory() && personSettings.get("ASSO_PERSON_MIDDLE_NAME").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.middleName)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_MIDDLE_NAME").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_LAST_NAME") && personSettings.get("ASSO_PERSON_LAST_NAME").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.lastName)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_LAST_NAME").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_DOB") && personSettings.get("ASSO_PERSON_DOB").isMandetory() && personSettings.get("ASSO_PERSON_DOB").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.dateOfBirth)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_DOB").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_GENDER") && personSettings.get("ASSO_PERSON_GENDER").isMandetory() && personSettings.get("ASSO_PERSON_GENDER").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.gender)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_GENDER").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_RACE") && personSettings.get("ASSO_PERSON_RACE").isMandetory() && personSettings.get("ASSO_PERSON_RACE").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.race)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_RACE").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_HEIGHT") && personSettings.get("ASSO_PERSON_HEIGHT").isMandetory() && personSettings.get("ASSO_PERSON_HEIGHT").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.height)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_HEIGHT").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_WEIGHT") && personSettings.get("ASSO_PERSON_WEIGHT").isMandetory() && personSettings.get("ASSO_PERSON_WEIGHT").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.weight)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_WEIGHT").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_BUILD") && personSettings.get("ASSO_PERSON_BUILD").isMandetory() && personSettings.get("ASSO_PERSON_BUILD").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.build)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_BUILD").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_HAIR_COLOR") && personSettings.get("ASSO_PERSON_HAIR_COLOR").isMandetory() && personSettings.get("ASSO_PERSON_HAIR_COLOR").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.hairColor)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_HAIR_COLOR").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_EYE_COLOR") && personSettings.get("ASSO_PERSON_EYE_COLOR").isMandetory() && personSettings.get("ASSO_PERSON_EYE_COLOR").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.eyeColor)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_EYE_COLOR").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_MARKS") && personSettings.get("ASSO_PERSON_MARKS").isMandetory() && personSettings.get("ASSO_PERSON_MARKS").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.marksScars)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_MARKS").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_MINOR") && personSettings.get("ASSO_PERSON_MINOR").isMandetory() && personSettings.get("ASSO_PERSON_MINOR").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.minor)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_MINOR").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                // Parents notified, who notified, other details, involved reason and the signature
                // fields are read from person.detailEntity. Ticket, section, row and seat are read
                // from person.ticketDetail. Those objects must be non-null whenever one of their
                // fields is checked.
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_PARENTS_NOTIFIED") && personSettings.get("ASSO_PERSON_PARENTS_NOTIFIED").isMandetory() && personSettings.get("ASSO_PERSON_PARENTS_NOTIFIED").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.detailEntity.parents_notified)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_PARENTS_NOTIFIED").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_WHO_NOTIFIED") && personSettings.get("ASSO_PERSON_WHO_NOTIFIED").isMandetory() && personSettings.get("ASSO_PERSON_WHO_NOTIFIED").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.detailEntity.who_notified_parents)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_WHO_NOTIFIED").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_OCCUPATION") && personSettings.get("ASSO_PERSON_OCCUPATION").isMandetory() && personSettings.get("ASSO_PERSON_OCCUPATION").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.occupationEmployee)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_OCCUPATION").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_OTHER_DETAILS") && personSettings.get("ASSO_PERSON_OTHER_DETAILS").isMandetory() && personSettings.get("ASSO_PERSON_OTHER_DETAILS").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.detailEntity.other_details)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_OTHER_DETAILS").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_ADDRESS") && personSettings.get("ASSO_PERSON_ADDRESS").isMandetory() && personSettings.get("ASSO_PERSON_ADDRESS").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.address)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_ADDRESS").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_CITY") && personSettings.get("ASSO_PERSON_CITY").isMandetory() && personSettings.get("ASSO_PERSON_CITY").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.city)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_CITY").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_STATE") && personSettings.get("ASSO_PERSON_STATE").isMandetory() && personSettings.get("ASSO_PERSON_STATE").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.state)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_STATE").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_ZIP_CODE") && personSettings.get("ASSO_PERSON_ZIP_CODE").isMandetory() && personSettings.get("ASSO_PERSON_ZIP_CODE").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.zip)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_ZIP_CODE").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_PHONE") && personSettings.get("ASSO_PERSON_PHONE").isMandetory() && personSettings.get("ASSO_PERSON_PHONE").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.phone)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_PHONE").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_EMAIL") && personSettings.get("ASSO_PERSON_EMAIL").isMandetory() && personSettings.get("ASSO_PERSON_EMAIL").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.email)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_EMAIL").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }

                // The format check is separate from the presence check above. It runs when email
                // is shown or mandatory, and only if an email was entered, so an empty optional
                // email passes. Example: with email shown, "a@b" fails Patterns.EMAIL_ADDRESS and
                // shows the format message. Unlike the other messages, this one puts a space after
                // the display name.
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_EMAIL") && (personSettings.get("ASSO_PERSON_EMAIL").isShowOnDevice() || personSettings.get("ASSO_PERSON_EMAIL").isMandetory())) {
                    if (AppUtils.hasValue(person.email) && !Patterns.EMAIL_ADDRESS.matcher(person.email).matches()) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_EMAIL").getFiledDisplayName() + " " + getResources().getString(R.string.validation_email_format));
                        return false;
                    }
                }

                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_TICKET") && personSettings.get("ASSO_PERSON_TICKET").isMandetory() && personSettings.get("ASSO_PERSON_TICKET").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.ticketDetail.ticket)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_TICKET").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_LICENSE") && personSettings.get("ASSO_PERSON_LICENSE").isMandetory() && personSettings.get("ASSO_PERSON_LICENSE").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.drivingLic)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_LICENSE").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_SOCIAL") && personSettings.get("ASSO_PERSON_SOCIAL").isMandetory() && personSettings.get("ASSO_PERSON_SOCIAL").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.social)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_SOCIAL").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_SECTION") && personSettings.get("ASSO_PERSON_SECTION").isMandetory() && personSettings.get("ASSO_PERSON_SECTION").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.ticketDetail.section_id)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_SECTION").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_ROW") && personSettings.get("ASSO_PERSON_ROW").isMandetory() && personSettings.get("ASSO_PERSON_ROW").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.ticketDetail.row)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_ROW").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_SEAT") && personSettings.get("ASSO_PERSON_SEAT").isMandetory() && personSettings.get("ASSO_PERSON_SEAT").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.ticketDetail.seat)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_SEAT").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_RESOLUTION") && personSettings.get("ASSO_PERSON_RESOLUTION").isMandetory() && personSettings.get("ASSO_PERSON_RESOLUTION").isShowOnDevice()) {
                    // Resolution ids "0" and "-1" count as missing, just like an empty value. Only
                    // an id other than empty, 0 or -1 satisfies a mandatory resolution.
                    if (!AppUtils.hasValue(person.resolution.resolution_id) || ("0").equals(person.resolution.resolution_id) || ("-1").equals(person.resolution.resolution_id)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_RESOLUTION").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_INVOLVED_REASON") && personSettings.get("ASSO_PERSON_INVOLVED_REASON").isMandetory() && personSettings.get("ASSO_PERSON_INVOLVED_REASON").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.detailEntity.assoc_involved_reason)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_INVOLVED_REASON").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }
                if (personSettings != null && personSettings.containsKey("ASSO_PERSON_PHOTO") && personSettings.get("ASSO_PERSON_PHOTO").isMandetory() && personSettings.get("ASSO_PERSON_PHOTO").isShowOnDevice()) {
                    if (!AppUtils.hasValue(person.imageFileName)) {
                        dialogHelper.showMessageDialog(personSettings.get("ASSO_PERSON_PHOTO").getFiledDisplayName() + getString(R.string.validation_is_mandatory));
                        return false;
                    }
                }

                // Signer name and signature name must be present together, whatever the field
                // settings say. A signer name with no signature asks the user to sign. A signature
                // with no signer name, checked next, asks for the signed name.
                if (!TextUtils.isEmpty(person.detailEntity.signature_created_by) && TextUtils.isEmpty(person.detailEntity.signature_name)) {
                    dialogHelper.showMessageDialog(getResources().getString(R.string.validation_please_sign));
                    return false;
                }

                if (!TextUtils.isEmpty(person.detailEntity.signature_name) && TextUtils.isEmpty(person.detailEntity.signature_created_by)) {
                    dialogHelper.showMessageDialog(getResources().getString(R.string.validation_please_enter_signed_name));
                    return false;
                }
            }

        }
        return true;
    }

    /**
     * Replaces the displayed persons with those in icd. It does nothing when the fragment has no
     * activity.
     */
    public void loadPersons(AIncidentData icd) {
        if (getActivity() != null) {
            // The current adapter is cleared and notified first, so when icd has no persons the
            // list shows empty. In that case the old adapter stays bound to the now-empty list.
            persons.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            if (icd.associatedPersonDatas != null && icd.associatedPersonDatas.size() > 0) {
                // persons is reassigned to a new list here, so the old adapter, which still holds
                // the previous list, would no longer see changes. A new adapter over the new list
                // is therefore created and set on listView.
                persons = new ArrayList<Entity>();
                for (int i = 0; i < icd.associatedPersonDatas.size(); i++) {
                    persons.add(icd.associatedPersonDatas.get(i));
                }
                adapter = new AssignedPersonAdapter(getActivity(), persons, this);
                listView.setAdapter(adapter);
            }
        }

    }
    /**
     * Packs a person's current signature fields into an AttachmentEntity for the signature screen,
     * with media id -1 and type signature. It carries the stored signer, disclaimer and name, so
     * that screen receives the existing signature details. The 2002 result handler then compares
     * the returned name against the stored one.
     */
    private AttachmentEntity buildSignatureAttachment(int index) {
        AssociatedPersionEntity entity = (AssociatedPersionEntity) persons.get(index);
        AttachmentEntity mediaEntity;

        mediaEntity = new AttachmentEntity();
        mediaEntity.setMediaId("-1");
        mediaEntity.setSignedBy(entity.detailEntity.signature_created_by);
        mediaEntity.setSignatureDisclaimer(entity.detailEntity.signatureDisclaimer);
        mediaEntity.setName(entity.detailEntity.signature_name);
        mediaEntity.setType("signature");

        return mediaEntity;
    }
    /**
     * CleanupHelper.cleanup() is called only after the base class has run its own onDestroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CleanupHelper.cleanup();
    }

    /**
     * Opens the add-person screen with the chosen person as ITEM under request 3002. The returned
     * copy is matched back by uniqueId in onActivityResult, so uniqueId must stay the same through
     * the edit.
     */
    @Override
    public void onEditClick(int index) {
        Intent intent = new Intent(getActivity(), AddAssociatedPersion_.class);
        intent.putExtra("ITEM", (AssociatedPersionEntity) persons.get(index));
        startActivityForResult(intent, 3002);
    }

    /**
     * Asks for confirmation before removing the person at position. Choosing no only closes the
     * dialog. The position is captured when the dialog opens and is used unchanged when yes is
     * chosen.
     */
    @Override
    public void onDeleteClick(final int position) {
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.msg_delete_associated_person_details))
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Removal shifts every later index down by one. The adapter sees
                                // the change because it shares this list.
                                persons.remove(position);
                                adapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton(R.string.no, null).show();
    }

    /**
     * Records the index before launching the signature screen. The 2002 result carries only the
     * attachment, so onActivityResult relies on pendingSignIndex to know which person signed. The
     * attachment goes out as ITEM with TAG set to assoc_person.
     */
    @Override
    public void onSignatureClick(int index) {
        pendingSignIndex = index;

        AttachmentEntity mediaEntity = buildSignatureAttachment(index);
        Intent intent = new Intent(getActivity(), ActSignature_.class);
        intent.putExtra("TAG", "assoc_person");
        intent.putExtra("ITEM", mediaEntity);
        startActivityForResult(intent, 2002);
    }

}
