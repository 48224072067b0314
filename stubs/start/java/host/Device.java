// Stand-in for the device and Android's activity manager: the app's host here is Robolectric.
// It launches the app as Android would, starts the activities the app asks for, hands results
// back, finishes what the app finishes, and lets a caller see and touch the screen.
package host;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.utils.AppData;
import com.velvedor.Park.CRP.ParkCCApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

public class Device {

    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        final Activity caller;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Activity caller) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.caller = caller;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final List<Intent> outside = new ArrayList<>();

    /** Points the app at the replacement server the way its hidden server switch does, then launches it. */
    public Device launch(String serverHostPort) {
        server = serverHostPort;
        keepRuntimeHandler();
        AppData.setInt("SERVER_MODE", 3);
        AppData.setString("VIRTUAL_BOX_URL", serverHostPort);
        return launch(new Intent(RuntimeEnvironment.getApplication(), ParkCCApp.class));
    }

    /**
     * Android's runtime always has a last uncaught-exception handler (it ends the app); this JVM has none, so
     * the crash reporter, which hands every crash on to the handler it found, would fail on its own report.
     */
    private static void keepRuntimeHandler() {
        Thread.UncaughtExceptionHandler reporter = Thread.getDefaultUncaughtExceptionHandler();
        if (reporter == null) return;
        try {
            java.lang.reflect.Field next = reporter.getClass().getDeclaredField("mDfltExceptionHandler");
            next.setAccessible(true);
            if (next.get(reporter) == null) next.set(reporter, (Thread.UncaughtExceptionHandler) (thread, e) -> System.err.println("the app crashed: " + e));
        } catch (ReflectiveOperationException ignored) {
            // another reporter: nothing to mend
        }
    }

    public Device launch(Intent intent) {
        start(intent, -1, null);
        settle();
        return this;
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Intents for other apps (browser, dialer, settings, e-mail) that the app started. */
    public List<Intent> outsideIntents() {
        return outside;
    }

    /** Runs the main looper until the app's background requests have answered and nothing is left to do. */
    public Device settle() {
        long quietSince = System.currentTimeMillis();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = handleStarts() | handleFinishes() | answerPermissionRequest() | runWorkerServices() | loadWebPages();
            if (changed || requestsRunning() || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 300) {
                break;
            }
            sleep(10);
        }
        return this;
    }

    /** Runs the app's clock forward, firing what is due (the alarms too, as the phone's alarm service would), then settles. */
    public Device waitFor(long millis) {
        long end = SystemClock.elapsedRealtime() + millis;
        ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = nextAlarm(end)) != null) {
            advance(Math.max(0, dueAt(alarm) - SystemClock.elapsedRealtime()));
            // the alarm's PendingIntent goes out: a broadcast, an activity or a service
            alarms().fireAlarm(alarm);
            settle();
        }
        advance(Math.max(0, end - SystemClock.elapsedRealtime()));
        return settle();
    }

    /** The replacement server (host:port) that the app was pointed at, or null. */
    private String server;
    /** How far the device has moved the server's clock, which stands for the phone's wall clock, past the host's. */
    private long clockMoved;

    /** Moves the looper's clock and the replacement server's by the same time (the server's `clock` path). */
    private void advance(long millis) {
        if (server != null && millis > 0) {
            try {
                java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://" + server + "/api/clock").openConnection();
                connection.setDoOutput(true);
                connection.getOutputStream().write(("advance=" + millis).getBytes(java.nio.charset.StandardCharsets.UTF_8));
                connection.getInputStream().close();
                clockMoved += millis;
            } catch (java.io.IOException e) {
                System.err.println("the server's clock did not move: " + e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** The first alarm due by the given time of the looper's clock, or null. */
    private ShadowAlarmManager.ScheduledAlarm nextAlarm(long end) {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        wallClockAlarmsDue.keySet().retainAll(scheduled);
        ShadowAlarmManager.ScheduledAlarm next = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            if (isWallClock(alarm) && !wallClockAlarmsDue.containsKey(alarm) && alarm.triggerAtTime <= System.currentTimeMillis() + clockMoved) {
                // past by the phone's clock: the app's own check read the host's clock, which the device does not move
                ((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
                continue;
            }
            if (dueAt(alarm) <= end && (next == null || dueAt(alarm) < dueAt(next))) next = alarm;
        }
        return next;
    }

    /**
     * When wall-clock (RTC) alarms fall due by the looper's clock: the time left is taken by the phone's clock (the
     * server's, which `wait` moves with the looper's) when the device first sees the alarm.
     */
    private final java.util.Map<ShadowAlarmManager.ScheduledAlarm, Long> wallClockAlarmsDue = new java.util.IdentityHashMap<>();

    private long dueAt(ShadowAlarmManager.ScheduledAlarm alarm) {
        if (!isWallClock(alarm)) return alarm.triggerAtTime;
        return wallClockAlarmsDue.computeIfAbsent(alarm, a -> SystemClock.elapsedRealtime() + a.triggerAtTime - System.currentTimeMillis() - clockMoved);
    }

    private static boolean isWallClock(ShadowAlarmManager.ScheduledAlarm alarm) {
        return alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
    }

    /** The user allows what the app asks for in the system's permission dialog. */
    private boolean answerPermissionRequest() {
        Activity activity = current();
        if (activity == null) return false;
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || answeredPermissionRequests.contains(request)) return false;
        answeredPermissionRequests.add(request);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    private final List<Object> answeredPermissionRequests = new ArrayList<>();

    private int servicesSeen = 0;

    /** Runs each service of the app that the app started, as the system would: a worker service (IntentService) to its end. */
    private boolean runWorkerServices() {
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        if (servicesSeen >= started.size()) return false;
        while (servicesSeen < started.size()) {
            Intent intent = started.get(servicesSeen++);
            try {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                if (android.app.IntentService.class.isAssignableFrom(service)) {
                    Robolectric.buildIntentService(service.asSubclass(android.app.IntentService.class), intent).create().handleIntent().destroy();
                } else if (android.app.Service.class.isAssignableFrom(service)) {
                    Robolectric.buildService(service.asSubclass(android.app.Service.class), intent).create().startCommand(0, servicesSeen);
                }
            } catch (ClassNotFoundException | RuntimeException e) {
                System.err.println("while running service " + intent + ": " + e);
            }
        }
        return true;
    }

    private static boolean requestsRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread == Thread.currentThread() || !thread.isAlive()) continue;
            StackTraceElement[] stack = thread.getStackTrace();
            // a request thread that is started but not yet scheduled shows no frames
            // (the app's request threads are unnamed: "Thread-N"; native render threads also show none)
            if (stack.length == 0 && thread.getName().startsWith("Thread-")) return true;
            for (StackTraceElement element : stack) {
                String name = element.getClassName();
                if (name.startsWith("com.veldavik.") || name.startsWith("com.velvedor.") || name.startsWith("com.passport.") || name.startsWith("com.e.a.")) {
                    if (!isPolling(thread)) return true;
                    break;
                }
            }
        }
        return false;
    }

    private static boolean isPolling(Thread thread) {
        // the chat subscriber long-polls on purpose; a thread sleeping in the app's own code is a timer
        StackTraceElement[] stack = thread.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            if (stack[i].getClassName().startsWith("com.e.a.")) return true;
            if (stack[i].getMethodName().equals("sleep") && stack[i].getClassName().equals("java.lang.Thread")
                    && i + 1 < stack.length && stack[i + 1].getClassName().startsWith("com.veldavik.")) return true;
            // a worker waiting on its own monitor (the ticket's QR code between ticks) is idle
            if (stack[i].getMethodName().equals("wait") && stack[i].getClassName().equals("java.lang.Object")
                    && i + 1 < stack.length && stack[i + 1].getClassName().startsWith("com.veldavik.")) return true;
        }
        // so is a thread of the app's own that waits in its message loop for the next message
        for (int i = 0; i + 1 < stack.length && !stack[i].getClassName().startsWith("com.veldavik."); i++) {
            if (stack[i].getClassName().equals("android.os.Looper") && stack[i].getMethodName().equals("loop")
                    && stack[i + 1].getClassName().startsWith("com.veldavik.")) return true;
        }
        return false;
    }

    /** Activities that are the device's part (camera scans): a run answers them with {@link #answer}. */
    private static final List<String> DEVICE_PARTS = java.util.Arrays.asList(
            "io.card.payment.CardIOActivity", "com.journeyapps.barcodescanner.CaptureActivity");

    private final List<Entry> waitingForDevice = new ArrayList<>();

    private boolean handleStarts() {
        boolean changed = false;
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        while ((started = nextStarted()) != null) {
            changed = true;
            Intent intent = started.intent;
            Activity caller = current();
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) continue;
            if (intent.getComponent() == null) {
                outside.add(intent);
                continue;
            }
            if (DEVICE_PARTS.contains(intent.getComponent().getClassName())) {
                waitingForDevice.add(new Entry(null, intent, started.requestCode, caller));
                continue;
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!stack.isEmpty()) destroy(stack.remove(stack.size() - 1));
                caller = null;
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && clearTop(intent)) continue;
            start(intent, started.requestCode, caller);
        }
        return changed;
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP as a phone does it: with an activity of the intent's class in the stack, it and every
     * screen above it close, and the new one starts; with FLAG_ACTIVITY_SINGLE_TOP too, that activity stays and takes
     * the intent (onNewIntent). True when the kept activity took it.
     */
    private boolean clearTop(Intent intent) {
        int found = -1;
        for (int i = 0; i < stack.size(); i++) {
            Activity activity = stack.get(i).controller.get();
            if (activity.getClass().getName().equals(intent.getComponent().getClassName()) && !activity.isFinishing()) found = i;
        }
        if (found < 0) return false;
        boolean keep = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        while (stack.size() > found + (keep ? 1 : 0)) {
            Entry entry = stack.remove(stack.size() - 1);
            entry.controller.get().finish();
            destroy(entry);
        }
        if (!keep) return false;
        ActivityController<? extends Activity> kept = stack.get(found).controller;
        if (isStopped(kept.get())) kept.restart();
        kept.newIntent(intent);
        if (!kept.get().isResumed()) kept.resume();
        return true;
    }

    private org.robolectric.shadows.ShadowActivity.IntentForResult nextStarted() {
        // every start goes to one list, read through the application also when no screen is left
        // (starts are logged twice; reading the other log would start them all again)
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
    }

    private void start(Intent intent, int requestCode, Activity caller) {
        Class<? extends Activity> activityClass;
        try {
            activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            outside.add(intent);
            return;
        }
        Activity below = current();
        inBackground = false;
        if (below != null && below.isResumed()) {
            stack.get(stack.size() - 1).controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        shadowOf(controller.get()).setIsTaskRoot(stack.isEmpty());
        stack.add(new Entry(controller, intent, requestCode, caller));
        // only the bottom activity of the task is its root
        shadowOf(controller.get()).setIsTaskRoot(stack.size() == 1);
        controller.setup();
        for (Entry entry : stack) {
            if (entry.controller.get() == below) stop(entry.controller);
        }
    }

    private boolean handleFinishes() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            if (!entry.controller.get().isFinishing()) continue;
            changed = true;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (i == 0 && !stack.isEmpty()) shadowOf(stack.get(0).controller.get()).setIsTaskRoot(true);
            destroy(entry);
            if (!stack.isEmpty()) shadowOf(stack.get(0).controller.get()).setIsTaskRoot(true);
            if (entry.caller != null && entry.requestCode >= 0 && stack.stream().anyMatch(e -> e.controller.get() == entry.caller)) {
                org.robolectric.shadows.ShadowActivity shadow = shadowOf(entry.controller.get());
                shadowOf(entry.caller).receiveResult(entry.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                ActivityController<? extends Activity> top = stack.get(stack.size() - 1).controller;
                if (!top.get().isFinishing()) {
                    if (isStopped(top.get())) top.restart();
                    if (!top.get().isResumed()) top.resume();
                }
            }
        }
        return changed;
    }

    /** Closes a screen: it gets only the lifecycle steps it has not had yet (pause, stop), then destroy. */
    private static void destroy(Entry entry) {
        try {
            stop(entry.controller);
            entry.controller.destroy();
        } catch (RuntimeException e) {
            System.err.println("while closing " + entry.controller.get().getClass().getSimpleName() + ": " + e);
        }
    }

    /** Pauses and stops a screen, each step only if it has not had it yet. */
    private static void stop(ActivityController<? extends Activity> controller) {
        if (controller.get().isResumed()) controller.pause();
        if (!isStopped(controller.get())) controller.stop();
    }

    private static boolean isStopped(Activity activity) {
        return org.robolectric.util.ReflectionHelpers.getField(activity, "mStopped");
    }

    /** Hands a result back to the activity that asked the device (camera, scanner) for one. */
    public Device answer(int resultCode, Intent data) {
        if (waitingForDevice.isEmpty()) throw new IllegalStateException("nothing waits for the device");
        Entry request = waitingForDevice.remove(waitingForDevice.size() - 1);
        shadowOf(request.caller).receiveResult(request.intent, resultCode, data);
        return settle();
    }

    /** Signs the device in to Facebook with an account (its name: first name, then last name); a log-in then uses it. */
    public Device facebookAccount(String id, String name, String email) {
        String[] names = name.split("\\s+", 2);
        try {
            com.facebook.FacebookSdk.setDeviceAccount(new org.json.JSONObject().put("id", id).put("name", name)
                    .put("first_name", names[0]).put("last_name", names.length > 1 ? names[1] : "").put("email", email));
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /** The user follows a link or presses a button (by its text) on the page a WebView shows, as on a phone. */
    public Device webTap(String text) {
        android.webkit.WebView web = webView(root());
        if (web == null || webPages.get(web) == null) throw new IllegalStateException("no web page on " + screen());
        webPages.get(web).press(text);
        return settle();
    }

    private final java.util.Map<android.webkit.WebView, WebPage> webPages = new java.util.WeakHashMap<>();
    private final List<String> pageAlerts = new ArrayList<>();

    /** The web engine's part: each WebView of the app loads what the app last asked it to, and its client hears of it. */
    private boolean loadWebPages() {
        List<android.webkit.WebView> views = new ArrayList<>();
        for (Entry entry : new ArrayList<>(stack)) webViews(entry.controller.get().getWindow().getDecorView(), views);
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) webViews(dialog.getWindow().getDecorView(), views);
        boolean changed = false;
        for (android.webkit.WebView web : views) {
            changed |= webPages.computeIfAbsent(web, view -> new WebPage(view, pageAlerts)).loadRequested();
        }
        return changed;
    }

    private static void webViews(View view, List<android.webkit.WebView> found) {
        if (view instanceof android.webkit.WebView) found.add((android.webkit.WebView) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) webViews(((ViewGroup) view).getChildAt(i), found);
        }
    }

    private void webPageTexts(android.webkit.WebView web, StringBuilder out) {
        WebPage page = webPages.get(web);
        if (page == null || !page.shown()) return;
        out.append("  [").append(idName(web)).append(" web page]").append(page.address() == null ? "" : " " + page.address()).append("\n");
        for (String line : page.lines()) out.append("    ").append(line).append("\n");
    }

    private static android.webkit.WebView webView(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof android.webkit.WebView) return (android.webkit.WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                android.webkit.WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private int toastsSeen;

    /** What showed for a moment since the last call, once: the app's toasts and the alerts of its web pages. */
    public List<String> notices() {
        List<String> notices = new ArrayList<>();
        List<android.widget.Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (int i = Math.min(toastsSeen, toasts.size()); i < toasts.size(); i++) {
            Object text = org.robolectric.util.ReflectionHelpers.getField(shadowOf(toasts.get(i)), "text");
            StringBuilder custom = new StringBuilder();
            if (text == null && toasts.get(i).getView() != null) texts(toasts.get(i).getView(), custom);
            notices.add("(toast) " + (text != null ? text : custom.toString().trim()));
        }
        toastsSeen = toasts.size();
        for (String alert : pageAlerts) notices.add("(the page says) " + alert);
        pageAlerts.clear();
        return notices;
    }

    /** The showing popup windows of the screen's activity, oldest first. */
    private List<View> popups() {
        List<View> popups = new ArrayList<>();
        Activity activity = current();
        if (activity == null) return popups;
        android.os.IBinder token = activity.getWindow().getDecorView().getWindowToken();
        for (View window : android.view.WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window.getClass().getName().equals("android.widget.PopupWindow$PopupDecorView") && window.isShown()
                    && ((android.view.WindowManager.LayoutParams) window.getLayoutParams()).token == token) popups.add(window);
        }
        return popups;
    }

    /** The popup in front: the newest one, unless a dialog opened after it. */
    private View popupInFront() {
        List<View> popups = popups();
        if (popups.isEmpty()) return null;
        View popup = popups.get(popups.size() - 1);
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            List<View> windows = android.view.WindowManagerGlobal.getInstance().getWindowViews();
            if (windows.indexOf(dialog.getWindow().getDecorView()) > windows.indexOf(popup)) return null;
        }
        return popup;
    }

    /** The pictures a popup shows (the ride's QR code), by their id and size. */
    private static void pictures(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null) {
            android.graphics.drawable.Drawable picture = ((android.widget.ImageView) view).getDrawable();
            out.append("  [").append(idName(view)).append("] (picture ").append(picture.getIntrinsicWidth()).append("x").append(picture.getIntrinsicHeight()).append(")\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) pictures(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The dialog in front, or null. */
    public Dialog dialog() {
        List<Dialog> dialogs = dialogs();
        return dialogs.isEmpty() ? null : dialogs.get(0);
    }

    /** Every showing dialog of the screen's activity, newest (in front) first. */
    public List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            // a dialog's window goes with its activity's: those of activities behind or gone are not on the screen
            if (!dialog.isShowing() || dialog.getWindow() == null || dialogs.contains(dialog)
                    || (activityOf(dialog) != null && activityOf(dialog) != current())) continue;
            dialogs.add(dialog);
        }
        return dialogs;
    }

    /** A dialog's activity: its owner, else the activity of its context; null when it has neither. */
    private static Activity activityOf(Dialog dialog) {
        if (dialog.getOwnerActivity() != null) return dialog.getOwnerActivity();
        Context context = dialog.getContext();
        while (!(context instanceof Activity) && context instanceof android.content.ContextWrapper) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The screen's windows, the one in front first: the dialogs, then the activity. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        View popup = popupInFront();
        if (popup != null) windows.add(popup);
        for (Dialog dialog : dialogs()) windows.add(dialog.getWindow().getDecorView());
        if (current() != null) windows.add(current().getWindow().getDecorView());
        return windows;
    }

    private View root() {
        List<View> windows = windows();
        return windows.isEmpty() ? null : windows.get(0);
    }

    /** The screen: the activity's name and every visible text, those of the showing dialogs first (newest first). */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = current();
        out.append("[").append(activity == null ? "the app is closed" : activity.getClass().getSimpleName()).append("]\n");
        List<View> popups = popups();
        for (int i = popups.size() - 1; i >= 0; i--) {
            out.append("(popup)\n");
            texts(popups.get(i), out);
            pictures(popups.get(i), out);
        }
        if (!popups.isEmpty()) out.append("(behind the popup)\n");
        List<Dialog> dialogs = dialogs();
        for (int i = 0; i < dialogs.size(); i++) {
            out.append(i == 0 ? "(dialog)\n" : "(dialog behind it)\n");
            texts(dialogs.get(i).getWindow().getDecorView(), out);
        }
        if (!dialogs.isEmpty()) out.append("(behind the dialog)\n");
        if (activity != null) texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    public String texts() {
        StringBuilder out = new StringBuilder();
        View root = root();
        if (root != null) texts(root, out);
        return out.toString();
    }

    private void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof android.webkit.WebView) {
            webPageTexts((android.webkit.WebView) view, out);
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String text = textView.getText() == null ? "" : textView.getText().toString().trim();
            String hint = textView.getHint() == null ? "" : textView.getHint().toString().trim();
            String id = idName(view);
            if (view instanceof EditText) {
                out.append("  [").append(id).append(" field] ").append(text.isEmpty() ? "(" + hint + ")" : text).append("\n");
            } else if (!text.isEmpty()) {
                out.append("  ").append(id.isEmpty() ? "" : "[" + id + "] ").append(text);
                if (view instanceof CompoundButton) out.append(((CompoundButton) view).isChecked() ? " (on)" : " (off)");
                out.append("\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) return "";
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Finds a visible view by its id name, else by its text (or a field's hint): the exact text first, then the
     * text in any case. {@code name#n} names the n-th such view of the window, {@code #n} the n-th field.
     */
    public View find(String name) {
        return find(name, false);
    }

    /** Whether the screen shows a field of that name (id, hint, {@code #n}) now. */
    public boolean showsField(String name) {
        return findNow(name, true) != null;
    }

    private View find(String name, boolean field) {
        // a slow machine may still be answering: look again for a while before giving up
        for (int attempt = 0; attempt < 20; attempt++) {
            View view = findNow(name, field);
            if (view != null) return view;
            sleep(100);
            settle();
        }
        View view = findNow(name, field);
        if (view == null && !dialogs().isEmpty() && findIn(windows(), name, field) != null) {
            throw new IllegalArgumentException("'" + name + "' is behind the dialog: " + screen());
        }
        if (view == null) throw new IllegalArgumentException("no " + (field ? "field" : "view") + " '" + name + "' on " + screen());
        return view;
    }

    private View findNow(String name, boolean field) {
        if (root() == null) throw new IllegalStateException("the app is closed");
        return findIn(touchable(), name, field);
    }

    private View findIn(List<View> windows, String name, boolean field) {
        View view = findNth(windows, name, 1, field);
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(.*)#(\\d+)").matcher(name);
        if (view == null && nth.matches()) view = findNth(windows, nth.group(1), Integer.parseInt(nth.group(2)), field);
        return view;
    }

    /**
     * The windows that take taps and typing, in the order they are searched: while a dialog shows, only the one in
     * front (and a popup over it); else an open side menu before the screen under it.
     */
    private List<View> touchable() {
        List<View> windows = windows();
        List<Dialog> dialogs = dialogs();
        if (!dialogs.isEmpty()) return windows.subList(0, windows.indexOf(dialogs.get(0).getWindow().getDecorView()) + 1);
        View menu = current() == null ? null : openMenu(current().getWindow().getDecorView());
        if (menu != null) windows.add(windows.size() - 1, menu);
        return windows;
    }

    /** The side menu's view while it is open, or null. */
    private static View openMenu(View view) {
        if (view instanceof com.jeremyfeinstein.slidingmenu.lib.SlidingMenu) {
            com.jeremyfeinstein.slidingmenu.lib.SlidingMenu menu = (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu) view;
            // the menu is the front child of the sliding menu while it shows
            return menu.isMenuShowing() ? menu.getChildAt(menu.getChildCount() - 1) : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = openMenu(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The window in front is searched first; in each, a list scrolls to a row below its fold. */
    private View findNth(List<View> windows, String name, int n, boolean field) {
        List<Predicate<View>> ways = new ArrayList<>();
        if (name.isEmpty()) {
            ways.add(view -> true);
        } else {
            ways.add(view -> name.equals(idName(view)));
            ways.add(view -> name.equals(text(view)) || name.equals(hint(view)));
            ways.add(view -> name.equalsIgnoreCase(text(view)) || name.equalsIgnoreCase(hint(view)));
        }
        for (View window : windows) {
            for (Predicate<View> way : ways) {
                Predicate<View> match = field ? view -> view instanceof EditText && way.test(view) : way;
                List<View> found = new ArrayList<>();
                collect(window, match, found);
                if (found.size() >= n) return found.get(n - 1);
                View row = n == 1 ? findInLists(window, match) : null;
                if (row != null) return row;
            }
        }
        return null;
    }

    private static String text(View view) {
        return view instanceof TextView && ((TextView) view).getText() != null ? ((TextView) view).getText().toString().trim() : null;
    }

    private static String hint(View view) {
        return view instanceof EditText && ((EditText) view).getHint() != null ? ((EditText) view).getHint().toString().trim() : null;
    }

    /** The visible views that match, in the order they are laid out. */
    private static void collect(View view, Predicate<View> match, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (match.test(view)) found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), match, found);
        }
    }

    /** A row below the fold of a list: the list scrolls down a row at a time, as a user's finger would, and back if none matches. */
    private View findInLists(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            int first = list.getFirstVisiblePosition();
            for (int position = list.getLastVisiblePosition() + 1; position <= list.getCount(); position++) {
                list.setSelection(position < list.getCount() ? position : first);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                if (position == list.getCount()) break;
                List<View> found = new ArrayList<>();
                collect(list, match, found);
                if (!found.isEmpty()) return found.get(0);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findInLists(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a view: a list row goes to its list's item click, anything else is clicked (or its clickable parent). */
    public Device tap(String idOrText) {
        return tap(find(idOrText));
    }

    private Device tap(View view) {
        View clickable = view.isClickable() ? view : clickableAt(view, middle(view));
        if (clickable == null) clickable = view;
        while (clickable != null && !clickable.isClickable() && !(clickable.getParent() instanceof AdapterView)) {
            clickable = clickable.getParent() instanceof View ? (View) clickable.getParent() : null;
        }
        // a finger touches first; a view whose touch clicked it is not clicked again
        if (touch(clickable != null ? clickable : view, view)) return settle();
        if (clickable != null && clickable.getParent() instanceof AdapterView && !clickable.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) clickable.getParent();
            int position = list.getPositionForView(clickable);
            list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
        } else {
            (clickable != null ? clickable : view).performClick();
        }
        return settle();
    }

    private static int[] middle(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new int[]{at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2};
    }

    /** The clickable view inside a view that a finger at that point touches (a switch's track inside the switch). */
    private static View clickableAt(View view, int[] point) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                int[] at = new int[2];
                child.getLocationInWindow(at);
                if (child.getVisibility() != View.VISIBLE || point[0] < at[0] || point[1] < at[1]
                        || point[0] >= at[0] + child.getWidth() || point[1] >= at[1] + child.getHeight()) continue;
                View found = clickableAt(child, point);
                if (found != null) return found;
            }
        }
        return view.isClickable() ? view : null;
    }

    /**
     * A finger down and up on the middle of a view, through the touch dispatch of the target (the view itself or its
     * clickable parent): touch listeners and the children under the finger run. True when the touch clicked a view.
     */
    private boolean touch(View target, View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0 || !target.isAttachedToWindow()) return false;
        int[] at = new int[2];
        int[] origin = new int[2];
        view.getLocationInWindow(at);
        target.getLocationInWindow(origin);
        float x = at[0] - origin[0] + view.getWidth() / 2f;
        float y = at[1] - origin[1] + view.getHeight() / 2f;
        List<View> clicked = new ArrayList<>();
        View.OnClickListener heard = clicked::add;
        ShadowView.addGlobalPerformClickListener(heard);
        try {
            long now = SystemClock.uptimeMillis();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
                target.dispatchTouchEvent(event);
                event.recycle();
            }
            // a view clicks itself from the message queue after the finger lifts
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            ShadowView.removeGlobalPerformClickListener(heard);
        }
        return !clicked.isEmpty();
    }

    /** Taps the map marker of a zone, by its number or name, as a finger on the map would; the map opens its info window. */
    public Device marker(String zone) {
        com.google.android.gms.maps.MapView map = current() == null ? null : mapView(current().getWindow().getDecorView());
        if (map == null) throw new IllegalStateException("no map on " + screen());
        List<String> zones = new ArrayList<>();
        for (com.google.android.gms.maps.model.Marker marker : map.getMarkers()) {
            if (!(marker.getItem() instanceof com.veldavik.mobile.pplibrary.utils.ZoneItem)) continue;
            com.veldavik.mobile.pplibrary.utils.ZoneItem item = (com.veldavik.mobile.pplibrary.utils.ZoneItem) marker.getItem();
            if (zone.equals(item.getZoneNumber()) || zone.equalsIgnoreCase(item.getZoneName())) {
                View view = map.markerView(marker);
                if (!touch(view, view)) view.performClick();
                return settle();
            }
            zones.add(item.getZoneNumber() + " " + item.getZoneName());
        }
        throw new IllegalArgumentException("no marker of zone '" + zone + "' on the map; zones with their own marker: " + zones
                + " (a group's marker shows its count: tap it)");
    }

    private static com.google.android.gms.maps.MapView mapView(View view) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof com.google.android.gms.maps.MapView) return (com.google.android.gms.maps.MapView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                com.google.android.gms.maps.MapView found = mapView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    public Device longPress(String idOrText) {
        find(idOrText).performLongClick();
        return settle();
    }

    /** Types into a field named by its id or hint ({@code #n}: the n-th field), replacing its text. */
    public Device type(String name, String text) {
        View view = find(name, true);
        view.requestFocus();
        ((EditText) view).setText(text);
        return settle();
    }

    /** Picks a spinner's item by its text, as a user opening the spinner's list and tapping the item. */
    public Device pick(String spinnerName, String item) {
        View view = find(spinnerName);
        while (view != null && !(view instanceof android.widget.Spinner)) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        if (view == null) throw new IllegalArgumentException("'" + spinnerName + "' is not a spinner");
        android.widget.Spinner spinner = (android.widget.Spinner) view;
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            List<View> texts = new ArrayList<>();
            collect(spinner.getAdapter().getDropDownView(i, null, spinner), row -> text(row) != null && !text(row).isEmpty(), texts);
            items.add(texts.isEmpty() ? String.valueOf(spinner.getItemAtPosition(i)) : texts.stream().map(Device::text).collect(java.util.stream.Collectors.joining(" ")));
        }
        int position = items.indexOf(item);
        for (int i = 0; i < items.size() && position < 0; i++) if (items.get(i).equalsIgnoreCase(item)) position = i;
        if (position < 0) throw new IllegalArgumentException("no item '" + item + "' in " + spinnerName + ": " + items);
        // what the spinner's drop-down list does with the tapped item
        spinner.setSelection(position);
        return settle();
    }

    /** Presses the back key as a phone does: down and up, to the window in front (a dialog, else the activity). */
    public Device back() {
        View window = root();
        if (window == null) throw new IllegalStateException("the app is closed");
        long now = android.os.SystemClock.uptimeMillis();
        window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        return settle();
    }

    /** Closes the app (every screen) and launches it again from its launcher, as a user does: its saved data stay. */
    public Device reopen() {
        while (!stack.isEmpty()) {
            Entry entry = stack.remove(stack.size() - 1);
            entry.controller.get().finish();
            destroy(entry);
        }
        waitingForDevice.clear();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return launch(launcher != null ? launcher : new Intent(RuntimeEnvironment.getApplication(), ParkCCApp.class));
    }

    /** Presses the dialog in front's button: positive, negative or neutral (the alert's own, or the app's OK/Cancel), or one by its text. */
    public Device dialogButton(String which) {
        int index = java.util.Arrays.asList("positive", "negative", "neutral").indexOf(which);
        if (dialog() != null && index >= 0) {
            List<String> ids = java.util.Arrays.asList("button" + (index + 1), new String[]{"btnOk", "btnCancel", "btnNeutral"}[index]);
            List<View> buttons = new ArrayList<>();
            collect(dialog().getWindow().getDecorView(), view -> ids.contains(idName(view)) && view.isShown(), buttons);
            if (!buttons.isEmpty()) return tap(buttons.get(0));
        }
        return tap(which);
    }

    public void screenshot(String path) throws Exception {
        View root = root();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    private boolean inBackground;
    private int pushes;

    /** The user goes to the home screen: the app's screen is paused and stopped, the app stays in the background. */
    public Device home() {
        if (current() == null || inBackground) throw new IllegalStateException("the app is not in front");
        stop(stack.get(stack.size() - 1).controller);
        inBackground = true;
        return settle();
    }

    /** The user brings the app back from the background (its icon or the recent apps): its screen restarts. */
    public Device open() {
        if (!inBackground) throw new IllegalStateException("the app is not in the background");
        inBackground = false;
        stack.get(stack.size() - 1).controller.restart().resume();
        return settle();
    }

    public boolean inBackground() {
        return inBackground;
    }

    /**
     * The push host delivers a message (its data) to the app's push listener, the service the app declares for
     * com.google.android.c2dm.intent.RECEIVE, from the app's sender id.
     */
    public Device push(android.os.Bundle data) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        android.content.pm.ResolveInfo listener = app.getPackageManager().resolveService(intent, 0);
        if (listener == null) throw new IllegalStateException("the app declares no push listener");
        intent.setClassName(app, listener.serviceInfo.name).putExtras(data)
                .putExtra("from", app.getString(com.velvedor.Park.CRP.R.string.gcm_defaultSenderId));
        try {
            Class<? extends android.app.Service> service = Class.forName(listener.serviceInfo.name).asSubclass(android.app.Service.class);
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> controller =
                    Robolectric.buildService(service, intent).create().startCommand(0, ++pushes);
            settle();
            controller.destroy();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return settle();
    }

    private android.app.NotificationManager notificationManager() {
        return (android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    }

    /** The app's notifications in the status bar, oldest first. */
    public List<android.app.Notification> notifications() {
        List<android.app.Notification> all = new ArrayList<>();
        for (android.service.notification.StatusBarNotification posted : notificationManager().getActiveNotifications()) all.add(posted.getNotification());
        return all;
    }

    /** The user taps the n-th (from 1) of the app's notifications: its content intent is sent and an auto-cancel one goes. */
    public Device tapNotification(int n) {
        android.service.notification.StatusBarNotification[] posted = notificationManager().getActiveNotifications();
        if (n < 1 || n > posted.length) throw new IllegalArgumentException("no notification " + n + " of " + posted.length);
        android.app.Notification notification = posted[n - 1].getNotification();
        if ((notification.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) notificationManager().cancel(posted[n - 1].getTag(), posted[n - 1].getId());
        try {
            if (notification.contentIntent != null) notification.contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        return settle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
