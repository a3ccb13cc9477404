package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubbackend.StubBackend;

/**
 * The start command's launcher (README): runs the app as a phone would, under Robolectric, its host
 * here. It starts the stand-in backend, opens the manifest's launcher activity, lets time pass,
 * follows each activity the app starts, types and taps what -Dstart.steps says (a person's part:
 * "wait=ms", "viewIdName=text", "click=viewIdName", separated by ';'), prints what the screen shows
 * and saves a PNG of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private Activity current;

    @Test
    public void start() throws Exception {
        StubBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch);
        pass(2500);
        for (String step : System.getProperty("start.steps", "").split(";")) {
            if (step.isBlank()) continue;
            String[] kv = step.split("=", 2);
            if (kv[0].equals("wait")) {
                pass(Long.parseLong(kv[1]));
            } else if (kv[0].equals("click")) {
                view(kv[1]).performClick();
                pass(300);
            } else {
                ((TextView) view(kv[0])).setText(kv[1]);
            }
        }
        print();
    }

    private View view(String idName) {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        View v = current.findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on " + current.getClass().getSimpleName());
        return v;
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        current = Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Lets ms of time pass on the main looper and in real time (network threads), following new activities. */
    private void pass(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (next != null) {
                open(next);
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
    }

    private void print() throws Exception {
        System.out.println("== screen: " + current.getClass().getName() + " | title: " + current.getTitle());
        View root = current.getWindow().getDecorView();
        describe(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/start.png");
    }

    private void describe(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String name = v.getId() == View.NO_ID ? "" : current.getResources().getResourceEntryName(v.getId());
            if (v instanceof EditText) {
                System.out.println("  field " + name + ": [" + t.getText() + "] hint: " + t.getHint());
            } else if (t.getText().length() > 0) {
                System.out.println("  " + (t.isClickable() ? "button " : "text ") + name + ": " + t.getText());
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i));
        }
    }
}
