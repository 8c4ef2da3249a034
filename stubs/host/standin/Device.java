package standin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v4.widget.SwipeRefreshLayout;
import android.telephony.TelephonyManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.server.StandInServer;
import standin.server.Store;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device the app runs on, with Robolectric as its host: it boots the app against the
 * stand-in server, and does the system's part that Robolectric leaves to the caller, starting
 * the activities and services the app asks for and handing results back. It also lets a user
 * (the start command, or a test) look at the screen and tap and type on it.
 */
public final class Device {

    public static final String ANDROID_ID = "a1b2c3d4e5f60789";
    /** The push sender id the push service gives as "from". */
    public static final String PUSH_SENDER = "1234567890";

    public final StandInServer server;
    public final Application app;
    /** Intents the app started that no installed app takes, such as a share chooser, oldest first. */
    public final List<Intent> unresolved = new ArrayList<>();
    /** The address book, empty at boot. */
    public DeviceContacts contacts;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<ActivityController<? extends Activity>, Integer> requestCodes = new HashMap<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private Toast lastToast;
    private final Set<Notification> seenNotifications = new HashSet<>();
    private Bitmap frame;
    private int photoCount;
    private long timePassed;

    private Device(StandInServer server) {
        this.server = server;
        this.app = RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the server and prepares the device: the app's server setting points at it, the
     * manifest's permissions are granted, as at install for target SDK 22, and the device has an
     * ANDROID_ID, an empty address book and two cameras. Robolectric has created the Application
     * the manifest names.
     */
    public static Device boot() throws IOException {
        Device device = new Device(StandInServer.start());
        PreferenceManager.getDefaultSharedPreferences(device.app).edit()
                .putString("debugServer", device.server.apiUrl()).commit();
        try {
            PackageInfo info = device.app.getPackageManager()
                    .getPackageInfo(device.app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(device.app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Settings.Secure.putString(device.app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        device.contacts = DeviceContacts.install();
        SmsRadioShadow.clearSent();
        CameraShadow.install();
        return device;
    }

    /**
     * Makes this device's user one who signed up earlier with that number and username: the
     * server knows the user and device, and the app holds what sign-up stores.
     */
    public Store.User signedUp(String phone, String username) {
        Store.User user = server.store.createUser(phone);
        user.username = username;
        user.deviceId = ANDROID_ID;
        user.authToken = "token-" + user.id;
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("phoneNumber", phone)
                .putLong("userId", user.id)
                .putString("deviceAuthToken", user.authToken)
                .putString("userUsername", username)
                .putBoolean("validationCodeSent", true)
                .putBoolean("validated", true)
                .putBoolean("hasShownInviteScreen", true)
                .putBoolean("passedIntroTour", true)
                .commit();
        return user;
    }

    /**
     * The SIM reports this as its line's number, as many carriers' SIMs do (Robolectric's phone
     * reports none).
     */
    public void simNumber(String phone) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(phone);
    }

    /** Every SMS the app sent from this device, oldest first, as "number: text". */
    public List<String> smsSent() {
        return SmsRadioShadow.sent();
    }

    /** Starts the activity the manifest names as launcher, as tapping the app's icon does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent, -1);
        settle();
        return current();
    }

    /** The device turns: the activity on top is made again from its saved state. */
    public void rotate() {
        stack.get(stack.size() - 1).recreate();
        settle();
    }

    /** Delivers an intent to the app the way the system would, e.g. from a notification. */
    public void startActivity(Intent intent) {
        start(intent, -1);
        settle();
    }

    /**
     * Delivers a push as the push service does: a RECEIVE broadcast to this app with the data the
     * server sent, and the sender's id as "from". Then runs the device until quiet.
     */
    public void push(Map<String, String> data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.setPackage(app.getPackageName());
        intent.addCategory(app.getPackageName());
        intent.putExtra("from", PUSH_SENDER);
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        broadcast(intent);
    }

    /** Delivers an incoming SMS as the phone does, as an SMS_RECEIVED broadcast of one PDU. */
    public void receiveSms(String from, String body) {
        byte[] tpdu = com.android.internal.telephony.gsm.SmsMessage
                .getDeliverPdu(null, from, body, System.currentTimeMillis()).encodedMessage;
        // A PDU as the radio gives it: an empty service-centre address, then the message.
        byte[] pdu = new byte[tpdu.length + 1];
        System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{pdu});
        intent.putExtra("format", "3gpp");
        broadcast(intent);
    }

    /**
     * Installs a newer build of the app over this one, as an update does: the package's version
     * code changes, and the system tells apps of it with PACKAGE_REPLACED.
     */
    public void upgrade(int versionCode) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .setLongVersionCode(versionCode);
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED,
                android.net.Uri.fromParts("package", app.getPackageName(), null)));
    }

    /**
     * Sends a broadcast as the system does, to each receiver whose manifest filter matches it in
     * full, then runs the device until quiet. Robolectric registers manifest receivers with their
     * actions only, so a plain sendBroadcast misses one whose filter also names data.
     */
    public void broadcast(Intent intent) {
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            app.sendBroadcast(new Intent(intent).setClassName(app, receiver.activityInfo.name));
        }
        settle();
    }

    /**
     * Taps the shown notification with that id, as the notification shade does: an auto-cancel
     * one goes, and its content intent starts its activity.
     */
    public void tapNotification(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        if (notification == null) {
            throw new IllegalArgumentException("No notification " + id);
        }
        if ((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            manager.cancel(id);
        }
        startActivity(shadowOf(notification.contentIntent).getSavedIntent());
    }

    /**
     * Ends the run as the end of the app's process would: the activities still open close and
     * the server stops.
     */
    public void shutDown() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.remove(i);
            if (i == stack.size()) {
                controller.pause();
            }
            controller.stop().destroy();
        }
        server.stop();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Runs the main thread and the system's part until nothing is left to do for a while:
     * started services and activities, finished activities and their results. The main thread's
     * clock moves on with the waiting, as a device's does, so delayed work (such as Picasso's
     * delivery of a loaded picture) runs.
     */
    public void settle() {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 20000;
        long lastTick = quietSince;
        while (System.currentTimeMillis() < deadline) {
            boolean busy = hasWorkDue();
            // The device's clock runs as real time passes, so delayed work and animations go on.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - lastTick));
            lastTick = now;
            busy |= runSystem();
            drawWindows();
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 600) {
                return;
            }
            sleep(25);
        }
    }

    /**
     * Whether the main thread has work due other than frames. A window that animates without end
     * asks for a new frame each time it is drawn, which is nothing to wait for.
     */
    private static boolean hasWorkDue() {
        MessageQueue queue = Looper.getMainLooper().getQueue();
        try {
            Field head = MessageQueue.class.getDeclaredField("mMessages");
            Field next = Message.class.getDeclaredField("next");
            head.setAccessible(true);
            next.setAccessible(true);
            synchronized (queue) {
                long now = SystemClock.uptimeMillis();
                for (Message m = (Message) head.get(queue); m != null && m.getWhen() <= now; m = (Message) next.get(m)) {
                    if (m.getTarget() != null && !m.getTarget().getClass().getName().startsWith("android.view.Choreographer")) {
                        return true;
                    }
                }
            }
            return false;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Draws every window, as the screen does each frame. Robolectric has no surface to draw on,
     * and scrolls and view animations only move on while they are drawn.
     */
    private void drawWindows() {
        for (View root : windows()) {
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                    frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                }
                root.draw(new Canvas(frame));
            }
        }
    }

    private boolean runSystem() {
        boolean busy = false;
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            startService(service);
        }
        Intent started;
        // Robolectric lists each start twice, plain and with its request code; both copies are
        // taken, so that a start is not made again once the last activity has gone.
        while (stack.isEmpty() && (started = shadowOf(app).getNextStartedActivity()) != null) {
            busy = true;
            start(started, -1);
            if (!stack.isEmpty()) {
                shadowOf(current()).getNextStartedActivityForResult();
            }
        }
        ShadowActivity.IntentForResult forResult;
        while (!stack.isEmpty() && (forResult = shadowOf(current()).getNextStartedActivityForResult()) != null) {
            busy = true;
            shadowOf(app).getNextStartedActivity();
            start(forResult.intent, forResult.requestCode);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                busy = true;
                finish(controller);
            }
        }
        return busy;
    }

    private void startService(Intent intent) {
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls.asSubclass(Service.class), intent).create();
                services.put(cls, controller);
            }
            controller.get().onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) {
        ActivityInfo info = intent.resolveActivityInfo(app.getPackageManager(), 0);
        if (info == null) {
            unresolved.add(intent);
            Intent offered = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("[device] no activity for " + intent + (offered == null ? ""
                    : ", a chooser \"" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" offering " + offered
                    + " \"" + offered.getCharSequenceExtra(Intent.EXTRA_TEXT) + "\""));
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> existing = stack.get(i);
                boolean top = i == stack.size() - 1;
                boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
                boolean singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                        || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
                if (existing.get().getClass() == cls && (clearTop || (singleTop && top))) {
                    while (stack.size() > i + 1) {
                        finish(stack.get(stack.size() - 1));
                    }
                    existing.pause().newIntent(intent).resume();
                    return;
                }
            }
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            stack.add(controller);
            requestCodes.put(controller, requestCode);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void finish(ActivityController<? extends Activity> controller) {
        int index = stack.indexOf(controller);
        boolean top = index == stack.size() - 1;
        stack.remove(index);
        Activity finished = controller.get();
        if (top) {
            controller.pause();
        }
        controller.stop().destroy();
        Integer requestCode = requestCodes.remove(controller);
        if (top && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (requestCode != null && requestCode >= 0) {
                ShadowActivity shadow = shadowOf(finished);
                shadowOf(below.get()).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            below.restart().resume();
        }
    }

    /** Presses Back: the window on top (a dialog, or else the activity) gets the key. */
    public void back() {
        List<View> roots = windows();
        View top = roots.get(roots.size() - 1);
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** A picture of one colour, as PNG bytes. */
    public static byte[] png(int color, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * A photo lands in the device's gallery, in the album of that name, as a camera app saves
     * one: MediaStore gets its row, added now, and the picture is written as a PNG to the file
     * the row names. Returns that file's path.
     */
    public String addPhoto(String album, Bitmap picture) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + (++photoCount) + ".png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, album + "/");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        String path;
        try (Cursor c = app.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            path = c.getString(0);
        }
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return path;
    }

    /**
     * Time passes: the device's clock moves on by that much, and the alarms that fall due
     * meanwhile go off. The host's wall clock, which the app reads, can't be moved, so the wall
     * clock alarms are measured against it plus all the time passed so far.
     */
    public void passTime(Duration duration) {
        timePassed += duration.toMillis();
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        boolean fired = true;
        while (fired) {
            fired = false;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
                long now = wallClock ? System.currentTimeMillis() + timePassed : SystemClock.elapsedRealtime();
                if (alarm.triggerAtTime <= now) {
                    alarms.fireAlarm(alarm);
                    fired = true;
                    break;
                }
            }
        }
        settle();
    }

    /** The device restarts: the alarms are gone, and the system broadcasts BOOT_COMPLETED. */
    public void reboot() {
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            manager.cancel(alarm.operation);
        }
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    /**
     * One finger, or two, touch the top window and slide: each finger is {startX, startY, endX,
     * endY} in window coordinates. They go down one after the other, move together in steps of
     * 16 ms and at most 5 px, and lift in the reverse order. A finger that doesn't move taps.
     */
    public void touch(float[]... fingers) {
        slide(fingers);
        settle();
    }

    /**
     * Two quick taps at one point, as a double tap: each 50 ms long, 100 ms apart. They go in
     * at once, since running the frames between them would move Robolectric's clock on by a
     * frame's time each.
     */
    public void doubleTap(float x, float y) {
        List<View> roots = windows();
        View window = roots.get(roots.size() - 1);
        float[][] finger = {{x, y, x, y}};
        long first = SystemClock.uptimeMillis();
        dispatch(window, first, first, MotionEvent.ACTION_DOWN, 0, finger, 1, 0);
        dispatch(window, first, first + 50, MotionEvent.ACTION_UP, 0, finger, 1, 0);
        dispatch(window, first + 150, first + 150, MotionEvent.ACTION_DOWN, 0, finger, 1, 0);
        dispatch(window, first + 150, first + 200, MotionEvent.ACTION_UP, 0, finger, 1, 0);
        settle();
    }

    private void slide(float[]... fingers) {
        List<View> roots = windows();
        View window = roots.get(roots.size() - 1);
        float longest = 0;
        for (float[] f : fingers) {
            longest = Math.max(longest, (float) Math.hypot(f[2] - f[0], f[3] - f[1]));
        }
        int steps = Math.max(3, (int) Math.ceil(longest / 5));
        long downTime = SystemClock.uptimeMillis();
        for (int down = 1; down <= fingers.length; down++) {
            int action = down == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN;
            dispatch(window, downTime, SystemClock.uptimeMillis(), action, down - 1, fingers, down, 0);
        }
        for (int step = 1; step <= steps; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            dispatch(window, downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 0, fingers,
                    fingers.length, (float) step / steps);
        }
        for (int up = fingers.length; up >= 1; up--) {
            int action = up == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP;
            dispatch(window, downTime, SystemClock.uptimeMillis(), action, up - 1, fingers, up, 1);
        }
    }

    /** One touch event: the first count fingers, each the fraction done of its slide. */
    private static void dispatch(View window, long downTime, long eventTime, int action, int index,
                                 float[][] fingers, int count, float done) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = fingers[i][0] + (fingers[i][2] - fingers[i][0]) * done;
            coords[i].y = fingers[i][1] + (fingers[i][3] - fingers[i][1]) * done;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        int masked = count > 1 && action != MotionEvent.ACTION_MOVE
                ? action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action;
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, masked, count,
                properties, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The windows on screen, bottom first: activities, then dialogs and menus over them. */
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View root = wm.getRootView(name);
            if (root != null && root.isShown()) {
                roots.add(root);
            }
        }
        return roots;
    }

    /** The shown view with that id name (e.g. "registerButton"), topmost window first. */
    public View find(String idName) {
        return find(idName, false);
    }

    /** The shown view whose text or content description (e.g. "More options") reads so. */
    public View findText(String text) {
        return find(text, true);
    }

    private View find(String name, boolean byText) {
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = find(roots.get(i), name, byText);
            if (view != null) {
                return view;
            }
        }
        throw new IllegalArgumentException("No view '" + name + "' on screen:\n" + screen());
    }

    private View find(View view, String name, boolean byText) {
        if (!onScreen(view)) {
            return null;
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (byText ? text != null && name.contentEquals(text) : name.equals(idName(view))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), name, byText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void click(String idName) {
        find(idName).performClick();
        settle();
    }

    public void longClick(String idName) {
        find(idName).performLongClick();
        settle();
    }

    /**
     * Touches the middle of the view and lifts the finger, through the window's touch handling (a
     * click only calls the view's listener).
     */
    public void tap(String idName) {
        tap(find(idName));
    }

    /** Taps the shown view whose text or content description reads so, e.g. a menu's row. */
    public void tapText(String text) {
        tap(findText(text));
    }

    private void tap(View view) {
        gesture(view, 0.5f, 0.5f, 0, 0, 50);
    }

    /**
     * Touches the middle of the view and keeps the finger down until the long-press time has
     * passed, then lifts it.
     */
    public void hold(String idName) {
        View view = find(idName);
        long down = SystemClock.uptimeMillis();
        touch(view, down, down, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        settle();
        touch(view, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.5f, 0.5f);
        settle();
    }

    /**
     * Drags a finger from the middle of the view by the given part of its width (negative is to
     * the left) within a tenth of a second, then lifts it, as a swipe does.
     */
    public void swipe(String idName, float widthFraction) {
        gesture(find(idName), 0.5f, 0.5f, widthFraction, 0, 110);
    }

    /**
     * Drags a finger up or down the view by the given part of its height (positive is down),
     * from a quarter of the way down it, then lifts it, as a vertical swipe does.
     */
    public void swipeVertically(String idName, float heightFraction) {
        gesture(find(idName), 0.5f, 0.25f, 0, heightFraction, 330);
    }

    /**
     * Drags a finger down a view from its top, as a user pulls a list to refresh it. Robolectric
     * runs view animations without the end call that SwipeRefreshLayout waits for before it tells
     * its listener, so a layout the pull left refreshing is told then, as that call would.
     */
    public void pullDown(String idName) {
        View view = find(idName);
        gesture(view, 0.5f, 0.01f, 0, 0.99f, 330);
        if (view instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) view).isRefreshing()) {
            ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(view, "mListener")).onRefresh();
        }
        settle();
    }

    /**
     * Puts a finger down at (x, y), parts of the view's size, moves it by (dx, dy) parts in ten
     * steps over the given time, and lifts it; then runs the device until quiet.
     */
    private void gesture(View view, float x, float y, float dx, float dy, long millis) {
        long down = SystemClock.uptimeMillis();
        touch(view, down, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10 && (dx != 0 || dy != 0); i++) {
            touch(view, down, down + millis * i / 11, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        }
        touch(view, down, down + millis, MotionEvent.ACTION_UP, x + dx, y + dy);
        settle();
    }

    /** Sends a touch event to the view's window at (x, y), parts of the view's size. */
    private static void touch(View view, long downTime, long time, int action, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(downTime, time, action,
                at[0] + view.getWidth() * x, at[1] + view.getHeight() * y, 0);
        view.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Types into a text field (or any view with setText, such as a PIN entry), replacing what it held. */
    public void type(String idName, String text) {
        View view = find(idName);
        try {
            view.getClass().getMethod("setText", CharSequence.class).invoke(view, text);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't type into " + idName, e);
        }
        settle();
    }

    /**
     * Presses the keyboard's action key (Done, Go, Send...) while typing into a text field, as
     * its imeOptions name it.
     */
    public void done(String idName) {
        TextView field = (TextView) find(idName);
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        settle();
    }

    /**
     * Drags a finger across the screen from one point to another, in pixels from the top left of
     * the view, then lifts it. Each move carries the point passed half way since the last one,
     * as a device batches them.
     */
    public void drag(String idName, int fromX, int fromY, int toX, int toY) {
        View view = find(idName);
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x0 = at[0] + fromX, y0 = at[1] + fromY, dx = toX - fromX, dy = toY - fromY;
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dy) / 10));
        long down = SystemClock.uptimeMillis();
        List<MotionEvent> events = new ArrayList<>();
        events.add(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= steps; i++) {
            float half = i - 0.5f;
            MotionEvent move = MotionEvent.obtain(down, down + i * 10 - 5, MotionEvent.ACTION_MOVE,
                    x0 + dx * half / steps, y0 + dy * half / steps, 0);
            move.addBatch(down + i * 10, x0 + dx * i / steps, y0 + dy * i / steps, 1f, 1f, 0);
            events.add(move);
        }
        events.add(MotionEvent.obtain(down, down + steps * 10 + 10, MotionEvent.ACTION_UP, x0 + dx, y0 + dy, 0));
        for (MotionEvent event : events) {
            root.dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

    /**
     * Touches the middle of the view and keeps the finger down for so many milliseconds of the
     * device's clock, then lifts it.
     */
    public void hold(String idName, long ms) {
        View view = find(idName);
        long down = SystemClock.uptimeMillis();
        touch(view, down, down, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        touch(view, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0.5f, 0.5f);
        settle();
    }

    /**
     * Taps the row of a list whose item reads as the given text, or whose shown row has a text of
     * that text, or is at the given position. In a RecyclerView, the shown row at that position
     * or with a text of that text. The id may name
     * the list or a view around it, e.g. a SwipeRefreshLayout.
     */
    public void clickItem(String listIdName, String textOrPosition) {
        if (find(listIdName) instanceof RecyclerView) {
            RecyclerView rows = (RecyclerView) find(listIdName);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                if (textOrPosition.equals(String.valueOf(rows.getChildAdapterPosition(row)))
                        || hasText(row, textOrPosition)) {
                    row.performClick();
                    settle();
                    return;
                }
            }
            throw new IllegalArgumentException("No row '" + textOrPosition + "' in " + listIdName);
        }
        AbsListView list = firstList(find(listIdName));
        int position = -1;
        if (textOrPosition.matches("\\d+")) {
            position = Integer.parseInt(textOrPosition);
        } else {
            for (int i = 0; i < list.getCount() && position < 0; i++) {
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                if (String.valueOf(list.getItemAtPosition(i)).equals(textOrPosition)
                        || row != null && hasText(row, textOrPosition)) {
                    position = i;
                }
            }
        }
        if (position < 0) {
            throw new IllegalArgumentException("No row '" + textOrPosition + "' in " + listIdName);
        }
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        settle();
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static AbsListView firstList(View view) {
        if (view instanceof AbsListView || !(view instanceof ViewGroup)) {
            return view instanceof AbsListView ? (AbsListView) view : null;
        }
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            AbsListView list = firstList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * What the screen shows: the activity, then each window's shown views with ids and texts (or
     * hints), and [x] on checked or activated ones; then the toast and notifications shown since the
     * last look.
     */
    public String screen() {
        return screen(false);
    }

    /**
     * What the screen shows; with bounds, each view's place in its window (x,y and width x
     * height, with its rotation and scale when it has them) follows it, and pictures without an
     * id show too, so a finger can be put on them; then the alarms set.
     */
    public String screen(boolean withBounds) {
        StringBuilder out = new StringBuilder();
        Activity activity = current();
        out.append("activity: ").append(activity == null ? "none" : activity.getClass().getName()).append('\n');
        for (View root : windows()) {
            out.append("window:\n");
            dump(root, 1, withBounds, out);
        }
        if (withBounds) {
            AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                out.append("alarm ").append(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName())
                        .append(" every ").append(alarm.interval / 60000).append(" min\n");
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            out.append("toast: \"").append(ShadowToast.getTextOfLatestToast()).append("\"\n");
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            Bundle extras = shown.getNotification().extras;
            out.append("notification ").append(shown.getId()).append(": \"")
                    .append(extras.getCharSequence(Notification.EXTRA_TITLE)).append("\" \"")
                    .append(extras.getCharSequence(Notification.EXTRA_TEXT)).append("\"\n");
        }
        return out.toString();
    }

    private void dump(View view, int depth, boolean withBounds, StringBuilder out) {
        if (!onScreen(view)) {
            return;
        }
        String id = idName(view);
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        boolean picture = withBounds && view instanceof ImageView && ((ImageView) view).getDrawable() != null;
        if (id != null || (text != null && text.length() > 0) || picture) {
            out.append(new String(new char[depth]).replace("\0", "  "))
                    .append(view.getClass().getSimpleName());
            if (id != null) {
                out.append(" #").append(id);
            }
            if (text != null && text.length() > 0) {
                out.append(" \"").append(text).append('"');
            } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
                out.append(" hint \"").append(((TextView) view).getHint()).append('"');
            }
            if (view.isActivated() || (view instanceof Checkable && ((Checkable) view).isChecked())) {
                out.append(" [x]");
            }
            if (withBounds) {
                int[] at = new int[2];
                view.getLocationInWindow(at);
                out.append(" @").append(at[0]).append(',').append(at[1]).append(' ')
                        .append(view.getWidth()).append('x').append(view.getHeight());
                if (view.getRotation() != 0) {
                    out.append(" rotated ").append(view.getRotation());
                }
                if (view.getScaleX() != 1 || view.getScaleY() != 1) {
                    out.append(" scaled ").append(view.getScaleX());
                }
            }
            out.append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), depth + 1, withBounds, out);
            }
        }
    }

    /**
     * Shown and, unless it has no size, at least partly inside its window: the pages of a pager
     * that lie beside the current one are shown but off the screen.
     */
    private static boolean onScreen(View view) {
        return view.isShown() && (view.getWidth() == 0 || view.getHeight() == 0 || view.getGlobalVisibleRect(new Rect()));
    }

    static String idName(View view) {
        if (view.getId() == View.NO_ID || (view.getId() >>> 24) == 0) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
