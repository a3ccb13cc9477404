/*
 * Shows the signed-in user's contacts and devices in a list backed by a SQLite cursor, with sort
 * and filter menu choices and a search box. onCreate opens the database handle that every later
 * query goes through. onCreateView reads the user's device_server_id and facilities from the login
 * table, and buildQuery splices these into each SQL string before refreshList builds the first
 * cursor. Menu choices change the sort and filter flags and call refreshList, while search text
 * goes through the adapter's Filter, which calls runQuery on a worker thread. An online-users
 * broadcast also triggers refreshList, and onDestroy closes the adapter's cursor and releases the
 * database.
 */
package com.zenrano.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FilterQueryProvider;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenrano.activities.ActContactDetails;
import com.zenrano.activities.ActTabletDashboard;
import com.zenrano.adapters.ContactAdapter;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.helpers.CleanupHelper;
import com.zenrano.imsapp.R;
import com.zenrano.util.AesCipher;

/**
 * Acts as its own FilterQueryProvider, so the adapter's Filter calls runQuery here with the search
 * text.
 */
public class ContactsFragment
        extends BaseFragment
        implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, FilterQueryProvider {

    private PullToRefreshListView contactListView;

    private ContactAdapter adapter;
    private SearchView searchView;
    /**
     * Both come from the login row whose decrypted username matches settings and are concatenated
     * unquoted into every query. facilities therefore has to read as the body of an IN list, such
     * as 3,7. If no row matches, both stay null and the SQL reads device_id!=null and in (null),
     * which SQLite evaluates to no rows.
     */
    private String deviceServerId, facilities;
    /**
     * Holds the cursor last given to the adapter; refreshList and onDestroy re-read it from the
     * adapter first, because a search may have swapped in another cursor.
     */
    private Cursor cursor;
    /**
     * Opened in onCreate and released in onDestroy; refreshList and runQuery both query through
     * it.
     */
    private SQLiteDatabase database;
    private TextView emptyView;

    /**
     * buildQuery appends one SELECT for each true filter flag. It orders by name when sortByName
     * is set and otherwise by is_online, so sortByStatus itself is never read there.
     */
    private boolean sortByStatus = false, sortByName = true, filterAll = true, filterContacts = false,
            filterDevices = false;

    /**
     * Each action_online_users broadcast rebuilds the list, so online state is re-read from the
     * database.
     */
    private BroadcastReceiver contactsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays open for the fragment's whole life, because runQuery may run on a worker thread at
        // any time while the adapter exists.
        database = DatabaseManager.getInstance().openDatabase();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is not invoked and no search or sort menu appears.
        this.setHasOptionsMenu(true);
        View rootView = View.inflate(getActivity(), R.layout.frag_contact_list, null);
        // Order matters: initViews sets contactListView and emptyView, which refreshList uses.
        // loadLoginInfo fills deviceServerId and facilities, which buildQuery concatenates into
        // the SQL.
        initViews(rootView);
        loadLoginInfo();
        refreshList();
        return rootView;
    }

    private void initViews(View rootView) {
        this.setTitleText(this.getResources().getString(R.string.act_contact_title));
        this.notifyDashboard(R.id.linearLayoutTabletNavigationContacts);
        this.emptyView = (TextView) rootView.findViewById(android.R.id.empty);
        this.contactListView = (PullToRefreshListView) rootView
                .findViewById(R.id.pull_to_refresh_listview_contacts);
        // Pulling is disabled, so the list changes only through broadcasts, menu choices and
        // search.
        this.contactListView.setPullToRefreshEnabled(false);
        contactListView.setOnItemClickListener(this);

        // Sends event_key 1 on send_message, then listens for action_online_users until
        // onDestroyView unregisters the receiver.
        broadcastManager.sendBroadcast(new Intent("send_message").putExtra("event_key", 1));
        broadcastManager.registerReceiver(contactsReceiver, new IntentFilter("action_online_users"));
    }

    private void loadLoginInfo() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Walks every login row and compares decrypted usernames; if several rows match, the last
        // one's values are kept.
        Cursor cursor = db.rawQuery("select * from login", null);
        if (cursor.moveToFirst()) {
            do {
                String username = AesCipher.decrypt(cursor.getString(cursor.getColumnIndex("username")));
                if ((username.equals(settings.getUserName()))) {
                    this.deviceServerId = cursor.getString
                            (cursor.getColumnIndex("device_server_id"));
                    this.facilities = cursor.getString(cursor.getColumnIndex("facilities"));
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        // Pairs with the openDatabase call at the top of this method; the handle stored in
        // onCreate is released separately in onDestroy.
        DatabaseManager.getInstance().closeDatabase();
    }

    private void refreshList() {
        // Broadcasts and menu callbacks can arrive while the fragment is detached, when
        // getActivity and getResources are not usable.
        if (!isAdded()) return;
        // The Filter may have replaced the adapter's cursor, so that one is taken and closed
        // before a fresh query is run. The refresh always uses an empty constraint, so any typed
        // search text no longer narrows the rebuilt list.
        if (adapter != null) this.cursor = adapter.getCursor();
        if (this.cursor != null) {
            this.cursor.close();
            this.cursor = null;
        }
        this.cursor = this.database.rawQuery(buildQuery(""), null);
        // A new adapter is built on every refresh, so the filter provider has to be set again each
        // time.
        adapter = new ContactAdapter(getActivity(), cursor, true);
        contactListView.setAdapter(adapter);
        adapter.setFilterQueryProvider(this);
        // The empty-view text follows the filter flags in the order devices, all, contacts; if
        // more than one is true, the last matching text wins.
        if (this.cursor.getCount() == 0) {
            if (filterDevices) {
                emptyView.setText(getResources().getString(R.string.no_device_found));
                contactListView.setEmptyView(emptyView);
            }
            if (filterAll) {
                emptyView.setText(getResources().getString(R.string.no_contact_device_found));
                contactListView.setEmptyView(emptyView);
            }
            if (filterContacts) {
                emptyView.setText(getResources().getString(R.string.no_contact_found));
                contactListView.setEmptyView(emptyView);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the registration done in initViews, which runs from onCreateView, so each new
        // view registers once.
        broadcastManager.unregisterReceiver(contactsReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // If no view was ever created, adapter is null and the exception is caught. The finally
        // block still clears the field and releases the database.
        try {
            this.cursor = adapter.getCursor();
            this.cursor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            this.cursor = null;
            DatabaseManager.getInstance().closeDatabase();
        }
        CleanupHelper.cleanup();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // getCurrentFocus can return null when nothing has focus; the resulting exception is
            // caught so onPause still completes.
            InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Collapses the search field back to its icon whenever the menu is prepared.
        if (searchView != null) {
            searchView.setIconified(true);
            searchView.setIconified(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_contacts, menu);
        MenuItem item = menu.findItem(R.id.menu_search_contact);
        searchView = (SearchView) MenuItemCompat.getActionView(item);

        searchView.setOnQueryTextListener(this);
        searchView.setQueryHint(getResources().getString(R.string.menu_search));

        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchView.requestFocus();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchView.clearFocus();
                // Submitting empty text reaches onQueryTextChange with "", which filters with no
                // constraint and restores the full list.
                searchView.setQuery("", true);

                return true;
            }
        });

        // Replays the stored sort and filter choices through onOptionsItemSelected. Each replay
        // toggles that item's check state and calls refreshList, so the list is rebuilt once per
        // replayed item.
        if (sortByName)
            onOptionsItemSelected(menu.findItem(R.id.menu_alphabetical_sort));
        else if (sortByStatus)
            onOptionsItemSelected(menu.findItem(R.id.menu_online_status_sort));

        if (filterAll)
            onOptionsItemSelected(menu.findItem(R.id.menu_All_filter_contact));
        else if (filterContacts)
            onOptionsItemSelected(menu.findItem(R.id.menu_contact_filter_contact));
        else if (filterDevices)
            onOptionsItemSelected(menu.findItem(R.id.menu_device_filter_contact));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Each case flips the item's check state and then derives the flags from it. For example,
        // when the Contacts item goes from unchecked to checked, filterContacts becomes true and
        // filterDevices and filterAll become false.
        switch (menuItem.getItemId()) {
            case R.id.menu_alphabetical_sort:
                if (menuItem.isChecked()) menuItem.setChecked(false);
                else menuItem.setChecked(true);

                sortByName = menuItem.isChecked();
                sortByStatus = !menuItem.isChecked();
                refreshList();
                break;

            case R.id.menu_online_status_sort:
                if (menuItem.isChecked()) menuItem.setChecked(false);
                else menuItem.setChecked(true);

                sortByName = !menuItem.isChecked();
                sortByStatus = menuItem.isChecked();
                refreshList();
                break;
            case R.id.menu_All_filter_contact:
                if (menuItem.isChecked()) menuItem.setChecked(false);
                else menuItem.setChecked(true);

                filterContacts = !menuItem.isChecked();
                filterDevices = !menuItem.isChecked();
                filterAll = menuItem.isChecked();
                refreshList();
                break;
            case R.id.menu_contact_filter_contact:
                if (menuItem.isChecked()) menuItem.setChecked(false);
                else menuItem.setChecked(true);

                filterContacts = menuItem.isChecked();
                filterDevices = !menuItem.isChecked();
                filterAll = !menuItem.isChecked();
                refreshList();

                break;
            case R.id.menu_device_filter_contact:
                if (menuItem.isChecked()) menuItem.setChecked(false);
                else menuItem.setChecked(true);

                filterContacts = !menuItem.isChecked();
                filterDevices = menuItem.isChecked();
                filterAll = !menuItem.isChecked();
                refreshList();
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * The adapter's Filter calls this on a worker thread. The new cursor stays local, and
     * onItemClick and onDestroy read the adapter's cursor. The adapter closes the cursor it
     * replaces.
     */
    @Override
    public Cursor runQuery(CharSequence constraint) {
        // Uses the same database handle as refreshList, but on the Filter's worker thread.
        final Cursor cursor = database.rawQuery(buildQuery(constraint), null);
        if (getActivity() != null) {
            // Views may only be touched on the UI thread, so the empty-view update is posted
            // there. The cursor itself is returned straight to the Filter.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (cursor != null && cursor.getCount() == 0) {
                        if (filterDevices) {
                            emptyView.setText(getResources().getString(R.string.no_device_found));
                            contactListView.setEmptyView(emptyView);
                        }
                        if (filterAll) {
                            emptyView.setText(getResources().getString(R.string.no_contact_device_found));
                            contactListView.setEmptyView(emptyView);
                        }
                        if (filterContacts) {
                            emptyView.setText(getResources().getString(R.string.no_contact_found));
                            contactListView.setEmptyView(emptyView);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
        return cursor;
    }


    /**
     * constraint must not be null, since toString is called on it; refreshList passes "" for the
     * unsearched list.
     */
    private String buildQuery(CharSequence constraint) {
        // Appended after any UNION, so it orders the combined contact and device rows together.
        String orderBy =
                (sortByName) ? " ORDER BY sort_name ASC " : " ORDER BY is_online DESC ";

        // sqlEscapeString wraps the value in single quotes and doubles inner quotes, so the text
        // O'Neil becomes '%O''Neil%'. SQLite's LIKE ignores case for ASCII letters.
        String criteria = DatabaseUtils.sqlEscapeString("%" + constraint.toString() + "%");

        // Every variant returns the same nine columns in the same order (_id, contact, contact_id,
        // device_id, name, sort_name, photo, is_online, title), which UNION requires and which
        // onItemClick reads by name. _id is the constant 1 on every row. The device half keeps
        // only devices whose _id is not any contact's device_id, so a device belonging to a
        // contact is listed only as that contact.
        String selectAllAdmin =
                "select 1 as _id,'contact' as contact,c.contact_id as contact_id ,c.device_id as device_id," +
                        " c.firstname||' '||c.lastname as name," +
                        " lower(c.firstname||' '||c.lastname) as sort_name," +
                        "c.photo as photo,c.is_online as is_online, c.title as title " +
                        "from contact as c  where  c.available_status=1 and c.deleted=0" +
                        " and c.device_id!=" + this.deviceServerId +
                        " and c.contact_id in (select contact_id from contact_facility_map where" +
                        " facility_id in (" + this.facilities + "))" +
                        " union select 1 as _id,'device' as contact,'' contact_id," +
                        "d._id as device_id,d.device_id as name,lower(d.device_id) as sort_name,'' as photo,d.is_online as is_online, d.is_online as title " +
                        " from devices as d where d.deleted=0 and d._id not in(select " +
                        "c.device_id from contact as c) " +
                        "and d._id IN (select  device_map_id from device_sections where " +
                        "facility_id in(" + this.facilities + "))" +
                        " and d._id !=" + this.deviceServerId;

        // Same as selectAllAdmin, but both halves also require name or title to match the LIKE
        // pattern.
        String searchAllAdmin =
                "select 1 as _id,'contact' as contact,c.contact_id as contact_id ," +
                        "c.device_id as device_id," +
                        " c.firstname||' '||c.lastname as name," +
                        "lower(c.firstname||' '||c.lastname) as sort_name," +
                        "c.photo as photo,c.is_online as is_online, c.title as title " +
                        "from contact as c  where c.available_status=1 and c.deleted=0" +
                        " and c.device_id!=" + this.deviceServerId +
                        " and c.contact_id in (select contact_id from contact_facility_map where" +
                        " facility_id in (" + this.facilities + ")) and" +
                        " (name like " + criteria + " or title like " + criteria + ")" +
                        " union select 1 as _id,'device' as contact,'' contact_id," +
                        "d._id as device_id,d.device_id as name,lower(d.device_id) as sort_name,'' as photo,d.is_online as is_online, d.is_online as title " +
                        " from devices as d where d.deleted=0 and d._id not in(select " +
                        "c.device_id from contact as c) " +
                        "and d._id IN (select  device_map_id from device_sections where " +
                        "facility_id in(" + this.facilities + "))" +
                        " and (name like " + criteria + " or title like " + criteria + ")" +
                        " and d._id !=" + this.deviceServerId;

        // Admin contacts-only search; the admin variants omit display_on_device=1, so they list
        // contacts that non-admin queries hide.
        String searchContactsAdmin =
                "select 1 as _id,'contact' as contact,c.contact_id as contact_id ," +
                        "c.device_id as device_id," +
                        " c.firstname||' '||c.lastname as name," +
                        "lower(c.firstname||' '||c.lastname) as sort_name" +
                        ",c.photo as photo,c.is_online as is_online, c.title as title from contact as c" +
                        "  where  c.available_status=1 and c.deleted=0" +
                        " and c.device_id!=" + this.deviceServerId +
                        " and c.contact_id in (select contact_id from contact_facility_map where" +
                        " facility_id in" +
                        " (" + this.facilities + ")) and" +
                        " (name like " + criteria + " or title like " + criteria + ")";

        String selectContactsAdmin =
                "select 1 as _id,'contact' as contact,c.contact_id as contact_id ," +
                        "c.device_id as device_id," +
                        " c.firstname||' '||c.lastname as name," +
                        "lower(c.firstname||' '||c.lastname) as sort_name" +
                        ",c.photo as photo,c.is_online as is_online, c.title as title from contact as c" +
                        "  where c.available_status=1 and c.deleted=0" +
                        " and c.device_id!=" + this.deviceServerId +
                        " and c.contact_id in (select contact_id from contact_facility_map where" +
                        " facility_id in (" + this.facilities + "))";

        // Non-admin variants add c.display_on_device=1 to the contact half.
        String selectAll =
                "select 1 as _id,'contact' as contact,c.contact_id as contact_id ," +
                        "c.device_id as device_id," +
                        " c.firstname||' '||c.lastname as name," +
                        " lower(c.firstname||' '||c.lastname) as sort_name," +
                        "c.photo as photo,c.is_online as is_online, c.title as title from contact as c" +
                        "  where c.display_on_device=1 and c.available_status=1 and c.deleted=0" +
                        " and c.device_id!=" + this.deviceServerId +
                        " and c.contact_id in (select contact_id from contact_facility_map where" +
                        " facility_id in (" + this.facilities + "))" +
                        " union select 1 as _id,'device' as contact,'' contact_id," +
                        "d._id as device_id,d.device_id as name,lower(d.device_id) as sort_name,'' as photo,d.is_online as is_online, d.is_online as title " +
                        " from devices as d where d.deleted=0 and d._id not in(select " +
                        "c.device_id from contact as c) " +
                        "and d._id IN (select  device_map_id from device_sections where " +
                        "facility_id in(" + this.facilities + "))" +
                        " and d._id !=" + this.deviceServerId;

        String searchAll =
                "select 1 as _id,'contact' as contact,c.contact_id as contact_id ," +
                        "c.device_id as device_id," +
                        " c.firstname||' '||c.lastname as name," +
                        "lower(c.firstname||' '||c.lastname) as sort_name," +
                        "c.photo as photo,c.is_online as is_online, c.title as title from contact as c" +
                        "  where c.display_on_device=1 and c.available_status=1 and c.deleted=0" +
                        " and c.device_id!=" + this.deviceServerId +
                        " and c.contact_id in (select contact_id from contact_facility_map where" +
                        " facility_id in (" + this.facilities + ")) and" +
                        " (name like " + criteria + " or title like " + criteria + ")" +
                        " union select 1 as _id,'device' as contact,'' contact_id," +
                        "d._id as device_id,d.device_id as name,lower(d.device_id) as sort_name,'' as photo,d.is_online as is_online, d.is_online as title " +
                        " from devices as d where d.deleted=0 and d._id not in(select " +
                        "c.device_id from contact as c) " +
                        "and d._id IN (select  device_map_id from device_sections where " +
                        "facility_id in(" + this.facilities + "))" +
                        " and (name like " + criteria + " or title like " + criteria + ")" +
                        " and d._id !=" + this.deviceServerId;

        String searchContacts =
                "select 1 as _id,'contact' as contact,c.contact_id as contact_id ," +
                        "c.device_id as device_id," +
                        " c.firstname||' '||c.lastname as name," +
                        "lower(c.firstname||' '||c.lastname) as sort_name" +
                        ",c.photo as photo,c.is_online as is_online, c.title as title from contact as c" +
                        "  where c.display_on_device=1 and c.available_status=1 and c.deleted=0" +
                        " and c.device_id!=" + this.deviceServerId +
                        " and c.contact_id in (select contact_id from contact_facility_map where" +
                        " facility_id in" +
                        " (" + this.facilities + ")) and" +
                        " (name like " + criteria + " or title like " + criteria + ")";

        String selectContacts =
                "select 1 as _id,'contact' as contact,c.contact_id as contact_id ," +
                        "c.device_id as device_id, " +
                        "c.firstname||' '||c.lastname as name," +
                        "lower(c.firstname||' '||c.lastname) as sort_name" +
                        ",c.photo as photo,c.is_online as is_online, c.title as title from contact as c" +
                        "  where c.display_on_device=1 and c.available_status=1 and c.deleted=0" +
                        " and c.device_id!=" + this.deviceServerId +
                        " and c.contact_id in (select contact_id from contact_facility_map where" +
                        " facility_id in (" + this.facilities + "))";

        // Device-only queries lack the not-in-contact filter, so devices linked to a contact
        // appear here too.
        String searchDevices =
                "select 1 as _id,'device' as contact,'' contact_id,d._id as device_id,d.device_id as name,lower(d.device_id) as sort_name,'' as photo,d.is_online, d.is_online as title from devices as d " +
                        "where d.deleted=0  and d._id IN (select  device_map_id from " +
                        "device_sections where facility_id in(" + this.facilities + "))" +
                        " and (name like " + criteria + " or title like " + criteria + ") " +
                        "and d._id !=" + this.deviceServerId;

        String selectDevices =
                "select 1 as _id,'device' as contact,'' contact_id,d._id as device_id,d.device_id as name,lower(d.device_id) as sort_name,'' as photo,d.is_online as is_online, d.is_online as title from devices as d " +
                        "where d.deleted=0  and d._id IN (select  device_map_id from " +
                        "device_sections where facility_id in(" + this.facilities + "))" +
                        " and d._id !=" + this.deviceServerId;

        StringBuilder query = new StringBuilder();

        // Empty text picks the select variants and any other text picks the search variants;
        // within each, the filter flags choose which strings are appended.
        if (TextUtils.isEmpty(constraint)) {
            if (filterContacts) {
                // Admin queries are used only when the stored login type equals "admin" exactly.
                if (TextUtils.equals(settings.getCurrentLoginType(), "admin")) {
                    query.append(selectContactsAdmin);
                } else {
                    query.append(selectContacts);
                }
            }
            if (filterDevices) {
                query.append(selectDevices);
            }
            if (filterAll) {
                if (TextUtils.equals(settings.getCurrentLoginType(), "admin")) {
                    query.append(selectAllAdmin);
                } else {
                    query.append(selectAll);
                }
            }
        } else {
            if (filterContacts) {
                if (TextUtils.equals(settings.getCurrentLoginType(), "admin")) {
                    query.append(searchContactsAdmin);
                } else {
                    query.append(searchContacts);
                }
            }
            if (filterDevices) {
                query.append(searchDevices);
            }
            if (filterAll) {
                if (TextUtils.equals(settings.getCurrentLoginType(), "admin")) {
                    query.append(searchAllAdmin);
                } else {
                    query.append(searchAll);
                }
            }
        }

        query.append(orderBy);

        return query.toString();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filtering runs asynchronously, so the list updates once runQuery returns; returning
        // false leaves the SearchView's default handling in place.
        adapter.getFilter().filter(newText);
        adapter.notifyDataSetChanged();
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (getActivity() == null) return;
        // Reads the adapter's current cursor, because a search may have replaced the one stored in
        // the field.
        Cursor cursor = adapter.getCursor();
        // Reads the clicked row. The is_contact extra carries 'contact' or 'device' from
        // the query's contact column.
        if (cursor.getCount() > 0) {
            cursor.moveToPosition(position);
            // On the tablet dashboard the details open as a fragment with a back-stack entry;
            // everywhere else ActContactDetails is started with the same three extras.
            if (getActivity() instanceof ActTabletDashboard) {
                Bundle args = new Bundle();
                args.putString("contact_id", cursor.getString(cursor.getColumnIndex("contact_id")));
                args.putString("device_id", cursor.getString(cursor.getColumnIndex("device_id")));
                args.putString("is_contact", cursor.getString(cursor.getColumnIndex("contact")));

                ContactDetailsFragment contactDetailsFragment = new ContactDetailsFragment();
                contactDetailsFragment.setArguments(args);

                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.containerToReplaceFragments
                        , contactDetailsFragment, contactDetailsFragment.getClass().getSimpleName())
                        .addToBackStack((String) null).commit();

            } else {
                Intent intent = new Intent(getActivity(), ActContactDetails.class);
                intent.putExtra("contact_id", cursor.getString(cursor.getColumnIndex("contact_id")));
                intent.putExtra("device_id", cursor.getString(cursor.getColumnIndex("device_id")));
                intent.putExtra("is_contact", cursor.getString(cursor.getColumnIndex("contact")));
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Nothing happens on submit, because the list already filters on every text change.
        return false;
    }
}
