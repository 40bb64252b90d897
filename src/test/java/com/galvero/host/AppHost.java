package com.galvero.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvero.standins.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The Android host's part, on Robolectric: starts the manifest's launcher activity as Android
 * would, follows each activity the app starts (and delivers results back), runs each service the
 * app starts (an IntentService on a worker thread while the main looper keeps running), and saves
 * each screen it reaches as a PNG under target/screens/, printing the screen's visible texts.
 * It also stands in for what the device and the outside world give the app: the MediaStore
 * image provider, and the app's own host (GalveroConstants.URL_ENDPOINT, pointed at loopback by
 * the jdk.net.hosts.file setting of the test run), which the reachability check connects to.
 */
public class AppHost {

    private static ServerSocket sEndpoint;
    private static boolean sWarned;

    public final Application app;
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int mShots;
    public boolean screens = true;

    public AppHost() {
        app = RuntimeEnvironment.getApplication();
        openEndpoint();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // This host has no advertising-id service: a bind fails at once (the Facebook SDK asks for it).
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        SignInService.register(app);
        camera(Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        camera(Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    /** The device's cameras (id = facing), whose pictures ShadowDeviceCamera takes. */
    private static void camera(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(facing, info);
    }

    /** Android grants these after the user says yes to the system dialog. */
    public AppHost grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        return this;
    }

    public AppHost grantAll() {
        return grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS);
    }

    /** The device's network: Wi-Fi (true) or mobile data (false). */
    public AppHost wifi(boolean on) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                on ? android.net.ConnectivityManager.TYPE_WIFI : android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
        return this;
    }

    /** Launches the app as the launcher would, and follows it until it settles. */
    public Activity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, "com.galvero.activities.SplashActivity"));
    }

    public Activity start(Intent intent) {
        launch(intent, -1);
        return settle();
    }

    /** The activity on top. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> cls) {
        Activity a = top();
        if (!cls.isInstance(a)) throw new AssertionError("on top: " + a + ", expected " + cls.getSimpleName());
        return (T) a;
    }

    /**
     * Runs the main looper, the services and the activities the app starts until nothing more
     * happens for a while (background threads included), and saves the screen if it changed.
     */
    public Activity settle() {
        openEndpoint(); // another test run on this machine may have held the port until now
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 60000;
        Activity shown = top();
        while (System.currentTimeMillis() < end) {
            boolean busy = step();
            if (busy) quietSince = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quietSince > 250) break;
            else sleep(10);
        }
        if (top() != shown && screens) shot();
        return top();
    }

    /** One round: main looper, then one started activity or finished one, then services. */
    private boolean step() {
        boolean busy = false;
        shadowOf(Looper.getMainLooper()).idle();
        // Each start is recorded twice by Robolectric: as a plain intent and with its request code.
        Intent plain = shadowOf(app).getNextStartedActivity();
        // Both records are global; a screen that started one and finished is read through.
        Activity any = top() != null ? top() : mLastGone;
        ShadowActivity.IntentForResult next = any == null ? null : shadowOf(any).getNextStartedActivityForResult();
        if (next != null || plain != null) {
            if (screens && top() != null) shot();
            launch(next != null ? next.intent : plain, next != null ? next.requestCode : -1);
            busy = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (c.get().isFinishing()) {
                finish(i);
                busy = true;
            }
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null && (service.getComponent() == null
                || !service.getComponent().getClassName().startsWith("com.galvero."))) {
            System.out.println("[host] not an app service, recorded only: " + service);
        } else if (service != null && stoppedBeforeItRan(service)) {
            System.out.println("[host] stopped before it ran: " + service);
        } else if (service != null) {
            runService(service);
            busy = true;
        }
        while (shadowOf(app).getNextStoppedService() != null) ; // later stops are for later starts
        shadowOf(Looper.getMainLooper()).idle();
        return busy || !shadowOf(Looper.getMainLooper()).isIdle() || appTaskRunning();
    }

    /** A service the app stopped before its worker took the intent: Android drops the intent with the service. */
    private boolean stoppedBeforeItRan(Intent service) {
        for (Intent s; (s = shadowOf(app).getNextStoppedService()) != null; ) {
            if (service.getComponent().equals(s.getComponent())) return true;
        }
        return false;
    }

    /** The app's own AsyncTask work still running: its result comes back through the main looper. */
    private static boolean appTaskRunning() {
        boolean running = !((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getQueue().isEmpty();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (!t.getKey().getName().startsWith("AsyncTask")) continue;
            boolean waiting = false, library = false;
            for (StackTraceElement f : t.getValue()) {
                if (f.getClassName().startsWith("com.galvero.")) running = true;
                if (f.getMethodName().equals("getTask")) waiting = true;
                if (f.getClassName().startsWith("com.") && !f.getClassName().startsWith("com.galvero.")) library = true;
                // A bind to the advertising-id service made before the constructor declared it
                // unbindable (the app's start runs first) is never answered: the Facebook SDK's wait
                // is cut short, as after a failed bind, so it does not hold a pool thread for good.
                if (f.getClassName().startsWith("com.facebook.") && f.getMethodName().equals("getBinder")) t.getKey().interrupt();
            }
            // a worker handed a task that it has not begun to run yet (the pool's queue holds none)
            if (!waiting && !library) running = true;
        }
        return running;
    }

    private final List<Integer> mRequestCodes = new ArrayList<>();
    /** Screens of other apps the app asked for (a store page, a browser, a system dialog). */
    public final List<Intent> outside = new ArrayList<>();

    /** What the screen of a service outside the app (a sign-in) returns for the request it got. */
    public interface Answer {
        android.app.Instrumentation.ActivityResult answer(Intent request);
    }

    private final java.util.Map<String, Answer> mAnswers = new java.util.HashMap<>();

    /**
     * From now on the screen of that class is answered in place by the given answer; or, given a
     * web host, its pages opened in the browser, whose answer's data is the link the page opens
     * back into the app (a sign-in redirect).
     */
    public AppHost answer(String activityClass, Answer answer) {
        mAnswers.put(activityClass, answer);
        return this;
    }
    private Activity mLastGone;

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, int requestCode) {
        try {
            ComponentName cn = intent.getComponent();
            Answer page = cn == null && intent.getData() != null ? mAnswers.get(intent.getData().getHost()) : null;
            if (page != null) {
                redirect(page.answer(intent).getResultData());
                return;
            }
            if (cn == null) {
                System.out.println("[host] not an app screen, recorded only: " + intent);
                outside.add(intent);
                return;
            }
            Answer answer = mAnswers.get(cn.getClassName());
            if (answer != null && requestCode >= 0) {
                // A sign-in service's screen: its answer goes back to the screen that asked.
                android.app.Instrumentation.ActivityResult r = answer.answer(intent);
                System.out.println("[host] " + cn.getShortClassName() + " answered " + r.getResultCode());
                stack.get(stack.size() - 1).pause();
                shadowOf(top()).receiveResult(intent, r.getResultCode(), r.getResultData());
                stack.get(stack.size() - 1).resume();
                return;
            }
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
            Activity below = top();
            boolean clear = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
            if (below != null) stack.get(stack.size() - 1).pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            c.setup();
            if (below != null) stack.get(stack.size() - 1).stop();
            if (clear) {
                for (ActivityController<? extends Activity> old : stack) old.destroy();
                stack.clear();
                mRequestCodes.clear();
            }
            stack.add(c);
            mRequestCodes.add(requestCode);
            System.out.println("[host] started " + cls.getSimpleName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A link into the app: Android hands it to the screen whose filter takes it (a singleTask one as a new intent). */
    private void redirect(Intent link) {
        System.out.println("[host] the browser opens " + link);
        android.content.pm.ResolveInfo to = app.getPackageManager().resolveActivity(link, 0);
        if (to == null) throw new AssertionError("no screen of the app takes " + link);
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getClass().getName().equals(to.activityInfo.name)) {
                c.newIntent(link);
                return;
            }
        }
        launch(new Intent(link).setClassName(app, to.activityInfo.name), -1);
    }

    private void finish(int i) {
        ActivityController<? extends Activity> c = stack.remove(i);
        int requestCode = mRequestCodes.remove(i);
        Activity gone = c.get();
        mLastGone = gone;
        boolean wasTop = i == stack.size();
        c.pause();
        if (wasTop && !stack.isEmpty()) {
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if (requestCode >= 0) {
                shadowOf(below.get()).receiveResult(gone.getIntent(), shadowOf(gone).getResultCode(), shadowOf(gone).getResultIntent());
            }
            below.restart().resume();
        }
        c.stop().destroy();
        System.out.println("[host] finished " + gone.getClass().getSimpleName());
    }

    /** Presses the system back button on the top screen. */
    public Activity back() {
        // As the window delivers it: to the focused view's key listeners first, then to the activity.
        top().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        return settle();
    }

    /** An IntentService runs its intent on a worker thread, as on a device; the main looper keeps running. */
    public void runService(Intent intent) {
        try {
            final Class<?> cls = Class.forName(intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            final IntentService service = (IntentService) Robolectric.buildService((Class) cls, intent).create().get();
            setRunning(cls.getName(), true);
            System.out.println("[host] service " + cls.getSimpleName());
            try {
                handleOnWorker(service, intent);
            } finally {
                setRunning(cls.getName(), false);
                service.onDestroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Intent parcelled(Intent intent) {
        android.os.Parcel p = android.os.Parcel.obtain();
        try {
            intent.writeToParcel(p, 0);
            p.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(p);
        } finally {
            p.recycle();
        }
    }

    private final List<ActivityManager.RunningServiceInfo> mRunning = new ArrayList<>();

    private void setRunning(String cls, boolean running) {
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, cls);
            mRunning.add(info);
        } else {
            for (int i = mRunning.size() - 1; i >= 0; i--) {
                if (mRunning.get(i).service.getClassName().equals(cls)) mRunning.remove(i);
            }
        }
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(new ArrayList<>(mRunning));
    }

    /** The dialog on screen, if any. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Saves the top screen (and a dialog over it) as PNG files and prints their visible texts. */
    public void shot() {
        Activity a = top();
        if (a == null) return;
        String name = String.format("%02d-%s", ++mShots, a.getClass().getSimpleName());
        save(a.getWindow().getDecorView(), name);
        Dialog d = dialog();
        if (d != null) save(d.getWindow().getDecorView(), name + "-dialog");
    }

    private void save(View root, String name) {
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        System.out.println("[screen " + name + "] " + texts);
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
        try {
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            File dir = new File("target/screens");
            dir.mkdirs();
            try (FileOutputStream o = new FileOutputStream(new File(dir, name + ".png"))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
        } catch (Exception e) {
            System.out.println("[host] no picture of " + name + ": " + e);
        }
    }

    /** The texts a person sees on the top screen and its dialog. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (top() != null) texts(top().getWindow().getDecorView(), texts);
        Dialog d = dialog();
        if (d != null) texts(d.getWindow().getDecorView(), texts);
        return texts;
    }

    public static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
            CharSequence e = ((TextView) v).getError();
            if (e != null) out.add(e.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
        }
    }

    /** Finds a view on the top screen (or its dialog) by id and clicks it, then settles. */
    public Activity click(int id) {
        View v = view(id);
        if (v == null) throw new AssertionError("no view " + app.getResources().getResourceEntryName(id) + " on " + top());
        v.performClick();
        return settle();
    }

    public View view(int id) {
        Dialog d = dialog();
        View v = d != null ? d.findViewById(id) : null;
        return v != null ? v : top().findViewById(id);
    }

    /**
     * Stand-in for the app's own host: a listener on port 80 of the address URL_ENDPOINT names.
     * The port is shared with other test runs on this machine, so none loses it when another ends.
     */
    private static synchronized void openEndpoint() {
        if (sEndpoint != null) return;
        try {
            ServerSocket socket = new ServerSocket();
            socket.setOption(java.net.StandardSocketOptions.SO_REUSEPORT, true);
            socket.bind(new java.net.InetSocketAddress(InetAddress.getByName(com.galvero.data.GalveroConstants.URL_ENDPOINT), 80), 50);
            sEndpoint = socket;
            final ServerSocket s = sEndpoint;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try (Socket c = s.accept()) {
                            // the app only checks that it can connect
                        } catch (Exception e) {
                            return;
                        }
                    }
                }
            }, "app-host");
            t.setDaemon(true);
            t.start();
        } catch (Exception e) {
            if (!sWarned) System.out.println("[host] the app's host stand-in is not listening (yet): " + e);
            sWarned = true;
        }
    }

    /** An account the sign-in service already holds (made through its own API), signed in or not. */
    public com.google.firebase.auth.FirebaseUser account(String name, String email, String password, boolean signedIn) {
        com.google.firebase.auth.FirebaseAuth auth = com.google.firebase.auth.FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, password);
        com.google.firebase.auth.FirebaseUser user = auth.getCurrentUser();
        user.updateProfile(new com.google.firebase.auth.UserProfileChangeRequest.Builder().setDisplayName(name).build());
        if (!signedIn) auth.signOut();
        shadowOf(Looper.getMainLooper()).idle();
        return user;
    }

    /** Puts a small JPEG into the gallery folder of the emulated storage, modified at the given time. */
    public File photo(String album, String name, long modified) {
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/" + album);
        dir.mkdirs();
        File f = new File(dir, name + ".jpg");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(((album + "/" + name).hashCode() * 0x9E3779B1) & 0xffffff));   // spread: near colours encode alike
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        try {
            javax.imageio.ImageIO.write(img, "jpg", f);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        f.setLastModified(modified);
        return f;
    }

    private ShadowActivity.PermissionsRequest mAnswered;

    /**
     * The system's permission dialog, shown over the screen (which pauses meanwhile): the person
     * answers the app's last request (a grant is kept), and the answer comes back as Android's own
     * result of that dialog, then the screen resumes.
     */
    public Activity answerPermissions(boolean granted) {
        ShadowActivity.PermissionsRequest r = shadowOf(top()).getLastRequestedPermission();
        if (r == null || r == mAnswered) throw new AssertionError("no permission request on " + top());
        mAnswered = r;
        int[] results = new int[r.requestedPermissions.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (granted) grant(r.requestedPermissions);
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", r.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        c.pause();
        try {
            Method m = Activity.class.getDeclaredMethod("dispatchActivityResult", String.class, int.class, int.class, Intent.class, String.class);
            m.setAccessible(true);
            m.invoke(top(), "@android:requestPermissions:", r.requestCode, Activity.RESULT_OK, answer, "permissions");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        c.resume();
        return settle();
    }

    /** The user goes to the launcher, leaving the app's screen stopped in the background. */
    public void leave() {
        stack.get(stack.size() - 1).pause().stop();
        settle();
    }

    /** The user comes back to the app left with leave(). */
    public Activity comeBack() {
        stack.get(stack.size() - 1).restart().resume();
        return settle();
    }

    /** Time passes on the device (the main looper's clock), e.g. between a person's taps. */
    public Activity later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        return settle();
    }

    /** A finger taps the middle of the view: touch down and up, as the window delivers them. */
    public Activity tap(View v) {
        float[] at = centre(v);
        long t = android.os.SystemClock.uptimeMillis();
        touch(t, t, android.view.MotionEvent.ACTION_DOWN, at[0], at[1]);
        touch(t, t + 50, android.view.MotionEvent.ACTION_UP, at[0], at[1]);
        return settle();
    }

    /**
     * A finger drags the middle of the view by (dx, dy). Touch events go to the window until the app
     * starts a drag (View.startDrag); the window then cancels the touch and, as Android does, sends
     * the drag events (started, locations, drop, ended) to the window's views, then time passes.
     */
    public Activity drag(View v, float dx, float dy) {
        float[] at = centre(v);
        View root = startDrag(at, dx, dy);
        if (root == null) { // no drag started: the finger lifted where it was
            return later(1000);
        }
        for (int i = 1; i <= 4; i++) {
            sendDrag(root, android.view.DragEvent.ACTION_DRAG_LOCATION, at[0] + dx * i / 4, at[1] + dy * i / 4);
        }
        sendDrag(root, android.view.DragEvent.ACTION_DROP, at[0] + dx, at[1] + dy);
        sendDrag(root, android.view.DragEvent.ACTION_DRAG_ENDED, at[0] + dx, at[1] + dy);
        return later(1000);
    }

    /**
     * As drag, but after its moves by (dx, dy) the finger goes on off the screen, so the view that
     * takes the drag gets an exit event, then comes back by (bx, by) and lifts there, or lifts
     * outside when both are 0.
     */
    public Activity dragOut(View v, float dx, float dy, float bx, float by) {
        float[] at = centre(v);
        View root = startDrag(at, dx, dy);
        for (int i = 1; i <= 4; i++) {
            sendDrag(root, android.view.DragEvent.ACTION_DRAG_LOCATION, at[0] + dx * i / 4, at[1] + dy * i / 4);
        }
        sendDrag(root, android.view.DragEvent.ACTION_DRAG_LOCATION, at[0] + dx * 10, at[1] + dy * 10);
        if (bx != 0 || by != 0) {
            sendDrag(root, android.view.DragEvent.ACTION_DRAG_LOCATION, at[0] + dx + bx, at[1] + dy + by);
            sendDrag(root, android.view.DragEvent.ACTION_DROP, at[0] + dx + bx, at[1] + dy + by);
        }
        sendDrag(root, android.view.DragEvent.ACTION_DRAG_ENDED, at[0] + dx + bx, at[1] + dy + by);
        return later(1000);
    }

    /**
     * Touches down at the point and moves towards (dx, dy). Once the app starts a drag, the window
     * cancels the touch, sends the drag's start and gives back the view that takes its events; with
     * no drag the finger lifts and this gives null.
     */
    private View startDrag(float[] at, float dx, float dy) {
        long t = android.os.SystemClock.uptimeMillis();
        int asked = dragsAsked();
        touch(t, t, android.view.MotionEvent.ACTION_DOWN, at[0], at[1]);
        float step = Math.min(1, 20 / (float) Math.hypot(dx, dy)); // the first move: 20 px on the way
        touch(t, t + 20, android.view.MotionEvent.ACTION_MOVE, at[0] + dx * step, at[1] + dy * step);
        if (dragsAsked() == asked) {
            touch(t, t + 40, android.view.MotionEvent.ACTION_UP, at[0] + dx * step, at[1] + dy * step);
            return null;
        }
        touch(t, t + 40, android.view.MotionEvent.ACTION_CANCEL, at[0] + dx * step, at[1] + dy * step);
        View root = top().getWindow().getDecorView();
        sendDrag(root, android.view.DragEvent.ACTION_DRAG_STARTED, at[0], at[1]);
        return root;
    }

    /** View.startDragAndDrop calls so far (the host's window has no drag surface, so each logs a warning). */
    private static int dragsAsked() {
        int n = 0;
        for (org.robolectric.shadows.ShadowLog.LogItem l : org.robolectric.shadows.ShadowLog.getLogsForTag("View")) {
            if (l.msg.startsWith("startDragAndDrop")) n++;
        }
        return n;
    }

    /** Each event object goes back to the pool once sent, as the window does. */
    private static void sendDrag(View root, int action, float x, float y) {
        android.view.DragEvent event = org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                .setClipDescription(new android.content.ClipDescription("", new String[]{"text/plain"})).build();
        root.dispatchDragEvent(event);
        event.recycle();
    }

    private void touch(long down, long t, int action, float x, float y) {
        top().getWindow().getDecorView().dispatchTouchEvent(android.view.MotionEvent.obtain(down, t, action, x, y, 0));
    }

    private static float[] centre(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new float[]{at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f};
    }

    /** The person picks an item of the shown toolbar's menu (icon or overflow), or its up arrow (android.R.id.home). */
    public Activity menu(int id) {
        android.support.v7.widget.Toolbar bar = toolbar(top().getWindow().getDecorView(), id);
        if (bar == null) throw new AssertionError("no toolbar item " + id + " on " + top());
        if (id == android.R.id.home) {
            for (int i = 0; i < bar.getChildCount(); i++) {
                View c = bar.getChildAt(i);
                if (c instanceof android.widget.ImageButton && ((android.widget.ImageButton) c).getDrawable() == bar.getNavigationIcon()) c.performClick();
            }
        } else {
            bar.getMenu().performIdentifierAction(id, 0);
        }
        return settle();
    }

    private static android.support.v7.widget.Toolbar toolbar(View v, int id) {
        if (!v.isShown()) return null;
        if (v instanceof android.support.v7.widget.Toolbar) {
            android.support.v7.widget.Toolbar t = (android.support.v7.widget.Toolbar) v;
            if (id == android.R.id.home ? t.getNavigationIcon() != null : t.getMenu().findItem(id) != null) return t;
        }
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                android.support.v7.widget.Toolbar t = toolbar(((ViewGroup) v).getChildAt(i), id);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The shown view with this text (screen, then dialog). */
    public View text(String text) {
        Dialog d = dialog();
        View v = d == null ? null : withText(d.getWindow().getDecorView(), text);
        if (v == null) v = withText(top().getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no \"" + text + "\" on " + top() + ": " + texts());
        return v;
    }

    private static View withText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = withText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Taps the shown text (the nearest clickable view holding it), then settles. */
    public Activity clickText(String text) {
        View v = text(text);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        return settle();
    }

    /** Drops the stand-ins' state, so the next test starts with a new process's worth of it. */
    public static void reset() {
        // the app's own process-wide state
        com.galvero.GalveRo.setmPhotos(null);
        com.galvero.fragments.CameraFragment.mCamera = null;
        com.galvero.fragments.CameraFragment.isCameraOpened = false;
        com.galvero.fragments.CameraFragment.isCameraOpening = false;
        com.galvero.fragments.CameraFragment.isCameraClosed = false;
        com.galvero.fragments.CameraFragment.isCameraClosing = false;
        setStatic(com.google.firebase.auth.FirebaseAuth.class, "sInstance", null);
        setStatic(com.google.firebase.database.FirebaseDatabase.class, "sInstance", null);
        setStatic(com.google.firebase.remoteconfig.FirebaseRemoteConfig.class, "sInstance", null);
        setStatic(com.google.firebase.storage.FirebaseStorage.class, "sInstance", null);
        // The process-wide state a new process starts without: event bus subscribers, the app's
        // dialog manager, the Facebook session.
        setStatic(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
        setStatic(com.galvero.GalveRo.class, "mDialogManager", null);
        com.facebook.login.LoginManager.getInstance().logOut();
        ShadowDeviceGeocoder.reset();
    }

    /** Sets a static field, for the stand-ins' state (reset between tests) and the device's answers. */
    public static void setStatic(Class<?> cls, String field, Object value) {
        try {
            Field f = cls.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Hands an intent to a service built before, as Android hands each queued request to the one
     * running instance: onHandleIntent on a worker thread while the main looper keeps running. The
     * service is left running for the next request.
     */
    public void handle(IntentService service, Intent intent) {
        handleOnWorker(service, intent);
        settle();
    }

    /** onHandleIntent on a worker thread (the intent reaches the service through the system). */
    private static void handleOnWorker(final IntentService service, Intent intent) {
        try {
            final Intent in = parcelled(intent);
            final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            final Throwable[] failure = new Throwable[1];
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        handle.invoke(service, in);
                    } catch (Throwable t) {
                        failure[0] = t;
                    }
                }
            }, service.getClass().getSimpleName());
            worker.start();
            long end = System.currentTimeMillis() + 60000;
            while (worker.isAlive() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                sleep(5);
            }
            if (failure[0] != null) {
                throw new AssertionError("service " + service.getClass().getSimpleName() + " failed", failure[0]);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
