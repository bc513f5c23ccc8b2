package com.misatro.mitun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher does (the manifest's MAIN/LAUNCHER activity) under Robolectric, with the
 * stand-in server running, then plays -Dapp.steps="click:ID;clickText:TEXT;type:ID=TEXT;swipe:ID;tap:X,Y;back;wait:MS;launch"
 * and the device steps of Devices (location:LAT,LNG[,CITY], picture:TEXT, contact:NAME=PHONE, shake).
 * After every step it writes a PNG of the screen to target/app-run/ and prints the view tree.
 * Not a test: its name does not match surefire's includes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final File outDir = new File(System.getProperty("app.out", "target/app-run"));
    private final java.util.Map<Activity, Intent> requests = new java.util.HashMap<>();
    private final java.util.Map<String, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> services = new java.util.HashMap<>();
    private boolean shots;
    private int toasts;
    private int shotNo = 0;

    /** A new process for the app: its database singletons start again on this test's files, not on the last test's closed ones. */
    public AppRun() throws ReflectiveOperationException {
        for (Class<?> c : new Class<?>[] {com.misatro.mitun.bll.DaoBIZ.class, com.misatro.mitun.dao.CityDBHelper.class}) {
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void run() throws Exception {
        shots = true;
        launch();
        play(System.getProperty("app.steps", ""));
    }

    /** Starts the app from the launcher, with the stand-in server running. */
    public AppRun launch() throws Exception {
        Devices.startServer();
        // one JVM holds the app's processes one after another: a crash on a thread is printed, the crash reporter does not end the JVM
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> { System.out.println("CRASH in " + thread.getName()); crash.printStackTrace(System.out); });
        if (android.os.SystemClock.uptimeMillis() < 946684800000L) android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());   // the device's clock starts at real time, as the server's
        String[] at = System.getProperty("app.location", "28.1941,112.9823,长沙").split(",");   // where the device is
        Devices.setLocation(Double.parseDouble(at[0]), Double.parseDouble(at[1]), at[2]);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);   // the phone's storage card
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("LAUNCH " + launch.getComponent().flattenToShortString());
        start(launch, null);
        Devices.waitMs(500);
        followStartedActivities();
        if (shots) screen("start");
        return this;
    }

    /** Plays steps separated by ';', following the screens they open. */
    public AppRun play(String steps) throws Exception {
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            System.out.println("STEP " + step);
            perform(step);
            Devices.waitMs(500);   // a person's pause: the answers of the server arrive
            followStartedActivities();
            if (org.robolectric.shadows.ShadowToast.shownToastCount() > toasts) System.out.println("TOAST " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
            if (stack.isEmpty()) { System.out.println("APP FINISHED"); return this; }
            if (shots) screen(step);
        }
        return this;
    }

    /** First run: launch, page through the guide, pick the city; ends on MainActivity's home tab. */
    public AppRun home(String city) throws Exception {
        return launch().play("swipe:launch_viewpager;swipe:launch_viewpager;click:launch_viewpager;clickText:" + city);
    }

    /** Waits while the answers of the server arrive, until the condition holds or a minute of the device's time is gone. */
    public AppRun until(java.util.function.BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) play("wait:100");
        return this;
    }

    /** The screen on top. */
    public Activity top() { return current(); }

    /** The text of a view by id name, in the topmost window that has it. */
    public String text(String id) { return ((TextView) byId(id)).getText().toString(); }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, android.content.ComponentName caller) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        shadowOf(c.get()).setCallingActivity(caller);   // getCallingActivity(): who asked for a result
        com.android.volley.RequestQueue answers = com.misatro.mitun.service.MainService.REQUEST_QUEUE;   // held while the screen is built: as on a device, it is shown and laid out before the answers to what it asked meanwhile
        if (answers != null) answers.stop();
        boolean ticking = Devices.clock(true);   // time goes on while the screen is built, so a scroll started meanwhile (pull-to-refresh) can end
        try {
            stack.push(c.setup());
        } finally {
            if (!ticking) Devices.clock(false);
            if (answers != null) answers.start();
        }
        Devices.waitMs(0);
    }

    private Activity current() { return stack.peek().get(); }

    private void followStartedActivities() throws Exception {
        Devices.clock(true);
        try { follow(); } finally { Devices.clock(false); }
    }

    private void follow() throws Exception {
        startServices();
        while (!stack.isEmpty()) {
            Activity top = current();
            Intent next = shadowOf(top).getNextStartedActivity();
            org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();   // the same start
            if (next != null) {
                if (Devices.answer(top, next)) continue;
                if (next.getComponent() == null) {
                    android.content.pm.ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0);
                    next = next.setComponent(ri.activityInfo.getComponentName());
                }
                System.out.println("STARTED " + next.getComponent().flattenToShortString());
                stack.peek().pause().stop();
                start(next, forResult != null && forResult.intent == next && forResult.requestCode >= 0 ? top.getComponentName() : null);
                requests.put(current(), next);
                continue;
            }
            // screens that finished: the one on top hands its result down below; those below go, their result to the screen under them
            List<ActivityController<? extends Activity>> all = new ArrayList<>(stack);
            for (int i = 1; i < all.size(); i++) {
                ActivityController<? extends Activity> c = all.get(i);
                if (!c.get().isFinishing()) continue;
                stack.remove(c);
                Intent request = requests.remove(c.get());
                if (i + 1 < all.size()) handResult(request, c.get(), all.get(i + 1).get());
                c.destroy();
            }
            if (!top.isFinishing()) return;
            ActivityController<? extends Activity> done = stack.pop();
            Intent request = requests.remove(done.get());
            if (!stack.isEmpty()) handResult(request, done.get(), stack.peek().get());
            done.pause().stop().destroy();
            if (!stack.isEmpty()) stack.peek().restart().resume();   // back to the screen below: onRestart, onStart, onResume
        }
    }

    /** The screen below gets the result of the one that finished, if it asked for one. */
    private static void handResult(Intent request, Activity done, Activity below) {
        if (request == null) return;
        try {
            shadowOf(below).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        } catch (RuntimeException notForResult) { }
    }

    /** Runs the services the app started, as the system does: created once, then a start command each time. */
    @SuppressWarnings("unchecked")
    private void startServices() throws Exception {
        Intent svc;
        while ((svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = svc.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name), svc).create());
            }
            services.get(name).withIntent(svc).startCommand(0, 1);
            Devices.waitMs(0);
        }
    }

    private void perform(String step) throws Exception {
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        Activity a = current();
        switch (verb) {
            case "click": {   // on a pager: its page in view
                View v = byId(arg);
                if (v instanceof android.support.v4.view.ViewPager) v = pageInView((ViewGroup) v);
                v.performClick();
                break;
            }
            case "swipe": {   // a finger swipes a pager on to its next page, or pulls a pull-to-refresh frame down
                if (byId(arg) instanceof in.srain.cube.views.ptr.PtrFrameLayout) { ((in.srain.cube.views.ptr.PtrFrameLayout) byId(arg)).autoRefresh(); break; }
                android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) byId(arg);
                pager.setCurrentItem(pager.getCurrentItem() + 1, false);
                break;
            }
            case "longClick": byId(arg).performLongClick(); break;
            case "clickText": byTextInWindows(arg).performClick(); break;
            case "type": {
                String[] kv = arg.split("=", 2);
                ((EditText) byId(kv[0])).setText(kv[1]);
                break;
            }
            case "back": {
                List<View> roots = visibleRoots();
                View top = roots.get(roots.size() - 1);
                top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
                break;
            }
            case "tap": {   // a finger touches the screen at X,Y (pixels of the PNGs), down and up, in the topmost window
                String[] xy = arg.split(",");
                List<View> roots = visibleRoots();
                View top = roots.get(roots.size() - 1);
                int[] at = origin(top);
                float x = Float.parseFloat(xy[0]) - at[0], y = Float.parseFloat(xy[1]) - at[1];
                long down = android.os.SystemClock.uptimeMillis();
                top.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                Devices.waitMs(64);
                top.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
                break;
            }
            case "wait": Devices.waitMs(Long.parseLong(arg)); break;
            case "launch": Devices.clock(true); stack.peek().pause().stop(); launch(); break;
            case "shot": break;
            case "contact": stack.peek().pause().stop(); Devices.perform(a, verb, arg); stack.peek().restart().resume(); break;   // off to the contacts app and back
            default: if (!Devices.perform(a, verb, arg)) throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** A view by id name: in the topmost window first (dialogs), then the activity. */
    private View byId(String name) {
        Activity a = current();
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        List<View> roots = visibleRoots();
        for (int i = roots.size() - 1; id != 0 && i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null) return v;
        }
        throw new IllegalArgumentException("no view with id " + name + " on " + a.getClass().getSimpleName());
    }

    private static View pageInView(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new IllegalArgumentException("no page in view");
    }

    @SuppressWarnings("unchecked")
    private static List<View> windowRoots() {
        try {
            Object wmg = android.view.WindowManagerGlobal.getInstance();
            java.lang.reflect.Field f = wmg.getClass().getDeclaredField("mViews");
            f.setAccessible(true);
            return new ArrayList<>((List<View>) f.get(wmg));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private View byTextInWindows(String text) throws Exception {
        for (int tries = 0; tries < 50; tries++) {   // a person waits up to 5 s for it to show
            List<View> roots = visibleRoots();
            for (int i = roots.size() - 1; i >= 0; i--) {
                View hit = byText(roots.get(i), text);
                if (hit != null) return hit;
            }
            Devices.waitMs(100);
        }
        throw new IllegalArgumentException("no view with text " + text);
    }

    private View byText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View hit = byText(g.getChildAt(i), text);
                if (hit != null) {
                    // a row of a list: click the row, so that the list's item listener runs
                    if (g instanceof android.widget.AdapterView && !hit.hasOnClickListeners() && !(hit instanceof RowClick)) return new RowClick((android.widget.AdapterView<?>) g, g.getChildAt(i));
                    return hit;
                }
            }
        }
        return null;
    }

    /** Clicks a list row as a finger does: through the AdapterView's item listener. */
    private static class RowClick extends View {
        private final android.widget.AdapterView<?> list;
        private final View row;
        RowClick(android.widget.AdapterView<?> list, View row) { super(list.getContext()); this.list = list; this.row = row; }
        @Override public boolean performClick() {
            int pos = list.getPositionForView(row);
            return list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        }
    }

    private void screen(String label) throws Exception {
        Activity a = current();
        Bitmap bmp = drawScreen();
        outDir.mkdirs();
        File png = new File(outDir, String.format("%02d-%s.png", shotNo++, label.replaceAll("[^A-Za-z0-9_.-]", "_")));
        try (FileOutputStream fos = new FileOutputStream(png)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, fos); }
        System.out.println("SCREEN " + a.getClass().getSimpleName() + " " + bmp.getWidth() + "x" + bmp.getHeight() + " -> " + png.getPath());
        for (View root : visibleRoots()) {
            System.out.println(" window " + root.getClass().getSimpleName() + " " + root.getWidth() + "x" + root.getHeight());
            View content = root.findViewById(android.R.id.content);
            dump(content != null ? content : root, "  ");
        }
    }

    /** Window roots a person sees: all but the windows of activities below the top one. */
    private List<View> visibleRoots() {
        List<View> hidden = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) {
            if (c != stack.peek()) hidden.add(c.get().getWindow().getDecorView());
        }
        List<View> roots = new ArrayList<>();
        for (View r : windowRoots()) if (r.isShown() && !hidden.contains(r)) roots.add(r);
        return roots;
    }

    private android.graphics.Point displaySize() {
        android.graphics.Point size = new android.graphics.Point();
        current().getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    /** Where a window stands on the display (a smaller one, a dialog, at its gravity). */
    private int[] origin(View root) {
        android.graphics.Point size = displaySize();
        int[] loc = new int[2];
        root.getLocationOnScreen(loc);
        if (root.getLayoutParams() instanceof android.view.WindowManager.LayoutParams && (root.getWidth() < size.x || root.getHeight() < size.y)) {
            android.graphics.Rect out = new android.graphics.Rect();
            android.view.Gravity.apply(((android.view.WindowManager.LayoutParams) root.getLayoutParams()).gravity, root.getWidth(), root.getHeight(), new android.graphics.Rect(0, 0, size.x, size.y), out);
            loc[0] = out.left;
            loc[1] = out.top;
        }
        return loc;
    }

    /** Draws every window at its place on the display, dimming behind dialogs. */
    private Bitmap drawScreen() {
        android.graphics.Point size = displaySize();
        Bitmap bmp = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(bmp);
        c.drawColor(android.graphics.Color.BLACK);
        for (View root : visibleRoots()) {
            int[] loc = origin(root);
            if (root.getLayoutParams() instanceof android.view.WindowManager.LayoutParams) {
                android.view.WindowManager.LayoutParams lp = (android.view.WindowManager.LayoutParams) root.getLayoutParams();
                if ((lp.flags & android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                    c.drawColor(android.graphics.Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
                }
            }
            c.save();
            c.translate(loc[0], loc[1]);
            root.draw(c);
            c.restore();
        }
        return bmp;
    }

    private void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (Exception ignored) { }
        }
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        if (v instanceof EditText && ((EditText) v).getHint() != null) sb.append(" hint \"").append(((EditText) v).getHint()).append('"');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
