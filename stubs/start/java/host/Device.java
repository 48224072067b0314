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
            boolean changed = handleStarts() | handleFinishes() | answerPermissionRequest() | runWorkerServices();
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
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(0, dueAt(alarm) - SystemClock.elapsedRealtime())));
            // the alarm's PendingIntent goes out: a broadcast, an activity or a service
            alarms().fireAlarm(alarm);
            settle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(0, end - SystemClock.elapsedRealtime())));
        return settle();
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
            if (dueAt(alarm) <= end && (next == null || dueAt(alarm) < dueAt(next))) next = alarm;
        }
        return next;
    }

    /**
     * When wall-clock (RTC) alarms fall due by the looper's clock: the app reads the host's clock, which the looper
     * does not move, so the time left is taken by the host's clock when the device first sees the alarm.
     */
    private final java.util.Map<ShadowAlarmManager.ScheduledAlarm, Long> wallClockAlarmsDue = new java.util.IdentityHashMap<>();

    private long dueAt(ShadowAlarmManager.ScheduledAlarm alarm) {
        if (alarm.type != AlarmManager.RTC && alarm.type != AlarmManager.RTC_WAKEUP) return alarm.triggerAtTime;
        return wallClockAlarmsDue.computeIfAbsent(alarm, a -> SystemClock.elapsedRealtime() + a.triggerAtTime - System.currentTimeMillis());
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
            start(intent, started.requestCode, caller);
        }
        return changed;
    }

    private org.robolectric.shadows.ShadowActivity.IntentForResult nextStarted() {
        // every start goes to one list, read through any activity or the application
        if (current() != null) return shadowOf(current()).getNextStartedActivityForResult();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : new org.robolectric.shadows.ShadowActivity.IntentForResult(intent, -1);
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
        if (below != null && !below.isFinishing()) {
            stack.get(stack.size() - 1).controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent);
        shadowOf(controller.get()).setIsTaskRoot(stack.isEmpty());
        stack.add(new Entry(controller, intent, requestCode, caller));
        // only the bottom activity of the task is its root
        shadowOf(controller.get()).setIsTaskRoot(stack.size() == 1);
        controller.setup();
        if (below != null && !below.isFinishing()) {
            for (Entry entry : stack) {
                if (entry.controller.get() == below) entry.controller.stop();
            }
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
                if (!top.get().isFinishing()) top.restart().resume();
            }
        }
        return changed;
    }

    private static void destroy(Entry entry) {
        try {
            entry.controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            System.err.println("while closing " + entry.controller.get().getClass().getSimpleName() + ": " + e);
        }
    }

    /** Hands a result back to the activity that asked the device (camera, scanner) for one. */
    public Device answer(int resultCode, Intent data) {
        if (waitingForDevice.isEmpty()) throw new IllegalStateException("nothing waits for the device");
        Entry request = waitingForDevice.remove(waitingForDevice.size() - 1);
        shadowOf(request.caller).receiveResult(request.intent, resultCode, data);
        return settle();
    }

    /** The user follows a link (by its text) on the page a WebView shows; the view's client hears of the load. */
    public Device webTap(String linkText) {
        android.webkit.WebView web = webView(root());
        if (web == null) throw new IllegalStateException("no web page on " + screen());
        String[] page = fetch(shadowOf(web).getLastLoadedUrl());
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("<a[^>]*href=['\"]([^'\"]+)['\"][^>]*>\\s*"
                + java.util.regex.Pattern.quote(linkText) + "\\s*</a>").matcher(page[1]);
        if (!link.find()) throw new IllegalArgumentException("no link '" + linkText + "' on " + page[1]);
        String url = fetch(link.group(1))[0];
        web.loadUrl(url);
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        if (client != null) {
            client.onPageStarted(web, url, null);
            client.onPageFinished(web, url);
        }
        return settle();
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

    /** GETs a page, following redirects: {final URL, body}. */
    private static String[] fetch(String url) {
        try {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            try (java.io.InputStream in = connection.getInputStream()) {
                return new String[]{connection.getURL().toString(), new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)};
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("could not load " + url, e);
        }
    }

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private View root() {
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) return dialog.getWindow().getDecorView();
        Activity activity = current();
        return activity == null ? null : activity.getWindow().getDecorView();
    }

    /** The screen: the activity's name and every visible text, the dialog's first when one shows. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity activity = current();
        out.append("[").append(activity == null ? "no activity" : activity.getClass().getSimpleName()).append("]\n");
        Dialog dialog = dialog();
        if (dialog != null && dialog.getWindow() != null) {
            out.append("(dialog)\n");
            texts(dialog.getWindow().getDecorView(), out);
            out.append("(behind the dialog)\n");
        }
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

    /** Finds a visible view by its id name, or else by its text. */
    public View find(String idOrText) {
        // a slow machine may still be answering: look again for a while before giving up
        for (int attempt = 0; attempt < 20; attempt++) {
            try {
                return findNow(idOrText);
            } catch (IllegalArgumentException e) {
                sleep(100);
                settle();
            }
        }
        return findNow(idOrText);
    }

    private View findNow(String idOrText) {
        View root = root();
        if (root == null) throw new IllegalStateException("no screen");
        View view = findById(root, idOrText);
        if (view == null) view = findByText(root, idOrText);
        if (view == null && dialog() != null && current() != null) {
            View activityRoot = current().getWindow().getDecorView();
            view = findById(activityRoot, idOrText);
            if (view == null) view = findByText(activityRoot, idOrText);
        }
        if (view == null) view = findInLists(root, idOrText);
        if (view == null) throw new IllegalArgumentException("no view '" + idOrText + "' on " + screen());
        return view;
    }

    /** A row below the fold of a list: the list scrolls down a row at a time, as a user's finger would. */
    private View findInLists(View view, String idOrText) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof AbsListView) {
            AbsListView list = (AbsListView) view;
            for (int position = list.getLastVisiblePosition() + 1; position < list.getCount(); position++) {
                list.setSelection(position);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                View found = findById(list, idOrText);
                if (found == null) found = findByText(list, idOrText);
                if (found != null) return found;
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findInLists(group.getChildAt(i), idOrText);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View findById(View view, String idName) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (idName.equals(idName(view))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findById(group.getChildAt(i), idName);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View findByText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText() != null && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps a view: a list row goes to its list's item click, anything else is clicked (or its clickable parent). */
    public Device tap(String idOrText) {
        View view = find(idOrText);
        View clickable = view;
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
        for (com.google.android.gms.maps.model.g marker : map.getMarkers()) {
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

    public Device type(String idOrText, String text) {
        View view = find(idOrText);
        if (!(view instanceof EditText)) throw new IllegalArgumentException("'" + idOrText + "' is not a field");
        view.requestFocus();
        ((EditText) view).setText(text);
        return settle();
    }

    public Device back() {
        Dialog dialog = dialog();
        if (dialog != null) dialog.onBackPressed();
        else if (current() != null) current().onBackPressed();
        return settle();
    }

    /** Presses a dialog's button: positive, negative or neutral, or one by its text. */
    public Device dialogButton(String which) {
        Dialog dialog = dialog();
        if (dialog instanceof android.app.AlertDialog) {
            int button = which.equals("positive") ? android.app.AlertDialog.BUTTON_POSITIVE
                    : which.equals("negative") ? android.app.AlertDialog.BUTTON_NEGATIVE
                    : which.equals("neutral") ? android.app.AlertDialog.BUTTON_NEUTRAL : 0;
            if (button != 0) {
                ((android.app.AlertDialog) dialog).getButton(button).performClick();
                return settle();
            }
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

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
