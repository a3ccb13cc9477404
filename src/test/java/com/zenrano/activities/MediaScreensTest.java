package com.zenrano.activities;

import static com.zenrano.activities.RequestDetailsPageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.zenrano.config.AppConstants;
import com.zenrano.config.MediaFolders;
import com.zenrano.database2.DatabaseHelper;
import com.zenrano.database2.DatabaseManager;
import com.zenrano.entity.ARespondTemplate;
import com.zenrano.entity.AttachmentEntity;
import com.zenrano.helpers.ImageFetcher;
import com.zenrano.imsapp.R;
import com.zenrano.models.RespondTemplates;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.ImageDownloadTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import stubbackend.StubBackend;

/** X1 signature, X5 reference images, G5 respond templates. */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    @Before
    public void signedIn() throws Exception {
        new RequestDetailsPageTest().signedIn();
    }

    @Test
    public void drawnSignatureIsSavedAndShownOnTheWitnessForm() throws Exception {
        ActAddWitnessDetail form = Robolectric.buildActivity(ActAddWitnessDetail_.class).setup().get();
        ((EditText) form.findViewById(R.id.witness_name_edtx)).setText("Ann Lee");
        shadowOf(form).clickMenuItem(R.id.signature);
        ShadowActivity.IntentForResult sent = shadowOf(form).getNextStartedActivityForResult();
        ActSignature signing = Robolectric.buildActivity(ActSignature_.class, sent.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        float[][] stroke = {{10, 10}, {60, 40}, {120, 30}};
        for (int i = 0; i < stroke.length; i++) {
            signing.findViewById(R.id.scribble_view).dispatchTouchEvent(MotionEvent.obtain(0, i, i == 0 ? MotionEvent.ACTION_DOWN
                    : MotionEvent.ACTION_MOVE, stroke[i][0], stroke[i][1], 0));
        }
        signing.findViewById(R.id.scribble_view).dispatchTouchEvent(MotionEvent.obtain(0, 3, MotionEvent.ACTION_UP, 120, 30, 0));
        shadowOf(signing).clickMenuItem(R.id.save);
        assertTrue(signing.isFinishing());
        Intent result = shadowOf(signing).getResultIntent();
        AttachmentEntity item = (AttachmentEntity) result.getSerializableExtra("ITEM");
        assertTrue(new File(item.getPath()).length() > 0);
        assertEquals("signature", item.getType());
        shadowOf(form).receiveResult(sent.intent, Activity.RESULT_OK, result);
        assertEquals("Ann Lee", ((TextView) form.findViewById(R.id.signature_name)).getText().toString());
    }

    @Test
    public void chosenRespondTemplateIsReturned() {
        new Gson().fromJson("{\"body\":[{\"id\":1801,\"name\":\"On my way\",\"content\":\"On my way.\",\"incidents\":1,\"requests\":1,"
                + "\"messages\":1,\"is_deleted\":0},{\"id\":1802,\"name\":\"Closed\",\"content\":\"Closed.\",\"incidents\":1,\"requests\":0,"
                + "\"messages\":0,\"is_deleted\":0}]}", RespondTemplates.class).insertIntoDb();
        Application app = RuntimeEnvironment.getApplication();
        ISSRespondTemplates screen = Robolectric.buildActivity(ISSRespondTemplates.class,
                new Intent(app, ISSRespondTemplates.class).putExtra("RESPOND_TEMPLATE_KEY", "REQUEST")).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        shadowOf(screen).clickMenuItem(R.id.save);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("On my way.", ((ARespondTemplate) shadowOf(screen).getResultIntent().getSerializableExtra("RESPOND_TEMPLATE")).getContent());
    }

    @Test
    public void referenceImagesAreFetchedFromTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        phoneStorage(app);
        Path icons = Paths.get(System.getProperty("stub.dir", "target/stub"), "files", "101", "Ims", "IncidetType", "Images");
        Files.createDirectories(icons);
        try (OutputStream out = Files.newOutputStream(icons.resolve("fight.png"))) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageFetcher.loadImage(app, "fight.png", "incidentType");
        File fetched = new File(new File(app.getExternalFilesDir(null), "Images"), "fight.png");
        waitFor(() -> fetched.length() > 0);
        new ImageDownloadTask(app, new URL("https://api.venueops.example/files/101/Ims/IncidetType/Images/fight.png"), "fight2.png").run();
        assertEquals(Files.size(icons.resolve("fight.png")), new File(AppConstants.appDataImagesDir, "fight2.png").length());
    }

    /** A phone's mounted storage with the app folders (made by the splash; getExternalFilesDir makes its own on a phone), and the key store file that CertDownloadFragment saves at sign-in
     *  (its password is what SecureHttpStack yields here; the stand-in's certificate is trusted through the system store). */
    static void phoneStorage(Application app) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new MediaFolders();
        app.getExternalFilesDir(null).mkdirs();
        new File(AppConstants.appDataImagesDir).mkdirs();
        KeyStore keys = KeyStore.getInstance("BKS");
        keys.load(null, null);
        try (OutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(null), "isscommand.bks"))) {
            keys.store(out, new char[0]);
        }
    }
}
