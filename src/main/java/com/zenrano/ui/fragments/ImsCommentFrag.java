/*
 * Manages the comments attached to an incident. loadComments fills the list from stored data. The
 * add button and the edit and signature actions open ActComments or ActSignature_ for a result,
 * and onActivityResult merges the returned comment or signature back into the list. The same list
 * backs an AssignedPersonAdapter, so each change is followed by notifyDataSetChanged. The
 * ADDIDETAIL_COMMENTS field setting, read when the view is built, sets the button label and
 * decides whether validateComments requires a comment; validation that passes copies the list into
 * the incident.
 */
package com.zenrano.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenrano.activities.ActComments;
import com.zenrano.activities.ActSignature_;
import com.zenrano.adapters.AssignedPersonAdapter;
import com.zenrano.entity.AComments;
import com.zenrano.entity.AFieldSetting;
import com.zenrano.entity.AIncidentData;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.entity.Entity;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.MessageDialog;
import com.zenrano.util.AppUtils;
import com.zenrano.util.DialogHelper;
import com.zenrano.views.LinearListView;

import java.util.ArrayList;
import java.util.HashMap;

public class ImsCommentFrag extends BaseFragment implements View.OnClickListener, AssignedPersonAdapter.AssignedPersonListener {

    /**
     * Shared with the adapter; the positions the adapter reports index straight into this list,
     * and every entry is cast to AComments.
     */
    private ArrayList<Entity> comments = new ArrayList<>();
    private AssignedPersonAdapter adapter;
    /**
     * Assigned only by updateAddButtonLabel when the ADDIDETAIL map is non-empty. While null,
     * comments are not mandatory, and messages use the generic comment string instead of
     * getFiledDisplayName.
     */
    private AFieldSetting fieldSetting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new AssignedPersonAdapter(getActivity(), comments, this);
    }

    private LinearListView commentsList;
    private Button addButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent. updateAddButtonLabel uses addButton, so it must come after
        // initViews.
        View frag = View.inflate(getActivity(), R.layout.ims_comments_frag, null);
        initViews(frag);
        updateAddButtonLabel();
        return frag;
    }

    private void initViews(View frag) {

        commentsList = (LinearListView) frag.findViewById(R.id.comments_list);
        addButton = (Button) frag.findViewById(R.id.add_btn);
        addButton.setOnClickListener(this);
        commentsList.setAdapter(adapter);
    }

    @Override
    public void onEditClick(int position) {
        AComments comment = (AComments) comments.get(position);
        launchCommentEditor(comment);
    }

    @Override
    public void onDeleteClick(final int position) {

        // The message uses the configured display name when a field setting exists. Removal
        // happens only in onPositive, so a negative answer leaves the list unchanged; the final
        // position is the index captured at click time.
        MessageDialog messageDialog = new MessageDialog(getActivity(), getString(R.string.msg_delete_this) + (fieldSetting != null ? fieldSetting.getFiledDisplayName() : getString(R.string.comment)) + "?", new MessageDialog.MessageListener() {
            @Override
            public void onPositive(Dialog dialog) {
                comments.remove(position);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNegative() {
            }
        });
    }

    /**
     * Remembers which comment opened the signature screen, since a 204 result returns only the
     * attachment; onActivityResult writes the new signature back at this index.
     */
    private int selectedIndex;

    @Override
    public void onSignatureClick(int position) {
        selectedIndex = position;
        AComments comment = (AComments) comments.get(position);
        launchSignature(comment.getSignature());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_btn) {
            // Request code 202 means a new comment, 203 an edit and 204 a signature;
            // onActivityResult dispatches on these three codes.
            startActivityForResult(new Intent(getActivity(), (Class<?>) ActComments.class), 202);
        }
    }

    private void launchSignature(AttachmentEntity attachmentEntity) {
        Intent i = new Intent(getActivity(), (Class<?>) ActSignature_.class);
        // ITEM carries the current signature, which can be null for an unsigned comment.
        i.putExtra("TAG", "comments");
        i.putExtra("ITEM", attachmentEntity);
        startActivityForResult(i, 204);
    }

    private void launchCommentEditor(AComments comment) {
        Intent i = new Intent(getActivity(), (Class<?>) ActComments.class);
        i.putExtra("COMMENT", comment);
        startActivityForResult(i, 203);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 202 && resultCode == Activity.RESULT_OK) {
            // A successful 202 result is appended to the end of the list.
            AComments comment = (AComments) data.getExtras().getSerializable("COMMENT");
            comments.add(comment);
            adapter.notifyDataSetChanged();
        }

        if (requestCode == 203 && resultCode == Activity.RESULT_OK) {
            AComments comment = (AComments) data.getExtras().getSerializable("COMMENT");
            // Finds the edited comment by getUniqueId with TextUtils.equals, which also treats two
            // nulls as equal. Only the first match is replaced; an unknown id leaves the list
            // unchanged.
            String id = comment.getUniqueId();

            int size = comments.size();
            for (int i = 0; i < size; i++) {
                AComments c = (AComments) comments.get(i);
                if ((android.text.TextUtils.equals(c.getUniqueId(), id))) {
                    comments.set(i, comment);
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }

        if (requestCode == 204 && resultCode == Activity.RESULT_OK) {
            AttachmentEntity attachmentEntity = (AttachmentEntity) data.getSerializableExtra("ITEM");
            if (attachmentEntity != null) {
                // The returned attachment always gets is_sync 1. The comment's sign-sync flag is
                // set to 1 when it had no signature or an empty signature name, or when the new
                // name differs after trimming. For example, old sig1.png and new sig2.png sets the
                // flag; the same name, or an empty new name, leaves it as it was.
                AComments comment = (AComments) comments.get(selectedIndex);
                attachmentEntity.setIs_sync(1);
                if (comment.getSignature() == null || TextUtils.isEmpty(comment.getSignature().getName())) {
                    comment.setIsSignSync(1);
                } else if (!TextUtils.isEmpty(attachmentEntity.getName())) {
                    if (!comment.getSignature().getName().trim().equals(
                            attachmentEntity.getName().trim()))
                        comment.setIsSignSync(1);
                }
                comment.setSignature(attachmentEntity);
                comment.setSignatureName(attachmentEntity.getName());
                comments.set(selectedIndex, comment);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Update add button label based on field settings
     */
    @SuppressWarnings("deprecation")
    private void updateAddButtonLabel() {
        // An empty map sets the plain label. Otherwise fieldSetting comes from
        // ADDIDETAIL_COMMENTS, and the label gets a required marker only when that setting is
        // shown and mandatory; in every other case the layout's own text stays.
        HashMap<String, AFieldSetting> items = AFieldSetting.getFieldSettingByType("ADDIDETAIL");
        String label = getString(R.string.btn_comment);

        if (items.size() > 0) {
            fieldSetting = items.get("ADDIDETAIL_COMMENTS");
            if (fieldSetting != null && fieldSetting.isShowOnDevice()) {
                if (fieldSetting.isMandetory()) {
                    // From API level N, Html.fromHtml takes a flags argument, and 0 selects legacy
                    // mode; older devices use the one-argument overload.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        addButton.setText(Html.fromHtml(AppUtils
                                .appendRequiredMarker(label), 0));
                    } else {
                        addButton.setText(Html.fromHtml(AppUtils.appendRequiredMarker(label)));
                    }
                }
            }
        } else {
            addButton.setText(label);
        }
    }

    public void saveComments(AIncidentData item) {

        // Clearing first makes repeated saves replace the incident's comments rather than
        // duplicate them.
        item.comments.clear();

        for (Entity e : comments) {
            item.comments.add((AComments) e);
        }
    }

    /**
     * Checks run in order. First, a shown, mandatory field needs at least one comment. Then each
     * signature must have both a signer and a name, or neither. Then each comment text must be
     * non-blank after trimming. The first failure shows a dialog and returns false without saving;
     * on success the list is copied into items.
     */
    public boolean validateComments(AIncidentData items) {
        if (fieldSetting != null && fieldSetting.isShowOnDevice()) {
            if (fieldSetting.isMandetory()) {
                if (comments.size() == 0) {
                    String message = getResources().getString(R.string.comment)
                            + getString(R.string.validation_is_mandatory);
                    DialogHelper dialogHelper = new DialogHelper(getActivity());
                    dialogHelper.showMessageDialog(message);
                    return false;
                }
            }
        }

        for (int i = 0; i < comments.size(); i++) {
            AComments ac = (AComments) comments.get(i);

            // a signature and the signer's name must be given together
            if (ac.getSignature() != null) {
                if (!TextUtils.isEmpty(ac.getSignature().getSignedBy())
                        && TextUtils.isEmpty(ac.getSignature().getName())) {
                    new DialogHelper(getActivity()).showMessageDialog(getResources().getString(
                            R.string.validation_please_sign));
                    return false;
                }
                if (!TextUtils.isEmpty(ac.getSignature().getName())
                        && TextUtils.isEmpty(ac.getSignature().getSignedBy())) {
                    new DialogHelper(getActivity()).showMessageDialog(getResources().getString(
                            R.string.validation_please_enter_signed_name));
                    return false;
                }
            }

            // A blank comment is rejected even when its signature is complete; the message names
            // the field as configured.
            if (TextUtils.isEmpty(ac.getComment().trim())) {
                new DialogHelper(getActivity()).showMessageDialog(getResources().getString(
                        R.string.add) + " " + (fieldSetting != null ? fieldSetting.getFiledDisplayName() : getString(R.string.comment)));
                return false;
            }
        }

        saveComments(items);

        return true;
    }

    public void loadComments(AIncidentData incidentData) {
        // Appends without clearing, so loading the same incident twice lists each comment twice.
        comments.addAll((new AComments()).getComments(incidentData._id));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CleanupHelper.cleanup();
    }
}
