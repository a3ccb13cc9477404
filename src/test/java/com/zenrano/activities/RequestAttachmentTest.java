/*
 * Drives request 2401's details page through taking a photo, saving it, uploading its media and
 * polling again, then checks that the attachment list holds one entry. It reuses
 * RequestDetailsPageTest's setup and its open, find, value and waitFor helpers, so the stub
 * backend, database and signed-in prefs come from there. Order matters: the save must write the
 * request_media row before its path can be filled with bytes, and the upload and poll must run
 * before the page is reopened.
 */
package com.zenrano.activities;

import static com.zenrano.activities.RequestDetailsPageTest.find;
import static com.zenrano.activities.RequestDetailsPageTest.open;
import static com.zenrano.activities.RequestDetailsPageTest.value;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.zenrano.entity.ARequestAttachment;
import com.zenrano.imsapp.R;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.RequestPollTask;
import com.zenrano.sync.RequestMediaUploadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

/** R8 attachments: a photo taken on the stand-in's request 2401 is kept as its media on save and after the upload and a poll (own class: the media dirs are set once per JVM). */
@RunWith(RobolectricTestRunner.class)
public class RequestAttachmentTest {

    @Test
    public void photoIsKeptAsRequestMedia() throws Exception {
        // Calls the other class's public @Before method directly, because this class has no setup
        // of its own; it starts the stub backend and sets the database and prefs that open() and
        // the tasks read.
        new RequestDetailsPageTest().signedIn();
        ActRequestDetailsPage page = open();
        ((ViewPager) page.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric's package manager resolves an intent only if a ResolveInfo is registered for
        // it, so a fake activity is added for ACTION_IMAGE_CAPTURE.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Camera";
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(page).clickMenuItem(R.id.image);
        // The image menu shows a chooser dialog; item 0 is the choice that starts the capture
        // intent registered above.
        ListView choices = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        // Replays the started capture intent as a successful result with null data.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        shadowOf(page).clickMenuItem(R.id.save);
        // Save writes the attachment, so a request_media row for 2401 with media_type image must
        // exist.
        assertEquals("image", value("select media_type from request_media where request_id='2401'"));

        // The camera's picture goes up, joins 2401's media on the stand-in and still shows after the next poll.
        Files.write(Paths.get(value("select path from request_media where request_id='2401'")), new byte[]{1});
        // The saved row's path now holds one byte of content, and the media service flag is turned
        // on before the upload runs.
        new PrefsStore(page).setMediaServiceStatus(true);
        // Runs the upload synchronously with a callback that ignores every outcome, so success is
        // judged only by the database afterwards.
        new RequestMediaUploadTask(page, new RequestMediaUploadTask.RequestMediaUploadCallback() {
            @Override public void onStart() { }
            @Override public void onSuccess(ARequestAttachment attachment) { }
            @Override public void onError(String reason) { }
            @Override public void onFinish() { }
        }).run();
        // The poll pulls request 2401 again; waitFor passes once some 2401 media row has an empty
        // path and a non-null media_server_id.
        new RequestPollTask(page).run();
        RequestDetailsPageTest.waitFor(() -> value("select media_server_id from request_media where request_id='2401' and path=''") != null);
        // A fresh page (open() polls once more) must list exactly one attachment, so the uploaded
        // photo does not appear twice.
        ActRequestDetailsPage again = open();
        ((ViewPager) again.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((ListView) again.findViewById(R.id.attach_listview)).getAdapter().getCount());
    }

}
