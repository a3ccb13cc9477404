package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.zenrano.prefs.PrefsStore;
import com.zenrano.services.FCMPushNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import stubbackend.StubBackend;

/**
 * The start command's launcher (README): runs the app as a phone would, under Robolectric, its host
 * here. It starts the stand-in backend, opens the manifest's launcher activity, lets time pass,
 * keeps the screens in a stack as a phone does, runs the app's services as a device does (Device),
 * types and taps what -Dstart.steps says (a person's part: "wait=ms", "viewIdName=text",
 * "click=viewIdName", "item=listIdName:position", "longitem=listIdName:position",
 * "spinner=spinnerIdName:position", "dlgitem=position", "menu=menuItemIdName", "back", "print",
 * and the push service's "push=key:value|key:value", separated by ';'), prints what the screen shows
 * and saves a PNG of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {StartApp.Device.class, StartApp.Microphone.class})
public class StartApp {

    /** The phone's own app that answers a camera or document-picker request for a picture. */
    private static final ComponentName PICTURES = new ComponentName("com.android.documentsui", "Pictures");
    /** The phone's own app that views a file of any type (ACTION_VIEW). */
    private static final ComponentName VIEWER = new ComponentName("com.android.documentsui", "Viewer");

    private Activity current;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Set<Activity> forResult = new HashSet<>();
    private boolean home; // the home key was pressed: the top screen is stopped

    @Test
    public void start() throws Exception {
        StubBackend.start();
        Application app = RuntimeEnvironment.getApplication();
        // A phone has an Android id; Robolectric's device has none until it is set.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d6e7f");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE), pick = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        pick.addAction(Intent.ACTION_GET_CONTENT);
        pick.addAction(Intent.ACTION_PICK);
        pick.addCategory(Intent.CATEGORY_DEFAULT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.addDataType("image/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(PICTURES);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(PICTURES, capture);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(PICTURES, pick);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataType("*/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(VIEWER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(VIEWER, view);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch, -1);
        pass(2500);
        for (String step : System.getProperty("start.steps", "").split(";")) {
            if (step.isBlank()) continue;
            String[] kv = step.split("=", 2);
            String[] at = kv.length > 1 ? kv[1].split(":", 2) : kv;
            if (kv[0].equals("wait")) {
                pass(Long.parseLong(kv[1]));
            } else if (kv[0].equals("click")) {
                view(kv[1]).performClick();
            } else if (kv[0].equals("draw")) {
                draw(view(kv[1]));
            } else if (kv[0].equals("item") && !(view(at[0]) instanceof AdapterView)) {
                // A list laid out as a plain layout (LinearLayout, LinearListView): its rows are its children.
                ((ViewGroup) view(at[0])).getChildAt(Integer.parseInt(at[1])).performClick();
            } else if (kv[0].equals("item") || kv[0].equals("longitem")) {
                AdapterView<?> list = (AdapterView<?>) view(at[0]);
                int position = Integer.parseInt(at[1]);
                shadowOf(Looper.getMainLooper()).idle();
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                if (kv[0].equals("item")) {
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                } else {
                    list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
                }
            } else if (kv[0].equals("dlgitem")) {
                ListView list = find(dialog().getWindow().getDecorView(), ListView.class);
                int position = Integer.parseInt(kv[1]);
                list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
            } else if (kv[0].equals("spinner")) {
                ((AdapterView<?>) view(at[0])).setSelection(Integer.parseInt(at[1]));
            } else if (kv[0].equals("menu")) {
                shadowOf(current).clickMenuItem(current.getResources().getIdentifier(kv[1], "id", current.getPackageName()));
            } else if (kv[0].equals("back")) {
                if (dialog() != null) dialog().onBackPressed(); else current.onBackPressed();
            } else if (kv[0].equals("push")) {
                // As the push service delivers a message: to the app's messaging service, created if it isn't running.
                RemoteMessage.Builder message = new RemoteMessage.Builder("push");
                for (String pair : kv[1].split("\\|")) message.addData(pair.split(":", 2)[0], pair.split(":", 2)[1]);
                ((FCMPushNotificationService) Device.service(new ComponentName(app, FCMPushNotificationService.class))).onMessageReceived(message.build());
            } else if (kv[0].matches("home|notification|reply|chat|reset|newtoken")) {
                host(kv[0], kv.length > 1 ? kv[1] : "");
            } else if (kv[0].equals("print")) {
                print();
            } else {
                ((TextView) view(kv[0])).setText(kv[1]);
            }
            pass(300);
        }
        print();
    }

    /** The dialog on top of the current screen (or of every screen), if one shows. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && (owner == current || !(owner instanceof Activity))) return shown.get(i);
        }
        return null;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The view of that id (the app's, else Android's) in the dialog on top, else on the screen. */
    private View view(String idName) {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        if (id == 0) id = current.getResources().getIdentifier(idName, "id", "android");
        View v = dialog() != null ? dialog().findViewById(id) : null;
        if (v == null) v = current.findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on " + current.getClass().getSimpleName());
        return v;
    }

    /** A finger's stroke across the view: touch events down at its left, moving across in a zigzag, up at its right. */
    private static void draw(View v) {
        long t = SystemClock.uptimeMillis();
        float w = v.getWidth(), h = v.getHeight();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 10, h / 2, 0));
        for (int i = 2; i < 10; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, w * i / 10, h * (i % 2 == 0 ? 1 : 3) / 4, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, w * 9 / 10, h * 3 / 4, 0));
    }

    /** As a phone does: the new screen comes on top; the one below is paused, then stopped. */
    private void open(Intent intent, int requestCode) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null && !home) below.pause();
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        if (below != null && !home) below.stop();
        home = false;
        current = stack.peek().get();
        if (requestCode >= 0) forResult.add(current);
    }

    /**
     * As a phone does: finished screens leave the stack; when the top one goes, the one below comes
     * back on top and gets its result, if it asked for one.
     */
    private void close() {
        ActivityController<? extends Activity> top = stack.peek();
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c != top && c.get().isFinishing()) {
                stack.remove(c);
                c.destroy();
            }
        }
        if (top == null || !top.get().isFinishing()) return;
        stack.pop();
        top.pause();
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) {
            below.restart();
            ShadowActivity finished = shadowOf(top.get());
            if (forResult.remove(top.get())) shadowOf(below.get()).receiveResult(top.get().getIntent(), finished.getResultCode(), finished.getResultIntent());
            below.resume();
        }
        current = below == null ? null : below.get();
        top.stop().destroy();
    }

    /** Lets ms of time pass on the main looper and in real time (network threads), following the screens and services. */
    private void pass(long ms) throws Exception {
        for (long t = 0; t < ms; t += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            ShadowActivity.IntentForResult next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
            while (next != null) {
                if (next.intent.getComponent() == null) {
                    outside(next.intent);
                } else {
                    open(next.intent, next.requestCode);
                }
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
            }
            close();
            Device.stoppedBySelf();
        }
    }

    /**
     * An intent for outside the app: the permission prompt is answered as a person would, by
     * allowing; a request for a picture (from the camera, or a document picker through the
     * chooser) as the phone's own app would, with a small picture it makes; a file to view is
     * opened by the phone's viewer, which shows its data and type; anything else is only reported.
     */
    private void outside(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent asked = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            String[] names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(app).grantPermissions(names);
            int[] granted = new int[names.length];
            stack.peek().pause();
            current.onRequestPermissionsResult(shadowOf(current).getLastRequestedPermission().requestCode, names, granted);
            stack.peek().resume();
        } else if (PICTURES.equals(asked.resolveActivity(app.getPackageManager()))) {
            Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.rgb(30, 110, 200));
            Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".png");
            file.getParentFile().mkdirs();
            try (OutputStream stream = out != null ? app.getContentResolver().openOutputStream(out) : new FileOutputStream(file)) {
                picture.compress(out != null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, stream);
            }
            System.out.println("== picture for " + asked.getAction() + ": " + (out != null ? out : file));
            stack.peek().pause();
            shadowOf(current).receiveResult(intent, Activity.RESULT_OK, out != null ? null : new Intent().setData(Uri.fromFile(file)));
            stack.peek().resume();
        } else if (VIEWER.equals(intent.resolveActivity(app.getPackageManager()))) {
            System.out.println("== viewer: " + intent.getData() + " type " + intent.getType());
        } else {
            System.out.println("== outside the app: " + intent);
        }
    }

    private void print() throws Exception {
        if (current == null) {
            System.out.println("== no screen: the app's last screen has finished");
            return;
        }
        System.out.println("== screen: " + current.getClass().getName() + " | title: " + current.getTitle());
        View root = current.getWindow().getDecorView();
        describe(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved target/start.png");
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("== dialog:");
            describe(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getLatestToast() != null) System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        List<StatusBarNotification> shade = shade();
        for (int i = 0; i < shade.size(); i++) {
            Notification n = shade.get(i).getNotification();
            StringBuilder actions = new StringBuilder();
            for (int a = 0; n.actions != null && a < n.actions.length; a++) actions.append(a == 0 ? " | actions: " : ", ").append(n.actions[a].title);
            System.out.println("== notification " + i + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + actions
                    + ((n.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0 ? " (a service's, in the foreground)" : ""));
        }
    }

    /** The notifications posted, newest first, as the shade lists them. */
    private static List<StatusBarNotification> shade() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<StatusBarNotification> shown = new ArrayList<>(List.of(shadowOf(manager).getActiveNotifications()));
        shown.sort(Comparator.comparingLong(StatusBarNotification::getPostTime).thenComparingInt(StatusBarNotification::getId).reversed());
        return shown;
    }

    /**
     * The phone's and the other side's part: "home" (the home key: the top screen stops),
     * "notification=N" (taps notification N of print's list: its content intent runs),
     * "reply=N:text" (types a reply into notification N's reply action, as the shade does),
     * "chat=fromChatId:text" (a web user sends the device that message through the stand-in chat
     * server), "reset=deviceId" (the server's administrator marks that device slot reset) and
     * "newtoken" (the push service hands FCMPushNotificationService a new token).
     */
    private void host(String step, String arg) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] at = arg.split(":", 2);
        StubBackend backend = StubBackend.start();
        if (step.equals("home")) {
            if (!home) stack.peek().pause().stop();
            home = true;
            System.out.println("== home: the app's screens are stopped");
        } else if (step.equals("notification")) {
            StatusBarNotification tapped = shade().get(Integer.parseInt(arg));
            tapped.getNotification().contentIntent.send();
            if ((tapped.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(tapped.getTag(), tapped.getId());
            }
        } else if (step.equals("reply")) {
            for (Notification.Action action : shade().get(Integer.parseInt(at[0])).getNotification().actions) {
                if (action.getRemoteInputs() == null) continue;
                Intent typed = new Intent();
                Bundle text = new Bundle();
                for (RemoteInput input : action.getRemoteInputs()) text.putCharSequence(input.getResultKey(), at[1]);
                RemoteInput.addResultsToIntent(action.getRemoteInputs(), typed, text);
                int before = backend.chat.messages.size();
                action.actionIntent.send(app, 0, typed);
                for (int t = 0; t < 100 && backend.chat.messages.size() == before; t++) pass(100);
                synchronized (backend.chat.messages) {
                    for (Map<String, Object> m : backend.chat.messages.subList(before, backend.chat.messages.size())) {
                        System.out.println("== chat server got from " + m.get("from") + " to " + m.get("to") + ": " + m.get("message"));
                    }
                }
                break;
            }
        } else if (step.equals("chat")) {
            backend.webMessage(at[0], new PrefsStore(app).getChatId(), at[1]);
        } else if (step.equals("reset")) {
            System.out.println("== stand-in: device slot " + arg + (backend.reset(arg) ? " marked reset" : " not found"));
        } else if (step.equals("newtoken")) {
            int before = backend.api.calls.size();
            ((FCMPushNotificationService) Device.service(new ComponentName(app, FCMPushNotificationService.class))).onNewToken("push-token-" + UUID.randomUUID());
            for (int t = 0; t < 150 && backend.api.calls.stream().skip(before).noneMatch(c -> c[0].equals("update_device_token")); t++) pass(100);
            for (String[] c : backend.api.calls.subList(before, backend.api.calls.size())) {
                if (c[0].equals("get_key") || c[0].equals("update_device_token")) System.out.println("== stand-in got: " + c[0] + " " + c[1]);
            }
        }
    }

    private void describe(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String name = name(v.getId());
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

    /** The id's resource name; an id made in code has none and goes by its number. */
    private String name(int id) {
        if (id == View.NO_ID) return "";
        try {
            return current.getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return String.valueOf(id);
        }
    }

    /**
     * The phone's microphone: a recording, when it stops, leaves a short audio file (an MPEG-4
     * audio header and silence) at the recorder's output path.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            super.stop();
            try (OutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ', 0, 0, 0, 0, 'M', '4', 'A', ' ', 'i', 's', 'o', 'm'});
                out.write(new byte[1000]);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The device's part for the app's services: a service is created when it is first started or
     * bound, gets onStartCommand on each start, gives each bind the binder its onBind returns, and
     * is destroyed when stopService or stopSelf ends it and nothing binds it any more; all later,
     * on the main thread, as a device does.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class Device extends ShadowContextImpl {

        static final Map<ComponentName, Service> running = new HashMap<>();
        static final Map<ComponentName, Integer> started = new HashMap<>(); // each started service's last start id
        static final Map<ComponentName, IBinder> binders = new HashMap<>();
        static final Map<ServiceConnection, ComponentName> bound = new HashMap<>();

        @Implementation
        protected ComponentName startService(Intent intent) {
            ComponentName name = intent.getComponent();
            if (name == null) return super.startService(intent);
            post(() -> service(name).onStartCommand(intent, 0, started.merge(name, 1, Integer::sum)));
            return name;
        }

        @Implementation
        protected ComponentName startForegroundService(Intent intent) {
            return startService(intent);
        }

        @Implementation
        protected boolean stopService(Intent intent) {
            ComponentName name = intent.getComponent();
            if (name == null) return super.stopService(intent);
            post(() -> end(name, started.remove(name) != null));
            return true;
        }

        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            ComponentName name = intent.getComponent();
            if (name == null) return super.bindService(intent, connection, flags);
            post(() -> {
                bound.put(connection, name);
                IBinder binder = binders.containsKey(name) ? binders.get(name) : service(name).onBind(intent);
                binders.put(name, binder);
                if (binder != null) connection.onServiceConnected(name, binder);
            });
            return true;
        }

        @Implementation
        protected void unbindService(ServiceConnection connection) {
            post(() -> end(bound.remove(connection), true));
        }

        static Service service(ComponentName name) {
            Service service = running.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(name, service);
                service.onCreate();
            }
            return service;
        }

        /** Ends the service once it is neither started nor bound. */
        static void end(ComponentName name, boolean asked) {
            if (!asked || !running.containsKey(name) || started.containsKey(name) || bound.containsValue(name)) return;
            if (binders.remove(name) != null) running.get(name).onUnbind(new Intent().setComponent(name));
            running.remove(name).onDestroy();
        }

        /** A service's stopSelf(), or stopSelf(startId) with its last start id, ends its start, as on a device. */
        static void stoppedBySelf() {
            for (ComponentName name : new ArrayList<>(running.keySet())) {
                ShadowService service = shadowOf(running.get(name));
                int id = service.getStopSelfId();
                if (!service.isStoppedBySelf()) continue;
                ReflectionHelpers.setField(service, "selfStopped", false);
                ReflectionHelpers.setField(service, "stopSelfId", 0);
                if (id == 0 || Integer.valueOf(id).equals(started.get(name))) end(name, started.remove(name) != null);
            }
        }

        static void post(Runnable r) {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
