/*
 * Tests the audio recorder and the pick-from-storage paths for attaching media to request 2401.
 * Each test reuses RequestDetailsPageTest's sign-in, then MediaScreensTest.phoneStorage, and opens
 * the details page on its attachments tab through attachments(). The audio test sends the page's
 * recorder intent into a real AudioRecorder activity and replays its result. The pick test
 * registers handlers for ACTION_OPEN_DOCUMENT intents and returns file URIs from the cache
 * directory. Both tests finish by saving and reading request_media back.
 */
package com.zenrano.activities;

import static com.zenrano.activities.RequestDetailsPageTest.find;
import static com.zenrano.activities.RequestDetailsPageTest.open;
import static com.zenrano.activities.RequestDetailsPageTest.value;
import static com.zenrano.activities.RequestDetailsPageTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenrano.imsapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** X2 audio recorder and X3 picked photo / video, on the stand-in's request 2401. */
@RunWith(RobolectricTestRunner.class)
public class RequestMediaJobsTest {

    /**
     * The Robolectric application, used for the storage setup and for the cache directory that the
     * picked files are written to.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signedIn() throws Exception {
        new RequestDetailsPageTest().signedIn();
        MediaScreensTest.phoneStorage(app);
    }

    /**
     * Opens the details page through RequestDetailsPageTest.open, which polls first, then moves
     * the pager to page 2 and idles so the attachment list is built.
     */
    static ActRequestDetailsPage attachments() throws Exception {
        ActRequestDetailsPage page = open();
        ((ViewPager) page.findViewById(R.id.pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    /**
     * Robolectric's package manager resolves an intent only when a ResolveInfo is registered for
     * it, so this adds a fake picker activity for the given intent.
     */
    private static void handles(Activity page, Intent intent) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "picker";
        app.activityInfo.name = "picker.Picker";
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /**
     * Clicks the entry at position which in the latest dialog's list, passing which as both
     * position and id, with the item view built from the adapter.
     */
    private static void choose(int which) {
        ListView choices = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        choices.performItemClick(choices.getAdapter().getView(which, null, choices), which, which);
    }

    @Test
    public void recordedAudioIsPlayedAndKept() throws Exception {
        ActRequestDetailsPage page = attachments();
        shadowOf(page).clickMenuItem(R.id.audio);
        // The intent started by the audio menu carries the path the recording is saved to; the
        // test uses that path to give ShadowMediaPlayer media info and later to check the saved
        // name.
        ShadowActivity.IntentForResult sent = shadowOf(page).getNextStartedActivityForResult();
        String path = sent.intent.getStringExtra("AUDIO_FILE_PATH");
        // ShadowMediaPlayer.MediaInfo takes a duration and a preparation delay: here 2000 ms and
        // 0, so the player can be prepared at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Collects every shadow player created from here on, so the test can inspect the one the
        // recorder makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioRecorder recorder = Robolectric.buildActivity(AudioRecorder.class, sent.intent).setup().get();
        // Waits until the layout has the record button, then checks that every listed button shows
        // some text.
        waitFor(() -> recorder.findViewById(R.id.btnRecordNew) != null);
        for (int button : new int[]{R.id.btnRecordNew, R.id.btnStopRecording, R.id.btnDone, R.id.btnCancel, R.id.backButton})
            assertFalse(((TextView) recorder.findViewById(button)).getText().toString().isEmpty());
        recorder.findViewById(R.id.btnRecordNew).performClick();
        // Advances the main looper two seconds between start and stop, the same 2000 ms registered
        // for the file.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        recorder.findViewById(R.id.btnStopRecording).performClick();
        ToggleButton play = (ToggleButton) recorder.findViewById(R.id.toggelButton);
        play.performClick();
        // players.get(0) is the first MediaPlayer created after the listener was set, and pressing
        // play must leave it STARTED.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        recorder.findViewById(R.id.btnDone).performClick();
        // The recorder finishes with result code 1000, and the page is handed that same code with
        // null data.
        assertEquals(1000, shadowOf(recorder).getResultCode());
        shadowOf(page).receiveResult(sent.intent, 1000, null);
        shadowOf(page).clickMenuItem(R.id.save);
        // The saved audio row's media_name is the file name of the path taken from the recorder
        // intent.
        assertEquals(new File(path).getName(), value("select media_name from request_media where request_id='2401' and media_type='audio'"));
    }

    @Test
    public void pickedPhotoAndVideoAreKept() throws Exception {
        ActRequestDetailsPage page = attachments();
        // Registers handlers for image and video document intents with the openable category, so
        // each pick below has an activity to start.
        handles(page, new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE));
        handles(page, new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE));
        ListView list = (ListView) page.findViewById(R.id.attach_listview);
        // The count before picking, so the wait below can expect exactly two more entries.
        int kept = list.getAdapter().getCount();
        File photo = new File(app.getCacheDir(), "IMG_1.jpg");
        File video = new File(app.getCacheDir(), "VID_1.mp4");
        // The files have distinct byte lengths, 3 and 4, so the final check can tell the video's
        // copy from the photo.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Files.write(video.toPath(), new byte[]{4, 5, 6, 7});
        shadowOf(page).clickMenuItem(R.id.image);
        // Item 1 of each chooser picks from storage, unlike item 0, which RequestAttachmentTest
        // uses for the camera.
        choose(1);
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        shadowOf(page).clickMenuItem(R.id.video);
        choose(1);
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(video)));
        // Waits until both picks show in the list before saving.
        waitFor(() -> list.getAdapter().getCount() == kept + 2);
        shadowOf(page).clickMenuItem(R.id.save);
        // media_server_name keeps the name of the picked file.
        assertEquals("IMG_1.jpg", value("select media_server_name from request_media where request_id='2401' and media_type='image'"));
        assertEquals("VID_1.mp4", value("select media_server_name from request_media where request_id='2401' and media_type='video'"));
        // The video row's path names a file of 4 bytes, the video's own length, so its content was
        // copied there.
        String copy = value("select path from request_media where request_id='2401' and media_type='video'");
        assertEquals(4, new File(copy).length());
    }
}
