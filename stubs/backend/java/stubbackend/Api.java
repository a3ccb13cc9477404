/*
 * Stand-in backend for the IMS app (not the real server): the endpoints. Each answer is computed
 * from the store (seed data plus what the app has sent) in the envelope the app reads:
 * {statuscode, errormessage, body}, 1000 for success, with the few exceptions the app expects
 * (1001/1002 on a failed login, 1033 on a device status change, 1043 to a device reset by admin, "Statuscode" on a saved request).
 */
package stubbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static stubbackend.Store.str;

public class Api {

    /** Reference tables that the data download pulls whole, filtered by last_updated_date. */
    private static final String[][] REFERENCE = {
            {"get_departments", "departments"}, {"get_incident_types", "incident_types"},
            {"get_priorities", "priorities"}, {"get_reported_via", "reported_via"},
            {"get_resolutions", "resolutions"}, {"get_devices", "devices"}, {"get_contact", "contacts"},
            {"get_feild_settings", "field_settings"}, {"get_request_types", "request_types"},
            {"field_settings_request_tracker", "request_field_settings"},
            {"get_respond_template", "respond_templates"}, {"get_cust_field_header", "custom_field_headers"},
            {"get_cust_field_data", "custom_field_data"}, {"download_contact_email", "contact_emails"},
            {"get_trackpad_devices", "trackpad_devices"}};

    /** An associated person's rows per incident, under the keys of its download. */
    private static final String[] PERSON_LISTS = {"assoc_person_detail", "assoc_person_resolution_id", "assoc_person_map"};

    private final Store store;
    /** Every call the app made, in order: name and parameters (what tests and the start command read). */
    public final List<String[]> calls = new CopyOnWriteArrayList<>();

    public Api(Store store) {
        this.store = store;
    }

    public synchronized JsonObject call(String name, Map<String, String> p, Map<String, byte[]> uploads) throws IOException {
        calls.add(new String[]{name, p.toString()});
        for (String[] ref : REFERENCE) {
            if (ref[0].equals(name)) return ok(Store.array(changedSince(ref[1], p)));
        }
        switch (name) {
            case "login": return login(p);
            case "app_auth": return appAuth(p);
            case "get_free_devices": return freeDevices(p, "free");
            case "get_grabandgo_devices": return freeDevices(p, "grab_go_free");
            case "update_device_status": return updateDeviceStatus(p);
            case "save_device_info":
            case "update_device_token":
            case "update_device_app_version":
            case "email_incident":
            case "request_email":
                store.insert(name, toJson(p));
                return ok(new JsonObject());
            case "get_key": return pushKeys(p);
            case "get_events": return events(p);
            case "download_event_marker": return eventMarkers(p);
            case "check_facility_time_zone": return timeZone(p);
            case "event_running": return eventRunning(p);
            case "check_running_event_marker":
                return ok(Store.array(store.select("event_markers", r -> same(r, "event_id", p.get("event_id"))
                        && "running".equalsIgnoreCase(str(r, "status")))));
            case "get_locations": return paged("locations", "locations", p);
            case "get_sections": return paged("sections", "sections", p);
            case "task_settings": return ok(store.settings().getAsJsonObject("task_settings"));
            case "download_incident_temp": return incidents(p);
            case "download_associated_persion": return associatedPersons(p);
            case "refresh_incident_data": return refreshIncident(p);
            case "save_ims_incident": return saveIncident(p);
            case "inicdent_delete": return deleteIncident(p);
            case "save_media_name":
            case "request_attachment_update": return saveMediaNames(name, p);
            case "get_requests": return requests(p);
            case "refresh_request_details": return refreshRequest(p);
            case "save_request": return saveRequest(p);
            case "update_request_status":
            case "approve_request_status":
            case "delete_request": return requestStatus(name, p);
            case "request_notes_update": return requestNotes(p);
            case "get_tasks": return tasks("tasks", p);
            case "get_dialy_tasks": return tasks("daily_tasks", p);
            case "refresh_task_details": return one("tasks", "id", p.get("task_id"));
            case "refresh_daily_task": return one("daily_tasks", "id", p.get("task_id"));
            case "save_task_v2": return saveTask("tasks", p);
            case "save_daily_task_v2":
            case "save_marker_daily_task": return saveTask("daily_tasks", p);
            case "update_task_status": return taskStatus("tasks", p);
            case "update_daily_task_status": return taskStatus("daily_tasks", p);
            case "incident_media_upload": return upload(p, uploads, "data", "Ims/Incident/" + kind(p.get("type")));
            case "upload_request_media": return requestMedia(p, upload(p, uploads, "data", "RequestTracker/" + kind(p.get("type"))));
            case "task_media_upload": return upload(p, uploads, "additional_file", "Ims/Tasks/" + kind(p.get("type")));
            case "message_media": return upload(p, uploads, "additional_file", "Ims/Message/" + kind(p.get("type")));
            case "incident_signature_upload": return upload(p, uploads, "additional_file", "Signature/" + p.get("flag"));
            case "save_message_status": return saveMessageStatus(p);
            case "update_message_read_status": return readStatus(p);
            default: return null;
        }
    }

    // ---- sign-in and devices ----

    private JsonObject login(Map<String, String> p) {
        String username = trim(p.get("username")).toLowerCase();
        JsonObject user = store.find("users", "username", username);
        if (user == null) return status(1001, "Invalid username");
        if (!trim(p.get("password")).equals(str(user, "password"))) return status(1002, "Invalid password");
        JsonObject body = user.getAsJsonObject("profile").deepCopy();
        String token = UUID.randomUUID().toString();
        user.addProperty("access_token", token);
        body.addProperty("access_token", token);
        body.addProperty("stadium_id", str(user, "stadium_id"));
        return ok(body);
    }

    private JsonObject appAuth(Map<String, String> p) {
        JsonObject account = store.find("accounts", "stadium_id", p.get("stadium_id"));
        if (account != null && trim(p.get("authentication_password")).equals(str(account, "authentication_password"))) {
            return ok(new JsonObject());
        }
        return status(1001, "Invalid password");
    }

    private JsonObject freeDevices(Map<String, String> p, String state) {
        List<JsonObject> free = store.select("device_slots", r -> same(r, "stadium_id", p.get("stadium_id"))
                && same(r, "device_type", p.get("device_type")) && state.equals(str(r, "status")));
        if (free.isEmpty()) return status(1001, "No free devices");
        return ok(Store.array(free));
    }

    private JsonObject updateDeviceStatus(Map<String, String> p) {
        JsonObject slot = store.find("device_slots", "id", p.get("device_server_id"));
        if (slot == null) return status(1001, "Unknown device");
        slot.addProperty("status", p.get("status"));
        slot.addProperty("udid", p.get("udid"));
        JsonObject answer = status(1033, "Device status updated");
        JsonArray facility = new JsonArray();
        for (JsonObject f : store.select("facilities", r -> same(r, "stadium_id", p.get("stadium_id")))) {
            JsonObject o = new JsonObject();
            o.addProperty("facility_id", str(f, "facility_id"));
            facility.add(o);
        }
        answer.add("facility", facility);
        answer.addProperty("access_token", UUID.randomUUID().toString());
        for (String k : new String[]{"device_can_create_incident", "device_can_create_request",
                "device_auto_approve_request", "device_can_view_incident", "device_can_view_request"}) {
            answer.addProperty(k, slot.has(k) ? slot.get(k).getAsInt() : 1);
        }
        return answer;
    }

    /**
     * The push-service keys for this device, each encrypted as the app decrypts them: AES/ECB with
     * no padding (the text NUL-filled to whole blocks), the key being the binary digits of
     * stadium_id XOR device_id, zero-filled to 16 bytes; Base64 without padding.
     */
    private JsonObject pushKeys(Map<String, String> p) throws IOException {
        long key = parseLong(p.get("stadium_id")) ^ parseLong(p.get("device_id"));
        byte[] k = Arrays.copyOf(Long.toBinaryString(key).getBytes(StandardCharsets.UTF_8), 16);
        JsonObject keys = store.settings().getAsJsonObject("push_keys");
        JsonObject answer = status(200, "");
        answer.addProperty("inputValueOne", encrypt(str(keys, "access_key"), k));
        answer.addProperty("inputValueTwo", encrypt(str(keys, "secret_key"), k));
        return answer;
    }

    private static String encrypt(String text, byte[] key) throws IOException {
        try {
            byte[] plain = text.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return Base64.getEncoder().withoutPadding().encodeToString(
                    cipher.doFinal(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    // ---- events ----

    private JsonObject events(Map<String, String> p) {
        Set<String> facilities = new HashSet<>(Arrays.asList(trim(p.get("facility")).split(",")));
        List<JsonObject> events = store.select("events", r -> facilities.contains(str(r, "facility_id")));
        if (events.isEmpty()) return status(1001, "No running events");
        return ok(Store.array(events));
    }

    private JsonObject eventMarkers(Map<String, String> p) {
        Set<String> ids = new HashSet<>(Arrays.asList(trim(p.get("event_ids")).split(",")));
        JsonObject body = new JsonObject();
        body.add("event_mode_marker", Store.array(store.select("event_markers",
                r -> ids.contains(str(r, "event_id")) && !"247".equals(str(r, "event_type")))));
        body.add("247_event_mode_marker", Store.array(store.select("event_markers",
                r -> "247".equals(str(r, "event_type")))));
        return ok(body);
    }

    private JsonObject timeZone(Map<String, String> p) {
        JsonObject facility = store.find("facilities", "facility_id", firstOf(p.get("facility_id")));
        String zone = facility == null ? "UTC" : str(facility, "timezone");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getTimeZone(zone));
        JsonObject body = new JsonObject();
        body.addProperty("date_time", f.format(new Date()));
        body.addProperty("timezone", zone);
        return ok(body);
    }

    private JsonObject eventRunning(Map<String, String> p) {
        JsonObject event = store.find("events", "id", p.get("event_id"));
        JsonObject body = new JsonObject();
        body.addProperty("Status", event != null && "1".equals(str(event, "event_status")) ? "Active" : "Inactive");
        return ok(body);
    }

    // ---- reference data ----

    private List<JsonObject> changedSince(String table, Map<String, String> p) {
        String since = trim(p.containsKey("last_updated_date") ? p.get("last_updated_date") : p.get("last_updated_on"));
        return store.select(table, r -> since.isEmpty() || "null".equals(since)
                || stamp(r).compareTo(since) > 0);
    }

    private static String stamp(JsonObject r) {
        for (String k : new String[]{"last_updated_on", "updated_on", "label_updated_on", "last_updated"}) {
            if (r.has(k)) return str(r, k);
        }
        return "";
    }

    private JsonObject paged(String table, String key, Map<String, String> p) {
        int limit = store.settings().has("batch_limit") ? store.settings().get("batch_limit").getAsInt() : 10;
        long after = parseLong(p.get("batch_max_id"));
        List<JsonObject> rows = changedSince(table, p);
        List<JsonObject> page = new ArrayList<>();
        for (JsonObject r : rows) {
            if (parseLong(str(r, "id")) > after && page.size() < limit) page.add(r);
        }
        // The app stores a page and asks for the next one after its last id while batch_max_id is
        // not "0": so each page carries its last id, and the empty page after the last one "0".
        JsonObject body = new JsonObject();
        body.addProperty("total_count", String.valueOf(rows.size()));
        body.addProperty("batch_max_id", page.isEmpty() ? "0" : str(page.get(page.size() - 1), "id"));
        body.add(key, Store.array(page));
        JsonObject answer = ok(body);
        answer.addProperty("batch_limit", limit);
        return answer;
    }

    // ---- incidents ----

    private JsonObject incidents(Map<String, String> p) {
        List<JsonObject> rows = store.select("incidents", r -> same(r, "events", p.get("event_id")));
        JsonObject answer = ok(Store.array(rows));
        answer.addProperty("incident_total_count", rows.size());
        answer.addProperty("is_sync_again", "NO");
        return answer;
    }

    private JsonObject associatedPersons(Map<String, String> p) {
        List<JsonObject> rows = store.rows("associated_persons");
        if (!trim(p.get("last_updated_date")).isEmpty()) return ok(Store.array(rows));
        JsonObject details = new JsonObject();
        details.add("assoc_person", Store.array(rows));
        // Without a date the persons' detail, resolution and map rows come as flat lists beside them.
        for (String k : PERSON_LISTS) {
            JsonArray all = new JsonArray();
            for (JsonObject r : rows) all.addAll(r.getAsJsonArray(k).deepCopy());
            details.add(k, all);
        }
        JsonObject body = new JsonObject();
        body.add("associated_person_details", details);
        JsonObject answer = ok(body);
        answer.addProperty("is_sync_again", "NO");
        return answer;
    }

    private JsonObject refreshIncident(Map<String, String> p) {
        JsonObject row = store.find("incidents", "incident_id", p.get("inc_refresh_id"));
        if (row == null) row = store.find("incidents", "id", p.get("inc_refresh_id"));
        if (row == null) return status(1001, "No such incident");
        JsonObject body = row.deepCopy();
        // The incident's persons with all their tickets and this incident's detail, resolution and map rows, under the
        // refresh's "_array" keys.
        JsonArray persons = new JsonArray();
        for (JsonObject person : store.rows("associated_persons")) {
            JsonObject o = person.deepCopy();
            for (String[] k : new String[][]{{"ticketArray", "ticket_array"}, {"assoc_person_detail", "assoc_person_detail_array"},
                    {"assoc_person_resolution_id", "assoc_person_resolution_array"}, {"assoc_person_map", "assoc_person_map_array"}}) {
                JsonArray mine = new JsonArray();
                for (JsonElement l : o.getAsJsonArray(k[0])) {
                    if (k[0].equals("ticketArray") || same(l.getAsJsonObject(), "incident_id", str(row, "id"))) mine.add(l);
                }
                o.remove(k[0]);
                o.add(k[1], mine);
            }
            if (o.getAsJsonArray("assoc_person_detail_array").size() > 0) persons.add(o);
        }
        body.add("associated_person_details", persons);
        return ok(body);
    }

    private JsonObject saveIncident(Map<String, String> p) {
        JsonObject row = p.get("incident_id").isEmpty() ? null : store.find("incidents", "incident_id", p.get("incident_id"));
        if (row == null) {
            row = new JsonObject();
            String id = store.newId();
            row.addProperty("id", id);
            row.addProperty("incident_id", id);
            for (String k : new String[]{"saved_resolution", "media", "link_to", "handledby", "assignedto", "assignedto_device",
                    "reported_via", "witness_detail", "vehicle_detail", "police_detail", "medical_detail", "custom_field_detail",
                    "comment_detail"}) {
                row.add(k, new JsonArray());
            }
            store.insert("incidents", row);
        }
        for (String k : new String[]{"incident_name", "incident_status", "events", "facility_id", "incident_type",
                "inc_priority", "approved", "strike", "person_reporting", "createdby", "createdby_name",
                "dispatched", "onscene", "closed", "notes_narrative", "notepad_disclaimer", "device_incident_uniq_id",
                "event_marker_id", "event_marker_name", "assignto_text", "assignto_email", "fan_conduct_related",
                "ad_agency_incident", "ad_call_sign", "ad_ticket_no", "ad_alcohol_related", "ad_customer_complaint",
                "ad_personupdating_name", "ad_signby_name", "ad_signature_image", "ad_disclaimer"}) {
            if (p.containsKey(k)) row.addProperty(k, p.get(k));
        }
        row.addProperty("department_id", p.get("dept_assignto_id"));
        row.addProperty("department", p.get("dept_assignto_name"));
        row.addProperty("event_marker", p.get("event_marker_id"));
        row.addProperty("last_updated_on", now());
        row.add("location_map", locationMap(p.get("selected_stadium_area")));
        // The app keeps the server id as "id" and the incident's number, the downloads' incident_id, as incident_number.
        JsonObject body = new JsonObject();
        body.addProperty("incident_id", str(row, "id"));
        body.addProperty("incident_number", str(row, "incident_id"));
        for (String k : new String[]{"device_incident_uniq_id", "event_marker_id", "event_marker_name"}) {
            body.addProperty(k, str(row, k));
        }
        body.add("associated_person_ids", keepPersons(row, p.get("assoc_person")));
        body.add("medical_detail_ids", keep(row, "medical_detail", p.get("medical_detail"), "medical_local_id", "medical_id",
                "medical_id", "medical_signature_name", "medical_signature_image", "signature_signby_name", "medical_signature_signby_name"));
        body.add("police_detail_ids", keep(row, "police_detail", p.get("police_detail"), "police_local_id", "police_id",
                "police_id", "police_signature_name", "police_signature_image", "signature_signby_name", "police_signature_signby_name"));
        body.add("vehicle_detail_ids", keep(row, "vehicle_detail", p.get("vehicle_detail"), "vehicle_local_id", "vehicle_id", "vehicle_id"));
        body.add("witness_detail_ids_array", keep(row, "witness_detail", p.get("witness_details"), "witness_local_id", "witness_id",
                "witness_id", "witness_signature_name", "witness_signature_image", "signature_signby_name", "witness_signature_signby_name"));
        body.add("customized_detail_ids", keep(row, "custom_field_detail", p.get("custom_field"), "custom_field_local_id", "custom_id", "custom_id"));
        // A comment's server id goes back as comment_id and comes down as comment_db_id, the key the app sends it under.
        body.add("comment_detail_ids", keep(row, "comment_detail", p.get("comment_detail"), "comment_local_id", "comment_id",
                "comment_db_id", "is_deleted", "comment_is_deleted"));
        // Lists without server ids, kept as sent under the downloads' keys.
        for (String[] k : new String[][]{{"resolution", "saved_resolution"}, {"reported_via", "reported_via"},
                {"handledby", "handledby"}, {"link_to", "link_to"}, {"assigned_to", "assignedto"}}) {
            if (p.containsKey(k[0])) row.add(k[1], parseArray(p.get(k[0])));
        }
        return ok(body);
    }

    /**
     * Keeps the children the app sent on the incident under the downloads' key, each with the server id the answer
     * gives it, and renames the [sent, download] key pairs; returns the answer's ids.
     */
    private JsonArray keep(JsonObject row, String rowKey, String json, String localKey, String idKey, String sentIdKey,
                           String... renames) {
        JsonArray children = parseArray(json), ids = childIds(children, localKey, idKey, sentIdKey);
        for (JsonElement e : children) {
            JsonObject child = e.getAsJsonObject();
            for (int i = 0; i < renames.length; i += 2) {
                if (child.has(renames[i])) child.add(renames[i + 1], child.remove(renames[i]));
            }
        }
        if (json != null) row.add(rowKey, children);
        return ids;
    }

    /**
     * Keeps the associated persons the app sent as their download gives them: the person's fields, its ticket and this
     * incident's detail, resolution (if one was picked) and map row, each read from the sent person under its own id;
     * returns the answer's ids.
     */
    private JsonArray keepPersons(JsonObject incident, String json) {
        JsonArray sent = parseArray(json), ids = childIds(sent, "assoc_local_id", "assoc_id", "assoc_id");
        for (JsonElement e : sent) {
            JsonObject link = e.getAsJsonObject(), person = store.find("associated_persons", "id", str(link, "assoc_id"));
            if (person == null) {
                person = store.insert("associated_persons", new JsonObject());
                person.add("ticketArray", new JsonArray());
                for (String k : PERSON_LISTS) person.add(k, new JsonArray());
            }
            for (Map.Entry<String, JsonElement> f : link.entrySet()) {
                if (f.getKey().startsWith("assoc_")) person.add(f.getKey(), f.getValue());
            }
            person.addProperty("id", str(link, "assoc_id"));
            if (link.has("assoc_scars")) person.add("assoc_marks_scars", link.get("assoc_scars"));
            person.addProperty("updated_on", now());
            person.addProperty("assoc_deleted", "0");
            String ticket = link.has("ticket_id") && !str(link, "ticket_id").isEmpty() ? str(link, "ticket_id") : store.newId();
            for (String k : new String[]{"assoc_person_detail_id", "assoc_person_resolution_id", "assoc_person_map_id"}) {
                link.addProperty(k, store.newId());
            }
            link.addProperty("ticket_id", ticket);
            link.addProperty("asso_person_ticket_id", ticket);
            link.addProperty("incident_id", str(incident, "id"));
            link.addProperty("event_id", str(incident, "events"));
            link.addProperty("facility_id", str(incident, "facility_id"));
            link.addProperty("ticket_facility_id", str(incident, "facility_id"));
            // The app sends the ticket's row and seat swapped under row and seat, as they are under assoc_row and assoc_seat.
            link.addProperty("row", link.has("assoc_row") ? str(link, "assoc_row") : "");
            link.addProperty("seat", link.has("assoc_seat") ? str(link, "assoc_seat") : "");
            if (link.has("person_signature_name")) link.add("signature_name", link.get("person_signature_name"));
            link.addProperty("last_updated_on", now());
            link.addProperty("is_deleted", "0");
            link.addProperty("ticket_deleted", "0");
            replace(person, "ticketArray", "ticket_id", link, true);
            replace(person, "assoc_person_detail", "incident_id", link, true);
            replace(person, "assoc_person_resolution_id", "incident_id", link, link.has("resolution_id") && !str(link, "resolution_id").isEmpty());
            replace(person, "assoc_person_map", "incident_id", link, true);
        }
        return ids;
    }

    /** Drops the list's rows with the link's value under key, and adds the link if asked. */
    private static void replace(JsonObject person, String list, String key, JsonObject link, boolean add) {
        JsonArray kept = new JsonArray();
        for (JsonElement l : person.getAsJsonArray(list)) if (!same(l.getAsJsonObject(), key, str(link, key))) kept.add(l);
        if (add) kept.add(link);
        person.add(list, kept);
    }

    private JsonArray locationMap(String json) {
        JsonArray out = new JsonArray();
        for (JsonElement e : parseArray(json)) {
            JsonObject a = e.getAsJsonObject(), o = new JsonObject();
            for (String k : new String[]{"location_id", "location_name", "section_id", "section_name", "row", "seat",
                    "obstacles_present", "normal_lighting", "facility", "conditions"}) {
                o.addProperty(k, a.has(k) ? str(a, k) : "");
            }
            out.add(o);
        }
        return out;
    }

    /** Gives each child the app sent a server id, the one it sent under sentIdKey if any: [{localKey, idKey}]. */
    private JsonArray childIds(JsonArray children, String localKey, String idKey, String sentIdKey) {
        JsonArray out = new JsonArray();
        for (JsonElement e : children) {
            JsonObject child = e.getAsJsonObject(), o = new JsonObject();
            String known = child.has(sentIdKey) ? str(child, sentIdKey) : "";
            o.addProperty(idKey, known.isEmpty() || "0".equals(known) ? store.newId() : known);
            o.addProperty(localKey, child.has(localKey) ? str(child, localKey) : "");
            child.addProperty(sentIdKey, str(o, idKey));
            out.add(o);
        }
        return out;
    }

    private JsonObject deleteIncident(Map<String, String> p) {
        JsonObject row = store.find("incidents", "incident_id", p.get("incident_id"));
        if (row == null) return status(1001, "No such incident");
        row.addProperty("strike", "delete".equalsIgnoreCase(p.get("incident_status")) ? "1" : "0");
        row.addProperty("last_updated_on", now());
        return ok(row.deepCopy());
    }

    private JsonObject saveMediaNames(String name, Map<String, String> p) {
        store.insert(name, toJson(p));
        JsonObject body = new JsonObject();
        body.addProperty("incident_id", p.get("incident_id"));
        JsonObject answer = ok(body);
        answer.addProperty("statuscode", "1000");
        return answer;
    }

    // ---- requests ----

    private JsonObject requests(Map<String, String> p) {
        JsonObject slot = store.find("device_slots", "id", p.get("device_id"));
        if (slot != null && "reset".equals(str(slot, "status"))) return status(1043, "Device reset by admin");
        List<JsonObject> rows = store.select("requests", r -> same(r, "event_id", p.get("event_id")));
        JsonObject answer = ok(Store.array(rows));
        answer.addProperty("is_synv_again", "NO");
        return answer;
    }

    private JsonObject refreshRequest(Map<String, String> p) {
        List<JsonObject> rows = store.select("requests", r -> same(r, "id", p.get("ref_req_id")));
        if (rows.isEmpty()) return status(1001, "No such request");
        JsonObject answer = ok(Store.array(rows));
        answer.addProperty("is_synv_again", "NO");
        return answer;
    }

    private JsonObject saveRequest(Map<String, String> p) {
        JsonObject row = p.get("request_id").isEmpty() ? null : store.find("requests", "id", p.get("request_id"));
        if (row == null) {
            row = new JsonObject();
            row.addProperty("id", store.newId());
            row.addProperty("request_number", String.valueOf(store.rows("requests").size() + 1));
            row.addProperty("created_on", trim(p.get("created_on")));
            for (String k : new String[]{"media", "reported_via", "assignedto", "deviceassignedto"}) row.add(k, new JsonArray());
            store.insert("requests", row);
        }
        row.addProperty("account_id", p.get("account_id"));
        row.addProperty("event_id", p.get("event_id"));
        row.addProperty("request_type", p.get("request_type"));
        row.addProperty("status", p.get("status"));
        row.addProperty("request_for_whom", p.get("for_whom"));
        row.addProperty("phone_no", p.get("phone_no"));
        row.addProperty("how_many", p.get("how_many"));
        row.addProperty("dept_assigned_to", p.get("department_assigned_id"));
        row.addProperty("person_reporting", p.get("person_reporting"));
        row.addProperty("notes", p.get("notes"));
        row.addProperty("location", p.get("location_id"));
        row.addProperty("section", p.get("section_id"));
        row.addProperty("row", p.get("row"));
        row.addProperty("seat", p.get("seat"));
        row.addProperty("dropoff_location", p.get("drop_off_location_id"));
        row.addProperty("dropoff_section", p.get("drop_off_section_id"));
        row.addProperty("dropoff_row", p.get("drop_off_row"));
        row.addProperty("dropoff_seat", p.get("drop_off_seat"));
        row.addProperty("requested_time", trim(p.get("requested_time")));
        row.addProperty("event_marker_id", trim(p.get("event_marker_id")));
        row.addProperty("deleted", p.get("deleted"));
        row.addProperty("show_in_request_queue", p.get("show_in_request_queue"));
        row.addProperty("device_request_uniq_id", p.get("device_request_uniq_id"));
        for (String k : new String[]{"created_from", "createdby_id", "dispatched_time", "completed_time", "deleted_time"}) {
            if (p.containsKey(k)) row.addProperty(k, trim(p.get(k)));
        }
        row.addProperty("updated_on", now());
        JsonObject answer = new JsonObject();
        answer.addProperty("Statuscode", 1000);
        answer.addProperty("RequestId", str(row, "id"));
        answer.addProperty("DeviceRequestUniqueId", str(row, "device_request_uniq_id"));
        answer.addProperty("req_no", str(row, "request_number"));
        return answer;
    }

    /** A stored request picture joins its request's media, as get_requests answers them. */
    private JsonObject requestMedia(Map<String, String> p, JsonObject answer) {
        JsonObject row = store.find("requests", "id", p.get("request_id"));
        if (row != null && "1000".equals(str(answer, "statuscode"))) {
            JsonObject media = new JsonObject();
            media.addProperty("media_id", store.newId());
            media.addProperty("attachment", p.get("file_name"));
            media.addProperty("attachment_original_name", p.get("file_name"));
            media.addProperty("attachment_type", p.get("type"));
            row.getAsJsonArray("media").add(media);
            row.addProperty("updated_on", now());
        }
        return answer;
    }

    private JsonObject requestStatus(String name, Map<String, String> p) {
        JsonObject row = store.find("requests", "id", p.get("request_id"));
        if (row == null) return status(1001, "No such request");
        String status = p.get("request_status");
        if ("approve_request_status".equals(name)) {
            row.addProperty("status", "0");
        } else if ("delete_request".equals(name)) {
            row.addProperty("deleted", "undo".equals(status) ? "0" : "1");
            row.addProperty("deleted_time", trim(p.get("current_device_date")));
        } else {
            row.addProperty("status", status);
            row.addProperty("1".equals(status) ? "dispatched_time" : "completed_time", trim(p.get("current_device_date")));
        }
        row.addProperty("updated_on", now());
        return ok(new JsonObject());
    }

    private JsonObject requestNotes(Map<String, String> p) {
        JsonObject row = store.find("requests", "id", p.get("request_id"));
        if (row == null) return status(1001, "No such request");
        row.addProperty("notes", p.get("notes"));
        row.addProperty("updated_on", now());
        return ok(new JsonObject());
    }

    // ---- tasks ----

    private JsonObject tasks(String table, Map<String, String> p) {
        List<JsonObject> rows = changedSince(table, p);
        if (rows.isEmpty()) return status(1001, "No tasks");
        return ok(Store.array(rows));
    }

    private JsonObject one(String table, String key, String value) {
        List<JsonObject> rows = store.select(table, r -> same(r, key, value));
        if (rows.isEmpty()) return status(1001, "Not found");
        return ok(Store.array(rows));
    }

    private JsonObject saveTask(String table, Map<String, String> p) {
        String id = trim(p.get("task_id"));
        JsonObject row = id.isEmpty() || "0".equals(id) ? null : store.find(table, "id", id);
        if (row == null) {
            row = new JsonObject();
            row.addProperty("id", store.newId());
            store.insert(table, row);
        }
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("task_id") && !e.getKey().equals("access_token")) {
                row.add(e.getKey(), taskValue(e.getKey(), trim(e.getValue())));
            }
        }
        row.addProperty("last_updated", now());
        row.addProperty("last_updated_on", now());
        JsonObject body = new JsonObject();
        body.addProperty("event_task", str(row, "id"));
        return ok(body);
    }

    /** The task forms send lists as JSON or "", contact and device_detail also as "[|^ISS_SEP^|]" / comma joined ids; stored as the lists get_tasks returns. */
    private static JsonElement taskValue(String key, String v) {
        if (!Arrays.asList("contact", "device_detail", "attachment_detail", "locations", "sections").contains(key)) {
            return new JsonPrimitive(v);
        }
        if (v.startsWith("[")) return JsonParser.parseString(v);
        if (!key.equals("contact") && !key.equals("device_detail")) return new JsonArray();
        JsonArray list = new JsonArray();
        for (String item : v.isEmpty() ? new String[0] : v.split("\\[\\|\\^ISS_SEP\\^\\|\\]|,")) {
            String[] f = item.split("\\[\\|\\^ISS_NO\\^\\|\\]", -1);
            JsonObject o = new JsonObject();
            o.addProperty(key.equals("contact") ? "user_id" : "device_id", f[0]);
            if (f.length > 2) {
                o.addProperty("device_name", f[1]);
                o.addProperty("device_type", f[2]);
            }
            list.add(o);
        }
        return list;
    }

    private JsonObject taskStatus(String table, Map<String, String> p) {
        JsonObject row = store.find(table, "id", p.get("id"));
        if (row == null) return status(1001, "No such task");
        row.addProperty("status", p.get("status"));
        row.addProperty("last_updated", now());
        row.addProperty("last_updated_on", now());
        return ok(new JsonObject());
    }

    // ---- media and messages ----

    private static String kind(String type) {
        String t = trim(type).toLowerCase();
        if (t.startsWith("video")) return "Video";
        if (t.startsWith("audio")) return "Audio";
        if (t.startsWith("doc")) return "Document";
        return "Image";
    }

    private JsonObject upload(Map<String, String> p, Map<String, byte[]> uploads, String field, String folder)
            throws IOException {
        byte[] data = uploads.get(field);
        if (data == null) return status(1001, "No file");
        String name = p.containsKey("media_file_name") ? p.get("media_file_name") : p.get("file_name");
        if (name == null || name.isEmpty()) name = p.get(field + "__filename");
        Path dir = store.files.resolve(trim(p.get("stadium_id"))).resolve(folder);
        Files.createDirectories(dir);
        Files.write(dir.resolve(Path.of(name).getFileName()), data);
        JsonObject row = toJson(p);
        row.addProperty("stored_as", dir.resolve(name).toString());
        store.insert("uploads", row);
        JsonObject answer = ok(new JsonObject());
        answer.addProperty("statuscode", "1000");
        return answer;
    }

    private JsonObject saveMessageStatus(Map<String, String> p) {
        store.insert("assigned_messages", toJson(p));
        JsonObject answer = status(1000, "");
        answer.addProperty("body", parseLong(p.get("local_message_id")));
        return answer;
    }

    private JsonObject readStatus(Map<String, String> p) {
        store.insert("read_status", toJson(p));
        JsonObject answer = ok(new JsonObject());
        answer.addProperty("push_id", p.get("push_id"));
        return answer;
    }

    // ---- helpers ----

    static JsonObject ok(JsonElement body) {
        JsonObject o = status(1000, "");
        o.add("body", body);
        return o;
    }

    static JsonObject status(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("statuscode", code);
        o.addProperty("errormessage", message);
        return o;
    }

    private static JsonObject toJson(Map<String, String> p) {
        JsonObject o = new JsonObject();
        p.forEach(o::addProperty);
        return o;
    }

    private static JsonArray parseArray(String json) {
        try {
            JsonElement e = JsonParser.parseString(trim(json));
            return e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        } catch (RuntimeException e) {
            return new JsonArray();
        }
    }

    private static boolean same(JsonObject row, String key, String value) {
        return trim(value).equals(trim(str(row, key)));
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static String firstOf(String list) {
        return trim(list).split(",")[0];
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(trim(s));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
