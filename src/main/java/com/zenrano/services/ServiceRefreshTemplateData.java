/*
 * Refreshes the locally stored reference data for the logged-in user through a fixed chain of POST
 * requests, one table per step, and ends by sending a local broadcast. The chain starts with
 * locations or sections. These two steps are paged by a batch_max_id that the server returns and
 * that is kept in preferences, so an interrupted run can resume. Each later step is sent only when
 * its table is empty. The success, error and skip paths of each step call the next method, and
 * most database writes run on threads of their own.
 */
package com.zenrano.services;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.database2.SyncDataWriter;
import com.zenrano.entity.ContactEntity;
import com.zenrano.entity.DepartmentEntity;
import com.zenrano.entity.IncidenceTypeEntity;
import com.zenrano.entity.LoginDataEntity;
import com.zenrano.imsapp.R;
import com.zenrano.models.Contacts;
import com.zenrano.models.CustomFieldHeaders;
import com.zenrano.models.Departments;
import com.zenrano.models.Devices;
import com.zenrano.models.IncidentTypes;
import com.zenrano.models.Locations;
import com.zenrano.models.Priorities;
import com.zenrano.models.ReportedVias;
import com.zenrano.models.RequestFieldSettings;
import com.zenrano.models.RequestTypes;
import com.zenrano.models.Resolutions;
import com.zenrano.models.RespondTemplates;
import com.zenrano.models.Sections;
import com.zenrano.models.TrackPadDevices;
import com.zenrano.net.NetworkStatusJsonRequest;
import com.zenrano.net.RequestQueues;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.util.AppUtils;
import com.zenrano.util.Logger2;
import com.zenrano.util.TaskExecutor;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Work begins in onHandleIntent on the IntentService worker thread, but each step only queues a
 * Volley request. The rest of the chain runs later, in the request callbacks and in the threads
 * those callbacks start, after onHandleIntent has returned. The steps return nothing. Their
 * effects are rows written to the local database, markers written to preferences, downloaded
 * images and the final local broadcast.
 */
public class ServiceRefreshTemplateData extends IntentService {
    /**
     * Preference store shared by every step. It holds two pairs of paging markers: a batch max id
     * and last-updated date for locations, and a V2 pair for sections. It also supplies the user
     * name and the stadium id. Markers written here outlive the service, which is how startRefresh
     * decides whether to resume locations paging.
     */
    private PrefsStore preferences;
    /**
     * Login data built once in onCreate from the stored user name. Its stadium id, access token
     * and device server id go into the parameters of every request. The steps from field settings
     * onward read this field directly instead of a parameter.
     */
    private LoginDataEntity loginData;
    private int step = 1;

    public ServiceRefreshTemplateData() {
        // IntentService uses this name for its worker thread.
        super("template_refresh");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both fields must be set here, before onHandleIntent runs, because every fetch method
        // reads them. loginData is built second because it needs the user name stored in
        // preferences.
        preferences = new PrefsStore(getApplicationContext());
        loginData = new LoginDataEntity(preferences.getUserName());

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only starts the chain. The intent's extras are never read, so every start intent
        // triggers the same full refresh.
        startRefresh();
    }

    /**
     * Refresh data for template
     */
    private void startRefresh() {
        // When both location markers are empty, no locations paging was left unfinished. If
        // locationTable also has rows, the locations step is skipped and the chain starts at
        // sections with the V2 markers. A stored location marker, or an empty locationTable, sends
        // the run to fetchLocations with the stored markers, so paging resumes where it stopped.
        // Example: a batch max id of 250 left by an interrupted run makes the first request carry
        // batch_max_id=250. Because isTableEmpty answers false on a query failure, a failed count
        // also counts as having rows.
        if (TextUtils.isEmpty(preferences.getLastUpdatedOn()) && TextUtils.isEmpty(preferences.getBatchMaxId())
                && !isTableEmpty("locationTable")) {
            fetchSections(loginData, preferences.getBatchMaxIdV2(), preferences.getLastUpdatedOnV2());
        } else
            fetchLocations(loginData, preferences.getBatchMaxId(), preferences.getLastUpdatedOn());
    }

    /**
     * Returns true if the given table has no rows.
     */
    private boolean isTableEmpty(String tableName) {
        // Starts false, so the method answers false (read by callers as "has rows") when the query
        // throws or returns no row. Only a successful count of exactly 0 makes it true.
        boolean isEmpty = false;
        try {
            // count(*) always yields one row, whose column 0 holds the number of rows in the named
            // table.
            Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery("select count(*) from " + tableName, null);
            if (cursor.moveToFirst())
                if (cursor.getInt(0) == 0)
                    isEmpty = true;
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The close call sits in finally so it runs after openDatabase even when the query or
            // the cursor access throws.
            DatabaseManager.getInstance().closeDatabase();
        }
        return isEmpty;
    }

    /**
     * Fetches locations batch by batch, then continues with sections
     */
    private void fetchLocations(final LoginDataEntity loginData, final String batchMaxId, final String lastUpdatedOn) {
        // The endpoint path comes from a string resource appended to the fixed host. Every fetch
        // method and loadImage build their URLs this way.
        String url = "https://api.incidentdesk.example" + getResources().getString(R.string.url_get_locations);
        final HashMap<String, String> params = new HashMap<>();
        params.put("stadium_id", loginData.getStadium_id());
        params.put("access_token", loginData.getAccess_token());
        params.put("device_id", loginData.getDevice_server_id());
        // location_section_mapping is added only when the login data holds a non-empty value for
        // it. fetchSections applies the same rule.
        if (!TextUtils.isEmpty(loginData.getLocation_section_mapping()))
            params.put("location_section_mapping", loginData.getLocation_section_mapping());
        // A null, empty or "0" batch id means the first page, so no batch_max_id is sent. Any
        // other value is sent and also saved as the location marker before the request goes out.
        // If the chain stops before the last page, startRefresh sees the marker on a later run and
        // resumes from this page.
        if (batchMaxId != null && batchMaxId.length() > 0 && !batchMaxId.equalsIgnoreCase("0")) {
            params.put("batch_max_id", batchMaxId);
            preferences.setBatchMaxId(String.valueOf(batchMaxId));
        }
        // The last-updated date is also sent and saved only when it is non-empty. Each page of one
        // paging run passes the same date along.
        if (!TextUtils.isEmpty(lastUpdatedOn)) {
            params.put("last_updated_date", lastUpdatedOn);
            preferences.setLastUpdatedOn(lastUpdatedOn);
        }
        Logger2.warn("ServiceRefreshTemplateD", "getLocations: Url" + url);
        NetworkStatusJsonRequest networkJsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Logger2.warn("ServiceRefreshTemplateD", "getLocations: response" + response.toString());
                    // statuscode is compared as a string. optString gives "" when the key is
                    // missing, so a missing code falls to the else branch and goes to sections. A
                    // numeric 1000 in the JSON also reads as "1000".
                    if (response.optString("statuscode").equals("1000")) {
                        final JSONObject jsonObject = response.getJSONObject("body");
                        // A non-empty batch_max_id other than "0" in body means another page
                        // follows: this page is stored and the next one is requested. An empty or
                        // "0" value means paging is over.
                        if (!TextUtils.isEmpty(jsonObject.optString("batch_max_id")) && !jsonObject.optString("batch_max_id").equalsIgnoreCase("0")) {
                            boolean flag = true;
                            // flag is set to false at the end of the first pass, so this loop body
                            // runs once and starts exactly one thread.
                            while (flag) {
                                // Parsing, the insert and the next page request run on a new
                                // thread, so the callback returns at once. The next fetchLocations
                                // call is made from that thread, only after this page's rows have
                                // been inserted.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Gson gson = new Gson();
                                        // The body object alone, not the outer response, is mapped
                                        // onto Locations.
                                        Locations locations = gson.fromJson(jsonObject.toString(), Locations.class);
                                        locations.insertIntoDb();
                                        // optString never returns null, and jsonObject is the same
                                        // body already tested above, so this test always passes
                                        // here. The next page is requested with the server's batch
                                        // id and the unchanged last-updated date. Example: body
                                        // batch_max_id "250" leads to fetchLocations(loginData,
                                        // "250", lastUpdatedOn), which saves "250" and sends it.
                                        if (jsonObject.optString("batch_max_id") != null
                                                && !jsonObject.optString("batch_max_id").equalsIgnoreCase("0"))
                                            fetchLocations(loginData, jsonObject.optString("batch_max_id"), lastUpdatedOn);
                                    }
                                }).start();
                                flag = false;
                            }
                        } else {
                            // Paging is finished. Both location markers are cleared so the next
                            // run's startRefresh does not resume locations, and the chain moves on
                            // to sections with whatever V2 markers are stored.
                            preferences.setBatchMaxId("");
                            preferences.setLastUpdatedOn("");
                            fetchSections(ServiceRefreshTemplateData.this.loginData,
                                    preferences.getBatchMaxIdV2(), preferences.getLastUpdatedOnV2());
                        }

                    } else
                        fetchSections(ServiceRefreshTemplateData.this.loginData,
                                preferences.getBatchMaxIdV2(), preferences.getLastUpdatedOnV2());
                } catch (Exception e) {
                    // If body is missing or anything here throws, the exception is printed and
                    // the chain moves on to sections.
                    e.printStackTrace();
                    fetchSections(ServiceRefreshTemplateData.this.loginData,
                            preferences.getBatchMaxIdV2(), preferences.getLastUpdatedOnV2());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // As with a non-1000 status, a request error leaves the location markers as they
                // are. A later run's startRefresh therefore calls fetchLocations again with them,
                // while this run still continues to sections.
                fetchSections(ServiceRefreshTemplateData.this.loginData,
                        preferences.getBatchMaxIdV2(), preferences.getLastUpdatedOnV2());
            }
        });
        networkJsonRequest.setContext(getApplicationContext());
        // The request is only queued here. The listeners above carry the chain forward when it
        // completes.
        RequestQueues.getRequestQueue(getApplicationContext()).add(networkJsonRequest);
    }

    /**
     * Fetches sections batch by batch, then continues with departments
     */
    private void fetchSections(final LoginDataEntity loginData, final String batchMaxId, final String lastUpdatedOn) {
        // Works like fetchLocations, but for sections and with the V2 markers. Unlike
        // fetchLocations, it does not save an incoming batch id or date to preferences. It only
        // clears them when paging ends.
        String url = "https://api.incidentdesk.example" + getResources().getString(R.string.url_get_sections);
        final HashMap<String, String> params = new HashMap<>();
        params.put("stadium_id", loginData.getStadium_id());
        params.put("access_token", loginData.getAccess_token());
        params.put("device_id", loginData.getDevice_server_id());
        if (!TextUtils.isEmpty(loginData.getLocation_section_mapping()))
            params.put("location_section_mapping", loginData.getLocation_section_mapping());
        // Same first-page rule as locations: a null, empty or "0" batch id sends no batch_max_id.
        if (batchMaxId != null && batchMaxId.length() > 0 && !batchMaxId.equalsIgnoreCase("0")) {
            params.put("batch_max_id", batchMaxId);
        }
        if (!TextUtils.isEmpty(lastUpdatedOn))
            params.put("last_updated_date", lastUpdatedOn);
        Logger2.warn("ServiceRefreshTemplateD", "getSection: Url" + url);
        // The cache is cleared before the request is built. Most later steps make the same call
        // first.
        AppUtils.clearCache(getApplicationContext());
        NetworkStatusJsonRequest networkJsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Logger2.warn("ServiceRefreshTemplateD", "getSection: response" + response.toString());
                    if (response.optString("statuscode").equals("1000")) {
                        final JSONObject jsonObject = response.getJSONObject("body");
                        // Same paging rule as locations: a non-empty batch_max_id other than "0"
                        // in body means another page.
                        if (!TextUtils.isEmpty(jsonObject.optString("batch_max_id")) && !jsonObject.optString("batch_max_id").equalsIgnoreCase("0")) {
                            boolean flag = true;
                            while (flag) {
                                // One thread per page, as in fetchLocations. It parses the body
                                // into Sections, inserts it when Gson returns an object, and then
                                // requests the next page from that same thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Gson gson = new Gson();
                                        Sections sections = gson.fromJson(jsonObject.toString(), Sections.class);
                                        if (sections != null)
                                            sections.insertIntoDb();
                                        // The next page gets the body's batch id and the original
                                        // lastUpdatedOn, so every page of one run carries the same
                                        // last_updated_date.
                                        if (jsonObject.optString("batch_max_id") != null
                                                && !jsonObject.optString("batch_max_id").equalsIgnoreCase("0"))
                                            fetchSections(loginData, jsonObject.optString("batch_max_id"), lastUpdatedOn);
                                    }
                                }).start();
                                flag = false;
                            }
                        } else {
                            // Paging is finished. The V2 markers are cleared and the chain leaves
                            // the paged steps for departments, which takes no markers.
                            preferences.setBatchMaxIdV2("");
                            preferences.setLastUpdatedOnV2("");
                            fetchDepartments(ServiceRefreshTemplateData.this.loginData);
                        }

                    } else
                        fetchDepartments(ServiceRefreshTemplateData.this.loginData);
                } catch (Exception e) {
                    // As in fetchLocations, an exception caught here is printed and the chain
                    // moves on to departments.
                    e.printStackTrace();
                    fetchDepartments(ServiceRefreshTemplateData.this.loginData);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A request error ends section paging for this run and moves on. The V2 markers
                // are not touched here.
                fetchDepartments(ServiceRefreshTemplateData.this.loginData);
            }
        });
        networkJsonRequest.setContext(getApplicationContext());
        // This gate reads the stored V2 markers and the batchMaxId argument. With both markers
        // empty, no batch id passed and rows already in section, the request is dropped and the
        // chain moves on to departments. Follow-up page calls carry a batch id and are sent.
        if (TextUtils.isEmpty(preferences.getLastUpdatedOnV2()) && TextUtils.isEmpty(preferences.getBatchMaxIdV2())
                && TextUtils.isEmpty(batchMaxId) && !isTableEmpty("section"))
            fetchDepartments(loginData);
        else
            RequestQueues.getRequestQueue(getApplicationContext()).add(networkJsonRequest);
    }

    /**
     * Refresh departments if the department table is empty
     */
    private void fetchDepartments(final LoginDataEntity loginData) {
        // Departments and all later steps are not paged. Each sends one request, only when its
        // table is empty, and chains to the next step from the callbacks, or calls the next step
        // directly when the request is skipped.
        String url = "https://api.incidentdesk.example" + getResources().getString(R.string.url_get_departments);
        Map<String, String> map = new HashMap<String, String>();
        map.put("stadium_id", loginData.getStadium_id());
        map.put("access_token", loginData.getAccess_token());
        map.put("device_id", loginData.getDevice_server_id());
        AppUtils.clearCache(getApplicationContext());
        NetworkStatusJsonRequest networkJsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            // statuscode is read as a string, and only "1000" leads to parsing.
                            // Any other value falls through to finally.
                            final String status = response.optString("statuscode").toString();
                            String message = response.optString("errormessage");
                            if (status.equals("1000")) {

                                // The whole response, not a body object, is parsed here. Parsing,
                                // the insert and the icon downloads run on a new thread while the
                                // finally block starts the next step at once, so incident types
                                // can be requested before the departments are stored.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Gson gson = new Gson();
                                        Departments departments = gson.fromJson(response.toString(), Departments.class);
                                        if (departments != null) {
                                            departments.insertIntoDb();
                                            // Each department with a non-empty icon name gets one
                                            // image download through loadImage. The list is read
                                            // straight from the parsed Departments object.
                                            ListIterator<DepartmentEntity> entityListIterator = departments.departments.listIterator();
                                            while (entityListIterator.hasNext()) {
                                                DepartmentEntity entity = entityListIterator.next();
                                                if (!TextUtils.isEmpty(entity.getIcon()))
                                                    loadImage(entity.getIcon(), "department");
                                            }
                                        }
                                    }
                                }).start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Placed in finally, so the next step runs whether the status was
                            // 1000, some other code, or the block threw.
                            fetchIncidentTypes(ServiceRefreshTemplateData.this.loginData);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.debug("response", "departments:-" + error.toString());
                // Errors are logged at debug level, and the chain continues exactly as after a
                // response.
                fetchIncidentTypes(ServiceRefreshTemplateData.this.loginData);
            }
        });

        // The request is queued only when the department table reads as empty. Otherwise this step
        // is skipped and incident types start directly, so existing departments are left as they
        // are.
        if (isTableEmpty("department"))
            RequestQueues.getRequestQueue(getApplicationContext()).add(networkJsonRequest);
        else
            fetchIncidentTypes(this.loginData);
    }

    /**
     * Refresh incident types if the incident type table is empty
     */
    private void fetchIncidentTypes(final LoginDataEntity loginData) {
        // Same shape as fetchDepartments, for incident types: one request when incidentType is
        // empty, icons downloaded for the entries that have one, then priorities.
        String url = "https://api.incidentdesk.example" + getResources().getString(R.string.url_get_incident_types);
        Map<String, String> map = new HashMap<String, String>();
        map.put("stadium_id", loginData.getStadium_id());
        map.put("access_token", loginData.getAccess_token());
        map.put("device_id", loginData.getDevice_server_id());
        AppUtils.clearCache(getApplicationContext());
        NetworkStatusJsonRequest networkJsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            if (response.optString("statuscode").equals("1000")) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Gson gson = new Gson();
                                        IncidentTypes incidentTypes = gson.fromJson(response.toString(), IncidentTypes.class);
                                        if (incidentTypes != null) {
                                            incidentTypes.insertIntoDb();
                                            // Each incident type with an icon name is downloaded
                                            // through loadImage with the incidentType path. The
                                            // icon name is also the key the bitmap is saved under.
                                            ListIterator<IncidenceTypeEntity> iterator = incidentTypes.getIncidentTypes().listIterator();
                                            while (iterator.hasNext()) {
                                                IncidenceTypeEntity entity = iterator.next();
                                                if (!TextUtils.isEmpty(entity.getIcon()))
                                                    loadImage(entity.getIcon(), "incidentType");
                                            }
                                        }
                                    }
                                }).start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // As with departments, priorities are requested without waiting for
                            // the insert thread started above.
                            fetchPriorities(ServiceRefreshTemplateData.this.loginData);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.debug("response", "incident types:-" + error.toString());
                fetchPriorities(ServiceRefreshTemplateData.this.loginData);
            }
        });
        networkJsonRequest.setContext(getApplicationContext());
        if (isTableEmpty("incidentType"))
            RequestQueues.getRequestQueue(getApplicationContext()).add(networkJsonRequest);
        else
            fetchPriorities(this.loginData);
    }

    /**
     * Refresh priorities if the priority table is empty
     */
    private void fetchPriorities(final LoginDataEntity loginData) {
        // Priorities: one request when the priority table is empty, parsed on a new thread, then
        // reported vias.
        String url = "https://api.incidentdesk.example" + getResources().getString(R.string.url_get_priorities);
        HashMap<String, String> params = new HashMap<>();
        params.put("stadium_id", loginData.getStadium_id());
        params.put("access_token", loginData.getAccess_token());
        params.put("device_id", loginData.getDevice_server_id());
        Logger2.warn("ServiceRefreshTemplateD", "getPriority: Url" + url);
        AppUtils.clearCache(getApplicationContext());
        NetworkStatusJsonRequest networkJsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                Logger2.warn("ServiceRefreshTemplateD", "getPriority: response" + response.toString());
                try {
                    // Unlike the other steps, this one reads the code with optInt, which accepts
                    // either a number or a numeric string. A missing or non-numeric code gives 0,
                    // so parsing is skipped and the chain continues.
                    if (response.optInt("statuscode") == 1000) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Gson gson = new Gson();
                                Priorities priorities = gson.fromJson(response.toString(), Priorities.class);
                                if (priorities != null)
                                    priorities.insertIntoDb();
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Reported vias follow in finally whatever the status or parse outcome. The
                    // insert thread may still be running when that request goes out.
                    fetchReportedVias(ServiceRefreshTemplateData.this.loginData);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetchReportedVias(ServiceRefreshTemplateData.this.loginData);
            }
        });
        // When priority already has rows, no request is made and its rows are left as they are.
        if (isTableEmpty("priority"))
            RequestQueues.getRequestQueue(getApplicationContext()).add(networkJsonRequest);
        else
            fetchReportedVias(this.loginData);
    }

    /**
     * Refresh reported vias if the reported via table is empty
     */
    private void fetchReportedVias(final LoginDataEntity loginData) {
        // Reported vias: one request when reportedVia is empty, parsed on a new thread, then
        // resolutions.
        String url = "https://api.incidentdesk.example" + getResources().getString(R.string.url_get_reported_via);
        HashMap<String, String> params = new HashMap<>();
        params.put("stadium_id", loginData.getStadium_id());
        params.put("access_token", loginData.getAccess_token());
        params.put("device_id", loginData.getDevice_server_id());
        Logger2.warn("ServiceRefreshTemplateD", "getReportedVia: Url" + url);
        AppUtils.clearCache(getApplicationContext());
        NetworkStatusJsonRequest networkJsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                try {
                    Logger2.warn("ServiceRefreshTemplateD", "getReportedVia: response" + response.toString());
                    // Only statuscode "1000" leads to parsing. Any other value goes straight to
                    // finally.
                    if (response.optString("statuscode").equals("1000")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Gson gson = new Gson();
                                ReportedVias reportedVias = gson.fromJson(response.toString(), ReportedVias.class);
                                if (reportedVias != null)
                                    reportedVias.insertIntoDb();
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    fetchResolutions(ServiceRefreshTemplateData.this.loginData);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.debug("response", "reported via:-" + error.toString());
                fetchResolutions(ServiceRefreshTemplateData.this.loginData);
            }
        });
        networkJsonRequest.setContext(getApplicationContext());
        if (isTableEmpty("reportedVia"))
            RequestQueues.getRequestQueue(getApplicationContext()).add(networkJsonRequest);
        else
            fetchResolutions(this.loginData);
    }

    /**
     * Refresh resolutions if the resolution table is empty
     */
    private void fetchResolutions(final LoginDataEntity loginData) {
        // Resolutions: one request when resolution is empty, parsed on a new thread, then devices.
        String url = "https://api.incidentdesk.example" + getResources().getString(R.string.url_get_resolutions);
        HashMap<String, String> params = new HashMap<>();
        params.put("stadium_id", loginData.getStadium_id());
        params.put("access_token", loginData.getAccess_token());
        params.put("device_id", loginData.getDevice_server_id());
        Logger2.warn("ServiceRefreshTemplateD", "getResolutions: Url" + url);
        AppUtils.clearCache(getApplicationContext());
        NetworkStatusJsonRequest networkJsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                try {
                    Logger2.warn("ServiceRefreshTemplateD", "getResolutions: response" + response.toString());
                    if (response.optString("statuscode").equals("1000")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Gson gson = new Gson();
                                Resolutions resolutions = gson.fromJson(response.toString(), Resolutions.class);
                                if (resolutions != null)
                                    resolutions.insertIntoDb();
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    fetchDevices(ServiceRefreshTemplateData.this.loginData);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.debug("response", "resolution:-" + error.toString());
                fetchDevices(ServiceRefreshTemplateData.this.loginData);
            }
        });
        networkJsonRequest.setContext(getApplicationContext());
        // With rows in resolution, the step is skipped and devices start directly.
        if (isTableEmpty("resolution"))
            RequestQueues.getRequestQueue(getApplicationContext()).add(networkJsonRequest);
        else
            fetchDevices(this.loginData);
    }

    /**
     * Refresh devices if the devices table is empty
     */
    private void fetchDevices(final LoginDataEntity loginData) {
        // Devices: besides the common parameters, a stored last-updated value for devices is sent
        // when one exists. Devices are then parsed on a new thread, and contacts follow.
        String url = "https://api.incidentdesk.example" + getResources().getString(R.string.url_get_devices);
        Map<String, String> map = new HashMap<String, String>();
        map.put("stadium_id", loginData.getStadium_id());
        map.put("access_token", loginData.getAccess_token());
        map.put("device_id", loginData.getDevice_server_id());
        // getLastUpdated is keyed by the table name. An empty result leaves last_updated_date out
        // of the request.
        String lastUpdated = AppUtils.getLastUpdated(getApplicationContext(), "devices");
        if (!TextUtils.isEmpty(lastUpdated)) {
            map.put("last_updated_date", lastUpdated);
        }
        AppUtils.clearCache(getApplicationContext());
        NetworkStatusJsonRequest networkJsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            if (response.optString("statuscode").equals("1000")) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Gson gson = new Gson();
                                        Devices devicesEntity = gson.fromJson(response.toString(), Devices.class);
                                        if (devicesEntity != null)
                                            devicesEntity.insertIntoDb();
                                    }
                                }).start();

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            fetchContacts(ServiceRefreshTemplateData.this.loginData);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.debug("response", "devices:-" + error.toString());
                fetchContacts(ServiceRefreshTemplateData.this.loginData);
            }
        });
        networkJsonRequest.setContext(getApplicationContext());
        // The request is queued only when devices is empty. With rows present, the step goes
        // straight to contacts.
        if (isTableEmpty("devices"))
            RequestQueues.getRequestQueue(getApplicationContext()).add(networkJsonRequest);
        else
            fetchContacts(this.loginData);
    }

    /**
     * Refresh contacts if the contact table is empty
     */
    private void fetchContacts(final LoginDataEntity loginData) {
        // Contacts: one request when contact is empty, with a stored last-updated value if
        // present, one photo download per contact, then field settings.
        String url = "https://api.incidentdesk.example" + getResources().getString(R.string.url_get_contact);
        Map<String, String> map = new HashMap<String, String>();
        map.put("stadium_id", loginData.getStadium_id());
        map.put("access_token", loginData.getAccess_token());
        map.put("device_id", loginData.getDevice_server_id());
        String lastUpdated = AppUtils.getLastUpdated(getApplicationContext(), "contact");
        if (!TextUtils.isEmpty(lastUpdated)) {
            map.put("last_updated_date", lastUpdated);
        }
        AppUtils.clearCache(getApplicationContext());
        NetworkStatusJsonRequest networkJsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            if (response.optString("statuscode").equals("1000")) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Gson gson = new Gson();
                                        Contacts contacts = gson.fromJson(response.toString(), Contacts.class);
                                        if (contacts != null) {
                                            contacts.insertIntoDb();
                                            // Each contact with a non-empty photo name is
                                            // downloaded through loadImage with the contact path.
                                            // The photo name is also the key the bitmap is saved
                                            // under.
                                            ListIterator<ContactEntity> entityListIterator = contacts.getContactEntities().listIterator();
                                            while (entityListIterator.hasNext()) {
                                                ContactEntity entity = entityListIterator.next();
                                                if (!TextUtils.isEmpty(entity.getPhoto()))
                                                    loadImage(entity.getPhoto(), "contact");
                                            }
                                        }
                                    }
                                }).start();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            fetchFieldSettings();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Here the next step is started before the error is logged.
                fetchFieldSettings();
                Logger2.debug("response", "Contact:-" + error.toString());
            }
        });
        networkJsonRequest.setContext(getApplicationContext());
        // With rows in contact, neither the contacts request nor any photo download is made.
        if (isTableEmpty("contact"))
            RequestQueues.getRequestQueue(getApplicationContext()).add(networkJsonRequest);
        else
            fetchFieldSettings();
    }

    /**
     * Refresh field settings data
     */
    private void fetchFieldSettings() {
        // Field settings: no statuscode check. The raw response is handed to
        // SyncDataWriter.saveFieldSettings, and request types follow. From here on, the methods
        // take no parameter and use the loginData field.
        String url = "https://api.incidentdesk.example" + getResources().getString(R.string.url_get_feild_settings);
        Map<String, String> map = new HashMap<String, String>();
        map.put("stadium_id", loginData.getStadium_id());
        map.put("device_id", loginData.getDevice_server_id());
        map.put("access_token", loginData.getAccess_token());
        NetworkStatusJsonRequest networkJsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, map, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                try {
                    // The save runs on its own thread, and finally chains to request types without
                    // waiting for it to finish.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            new SyncDataWriter(ServiceRefreshTemplateData.this.getApplicationContext()).saveFieldSettings(response);
                        }
                    }).start();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    fetchRequestTypes();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.debug("response", "Field settings:-" + error.toString());
                fetchRequestTypes();
            }
        });
        networkJsonRequest.setContext(getApplicationContext());
        // The gate table for this step is field_settings.
        if (isTableEmpty("field_settings"))
            RequestQueues.getRequestQueue(getApplicationContext()).add(networkJsonRequest);
        else
            fetchRequestTypes();
    }

    /**
     * Fetch request types
     */
    private void fetchRequestTypes() {
        // Request types: one request when request_types is empty, sending its stored last-updated
        // value if there is one.
        String url = "https://api.incidentdesk.example" + getResources().getString(R.string.url_get_request_types);
        Map<String, String> map = new HashMap<String, String>();
        map.put("stadium_id", loginData.getStadium_id());
        map.put("access_token", loginData.getAccess_token());
        map.put("device_id", loginData.getDevice_server_id());
        String lastUpdated = AppUtils.getLastUpdated(getApplicationContext(), "request_types");
        if (!TextUtils.isEmpty(lastUpdated)) {
            map.put("last_updated_date", lastUpdated);
        }
        Logger2.warn("ServiceRefreshTemplateD", "getRequestTypes: Url" + url);
        AppUtils.clearCache(getApplicationContext());
        NetworkStatusJsonRequest networkJsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            Logger2.warn("ServiceRefreshTemplateD", "getRequestTypes: response" + response.toString());
                            // No statuscode check here. Any successful response is parsed into
                            // RequestTypes on a new thread, and a null result from Gson is
                            // skipped.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Gson gson = new Gson();
                                    RequestTypes modules = gson.fromJson(response.toString(), RequestTypes.class);
                                    if (modules != null)
                                        modules.insertIntoDb();
                                }
                            }).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            fetchRequestFieldSettings();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.debug("response", "request types:-" + error.toString());
                fetchRequestFieldSettings();
            }
        });
        networkJsonRequest.setContext(getApplicationContext());
        if (isTableEmpty("request_types"))
            RequestQueues.getRequestQueue(getApplicationContext()).add(networkJsonRequest);
        else
            fetchRequestFieldSettings();
    }

    /**
     * fetch Request Field Settings
     */
    private void fetchRequestFieldSettings() {
        // Request field settings: same pattern, gated on request_field_settings and its stored
        // last-updated value, then task settings.
        String url = "https://api.incidentdesk.example" + getResources().getString(R.string.url_field_settings_request_tracker);
        Map<String, String> map = new HashMap<String, String>();
        map.put("stadium_id", loginData.getStadium_id());
        map.put("access_token", loginData.getAccess_token());
        map.put("device_id", loginData.getDevice_server_id());
        String lastUpdated = AppUtils.getLastUpdated(getApplicationContext(), "request_field_settings");
        if (!TextUtils.isEmpty(lastUpdated)) {
            map.put("last_updated_date", lastUpdated);
        }
        Logger2.warn("ServiceRefreshTemplateD", "getRequestTrackerFieldSettings: Url" + url);
        AppUtils.clearCache(getApplicationContext());
        NetworkStatusJsonRequest networkJsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            Logger2.warn("ServiceRefreshTemplateD", "getRequestTrackerFieldSettings: response" + response.toString());
                            // As with request types, every successful response is parsed, whatever
                            // its statuscode.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Gson gson = new Gson();
                                    RequestFieldSettings fieldSettings = gson.fromJson(response.toString(), RequestFieldSettings.class);
                                    if (fieldSettings != null)
                                        fieldSettings.insertIntoDb();
                                }
                            }).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            fetchTaskSettings();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger2.debug("response", "getRequestTrackerFieldSettings :-" + error.toString());
                fetchTaskSettings();
            }
        });
        networkJsonRequest.setContext(getApplicationContext());
        if (isTableEmpty("request_field_settings"))
            RequestQueues.getRequestQueue(getApplicationContext()).add(networkJsonRequest);
        else
            fetchTaskSettings();
    }

    /**
     * Fetch task settings
     */
    private void fetchTaskSettings() {
        // Task settings: one request when task_settings is empty. The response is saved through
        // SyncDataWriter on the scheduled pool from TaskExecutor rather than on a new thread.
        String url = "https://api.incidentdesk.example" + getResources().getString(R.string.url_task_settings);
        Map<String, String> map = new HashMap<String, String>();
        map.put("stadium_id", loginData.getStadium_id());
        map.put("access_token", loginData.getAccess_token());
        map.put("device_id", loginData.getDevice_server_id());
        String lastUpdated = AppUtils.getLastUpdated(getApplicationContext(), "task_settings");
        if (!TextUtils.isEmpty(lastUpdated)) {
            map.put("last_updated_date", lastUpdated);
        }
        AppUtils.clearCache(getApplicationContext());
        Logger2.warn("ServiceRefreshTemplateD", "getTaskSettings: Url" + url);
        NetworkStatusJsonRequest networkJsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        Logger2.warn("ServiceRefreshTemplateD", "getTaskSettings: response" + response.toString());
                        // The save is submitted to the pool and runs later. Respond templates
                        // start right after it is submitted, not after the save ends.
                        TaskExecutor.getInstance().getScheduledPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                new SyncDataWriter(ServiceRefreshTemplateData.this.getApplicationContext()).saveTaskSettings(response);
                            }
                        });
                        fetchRespondTemplates();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetchRespondTemplates();
            }
        });
        // setContext is called only on this branch, where the request is actually queued.
        if (isTableEmpty("task_settings")) {
            networkJsonRequest.setContext(getApplicationContext());
            // The request goes to the shared RequestQueues instance.
            RequestQueues.getRequestQueue(getApplicationContext()).add(networkJsonRequest);
        } else
            fetchRespondTemplates();
    }

    /**
     * Fetch Respond Templates
     */
    private void fetchRespondTemplates() {
        // Respond templates: the cache is cleared first. The response is parsed on the callback
        // thread itself, not on a new one, so the insert finishes before custom field headers are
        // requested.
        AppUtils.clearCache(getApplicationContext());
        String url = "https://api.incidentdesk.example" + getResources().getString(R.string.url_get_respond_template);
        Map<String, String> map = new HashMap<String, String>();
        map.put("stadium_id", loginData.getStadium_id());
        map.put("device_id", loginData.getDevice_server_id());
        map.put("access_token", loginData.getAccess_token());
        // Unlike the other steps, last_updated_date is always sent, as a single space followed by
        // the stored value.
        map.put("last_updated_date", " " + AppUtils.getLastUpdated(getApplicationContext(), "respond_template"));
        Logger2.warn("ServiceRefreshTemplateD", "getRespondTemplate: Url" + url);
        NetworkStatusJsonRequest networkJsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Logger2.warn("ServiceRefreshTemplateD", "getRespondTemplate: response" + response
                                    .toString());
                            // getString throws JSONException when statuscode is missing. That is
                            // caught below, and the chain still moves on. The comparison ignores
                            // case.
                            if (response.getString("statuscode").equalsIgnoreCase("1000")) {
                                Gson gson = new Gson();
                                RespondTemplates templates = gson.fromJson(response.toString(), RespondTemplates
                                        .class);
                                if (templates != null)
                                    templates.insertIntoDb();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // If Gson or the insert throws, the exception is printed and this
                            // finally still starts the next step.
                            fetchCustomFieldHeaders();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetchCustomFieldHeaders();
            }
        });
        if (isTableEmpty("respond_template")) {
            networkJsonRequest.setContext(getApplicationContext());
            // Queued only when respond_template is empty. The queue is looked up with the service
            // itself as the context here.
            RequestQueues.getRequestQueue(this).add(networkJsonRequest);
        } else
            fetchCustomFieldHeaders();
    }

    /**
     * Fetch custom field headers
     */
    private void fetchCustomFieldHeaders() {
        // Custom field headers: one request when custom_header is empty, with a stored
        // last-updated value if present, then custom field data.
        String url = "https://api.incidentdesk.example" + getResources().getString(R.string.url_get_cust_field_header);
        Map<String, String> map = new HashMap<String, String>();
        map.put("stadium_id", loginData.getStadium_id());
        map.put("access_token", loginData.getAccess_token());
        map.put("device_id", loginData.getDevice_server_id());
        String lastUpdated = AppUtils.getLastUpdated(getApplicationContext(), "custom_header");
        if (!TextUtils.isEmpty(lastUpdated)) {
            map.put("last_updated_date", lastUpdated);
        }
        AppUtils.clearCache(getApplicationContext());
        NetworkStatusJsonRequest networkJsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            // Any successful response is parsed into CustomFieldHeaders on a new
                            // thread, without a statuscode check.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Gson gson = new Gson();
                                    CustomFieldHeaders headers = gson.fromJson(response.toString(), CustomFieldHeaders.class);
                                    if (headers != null)
                                        headers.insertIntoDb();
                                }
                            }).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            fetchCustomFieldData();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetchCustomFieldData();
            }
        });
        networkJsonRequest.setContext(getApplicationContext());
        if (isTableEmpty("custom_header"))
            RequestQueues.getRequestQueue(getApplicationContext()).add(networkJsonRequest);
        else
            fetchCustomFieldData();
    }

    /**
     * Fetch custom field data
     */
    private void fetchCustomFieldData() {
        // Custom field data: the response goes to SyncDataWriter.saveCustomFields on a new thread,
        // with no statuscode check, then trackpad devices.
        String url = "https://api.incidentdesk.example" + getResources().getString(R.string.url_get_cust_field_data);
        Map<String, String> map = new HashMap<String, String>();
        map.put("stadium_id", loginData.getStadium_id());
        map.put("access_token", loginData.getAccess_token());
        map.put("device_id", loginData.getDevice_server_id());
        String lastUpdated = AppUtils.getLastUpdated(getApplicationContext(), "custom_field_data");
        if (!TextUtils.isEmpty(lastUpdated)) {
            map.put("last_updated_date", lastUpdated);
        }
        AppUtils.clearCache(getApplicationContext());
        NetworkStatusJsonRequest networkJsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    new SyncDataWriter(ServiceRefreshTemplateData.this.getApplicationContext()).saveCustomFields(response);
                                }
                            }).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            fetchTrackpadDevices();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetchTrackpadDevices();
            }
        });
        networkJsonRequest.setContext(getApplicationContext());
        // The gate table for this step is custom_field_data.
        if (isTableEmpty("custom_field_data"))
            RequestQueues.getRequestQueue(getApplicationContext()).add(networkJsonRequest);
        else
            fetchTrackpadDevices();
    }

    /**
     * Fetch trackpad devices data
     */
    private void fetchTrackpadDevices() {
        // Trackpad devices: one request when trackpad_devices is empty, parsed into
        // TrackPadDevices on a new thread, then contact emails.
        String url = "https://api.incidentdesk.example" + getResources().getString(R.string.url_get_trackpad_devices);
        Map<String, String> map = new HashMap<String, String>();
        map.put("stadium_id", loginData.getStadium_id());
        map.put("access_token", loginData.getAccess_token());
        map.put("device_id", loginData.getDevice_server_id());
        String lastUpdated = AppUtils.getLastUpdated(getApplicationContext(), "trackpad_devices");
        if (!TextUtils.isEmpty(lastUpdated)) {
            map.put("last_updated_date", lastUpdated);
        }
        Logger2.info("COMMUNICATOR", "TrackPad Devices url : " + url);
        AppUtils.clearCache(getApplicationContext());
        NetworkStatusJsonRequest networkJsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, map,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Gson gson = new Gson();
                                    TrackPadDevices devices = gson.fromJson(response.toString(), TrackPadDevices.class);
                                    if (devices != null)
                                        devices.insertIntoDb();
                                }
                            }).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            fetchContactEmails();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetchContactEmails();
            }
        });
        networkJsonRequest.setContext(getApplicationContext());
        // When trackpad_devices has rows, the chain goes straight to contact emails.
        if (isTableEmpty("trackpad_devices"))
            RequestQueues.getRequestQueue(getApplicationContext()).add(networkJsonRequest);
        else
            fetchContactEmails();
    }

    /**
     * Fetch contacts emails
     */
    private void fetchContactEmails() {
        // Contact emails is the last step, and each of its exits leads to the broadcast.
        AppUtils.clearCache(getApplicationContext());
        String url = "https://api.incidentdesk.example" + getResources().getString(R.string.url_download_contact_email);
        HashMap<String, String> params = new HashMap<>();
        params.put("stadium_id", loginData.getStadium_id());
        params.put("device_id", loginData.getDevice_server_id());
        params.put("access_token", loginData.getAccess_token());
        NetworkStatusJsonRequest networkJsonRequest = new NetworkStatusJsonRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A missing statuscode makes getString throw. The finally block still
                    // broadcasts.
                    if (response.getString("statuscode").equalsIgnoreCase("1000")) {
                        // The emails are saved on the callback thread, so they are written before
                        // the broadcast in finally is sent.
                        SyncDataWriter dataWriter = new SyncDataWriter(getApplicationContext());
                        dataWriter.saveContactEmails(response);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    sendTemplateUpdatedBroadcast();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sendTemplateUpdatedBroadcast();
            }
        });
        // This gate uses AppUtils.isTableEmpty instead of this class's isTableEmpty.
        if (AppUtils.isTableEmpty("contact_emails")) {
            networkJsonRequest.setContext(getApplicationContext());
            RequestQueues.getRequestQueue(this).add(networkJsonRequest);
        } else
            sendTemplateUpdatedBroadcast();
    }

    /**
     * Notifies local receivers that the template data was refreshed
     */
    private void sendTemplateUpdatedBroadcast() {
        // Sends template_updated_action through LocalBroadcastManager, so only receivers
        // registered with it inside this app get it. Writes started on other threads by earlier
        // steps may still be running when it is sent.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("template_updated_action"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Load image in Department/Incident type and contact
     *
     * @param image image name
     */
    private void loadImage(final String image, String listType) {
        // Without a network connection, no request is made and the image is not fetched in this
        // run.
        if (AppUtils.isNetworkConnected(this)) {
            String url = "https://api.incidentdesk.example" + getResources().getString(R.string.url_get_image);

            // The stadium id comes from preferences here, not from loginData. A listType other
            // than the three checked adds nothing, leaving the bare image endpoint. Example:
            // department with icon a.png gives the endpoint, then the stadium id, a slash,
            // Common/Department/Images/ and a.png.
            if (listType.equals("department")) {
                url += preferences.getStadiumId() + "/" + "Common/Department/Images/" + image;
            }
            if (listType.equals("contact")) {
                url += preferences.getStadiumId() + "/" + "AccountManager/UserImages/" + image;
            }
            if (listType.equals("incidentType")) {
                url += preferences.getStadiumId() + "/" + "Ims/IncidetType/Images/" + image;
            }
            // Max width and height of 0 make Volley's ImageRequest decode the image at full size,
            // without scaling.
            ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(final Bitmap response) {
                    // The bitmap is saved on a new thread, with the image name as the name given
                    // to saveBitmap.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.saveBitmap(response, getApplicationContext(), image);
                        }
                    }).start();

                }
            }, 0, 0, null, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Failures are only printed, and nothing retries the download.
                    error.printStackTrace();
                }
            });
            // Image requests go to the same queue as the data requests.
            RequestQueues.getRequestQueue(getApplicationContext()).add(request);
        }
    }

}
