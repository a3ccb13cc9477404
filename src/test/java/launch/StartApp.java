package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubbackend.StubBackend;

/**
 * The start command's launcher (README): runs the app as a phone would, under Robolectric, its host
 * here. It starts the stand-in backend, opens the manifest's launcher activity, lets time pass,
 * follows each activity the app starts, types and taps what -Dstart.steps says (a person's part:
 * "wait=ms", "viewIdName=text", "click=viewIdName", "item=listIdName:position",
 * "menu=menuItemIdName", separated by ';'), prints what the screen shows
 * and saves a PNG of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private Activity current;
    private ActivityController<? extends Activity> controller;
    private boolean servicesConnected;

    @Test
    public void start() throws Exception {
        StubBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        // A phone has an Android id; Robolectric's device has none until it is set.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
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
            } else if (kv[0].equals("item")) {
                String[] at = kv[1].split(":");
                AdapterView<?> list = (AdapterView<?>) view(at[0]);
                int position = Integer.parseInt(at[1]);
                shadowOf(Looper.getMainLooper()).idle();
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
                pass(300);
            } else if (kv[0].equals("menu")) {
                shadowOf(current).clickMenuItem(current.getResources().getIdentifier(kv[1], "id", current.getPackageName()));
                pass(300);
            } else {
                ((TextView) view(kv[0])).setText(kv[1]);
            }
        }
        print();
    }

    /**
     * As a device does on bindService: once the launcher activity has moved on, each of the app's
     * services that hands out a Binder is created and its binder given to whoever binds it.
     */
    private void connectBoundServices(Application app) throws Exception {
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Class<?> cls = Class.forName(info.name);
            boolean binds = false;
            for (Class<?> inner : cls.getDeclaredClasses()) binds |= Binder.class.isAssignableFrom(inner);
            if (!binds) continue;
            Intent intent = new Intent(app, cls);
            IBinder binder = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get().onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), binder);
        }
    }

    private View view(String idName) {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        View v = current.findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on " + current.getClass().getSimpleName());
        return v;
    }

    private void open(Intent intent) throws Exception {
        if (current != null && !servicesConnected) {
            connectBoundServices(RuntimeEnvironment.getApplication());
            servicesConnected = true;
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(cls, intent).setup();
        current = controller.get();
    }

    /** Lets ms of time pass on the main looper and in real time (network threads), following new activities. */
    private void pass(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (next != null) {
                if (next.getComponent() == null) {
                    outside(next);
                } else {
                    open(next);
                }
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
    }

    /**
     * An intent for outside the app: the permission prompt is answered as a person would, by
     * allowing; anything else is only reported.
     */
    private void outside(Intent intent) {
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
            int[] granted = new int[names.length];
            controller.pause();
            current.onRequestPermissionsResult(shadowOf(current).getLastRequestedPermission().requestCode, names, granted);
            controller.resume();
        } else {
            System.out.println("== outside the app: " + intent);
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
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog:");
            describe(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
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
