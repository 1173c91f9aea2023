package com.obbelix.pellemex.host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.obbelix.pellemex.CourseInfo;
import com.obbelix.pellemex.CourseSession;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.activity.SmsLoginActivity;
import com.obbelix.rtc.pellemex.ObbelixPellemexSdk;
import com.reliable.ReliableApi;

import cn.renrador.pen.service.PenService;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import standin.Backend;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device does for the app under Robolectric: mounted storage with free space, the
 * permissions a user grants, opening each activity and service the app starts, and screenshots.
 */
public class DeviceHost {
    /**
     * Polling step for next and until. Waits are in steps of 100 ms.
     */
    private static final long STEP_MS = 100;

    /** The app's own singletons: a new process starts without them. */
    private static final String[] SINGLETONS = {
            "com.obbelix.pellemex.util.AppConfig", "com.obbelix.pellemex.util.PrefsManager",
            "com.obbelix.pellemex.util.Downloader", "com.obbelix.pellemex.log.LogUploader",
            "com.obbelix.pellemex.log.LogFileWriter", "com.obbelix.pellemex.pen2.AppContextHolder",
            "com.obbelix.pellemex.CourseSession", "com.obbelix.rtc.pellemex.ObbelixPellemexSdk",
            "com.obbelix.rtc.AudioPolicy", "com.obbelix.rtc.track.TrackPoster", "com.obbelix.pellemex.util.ToastUtil#toast",
            "cn.renrador.pen.service.PenService"};

    /**
     * The one application of the test: a process restart reuses it and runs its onCreate again.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents the app started that another app (camera, installer, settings ...) would handle. */
    public final List<Intent> outside = new ArrayList<>();
    /** The device's camera, gallery and crop answer the app (the start); tests answer them themselves. */
    public boolean pictureApps;
    private Backend backend;
    /** The activities opened, oldest first (the back stack). */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /** A device whose app process starts now (the app's data stays from earlier in the test). */
    public DeviceHost() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1 GB free: entering a class and playback ask for 600 MB
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Every permission in the manifest is granted. Tests that need a refusal deny it
        // afterwards.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        // installed from a release build, signed with the release key
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(Backend.releaseKey().getCertificate().getEncoded())};
        // restartProcess comes last: it runs the app's onCreate, which then sees the storage,
        // permissions and signature set above.
        rawSounds();
        cameras();
        restartProcess();
    }

    /** What a device's media player reads from the app's raw sounds (praise, countdown alarm) and the sounds it streams: their length. */
    private void rawSounds() throws Exception {
        for (String name : new String[]{"praise", "alarm_cd"}) {
            // Read from the source tree, so the tests run from the module's root folder.
            AudioFileFormat wav = AudioSystem.getAudioFileFormat(new File("src/main/res/raw/" + name + ".wav"));
            // ms = frames × 1000 / frame rate. For example, 44100 frames at 44100 Hz is 1000 ms.
            // The long product keeps large frame counts from overflowing.
            int ms = (int) (wav.getFrameLength() * 1000L / (long) wav.getFormat().getFrameRate());
            int id = app.getResources().getIdentifier(name, "raw", app.getPackageName());
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
                    new ShadowMediaPlayer.MediaInfo(ms, 0));
        }
        // a sound it streams (a courseware's audio) it reads from its URL; what it cannot read it cannot play
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // The DataSource's string, read as a URL. Sources that are not URLs of readable
                // audio go to the catch.
                AudioFileFormat wav = AudioSystem.getAudioFileFormat(new URL(ReflectionHelpers.getField(source, "dataSource")));
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo((int) (wav.getFrameLength() * 1000L / (long) wav.getFormat().getFrameRate()), 0);
                // at its end a looping sound starts over once (Robolectric's own end schedules each loop twice, doubling every round)
                info.events.clear();
                // One event at the end replaces the default events that were cleared.
                info.scheduleEventAtOffset(info.duration, (player, shadow) -> {
                    if (player.isLooping()) {
                        // A restart from position 0: the offset is reset and the start time is
                        // now.
                        ReflectionHelpers.setField(shadow, "startOffset", 0);
                        ReflectionHelpers.setField(shadow, "startTime", SystemClock.uptimeMillis());
                    } else {
                        shadow.doStop();
                        shadow.invokeCompletionListener();
                    }
                });
                return info;
            } catch (Exception e) {
                return null;
            }
        });
    }

    /** The device's cameras: 0 at the back, 1 at the front, their sensors mounted as on a phone. */
    private static void cameras() {
        // Ids 0 and 1 match CameraInfo's CAMERA_FACING_BACK and CAMERA_FACING_FRONT.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            // Back sensor at 90°, front at 270°.
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** Ends the app's process and starts it again: its singletons go, its files and settings stay. */
    public void restartProcess() throws Exception {
        ReliableApi.jni_reliable_destroy();
        endServices();
        // A singleTask activity of the old process must not take intents of the new one.
        opened.clear();
        for (String name : SINGLETONS) {
            // "X" becomes "X#instance", giving field instance. "X#toast" becomes
            // "X#toast#instance", and parts[1] is toast.
            String[] parts = (name + "#instance").split("#");
            Field field = Class.forName(parts[0]).getDeclaredField(parts[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Runs after the singletons are cleared, so onCreate builds them anew.
        app.onCreate();
        // a new process has not loaded the sensitive-word list, nor FileProvider's roots
        Field words = Class.forName("com.obbelix.pellemex.filter.SensitiveWordsFilter").getDeclaredField("keywordTree");
        words.setAccessible(true);
        words.set(null, null);
        // FileProvider caches each authority's roots in this static map. Clearing it has them read
        // again.
        Field roots = Class.forName("android.support.v4.content.FileProvider").getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** The backend stand-in, started in this process on first use. */
    public Backend backend() throws Exception {
        if (backend == null) {
            // Started at most once per DeviceHost. stop() stops it.
            backend = Backend.start();
        }
        return backend;
    }

    /** The services running in the app's process. */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /** Starts a service of the app as the system does for startService. */
    public void startService(Class<? extends Service> cls, Intent intent) {
        // Created, then given one start command: flags 0, start id 1.
        services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
    }

    /** The process ends: its services go, with their timers. */
    private void endServices() {
        for (ServiceController<? extends Service> service : services) {
            // Destroying each service ends its timers with it.
            service.destroy();
        }
        services.clear();
    }

    public void stop() {
        ReliableApi.jni_reliable_destroy();
        endServices();
        // the app's process ends with the test: its engine's connection ends without a callback
        // that would reach the next test
        if (ObbelixPellemexSdk.getInstance() != null) {
            ReflectionHelpers.callInstanceMethod(ObbelixPellemexSdk.getInstance(), "jni_sdk_stop");
        }
        if (backend != null) {
            backend.stop();
        }
        try {
            // the engine's end of the connection reaches this test's session, not the next test's
            idle(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Opens an activity as the launcher or another app would. */
    public Activity open(Intent intent) throws Exception {
        // The intent must name its component. Implicit intents are not resolved here.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> running = runningSingleTask(cls, intent);
        if (running != null) {
            // A running singleTask activity gets onNewIntent and is not pushed onto the stack
            // again.
            return running.newIntent(intent).get();
        }
        // setup runs create, start, resume and the first layout.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        stack.add(controller);
        return controller.get();
    }

    /** Activities opened in this process: a singleTask one that still runs takes the next intent. */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    private ActivityController<? extends Activity> runningSingleTask(Class<?> cls, Intent intent) throws Exception {
        // The launch mode comes from the manifest.
        if (app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
            for (ActivityController<? extends Activity> c : opened) {
                if (c.get().getClass() == cls && !c.get().isFinishing() && !c.get().isDestroyed()) {
                    return c;
                }
            }
        }
        return null;
    }

    public Activity launch(Class<? extends Activity> cls) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, cls.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return open(intent);
    }

    /**
     * Runs the main looper (and so the app's timers and animations) for up to timeoutMs, starting
     * the services the app starts; returns the next activity the app starts, opened, or null.
     */
    public Activity next(long timeoutMs) throws Exception {
        // Checks every STEP_MS from 0 to timeoutMs inclusive. next(1000) runs the looper up to 11
        // steps, 1100 ms.
        for (long waited = 0; waited <= timeoutMs; waited += STEP_MS) {
            idle(STEP_MS);
            Intent service;
            // Drains every service started in this step before looking at activities.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service);
            }
            Intent started = shadowOf(app).getNextStartedActivity();
            // An intent without a component, or for another package, goes outside, unless a
            // picture app answers it.
            if (started != null && (started.getComponent() == null
                    || !started.getComponent().getPackageName().equals(app.getPackageName()))) {
                if (!pictureApps || !pictureApp(started)) {
                    outside.add(started);
                    askedForBluetooth(started);
                }
            } else if (started != null) {
                Activity activity = open(started);
                // One more step lets the new screen's first posts run before it is returned.
                idle(STEP_MS);
                return activity;
            }
        }
        return null;
    }

    /** Runs the app until the activity finishes, then hands its result to its caller as the device does. */
    public boolean returnResult(Activity caller, Activity finished, long timeoutMs) throws Exception {
        if (!until(finished::isFinishing, timeoutMs)) {
            return false;
        }
        // The finished activity's own intent identifies the request its caller made.
        result(caller, finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle(STEP_MS);
        return true;
    }

    /** The caller gets the result of the intent it started, when it started it for a result. */
    private static void result(Activity caller, Intent intent, int code, Intent data) {
        Object asked = ReflectionHelpers.callInstanceMethod(shadowOf(ShadowInstrumentation.getInstrumentation()),
                "getTargetAndRequestCodeForIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        // The request code is below 0 when the intent was started without asking for a result.
        // Then nothing is delivered.
        if (ReflectionHelpers.<Integer>getField(asked, "requestCode") >= 0) {
            shadowOf(caller).receiveResult(intent, code, data);
        }
    }

    /**
     * The device's camera, gallery and crop answer the screen on top as those apps do, with
     * RESULT_OK: the camera writes a plain picture to its EXTRA_OUTPUT, the gallery hands back a
     * picture on the storage, the crop writes the middle of its picture, at its aspect, to its
     * EXTRA_OUTPUT. False for other intents.
     */
    private boolean pictureApp(Intent intent) throws Exception {
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent data = new Intent();
        // A camera intent without EXTRA_OUTPUT is not answered here and goes outside.
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) && output != null) {
            write(plain(1200, 900, Color.BLUE), output);
        } else if (Intent.ACTION_GET_CONTENT.equals(intent.getAction()) && String.valueOf(intent.getType()).startsWith("image/")) {
            // The same path every time: each gallery pick overwrites it.
            File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.png");
            picture.getParentFile().mkdirs();
            write(plain(900, 1200, Color.GREEN), Uri.fromFile(picture));
            data.setData(Uri.fromFile(picture));
        } else if ("com.android.camera.action.CROP".equals(intent.getAction()) && output != null) {
            Bitmap picture;
            try (InputStream in = app.getContentResolver().openInputStream(intent.getData())) {
                picture = BitmapFactory.decodeStream(in);
            }
            // Without aspect extras, the crop keeps the picture's own aspect, which is the whole
            // picture.
            int ax = intent.getIntExtra("aspectX", picture.getWidth());
            int ay = intent.getIntExtra("aspectY", picture.getHeight());
            // For 1200 × 900 at 1:1: w = min(1200, 900 × 1 / 1) = 900, h = 900, cut from x = 150,
            // y = 0.
            int w = (int) Math.min(picture.getWidth(), (long) picture.getHeight() * ax / ay);
            int h = (int) ((long) w * ay / ax);
            write(Bitmap.createBitmap(picture, (picture.getWidth() - w) / 2, (picture.getHeight() - h) / 2, w, h), output);
        } else {
            return false;
        }
        // The answer goes to the activity on top of the stack.
        result(stack.get(stack.size() - 1).get(), intent, Activity.RESULT_OK, data);
        return true;
    }

    private static Bitmap plain(int width, int height, int color) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        return picture;
    }

    /** A picture written as PNG where the uri names, through the content resolver (as another app writes). */
    private void write(Bitmap picture, Uri uri) throws Exception {
        // Through the content resolver, so both file uris and the app's FileProvider content uris
        // can be written.
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A live-class session for a plain activity, as the class screen would build it (uid 7, teacher 9). */
    public Activity sessionActivity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CourseSession.create(activity, new CourseInfo(new JSONObject(
                "{\"uid\":7,\"teacher_uid\":9,\"room_id\":1,\"course_id\":\"c1\",\"conn_param\":\"\",\"nick_name\":\"n\"}")));
        return activity;
    }

    /**
     * Types into the login screen as a user would: a password login, or with no password an SMS
     * login with the code the backend printed.
     */
    public void logIn(Activity login, String phone, String password) throws Exception {
        if (password != null) {
            top(login).findViewById(R.id.v_id_login).performClick();
            // Lets the password form replace the SMS form. Only then is top(login) looked up
            // again.
            idle(500);
            View form = top(login);
            ((EditText) form.findViewById(R.id.et_phone_num)).setText(phone);
            ((EditText) form.findViewById(R.id.et_login_pwd)).setText(password);
            form.findViewById(R.id.v_login).performClick();
        } else {
            ((EditText) top(login).findViewById(R.id.et_phone)).setText(phone);
            top(login).findViewById(R.id.v_login).performClick();
            // The backend keeps the last code it sent to the phone. The wait ends when it has one
            // or after 5 s.
            until(() -> backend.users.smsCode(phone) != null, 5000);
            ((EditText) top(login).findViewById(R.id.et_sms_code)).setText(backend.users.smsCode(phone));
        }
    }

    /** Logs in from the login screen with the backend running; returns the screen that follows. */
    public Activity mainScreen(String phone, String password) throws Exception {
        // The backend must run before the login screen sends its first request.
        backend();
        Activity login = launch(SmsLoginActivity.class);
        logIn(login, phone, password);
        return next(5000);
    }

    /** Taps the course list's first course, the running one under today's header; returns the screen it opens. */
    public Activity enterCourse(Activity main) throws Exception {
        ExpandableListView list = main.findViewById(R.id.course_expandlistview);
        // Child 0 is today's header and child 1 the first course, so at least two children must be
        // laid out.
        until(() -> list.getChildCount() > 1, 5000);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        return next(5000);
    }

    /** The view a user sees on top: the last fragment added to a FragmentActivity, else the content. */
    public View top(Activity activity) {
        if (activity instanceof FragmentActivity) {
            List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            if (!fragments.isEmpty()) {
                // The last fragment's view, which may be null when that fragment has no view.
                return fragments.get(fragments.size() - 1).getView();
            }
        }
        return activity.findViewById(android.R.id.content);
    }

    /** Runs the app until the condition holds; false when timeoutMs passes first. */
    public boolean until(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        for (long waited = 0; waited <= timeoutMs; waited += STEP_MS) {
            // Checked before idling, so a condition that already holds costs no time. A last check
            // follows the loop.
            if (condition.getAsBoolean()) {
                return true;
            }
            idle(STEP_MS);
        }
        return condition.getAsBoolean();
    }

    /** Lets background threads post their results, then runs the main looper over that time. */
    public void idle(long ms) throws InterruptedException {
        // Half the time as real sleep lets background threads post. Then the looper's clock
        // advances the full time. idle(1000) sleeps 500 ms and runs 1000 ms.
        Thread.sleep(ms / 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A user's action on the screen or its dialog, for the start: "tap ID [N]" (a view by id name
     * or class name, or the Nth row of a list or child of a layout), "type ID TEXT", "key NAME" (BACK, VOLUME_UP ...),
     * "swipe ID X1 Y1 X2 Y2" (a finger drawn over the view, in its pixels); with a pen:
     * "pen ADDRESS NAME" (switched on near the device), "write X,Y X,Y ..." (the connected pen writes).
     */
    public String act(Activity activity, String action) throws InterruptedException {
        // At most three parts: the third keeps its spaces. "type ID TEXT WITH SPACES" keeps the
        // whole text, and swipe's four numbers stay together.
        String[] w = action.trim().split("\\s+", 3);
        if (w[0].equals("pen")) {
            penOn(w[1], w[2]);
            return action;
        } else if (w[0].equals("write")) {
            // Drops "write". The rest are x,y pairs split on spaces and commas.
            penWrite(java.util.Arrays.stream(action.trim().substring(5).trim().split("[ ,]+")).mapToInt(Integer::parseInt).toArray());
            return action;
        }
        if (w[0].equals("key")) {
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + w[1]);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            // Reports whether the key's up event was handled.
            return "key " + activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        // 0 when w[1] is no id name. The lookups below then fall through to the class-name search.
        int id = activity.getResources().getIdentifier(w[1], "id", activity.getPackageName());
        // on the top fragment, else the one on screen (pages of a pager share ids), else the first
        View view = top(activity) == null ? null : top(activity).findViewById(id);
        view = view == null ? onScreen(activity.getWindow().getDecorView(), id) : view;
        view = view == null ? activity.findViewById(id) : view;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (view == null && dialog != null && dialog.isShowing()) {
            // The dialog is searched only when the screen itself has no such view.
            view = dialog.findViewById(id);
        }
        if (view == null) {
            view = shown(activity.getWindow().getDecorView(), w[1]);
        }
        if (view == null) {
            return "no view " + w[1];
        } else if (w[0].equals("type")) {
            ((EditText) view).setText(w.length > 2 ? w[2] : "");
        } else if (w[0].equals("swipe")) {
            String[] xy = w[2].split("\\s+");
            swipe(view, Integer.parseInt(xy[0]), Integer.parseInt(xy[1]), Integer.parseInt(xy[2]), Integer.parseInt(xy[3]));
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            int n = Integer.parseInt(w[2]);
            // n is both the child index and the adapter position. They name the same row only
            // while the list shows its first row at the top.
            list.performItemClick(list.getChildAt(n), n, list.getItemIdAtPosition(n));
        } else if (w.length > 2) {
            ((ViewGroup) view).getChildAt(Integer.parseInt(w[2])).performClick();
        } else {
            view.performClick();
        }
        return action;
    }

    /** A view on screen whose class has the simple name (views the app adds without an id: ResponderLayout ...). */
    private static View shown(View view, String simpleName) {
        // isShown needs the view and every ancestor visible and attached.
        if (view.isShown() && view.getClass().getSimpleName().equals(simpleName)) {
            return view;
        }
        // Depth first, in child order: the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), simpleName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The back stack after the top activity finished: finished ones are destroyed and the one under
     * them comes to the front again (paused and stopped while covered, then restarted, given the
     * result of the one above it if it started that for a result, and resumed); returns it, or null.
     */
    public Activity back() {
        Activity finished = null;
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).get().isFinishing()) {
                // The covered activity is paused and stopped, then restarted, and gets its result
                // before its resume.
                ActivityController<? extends Activity> under = stack.get(i).pause().stop().restart().start();
                if (finished != null) {
                    // finished is the activity removed last, the one directly above it.
                    result(under.get(), finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                return under.resume().get();
            }
            // Finished activities leave the stack destroyed.
            finished = stack.remove(i).pause().stop().destroy().get();
        }
        return null;
    }

    /** The view with the id that is on the screen (pages of a pager share ids), or null. */
    private static View onScreen(View root, int id) {
        // getGlobalVisibleRect is false for a view wholly off screen, such as a pager page out of
        // view.
        if (root.getId() == id && root.getGlobalVisibleRect(new android.graphics.Rect())) {
            return root;
        }
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            View found = onScreen(((android.view.ViewGroup) root).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger drawn over the view from (x1, y1) to (x2, y2), in its pixels, in four moves. */
    public void swipe(View view, int x1, int y1, int x2, int y2) {
        long t = SystemClock.uptimeMillis();
        // Six events: down, four moves, up. k stops at 4, so the up lands on the end point. From x
        // 0 to 100 this gives 0, 25, 50, 75, 100, 100.
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int k = Math.min(i, 4);
            // Event times 20 ms apart, matching the real pause below.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x1 + (x2 - x1) * k / 4f, y1 + (y2 - y1) * k / 4f, 0));
            LockSupport.parkNanos(20_000_000); // the board reads the wall clock between moves
        }
    }

    /** The user allows what the screen last asked for in the system's permission dialog. */
    public void allowAsked(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and 0 is PERMISSION_GRANTED, so every asked permission is
        // reported allowed.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
    }

    /** Pens switched on near the device, as its Bluetooth scanner hears them advertise. */
    private final List<ScanResult> pens = new ArrayList<>();

    /** The system asks whether Bluetooth may be turned on: the user allows, the asking screen gets RESULT_OK. */
    private void askedForBluetooth(Intent intent) {
        if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
            // Enabled before advertise(), which finds no scanner while Bluetooth is off.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            advertise();
            // The asking screen is taken to be the one on top of the stack.
            shadowOf(stack.get(stack.size() - 1).get()).receiveResult(intent, Activity.RESULT_OK, null);
        }
    }

    /** A pen switched on near the device: it advertises its service (the pens' UART service) and its name. */
    public void penOn(String address, String name) {
        BluetoothDevice pen = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(pen).setName(name);
        UUID service = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
        ByteBuffer ad = ByteBuffer.allocate(20 + name.length()).order(ByteOrder.LITTLE_ENDIAN);
        // BLE advertising data: length 17, type 0x07 (complete 128-bit service UUIDs) and the UUID
        // in 16 little-endian bytes, low half first. Then length, type 0x09 (complete local name)
        // and the name. Size is 2 + 16 + 2 + name length.
        ad.put((byte) 17).put((byte) 0x07).putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        ad.put((byte) (name.length() + 1)).put((byte) 0x09).put(name.getBytes());
        // The RSSI reported for every pen is −60.
        pens.add(new ScanResult(pen, ScanRecord.parseFromBytes(ad.array()), -60, System.nanoTime()));
        advertise();
    }

    /** While Bluetooth is on, each pen's advertisement reaches the running scans, and later scans find it. */
    private void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // With Bluetooth off there is no scanner and nothing is heard.
        for (ScanResult pen : scanner == null ? new ArrayList<ScanResult>() : pens) {
            // Added to the scanner for scans started later, and sent to each scan already running.
            shadowOf(scanner).addScanResult(pen);
            for (ScanCallback scan : shadowOf(scanner).getScanCallbacks()) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, pen);
            }
        }
    }

    /**
     * The connected pen writes on page 0 through these points (x, y in its units, 0.01 mm): it
     * hovers to the first, is pressed along them, hovers and leaves; the device reports each
     * position as it reads it, some 30 ms apart.
     */
    public void penWrite(int... xy) throws InterruptedException {
        PenService.ServiceHandle pen = new PenService.ServiceHandle();
        int n = xy.length;
        // Hover with pressure 0. Points while pressed are 0x11 with pressure 500, and leaving is
        // 0x00.
        pen.onPenPosition(0, xy[0], xy[1], 0, (byte) 0x10);
        // The points come in x,y pairs, so xy needs an even length of at least 2.
        for (int i = 0; i < n; i += 2) {
            // idle(60) sleeps 30 ms and runs the looper 60 ms: the positions come some 30 ms apart
            // in real time.
            idle(60);
            pen.onPenPosition(0, xy[i], xy[i + 1], 500, (byte) 0x11);
        }
        idle(60);
        pen.onPenPosition(0, xy[n - 2], xy[n - 1], 0, (byte) 0x10);
        idle(60);
        pen.onPenPosition(0, xy[n - 2], xy[n - 1], 0, (byte) 0x00);
        idle(60);
    }

    public File screenshot(Activity activity, File dir, String name) throws Exception {
        return screenshot(activity.getWindow().getDecorView(), dir, name);
    }

    public File screenshot(View root, File dir, String name) throws Exception {
        // At least 1 × 1, since a bitmap cannot be made with a zero side before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        write(bitmap, Uri.fromFile(file));
        return file;
    }
}
