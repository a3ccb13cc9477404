/*
 * Exercises media screens against the stub backend. In most tests a file is first uploaded through
 * a backend endpoint, and local database rows are inserted that name it. A viewer app is then
 * registered for its MIME type, and the screen is driven until it starts an ACTION_VIEW intent.
 * Each test checks that intent's content length against the number of bytes uploaded, which proves
 * the app downloaded the file itself. Downloads run in the background, so waitFor polls files,
 * dialogs and started activities. The @Before step reuses RequestDetailsPageTest sign-in and then
 * prepares phone storage; sign and phoneStorage are static so other tests can share them.
 */
package com.zenrano.activities;

import static com.zenrano.activities.RequestDetailsPageTest.open;
import static com.zenrano.activities.RequestDetailsPageTest.value;
import static com.zenrano.activities.RequestDetailsPageTest.waitFor;
import static com.zenrano.activities.RequestMediaJobsTest.attachments;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenrano.config.AppConstants;
import com.zenrano.config.MediaFolders;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.helpers.ImageFetcher;
import com.zenrano.imsapp.R;
import com.zenrano.models.RespondTemplates;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.ServiceMessaging;
import com.zenrano.util.AesCipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import stubbackend.StubBackend;

/** X1 signature (new and stored), X4 request image, chat document and incident video downloads, X5 reference images, G5 respond templates. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    @Before
    public void signedIn() throws Exception {
        // Reusing the request details sign-in gives this class the same backend, preferences and
        // database. Storage is prepared afterwards so the app's media folders exist before any
        // screen opens.
        new RequestDetailsPageTest().signedIn();
        phoneStorage(RuntimeEnvironment.getApplication());
    }

    @Test
    public void drawnSignatureIsSavedAndShownOnTheWitnessForm() throws Exception {
        ActAddWitnessDetail form = Robolectric.buildActivity(ActAddWitnessDetail_.class).setup().get();
        ((EditText) form.findViewById(R.id.witness_name_edtx)).setText("Ann Lee");
        shadowOf(form).clickMenuItem(R.id.signature);
        // The IntentForResult is kept so the result delivered by hand matches the request the form
        // made.
        ShadowActivity.IntentForResult sent = shadowOf(form).getNextStartedActivityForResult();
        ActSignature signing = sign(sent.intent);
        assertTrue(((TextView) signing.findViewById(R.id.lbl_signed_by)).getText().toString().startsWith("Signed by"));
        // Saving both writes the image and finishes the pad, so the result intent is ready to
        // read.
        assertTrue(signing.isFinishing());
        Intent result = shadowOf(signing).getResultIntent();
        AttachmentEntity item = (AttachmentEntity) result.getSerializableExtra("ITEM");
        // The saved item must point to a non-empty file and carry the type "signature".
        assertTrue(new File(item.getPath()).length() > 0);
        assertEquals("signature", item.getType());
        shadowOf(form).receiveResult(sent.intent, Activity.RESULT_OK, result);
        assertEquals("Ann Lee", ((TextView) form.findViewById(R.id.signature_name)).getText().toString());
    }

    /** Opens the signature pad of the intent, draws a stroke on it with touch events and saves; returns the pad. */
    public static ActSignature sign(Intent pad) {
        ActSignature signing = Robolectric.buildActivity(ActSignature_.class, pad).setup().get();
        // Idling after setup lets work the pad posted while starting run before touch events reach
        // it.
        shadowOf(Looper.getMainLooper()).idle();
        // Three points form one stroke. The first is sent as ACTION_DOWN and the rest as
        // ACTION_MOVE, with event times 0, 1 and 2. A final ACTION_UP at time 3 on the last point
        // (120, 30) closes the stroke before saving.
        float[][] stroke = {{10, 10}, {60, 40}, {120, 30}};
        for (int i = 0; i < stroke.length; i++) {
            signing.findViewById(R.id.scribble_view).dispatchTouchEvent(MotionEvent.obtain(0, i, i == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_MOVE, stroke[i][0], stroke[i][1], 0));
        }
        signing.findViewById(R.id.scribble_view).dispatchTouchEvent(MotionEvent.obtain(0, 3, MotionEvent.ACTION_UP, 120, 30, 0));
        shadowOf(signing).clickMenuItem(R.id.save);
        return signing;
    }

    @Test
    public void storedSignatureIsLoadedFromTheServerForEditing() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 40x20 PNG is compressed so the bytes the app downloads are a decodable image. It
        // is uploaded with flag witness under the name the stored item uses.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        upload("incident_signature_upload", "additional_file", png.toByteArray(), "flag", "witness", "file_name", "witness_7.png");
        // The stored item carries only a file name and a signer. Opening the pad with TAG witness
        // for such an item must fetch the image from the server into the signature folder, and
        // waitFor polls until that file has content.
        AttachmentEntity stored = new AttachmentEntity();
        stored.setName("witness_7.png");
        stored.setSignedBy("Ann Lee");
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(ActSignature_.class, new Intent(app, ActSignature_.class).putExtra("TAG", "witness")
                .putExtra("ITEM", stored)).setup();
        File local = new File(AppConstants.signatureDir, "witness_7.png");
        waitFor(() -> local.length() > 0);
    }

    @Test
    public void requestPopupRespondSendsTheChosenRequestTemplate() throws Exception {
        // Two templates are loaded, and only the first has requests set to 1. The list opened from
        // a request popup is therefore expected to show exactly one row.
        new Gson().fromJson("{\"body\":[{\"id\":1801,\"name\":\"On my way\",\"content\":\"On my way.\",\"incidents\":1,\"requests\":1,"
                + "\"messages\":1,\"is_deleted\":0},{\"id\":1802,\"name\":\"Closed\",\"content\":\"Closed.\",\"incidents\":1,\"requests\":0,"
                + "\"messages\":0,\"is_deleted\":0}]}", RespondTemplates.class).insertIntoDb();
        // A contact row for id 41 matches the push's from_id of 41. The asserted recipient
        // web_101_user_41 pairs stadium 101 with that sender id.
        ContentValues web = new ContentValues();
        web.put("contact_id", "41");
        web.put("contact", "U_41");
        DatabaseManager.getInstance().openDatabase().insert("contact", null, web);
        // Each openDatabase here is paired with a closeDatabase.
        DatabaseManager.getInstance().closeDatabase();
        ActPushNotificationAlert alert = PushAlertJobsTest.push(6, "\"req_id\":\"2401\",\"from_id\":41");
        PushAlertJobsTest.popup(alert, "requestDialogFragment").findViewById(R.id.btnRespondReqeustPopUp).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(alert).getNextStartedActivityForResult();
        ISSRespondTemplates screen = Robolectric.buildActivity(ISSRespondTemplates.class, pick.intent).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        // performItemClick on the ListView calls its item listener for row 0 directly, without a
        // view.
        list.performItemClick(null, 0, 0);
        shadowOf(screen).clickMenuItem(R.id.save);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(alert).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertEquals("web_101_user_41", value("select to_id from assigned_to_respond where message='On my way.'"));
    }

    @Test
    public void referenceImagesAreFetchedFromTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The stub backend serves files from stub.dir, defaulting to target/stub, under a folder
        // for stadium 101. A 4x4 PNG is written there so ImageFetcher has a file to download.
        Path icons = Paths.get(System.getProperty("stub.dir", "target/stub"), "files", "101", "Ims", "IncidetType", "Images");
        Files.createDirectories(icons);
        try (OutputStream out = Files.newOutputStream(icons.resolve("fight.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageFetcher.loadImage(app, "fight.png", "incidentType");
        // The fetched image is expected in the Images folder of the app's external files
        // directory.
        File fetched = new File(new File(app.getExternalFilesDir(null), "Images"), "fight.png");
        waitFor(() -> fetched.length() > 0);
    }

    @Test
    public void serverImageIsDownloadedAndOpened() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Three bytes are uploaded, and the final assertion checks that these same three bytes
        // reach the viewer.
        upload("upload_request_media", "data", new byte[]{9, 8, 7}, "type", "image", "media_file_name", "gate.jpg");
        open();
        ContentValues row = new ContentValues();
        row.put("request_id", "2401");
        // request_map_id links the media row to the local _id of request 2401, looked up after
        // open() has run.
        row.put("request_map_id", value("select _id from request where request_id='2401'"));
        row.put("media_name", "gate.jpg");
        row.put("media_type", "image");
        row.put("path", "");
        row.put("is_deleted", "0");
        DatabaseManager.getInstance().openDatabase().insert("request_media", null, row);
        DatabaseManager.getInstance().closeDatabase();
        ActRequestDetailsPage page = attachments();
        // The viewer is registered before the click so the app's implicit view intent resolves to
        // an activity.
        viewer(app, "image/*");
        ListView list = (ListView) page.findViewById(R.id.attach_listview);
        list.performItemClick(null, 0, 0);
        // Tapping the attachment shows a dialog. The negative button is the choice that leads, in
        // this test, to a download and a view intent.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The opened file's name carries a "preview" prefix before the server name.
        assertTrue(view.getData().getPath().endsWith("previewgate.jpg"));
        assertEquals(3, app.getContentResolver().openInputStream(view.getData()).readAllBytes().length);
    }

    @Test
    public void chatDocumentIsDownloadedAndOpened() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        upload("message_media", "additional_file", new byte[]{5, 6, 7, 8}, "type", "document", "file_name", "plan.pdf");
        PrefsStore prefs = new PrefsStore(app);
        ContentValues row = new ContentValues();
        // The message row takes its user type and device id from the signed-in preferences, tying
        // it to this device.
        row.put("user_type", prefs.getCurrentLoginType());
        row.put("device_id", String.valueOf(prefs.getDeviceId()));
        row.put("from_id", "web_3_user_21");
        row.put("file_name", "plan.pdf");
        row.put("attachment_type", "document");
        row.put("message_text", "Floor plan");
        row.put("is_media_sync", "1");
        row.put("time_stamp", "2026-12-16 10:00:00");
        row.put("deleted", "0");
        DatabaseManager.getInstance().openDatabase().insert("messages", null, row);
        DatabaseManager.getInstance().closeDatabase();
        viewer(app, "application/pdf");
        // The messaging service is built by hand and registered as the binder for its component,
        // so a bindService call from the thread screen connects to this instance.
        ServiceMessaging service = Robolectric.buildService(ServiceMessaging.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServiceMessaging.class), service.onBind(null));
        // SENDER_CHAT_ID matches the from_id of the inserted message, so that message is row 0 of
        // the thread.
        ActMessageThread thread = Robolectric.buildActivity(ActMessageThread.class, new Intent(app, ActMessageThread.class)
                .putExtra("SENDER_CHAT_ID", "web_3_user_21").putExtra("SENDER_NAME", "Ann Lee")).setup().get();
        ListView list = (ListView) thread.findViewById(R.id.chatListView);
        list.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(4, app.getContentResolver().openInputStream(view.getData()).readAllBytes().length);
    }

    @Test
    public void incidentVideoOnTheServerIsDownloadedAndPlayed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        upload("incident_media_upload", "data", new byte[]{1, 2, 3, 4, 5}, "type", "video", "media_file_name", "gate.mp4");
        ContentValues row = new ContentValues();
        row.put("incident_status", "1");
        row.put("is_ad_sign_sync", "0");
        // The insert's row id becomes incident_map_id of the media row and the _ID extra that
        // opens the detail screen.
        long id = DatabaseManager.getInstance().openDatabase().insert("incidents", null, row);
        row = new ContentValues();
        row.put("incident_map_id", id);
        row.put("attachment", "gate.mp4");
        row.put("attachment_type", "video");
        row.put("is_deleted", "0");
        row.put("is_created", "0");
        row.put("is_syn", "0");
        row.put("is_new", "0");
        DatabaseManager.getInstance().openDatabase().insert("incidentMedia", null, row);
        row = new ContentValues();
        // The login row stores the encrypted username for stadium 101, which matches the user name
        // set in the preferences below.
        row.put("username", AesCipher.encrypt("officer1"));
        row.put("stadium_id", "101");
        DatabaseManager.getInstance().openDatabase().insert("login", null, row);
        viewer(app, "video/*");
        PrefsStore prefs = new PrefsStore(app);
        prefs.setUserName("officer1");
        // The audio, photo and video flags are all set to "1" before the detail screen opens.
        prefs.setAudioAllowed("1");
        prefs.setPhotoAllowed("1");
        prefs.setVideoAllowed("1");
        ActIncidentDetail details = Robolectric.buildActivity(ActIncidentDetail.class,
                new Intent(app, ActIncidentDetail.class).putExtra("_ID", id)).setup().get();
        ((ViewPager) details.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) details.findViewById(R.id.attach_listview)).performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals(5, app.getContentResolver().openInputStream(view.getData()).readAllBytes().length);
    }

    /** A phone's storage: mounted, one folder for the whole JVM (the app keeps its media dirs in statics), the app folders
     *  that the splash and getExternalFilesDir make, and the key store file that CertDownloadFragment saves at sign-in (its
     *  password is what SecureHttpStack yields here; the stand-in's certificate is trusted through the system store). */
    static void phoneStorage(Application app) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every test in the JVM points external storage at the single STORAGE directory.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE);
        new MediaFolders();
        app.getExternalFilesDir(null).mkdirs();
        new File(AppConstants.appDataImagesDir).mkdirs();
        KeyStore keys = KeyStore.getInstance("BKS");
        // Loading with null creates an empty key store, which is then written to the file name the
        // app reads.
        keys.load(null, null);
        try (OutputStream out = new FileOutputStream(new File(app.getFilesDir(), "isscommand.bks"))) {
            keys.store(out, new char[0]);
        }
    }

    /** Puts a file of stadium 101 on the stand-in through its upload endpoint. */
    private static void upload(String endpoint, String field, byte[] data, String... params) throws Exception {
        // stadium_id 101 is always sent. The varargs are read as name-value pairs, so a later pair
        // can override it. An odd count throws at params[i + 1].
        Map<String, String> values = new HashMap<>();
        values.put("stadium_id", "101");
        for (int i = 0; i < params.length; i += 2) values.put(params[i], params[i + 1]);
        Map<String, byte[]> files = new HashMap<>();
        // The data is sent as a single file under the given form field.
        files.put(field, data);
        StubBackend.start().api.call(endpoint, values, files);
    }

    /** A phone app that views files of the type. */
    private static void viewer(Application app, String type) throws Exception {
        // An installed activity is registered under a made-up package. Its filter needs
        // CATEGORY_DEFAULT because implicit startActivity intents only match filters with that
        // category. Calling this again for another type adds one more filter to the same
        // component.
        ComponentName viewer = new ComponentName("viewer", "viewer.Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /**
     * A static initializer creates the directory once, when the class loads. Nothing here deletes
     * it.
     */
    private static final Path STORAGE = storage();

    private static Path storage() {
        try {
            return Files.createTempDirectory("phone");
        } catch (java.io.IOException e) {
            // Static field initializers cannot throw checked exceptions, so the IOException is
            // wrapped.
            throw new IllegalStateException(e);
        }
    }
}
