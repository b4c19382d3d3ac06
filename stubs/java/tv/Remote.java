/*
 * Part of the stand-in TV (see Tv): the person with the remote, for `stubs/tv` and the tests. It
 * starts the stand-in TV from a device file, creates Setup through Robolectric as the TV's app
 * list does, waits until the work settles and prints the screen. main reads standard input, one
 * press a line: the text of a button or of a dialog's button, or a package name for its row.
 */
package tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import in.zenveto.tvtuneup.Setup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Remote {
    static final int[] DIALOG_BUTTONS = {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE};
    public Tv tv;
    public ActivityController<Setup> controller;
    public Setup setup;
    int toasts;

    /** stubs/tv [DEVICE_FILE] [others] */
    public static void main(String[] args) {
        // Through system properties, as Robolectric loads this class again for session().
        for (String a : args) if (a.equals("others")) System.setProperty("tv.others", "true"); else System.setProperty("tv.file", a);
        Result result = JUnitCore.runClasses(Remote.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void session() throws Exception {
        open(new File(System.getProperty("tv.file", "stubs/tv.txt")), Boolean.getBoolean("tv.others"));
        System.out.println(screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().isEmpty()) continue;
            System.out.println("> " + line.trim());
            System.out.println(press(line.trim()) ? screen() : "Nothing on the screen is called that.\n");
        }
        leave();
        tv.stop();
    }

    /** Starts the stand-in TV from a device file, then Setup as the TV's app list starts it. */
    public Remote open(File device, boolean others) throws Exception {
        tv = Tv.load(device).start();
        return start(others);
    }

    /** Starts Setup (again) on the TV that is already running, and waits until it settles. */
    public Remote start(boolean others) throws Exception {
        launch(others);
        settle();
        return this;
    }

    /** Creates Setup through Robolectric as the TV's app list does, without waiting. */
    public void launch(boolean others) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Setup.class);
        if (others) intent.putExtra("others", true);
        controller = Robolectric.buildActivity(Setup.class, intent);
        setup = controller.setup().get();
    }

    ExecutorService worker() throws Exception {
        Field f = Setup.class.getDeclaredField("worker");
        f.setAccessible(true);
        return (ExecutorService) f.get(setup);
    }

    /** Waits until the worker has nothing left to do and the UI thread has nothing due. */
    public void settle() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        for (;;) {
            worker().submit(() -> {}).get();
            if (main.isIdle()) return;
            main.idle();
        }
    }

    /** Leaves the screen (pause, then destroy) and lets the worker close the connection. */
    public void leave() throws Exception {
        if (!setup.isDestroyed()) controller.pause().stop().destroy();
        worker().awaitTermination(10, TimeUnit.SECONDS);
    }

    /** The screen as text: rows as [x] or [ ], buttons in brackets, then dialog, toasts, activities. */
    public String screen() {
        StringBuilder s = new StringBuilder();
        print(setup.getWindow().getDecorView(), s);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            s.append("Dialog: ").append(shadowOf(d).getTitle()).append("\n  ")
                    .append(shadowOf(d).getMessage().toString().replace("\n", "\n  ")).append("\n ");
            for (int which : DIALOG_BUTTONS)
                s.append(" [").append(d.getButton(which).getText()).append("]");
            s.append("\n");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            s.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append("\n");
        }
        for (Intent i; (i = shadowOf(setup).getNextStartedActivity()) != null; )
            s.append("Started: ").append(i.getAction()).append("\n");
        return s.toString();
    }

    static void print(View v, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE) return;
        String off = v.isEnabled() ? "" : " (disabled)";
        if (v instanceof CheckBox) {
            CheckBox row = (CheckBox) v;
            s.append(row.isChecked() ? "[x] " : "[ ] ").append(row.getText().toString().replace("\n", "\n    "))
                    .append(off).append("\n");
        } else if (v instanceof Button) {
            s.append("[").append(((Button) v).getText()).append("]").append(off).append("\n");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            s.append(((TextView) v).getText()).append("\n");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), s);
        }
    }

    /** Presses a dialog's button, a button or a package's row by its text; false if none is shown. */
    public boolean press(String what) throws Exception {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        View target = null;
        if (d != null && d.isShowing()) {
            for (int which : DIALOG_BUTTONS)
                if (d.getButton(which).getText().toString().equals(what)) target = d.getButton(which);
        } else {
            target = find(setup.getWindow().getDecorView(), what);
        }
        if (target == null || !target.isEnabled()) return false;
        target.performClick();
        settle();
        return true;
    }

    public static View find(View v, String what) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof CheckBox && ((CheckBox) v).getText().toString().endsWith("\n" + what)) return v;
        if (v instanceof Button && !(v instanceof CheckBox) && ((Button) v).getText().toString().equals(what)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), what);
                if (found != null) return found;
            }
        return null;
    }
}
