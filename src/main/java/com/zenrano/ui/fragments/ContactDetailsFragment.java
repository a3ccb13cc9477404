/*
 * Shows one contact's or one device's details, chosen by the "is_contact" argument. onCreateView
 * reads the arguments, loads either a contact row or a device row from the local database into a
 * ContactDetails plus several loose fields, then loads the logged-in user's chat permissions.
 * bindViews then fills the layout. Rows with no value are hidden, and the chat buttons are gated
 * by those permission flags. onClick then acts on the same loaded state: it opens a message thread
 * with an ID built by buildChatId, places a call, sends an email, or shows the departments or the
 * photo.
 */
package com.zenrano.ui.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrano.activities.ActMessageThread;
import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.config.AppConstants;
import com.zenrano.entity.ContactDetails;
import com.zenrano.fragments.ThreadFragment;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.items.ImageViewerDialog;
import com.zenrano.util.AesCipher;
import com.zenrano.util.AppUtils;

import java.io.File;

public class ContactDetailsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Filled by loadContact or loadDevice before bindViews runs, and then read by every display
     * and click path.
     */
    private ContactDetails contact;
    private TextView nameView, departmentView, titleView, emailView, sendEmailView, cellView, callCellView,
            workView, callWorkView, deviceView, deviceActionView, webView, webActionView;
    private LinearLayout emailLayout, cellLayout, workLayout, deviceLayout, webLayout;
    private ImageView profileImage;
    /**
     * deviceName, administrator, deviceOnline and deviceType come from the joined devices row.
     * deviceType decides which prefix buildChatId uses for device chats.
     */
    private String contactId, deviceId, isContact, deviceName, administrator, deviceOnline, deviceType;

    /**
     * These flags start false and loadPermissions only ever sets them to true. They control
     * whether the web and device chat actions are shown.
     */
    private boolean deviceOperatorPermission = false, deviceAdminPermission = false, webOperatorPermission = false,
            chatFromWebToDevicePermission = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstances) {
        // Loading runs before binding, so populateViews always sees a filled contact.
        setHasOptionsMenu(true);
        View view = View.inflate(getActivity(), R.layout.contact_details, null);

        loadArguments();

        // Any value other than "contact" takes the device path, including a null left by a failed
        // argument read.
        if (TextUtils.equals("contact", isContact)) {
            loadContact();
        } else {
            loadDevice();
        }

        bindViews(view);

        return view;
    }

    private void loadArguments() {
        // If there are no arguments, the exception is caught and all three fields stay null.
        try {
            Bundle arguments = getArguments();
            contactId = arguments.getString("contact_id");
            deviceId = arguments.getString("device_id");
            isContact = arguments.getString("is_contact");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadContact() {
        // The left joins keep the contact even when it has no departments or no device.
        // group_concat with group by folds several department rows into one string such as "Sales,
        // Support". d.device_id is aliased as device_name, so what shows as the device's name is
        // its device_id column.
        String SQL = "select c.contact_id,c.device_id,c.firstname,c.lastname,c.photo,c.contact," +
                "c.work_phone,c.cell_phone,c.email,c.title,c.is_online, group_concat(dc.department,\", \") as departments,d.device_id as device_name," +
                "d.is_online as device_online,d.device_type,d.administrator "
                + "from contact as c "
                + " left join deviceContact as dc on c.contact_id=dc.contact_id "
                + " left join devices as d on c.device_id=d._id "
                + " where c.contact_id=?"
                + " group by c.contact_id";

        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(SQL, new String[]{String.valueOf(contactId)});

        contact = new ContactDetails();
        // When no row matches, contact stays an empty ContactDetails, and the display code hides
        // or blanks every field.
        if (cursor.moveToFirst()) {
            contact.setContact_id(cursor.getString(cursor.getColumnIndex("contact_id")));
            contact.setDevice_id(cursor.getString(cursor.getColumnIndex("device_id")));
            contact.setFirstname(cursor.getString(cursor.getColumnIndex("firstname")));
            contact.setLastname(cursor.getString(cursor.getColumnIndex("lastname")));
            contact.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
            contact.setWeb_id(cursor.getString(cursor.getColumnIndex("contact")));
            contact.setWork_phone(cursor.getString(cursor.getColumnIndex("work_phone")));
            contact.setCell_phone(cursor.getString(cursor.getColumnIndex("cell_phone")));
            contact.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            contact.setDepartmentNames(cursor.getString(cursor.getColumnIndex("departments")));
            // Both chat IDs are first set from is_online. Device_chat_id is then overwritten with
            // device_online further down, so only web_chat_id keeps the contact's own online
            // value.
            contact.setWeb_chat_id(cursor.getString(cursor.getColumnIndex("is_online")));
            contact.setDevice_chat_id(cursor.getString(cursor.getColumnIndex("is_online")));
            deviceName = cursor.getString(cursor.getColumnIndex("device_name"));
            administrator = cursor.getString(cursor.getColumnIndex("administrator"));
            deviceOnline = cursor.getString(cursor.getColumnIndex("device_online"));
            deviceType = cursor.getString(cursor.getColumnIndex("device_type"));

            contact.setDevice_chat_id(deviceOnline);
            contact.setTitle(cursor.getString(cursor.getColumnIndex("title")));

        }

        // The cursor is closed before the database, because DatabaseManager pairs each
        // openDatabase call with a closeDatabase call.
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        //load permissions
        loadPermissions();
    }

    private void loadDevice() {
        // Only non-deleted contacts are joined, through the condition in the ON clause. A device
        // with no live contact still returns its row, with null names.
        String SQL = "select d._id,d.device_id,d.is_online,d.device_type,c.firstname,c.lastname,d.administrator"
                + " from devices as d "
                + " left join contact as c on d._id=c.device_id "
                + " and c.deleted='0' "
                + " where d._id=?"
                + " group by d._id";

        Cursor cursor = DatabaseManager.getInstance().openDatabase()
                .rawQuery(SQL, new String[]{String.valueOf(deviceId)});

        contact = new ContactDetails();
        if (cursor.moveToFirst()) {
            contact.setDevice_id(cursor.getString(cursor.getColumnIndex("_id")));
            // In device mode, the device's device_id stands in as the first name. Lastname is
            // never set, so populateViews skips the "first last" name and uses deviceName instead.
            contact.setFirstname(cursor.getString(cursor.getColumnIndex("device_id")));
            deviceType = cursor.getString(cursor.getColumnIndex("device_type"));
            contact.setDevice_chat_id(cursor.getString(cursor.getColumnIndex("is_online")));
            deviceName = cursor.getString(cursor.getColumnIndex("device_id"));
            deviceOnline = cursor.getString(cursor.getColumnIndex("is_online"));
            administrator = cursor.getString(cursor.getColumnIndex("administrator"));

            contact.setDevice_chat_id(deviceOnline);
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        //load permissions
        loadPermissions();
    }

    private void loadPermissions() {
        // Reads the whole login table. The columns are read by position below, so index 1 is
        // chat_with_device_operator through index 4, chat_from_web_to_device. Index 0 and username
        // are not read by position.
        String permissionsSQL = "select device_clear_message_task,chat_with_device_operator,"
                + "chat_with_device_admin,chat_with_web_operator," +
                "chat_from_web_to_device,username from login";

        Cursor permissionCursor = DatabaseManager.getInstance().openDatabase().rawQuery(permissionsSQL, null);
        if (permissionCursor.moveToFirst()) {
            do {
                // Usernames are stored encrypted, so each row is decrypted before it is compared
                // with the current user.
                String userName = AesCipher.decrypt(permissionCursor.getString(permissionCursor.getColumnIndex("username")));

                if ((userName).equals(settings.getUserName())) {

                    // Only the value "1" grants a permission. Because flags are only set and never
                    // cleared, several matching rows combine as a logical OR.
                    if (TextUtils.equals(permissionCursor.getString(1), "1")) {
                        deviceOperatorPermission = true;
                    }

                    if (TextUtils.equals(permissionCursor.getString(2), "1")) {
                        deviceAdminPermission = true;
                    }

                    if (TextUtils.equals(permissionCursor.getString(3), "1")) {
                        webOperatorPermission = true;
                    }

                    if (TextUtils.equals(permissionCursor.getString(4), "1")) {
                        chatFromWebToDevicePermission = true;
                    }


                }

            } while (permissionCursor.moveToNext());

        }
        permissionCursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    private void bindViews(View view) {

        // Sets the screen title and highlights the contacts entry on the tablet navigation before
        // the views are filled.
        setTitleText(getString(R.string.act_title_contact_details));
        notifyDashboard(R.id.linearLayoutTabletNavigationContacts);

        nameView = (TextView) view.findViewById(R.id.name_txvw);
        departmentView = (TextView) view.findViewById(R.id.department_txtvw);

        emailView = (TextView) view.findViewById(R.id.email);
        sendEmailView = (TextView) view.findViewById(R.id.send_email);
        cellView = (TextView) view.findViewById(R.id.cell);
        callCellView = (TextView) view.findViewById(R.id.call_cell);
        workView = (TextView) view.findViewById(R.id.work);
        callWorkView = (TextView) view.findViewById(R.id.call_work);
        deviceView = (TextView) view.findViewById(R.id.device);
        deviceActionView = (TextView) view.findViewById(R.id.device_action);
        webView = (TextView) view.findViewById(R.id.web);
        webActionView = (TextView) view.findViewById(R.id.web_action);
        titleView = (TextView) view.findViewById(R.id.title_txvw);
        profileImage = (ImageView) view.findViewById(R.id.profile_imgvw);

        emailLayout = (LinearLayout) view.findViewById(R.id.emailLnrLayout);
        cellLayout = (LinearLayout) view.findViewById(R.id.celllnrlayout);
        workLayout = (LinearLayout) view.findViewById(R.id.worklnrlayout);
        deviceLayout = (LinearLayout) view.findViewById(R.id.devicelnrlayout);
        webLayout = (LinearLayout) view.findViewById(R.id.weblnrlayout);

        // One listener handles all clickable views; onClick tells them apart by view ID.
        departmentView.setOnClickListener(this);
        sendEmailView.setOnClickListener(this);
        deviceActionView.setOnClickListener(this);
        webActionView.setOnClickListener(this);
        callCellView.setOnClickListener(this);
        callWorkView.setOnClickListener(this);
        profileImage.setOnClickListener(this);
        populateViews();

    }

    private void populateViews() {
        // Name and title are only set when both name parts are non-null, which is the contact
        // path.
        if (contact.getFirstname() != null && contact.getLastname() != null) {
            nameView.setText((contact.getFirstname() + " ") + contact.getLastname());
            titleView.setText(contact.getTitle());
        }

        // This compares against "device", while onCreateView compared against "contact". A value
        // matching neither loads as a device but skips this override.
        if (TextUtils.equals(isContact, "device")) {
            if (!TextUtils.isEmpty(deviceName)) {
                nameView.setText(deviceName);
                titleView.setVisibility(View.GONE);
            }
        }

        departmentView.setText(contact.getDepartmentNames());

        // The photo must be a non-empty stored name and also an existing file in the images
        // directory. Otherwise the default user drawable is shown.
        File photoFile = new File(AppConstants.appDataImagesDirAlt + contact.getPhoto());
        if (photoFile.exists() && contact.getPhoto() != null && contact.getPhoto().length() > 0) {
            com.squareup.picasso.Picasso.with(getActivity()).load(photoFile).into(profileImage);
        } else {
            profileImage.setImageResource(R.drawable.user);
        }

        // The stored placeholder text counts as absent, as does an empty value. Either one hides
        // the whole email row. Cell and work phone follow the same rule below.
        if (TextUtils.equals(contact.getEmail(), AppConstants.nullPlaceholder)
                || TextUtils.isEmpty(contact.getEmail())) {
            emailLayout.setVisibility(View.GONE);
        } else {
            emailView.setText(contact.getEmail());
        }

        if (TextUtils.equals(contact.getCell_phone(), AppConstants.nullPlaceholder)
                || TextUtils.isEmpty(contact.getCell_phone())) {
            cellLayout.setVisibility(View.GONE);
        } else {
            cellView.setText(contact.getCell_phone());
        }

        if (TextUtils.equals(contact.getWork_phone(), AppConstants.nullPlaceholder)
                || TextUtils.isEmpty(contact.getWork_phone())) {
            workLayout.setVisibility(View.GONE);
        } else {
            workView.setText(contact.getWork_phone());
        }

        if (TextUtils.isEmpty(deviceName)) {
            deviceLayout.setVisibility(View.GONE);
        } else {
            deviceView.setText("  " + deviceName);

        }

        if (TextUtils.isEmpty(contact.getWeb_id())) {
            webLayout.setVisibility(View.GONE);
        } else {
            // Copies whatever name was set above, so this must run after the name logic.
            webView.setText("  " + nameView.getText());

        }

        // mutate() gives each indicator its own drawable state. Without it, setting one colour
        // could also recolour the other, because both come from the same resource.
        GradientDrawable webIcon = (GradientDrawable) ContextCompat.getDrawable(
                getActivity(), R.drawable.shape_network_indicator).mutate();

        GradientDrawable deviceIcon = (GradientDrawable) ContextCompat.getDrawable(
                getActivity(), R.drawable.shape_network_indicator).mutate();

        // Green means a non-empty value in the chat field and red means empty. For a contact, the
        // device indicator reflects device_online.
        if (!TextUtils.isEmpty(contact.getDevice_chat_id())) {
            deviceIcon.setColor(getResources().getColor(R.color.green));
            deviceView.setCompoundDrawablesWithIntrinsicBounds(deviceIcon, null, null, null);
        } else {
            deviceIcon.setColor(getResources().getColor(R.color.red));
            deviceView.setCompoundDrawablesWithIntrinsicBounds(deviceIcon, null, null, null);
        }

        if (!TextUtils.isEmpty(contact.getWeb_chat_id())) {
            webIcon.setColor(getResources().getColor(R.color.green));
            webView.setCompoundDrawablesWithIntrinsicBounds(webIcon, null, null, null);
        } else {
            webIcon.setColor(getResources().getColor(R.color.red));
            webView.setCompoundDrawablesWithIntrinsicBounds(webIcon, null, null, null);
        }

        // The chat_from_web_to_device permission hides both chat actions. Otherwise the web action
        // needs the web-operator permission. The device action needs the device-admin permission
        // when the device's administrator value is "1", and the device-operator permission
        // otherwise.
        if (chatFromWebToDevicePermission) {
            webActionView.setVisibility(View.GONE);

            deviceActionView.setVisibility(View.GONE);

        } else {
            if (!webOperatorPermission) {
                webActionView.setVisibility(View.GONE);
            }

            if (TextUtils.equals(administrator, "1")) {
                if (!deviceAdminPermission) {
                    deviceActionView.setVisibility(View.GONE);
                }
            } else {
                if (!deviceOperatorPermission) {
                    deviceActionView.setVisibility(View.GONE);
                }
            }
        }

        // Login types other than "admin" never see email or phone rows, whatever their content.
        if (!TextUtils.equals(settings.getCurrentLoginType(), "admin")) {
            emailLayout.setVisibility(View.GONE);
            workLayout.setVisibility(View.GONE);
            cellLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send_email:
                sendEmail();
                break;
            case R.id.web_action:
                // On the tablet dashboard, the thread opens as a fragment in the shared container
                // and goes onto the back stack. Elsewhere it opens as a separate activity.
                if (getActivity() instanceof ActTabletDashboard) {
                    Bundle bundle = new Bundle();
                    bundle.putString("SENDER_CHAT_ID", this.buildChatId(contact.getWeb_id(),
                            "web", contact.getContact_id()));
                    bundle.putString("SENDER_NAME", contact.getFirstname() + " " + contact.getLastname());
                    ThreadFragment messageThreadDialog = new ThreadFragment();
                    messageThreadDialog.setArguments(bundle);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerToReplaceFragments, messageThreadDialog).addToBackStack((String) null).commit();
                } else {
                    Intent web = new Intent(getActivity(), ActMessageThread.class);
                    web.putExtra("SENDER_CHAT_ID", this.buildChatId(contact.getWeb_id(), "web", contact.getContact_id()));
                    web.putExtra("SENDER_NAME", contact.getFirstname() + " " + contact.getLastname());
                    startActivity(web);
                }
                break;
            case R.id.device_action:
                if (getActivity() instanceof ActTabletDashboard) {
                    Bundle bundle = new Bundle();
                    // The web ID passed here is not read, because buildChatId only uses its first
                    // argument for web chats.
                    bundle.putString("SENDER_CHAT_ID", buildChatId(contact.getWeb_id(), "device", contact.getDevice_id()));
                    bundle.putString("SENDER_NAME", deviceName);
                    ThreadFragment messageThreadDialog = new ThreadFragment();
                    messageThreadDialog.setArguments(bundle);
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerToReplaceFragments, messageThreadDialog).addToBackStack((String) null).commit();
                } else {
                    Intent device = new Intent(getActivity(), ActMessageThread.class);
                    device.putExtra("SENDER_CHAT_ID", buildChatId(contact.getWeb_id(), "device", contact.getDevice_id()));
                    device.putExtra("SENDER_NAME", deviceName);
                    startActivity(device);
                }
                break;
            case R.id.call_work:
                // The number is taken from the displayed text, which was filled in populateViews.
                callNumber(workView.getText().toString().trim());
                break;
            case R.id.call_cell:
                callNumber(cellView.getText().toString().trim());
                break;
            case R.id.department_txtvw:
                showDepartments();
                break;
            case R.id.profile_imgvw:
                // Only the stored name is checked here, not whether the file exists. A name with a
                // missing file still opens the viewer.
                if (contact.getPhoto() != null && contact.getPhoto().length() > 0) {
                    showProfileImage(AppConstants.appDataImagesDirAlt + contact.getPhoto());
                } else {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.label_no_profile_image), Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * Builds "<type>_<stadiumId>_<role>_<userId>". For web chats, a first "_"-separated part equal
     * to "SA" gives the "super" role and anything else gives "user". For example, web ID "SA_3",
     * stadium 7 and user 42 give "web_7_super_42". For device chats, the role comes from
     * deviceType. Any type other than ANDROID, IPHONE or IPAD leaves the empty result.
     */
    private String buildChatId(String contactId, String chatType, String userId) {
        String webChatId = "";

        if (TextUtils.equals(chatType, "web")) {
            String webSplitted[] = contactId.split("_");
            if (TextUtils.isEmpty(contactId) || !TextUtils.equals("SA", webSplitted[0])) {
                webChatId = chatType + "_" + settings.getStadiumId() + "_user_" + userId;
            } else {
                webChatId = chatType + "_" + settings.getStadiumId() + "_super_" + userId;
            }
        }

        if (chatType.equals("device")) {
            if (TextUtils.equals(deviceType, "ANDROID")) {
                webChatId = chatType + "_" + settings.getStadiumId() + "_android_" + userId;
            } else if (TextUtils.equals(deviceType, "IPHONE")) {
                webChatId = chatType + "_" + settings.getStadiumId() + "_iphone_" + userId;
            } else if (TextUtils.equals(deviceType, "IPAD")) {
                webChatId = chatType + "_" + settings.getStadiumId() + "_ipad_" + userId;
            }
        }

        return webChatId;
    }

    private void showProfileImage(String photoFilePath) {
        // The dismiss callback does nothing, so closing the viewer has no effect on this screen.
        new ImageViewerDialog(getActivity(), nameView.getText().toString().trim(), photoFilePath, new ImageViewerDialog.DismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }

    private void callNumber(String phoneNumber) {
        try {
            // ACTION_CALL dials directly. Any failure to start the call, including a refused
            // permission, is caught and only logged.
            getActivity().startActivity(new Intent(Intent.ACTION_CALL).setData(Uri.parse("tel:" + phoneNumber)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showDepartments() {
        try {
            // Tapping an empty department label hides it instead of showing a list.
            if (TextUtils.isEmpty(contact.getDepartmentNames())) {
                departmentView.setVisibility(View.GONE);
            } else {
                AppUtils.postItem(getActivity(), getResources().getString(R.string.label_departments), contact.getDepartmentNames());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendEmail() {
        try {
            String emailId = emailView.getText().toString().trim();
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 type narrows the chooser to email apps. If no chooser can start,
            // the user sees an error toast.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailId});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.label_choose_email_client)));
        } catch (Exception e) {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_label_cant_send_email), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home finishes the whole host activity, not just this fragment. The event is still passed
        // on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs the shared cleanup whenever this fragment is destroyed.
        CleanupHelper.cleanup();

    }

}
