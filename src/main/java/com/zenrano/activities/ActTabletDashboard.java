package com.zenrano.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.zenrano.callback.NavigationListener;
import com.zenrano.fragments.ThreadFragment;
import com.zenrano.helpers.AppHelper;
import com.zenrano.imsapp.R;
import com.zenrano.ui.fragments.BaseFragment;
import com.zenrano.ui.fragments.ContactsFragment;
import com.zenrano.ui.fragments.DailyTaskFragment;
import com.zenrano.ui.fragments.DepartmentFragment;
import com.zenrano.ui.fragments.DispatchQueueFragment;
import com.zenrano.ui.fragments.DispatchQueueUsherFragment;
import com.zenrano.ui.fragments.EditIncidentFragment;
import com.zenrano.ui.fragments.IncidentDetailsFragment;
import com.zenrano.ui.fragments.MessageInboxFragment;
import com.zenrano.ui.fragments.NewRequestFragment;
import com.zenrano.ui.fragments.RequestDetailsFragment2;
import com.zenrano.ui.fragments.RequestQueueFragment;
import com.zenrano.ui.fragments.RequestQueueFragment2;
import com.zenrano.ui.fragments.SettingsFragment;
import com.zenrano.ui.fragments.TaskDetailFragment;
import com.zenrano.ui.fragments.TaskListFragment;
import com.zenrano.ui.fragments.TaskListFragment2;
import com.zenrano.util.AppUtils;

/**
 * Dashboard of the ready app: a navigation column (R.id.linearLayoutTabletNavigation*) and a pane
 * (R.id.containerToReplaceFragments) that shows the chosen screen. FRAGMENT_TO_REPLACE opens a
 * screen straight away with the intent's extras: 901 incident, 902 request, 903 event task, 904
 * daily task, 905 chat thread. IS_DATA_DOWNLOAD_FAILED shows a warning.
 */
public class ActTabletDashboard extends BaseActivity implements NavigationListener, View.OnClickListener,
        ISSLanguageManager.LanguageChangeListener {

    private static final int[] NAVIGATION_ITEMS = {
            R.id.linearLayoutTabletNavigationDispatchQueue, R.id.linearLayoutTabletNavigationMyIncidents,
            R.id.linearLayoutTabletNavigationNewIncident, R.id.linearLayoutTabletNavigationRequestQueue,
            R.id.linearLayoutTabletNavigationMyRequests, R.id.linearLayoutTabletNavigationNewRequest,
            R.id.linearLayoutTabletNavigationTasks, R.id.linearLayoutTabletNavigationMessages,
            R.id.linearLayoutTabletNavigationContacts, R.id.linearLayoutTabletNavigationSettings};

    private String pendingToastMessage;
    /**
     * The item the user tapped while a form asked first whether to keep a draft; onDismiss opens it.
     */
    private int pendingNavigationItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_tablet_dashboard);
        setActionBarTitle(getString(R.string.app_name));
        for (int id : NAVIGATION_ITEMS) {
            findViewById(id).setOnClickListener(this);
        }
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                showPendingToast();
            }
        });

        AppHelper.loadDeviceSettings(this);
        AppHelper.startServices(this);

        if (savedInstanceState == null && !openRequestedFragment(getIntent())) {
            openNavigationItem(R.id.linearLayoutTabletNavigationDispatchQueue);
        }
        if (savedInstanceState == null && getIntent().getBooleanExtra("IS_DATA_DOWNLOAD_FAILED", false)) {
            AppUtils.postItem(this, getString(R.string.app_name), getString(R.string.msg_data_download_failed));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openRequestedFragment(intent);
    }

    /**
     * Shows the screen FRAGMENT_TO_REPLACE names, with the intent's extras as its arguments.
     */
    private boolean openRequestedFragment(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return false;
        }
        Fragment fragment;
        int navigationItem;
        switch (extras.getInt("FRAGMENT_TO_REPLACE", 0)) {
            case 901:
                fragment = extras.containsKey("DB_ID") ? new EditIncidentFragment() : new IncidentDetailsFragment();
                navigationItem = R.id.linearLayoutTabletNavigationMyIncidents;
                break;
            case 902:
                fragment = new RequestDetailsFragment2();
                navigationItem = R.id.linearLayoutTabletNavigationMyRequests;
                break;
            case 903:
                fragment = new TaskListFragment();
                navigationItem = R.id.linearLayoutTabletNavigationTasks;
                break;
            case 904:
                fragment = new TaskDetailFragment();
                navigationItem = R.id.linearLayoutTabletNavigationTasks;
                break;
            case 905:
                fragment = new ThreadFragment();
                navigationItem = R.id.linearLayoutTabletNavigationMessages;
                break;
            default:
                return false;
        }
        fragment.setArguments(extras);
        onFragmentSelected(fragment, navigationItem);
        return true;
    }

    @Override
    public void onClick(View view) {
        pendingNavigationItem = view.getId();
        // A form with unsaved input asks first and then calls onDismiss.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.containerToReplaceFragments);
        if (current instanceof BaseFragment && ((BaseFragment) current).dispatchEvent(this)) {
            return;
        }
        openNavigationItem(pendingNavigationItem);
    }

    private void openNavigationItem(int navigationItem) {
        pendingNavigationItem = 0;
        Fragment fragment;
        switch (navigationItem) {
            case R.id.linearLayoutTabletNavigationMyIncidents:
                fragment = new DispatchQueueUsherFragment();
                break;
            case R.id.linearLayoutTabletNavigationNewIncident:
                fragment = new DepartmentFragment();
                break;
            case R.id.linearLayoutTabletNavigationRequestQueue:
                fragment = new RequestQueueFragment();
                break;
            case R.id.linearLayoutTabletNavigationMyRequests:
                fragment = new RequestQueueFragment2();
                break;
            case R.id.linearLayoutTabletNavigationNewRequest:
                fragment = new NewRequestFragment();
                break;
            case R.id.linearLayoutTabletNavigationTasks:
                fragment = "1".equals(userSession.getEventTaskMode()) ? new TaskListFragment2() : new DailyTaskFragment();
                break;
            case R.id.linearLayoutTabletNavigationMessages:
                fragment = new MessageInboxFragment();
                break;
            case R.id.linearLayoutTabletNavigationContacts:
                fragment = new ContactsFragment();
                break;
            case R.id.linearLayoutTabletNavigationSettings:
                fragment = new SettingsFragment();
                break;
            default:
                fragment = new DispatchQueueFragment();
                navigationItem = R.id.linearLayoutTabletNavigationDispatchQueue;
                break;
        }
        onFragmentSelected(fragment, navigationItem);
    }

    /**
     * Clears the pane's back stack and shows the fragment under the given navigation item.
     */
    @Override
    public void onFragmentSelected(Fragment fragment, int navigationItem) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        fragmentManager.beginTransaction().replace(R.id.containerToReplaceFragments, fragment,
                fragment.getClass().getSimpleName()).commitAllowingStateLoss();
        selectNavigationItemById(navigationItem);
        showPendingToast();
    }

    /**
     * A form is done: "DEPARTMENT" starts a new incident again, any other name leaves the form.
     */
    @Override
    public void onTitleSet(String displayName) {
        if (TextUtils.equals("DEPARTMENT", displayName)) {
            openNavigationItem(R.id.linearLayoutTabletNavigationNewIncident);
        } else {
            goBack();
        }
    }

    @Override
    public void onDismiss() {
        if (pendingNavigationItem != 0) {
            openNavigationItem(pendingNavigationItem);
        } else {
            goBack();
        }
    }

    private void goBack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            showPendingToast();
        }
    }

    public void selectNavigationItemById(int navItemId) {
        for (int id : NAVIGATION_ITEMS) {
            View item = findViewById(id);
            item.setSelected(id == navItemId);
            item.setBackgroundColor(id == navItemId ? Color.LTGRAY : Color.TRANSPARENT);
        }
    }

    /**
     * The message is shown once the next screen is up.
     */
    public void setPendingToastMessage(String message) {
        pendingToastMessage = message;
    }

    private void showPendingToast() {
        if (!TextUtils.isEmpty(pendingToastMessage)) {
            Toast.makeText(this, pendingToastMessage, Toast.LENGTH_SHORT).show();
            pendingToastMessage = null;
        }
    }

    @Override
    public void onLanguageChanged(int langCode) {
        recreate();
    }

    @Override
    public void onBackPressed() {
        pendingNavigationItem = 0;
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.containerToReplaceFragments);
        if (current instanceof BaseFragment && ((BaseFragment) current).handleEvent(this)) {
            return;
        }
        super.onBackPressed();
    }
}
