/*
 * Connects to the TV's own debugging shell through Adb on a worker thread, then uses shell
 * commands to install a bundled replacement Home screen, switch Home back, turn pre-installed
 * packages off or on, and stop apps from running in the background after boot. onCreate builds the
 * whole screen in code and keeps the controls disabled until the worker has connected; refresh,
 * measureHome and loadBootApps then fill the lists from PackageManager, the packages.tsv catalog,
 * usage stats and parsed dumpsys meminfo output. Every change goes through run(), which executes
 * one Job at a time on the single-thread executor and afterwards resyncs the UI from the real
 * device state, not from what was clicked. The SharedPreferences set "homeDisabled" records the
 * launchers useHome turned off, so restoreHome can turn them back on.
 */
package in.zenveto.tvtuneup;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Setup extends Activity {
    /**
     * Package of the bundled Home screen; TVHOME_ACTIVITY is in the package/.Class form that "cmd
     * package set-home-activity" takes, where the leading dot places the class inside that
     * package.
     */
    static final String TVHOME = "com.example.leanhome";
    static final String TVHOME_ACTIVITY = TVHOME + "/.Home";
    static final String RECS = "com.google.android.tvrecommendations";
    /**
     * One day in milliseconds (86,400,000); usage() divides by it to get whole days and loadUsage
     * uses it for the seven-day threshold.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    // Stock Home screens that "Restore" always turns back on.
    static final String[] STOCK_LAUNCHERS = {
            "com.google.android.tvlauncher",
            "com.google.android.leanbacklauncher",
            "com.google.android.apps.tv.launcherx",
            RECS,
    };
    // Platform and chip-vendor packages are never offered for turning off.
    static final String[] PLATFORM_PREFIXES = {
            "android", "com.android.", "com.google.android.", "com.mediatek.",
            "com.mstar.", "com.amlogic.", "com.droidlogic.", "com.realtek.",
            "com.hisilicon.", "com.cvte.", "com.rtk.", "com.nvidia.",
            "com.qualcomm.", "com.qti.", "org.codeaurora.",
    };
    /**
     * The state that "pm disable-user" leaves behind; disabled() compares against this value only,
     * so any other enabled-setting value reads as "on".
     */
    static final int DISABLED_USER = PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;

    PackageManager pm;
    SharedPreferences prefs;
    /**
     * Stays null until Adb.connect succeeds, which is why onResume checks it before touching the
     * shell.
     */
    Adb adb;                      // created on worker
    TextView status, homeStatus, usageNote, memory, breakdown, homeMemory;
    LinearLayout page, suggested, others, bootApps;
    Button useHome, restoreHome, showOthers;
    /**
     * Read and written only on the UI thread: run() sets it before queuing the job and clears it
     * inside the ui() callback that follows.
     */
    boolean busy;                 // true while a job runs on the worker
    /**
     * One thread means shell commands never interleave, and the close queued by onDestroy runs
     * after any job already waiting.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Insertion order is the order of rows in packages.tsv, and refresh() shows suggested apps in
     * that order.
     */
    final Map<String, Entry> catalog = new LinkedHashMap<>();

    // Live available-memory header, refreshed every 2 s while the screen is shown.
    final Runnable memoryTick = new Runnable() {
        public void run() {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(mi);
            // ActivityManager's figure is the fallback when /proc/meminfo can't be read or has no
            // MemAvailable line.
            long avail = mi.availMem;
            try { // MemAvailable is the kernel's own estimate of "free without swapping"
                Matcher matcher = Pattern.compile("MemAvailable:\\s*(\\d+) kB")
                        .matcher(new String(Files.readAllBytes(new File("/proc/meminfo").toPath()),
                                StandardCharsets.US_ASCII));
                // Converts kB to bytes by shifting left 10, so 1,048,576 kB becomes 1 GiB; the
                // format below shifts right 20 to show MB.
                if (matcher.find()) avail = Long.parseLong(matcher.group(1)) << 10;
            } catch (Exception ignored) {}
            // For example avail = 800 MB and totalMem = 2,147,483,648 bytes prints "Memory: 800 MB
            // available of 2.0 GB".
            memory.setText(String.format(Locale.ROOT, "Memory: %d MB available of %.1f GB%s",
                    avail >> 20, mi.totalMem / (1024.0 * 1024 * 1024),
                    mi.lowMemory ? "  (low: the TV is closing apps to cope)" : ""));
            // Dropping any pending tick before posting keeps exactly one tick queued, even when
            // onResume calls run() while a tick is still waiting.
            memory.removeCallbacks(this);
            memory.postDelayed(this, 2000);
        }
    };

    /**
     * One row of packages.tsv: rows with verdict "never" are hidden, "unused" rows get an extra
     * caution, and name and reason make up the row's text.
     */
    static final class Entry { String verdict, name, reason; }
    // Per-package notes for apps that restart themselves on boot and keep running.
    static final Map<String, String> BOOT_NOTES = Collections.singletonMap(
            "com.netflix.ninja",
            " Its background work feeds the Google Home screen and voice search;"
                    + " with Lean TV Home it isn't needed.");
    /**
     * Replaced on every loadUsage(); an empty map means the TV gave no history, and usage(String)
     * then returns an empty string.
     */
    Map<String, UsageStats> usage = Collections.emptyMap();
    // package -> true: the boot toggle below restricts its background freedom ("ignore").
    // Deliberately NOT pm disable: that makes launching the app an error dialog.
    final Map<String, Boolean> bootRestricted = new ConcurrentHashMap<>();

    /**
     * Like Runnable but allowed to throw; run(Job, Runnable) turns the thrown message into the
     * status line.
     */
    static interface Job { void run() throws Exception; }

    // Launchers with "factory" in their name are left alone.
    static boolean factory(ResolveInfo r) {
        // Package and class name are joined and lowercased before the search, so "Factory"
        // anywhere in either one matches.
        return (r.activityInfo.packageName + r.activityInfo.name)
                .toLowerCase(Locale.ROOT).contains("factory");
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        pm = getPackageManager();
        prefs = getPreferences(MODE_PRIVATE);
        // Runs before any view is built; if the asset is missing, loadCatalog throws a
        // RuntimeException and the activity fails to start.
        loadCatalog();

        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(56), dp(32), dp(56), dp(32));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);

        LinearLayout root = new LinearLayout(this); // pinned header above the scroller
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF202124);
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.VERTICAL);
        head.setBackgroundColor(0xFF2D2E31);
        head.setPadding(dp(56), dp(14), dp(56), dp(10));
        memory = text(head, "");
        memory.setTextSize(18);
        breakdown = text(head, "");
        homeMemory = text(head, ""); // filled by measureHome()
        TextView note = text(head, "\"Ready to reuse\" is memory from closed apps and cached files"
                + " that Android hands back the moment an app needs it. Only \"in use\" is really taken.");
        note.setTextSize(13);
        note.setTextColor(0xFF9AA0A6);
        root.addView(head);
        // Zero height with weight 1 makes the scroller take all the space left under the header,
        // so the header stays fixed while the page scrolls.
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        // heading, text, button and column all append to page, so the order of these calls is the
        // on-screen order.
        heading("JD's TV Tune-up", 26);
        status = text("Connecting…");

        heading("Home screen", 20);
        homeStatus = text("");
        useHome = button("Use Lean TV Home (light, fast app grid)", v -> confirmUseHome());
        restoreHome = button("Restore the original Home screen", v -> run(this::restoreHome));

        heading("Suggested apps to turn off", 20);
        text("Ticked = turned off. Press OK to change. Everything here can be turned back on.");
        usageNote = text("");
        suggested = column();
        showOthers = button("Show other pre-installed apps…", v -> showOthers());
        others = column();
        others.setVisibility(View.GONE); // hidden until "Show other pre-installed apps…"

        heading("Apps that start by themselves", 20);
        text("These start when the TV turns on and keep running in the background."
                + " Ticked = they can't do that any more; they still open and play normally"
                + " when you choose them.");
        bootApps = column();

        heading("When you're done", 20);
        text("Turn off USB debugging in Developer options. You can then uninstall TV Tune-up;"
                + " Lean TV Home stays.");
        button("Open Developer options", v -> open("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));

        // The buttons are disabled until the worker reports a working connection, because every
        // action needs adb.
        setControlsEnabled(false);
        worker.execute(() -> {
            try {
                // Blocks the worker until connected; the callback posts instructions to the status
                // line so the user knows to accept the debugging prompt on the TV.
                adb = Adb.connect(getFilesDir(), "127.0.0.1", 5555,
                        () -> ui(() -> status.setText("On the TV's \"Allow debugging?\" message:"
                                + " tick \"Always allow\", then choose OK.")));
                // GET_USAGE_STATS is normally granted via Settings; without it
                // queryAndAggregateUsageStats silently returns nothing.
                adb.exec("appops set " + getPackageName() + " GET_USAGE_STATS allow");
                // Runs only after the appops grant, so the refresh() inside it already sees usage
                // history.
                ui(() -> {
                    status.setText("Connected.");
                    setControlsEnabled(true);
                    refresh();
                    measureHome();
                    loadBootApps();
                    // An "others" extra on the launching intent opens the list of other
                    // pre-installed apps straight away.
                    if (getIntent().getBooleanExtra("others", false)) showOthers();
                });
            } catch (ConnectException offline) {
                ui(() -> {
                    status.setText("USB debugging is off. Settings → Device Preferences → About:"
                            + " press OK on \"Build\" 7 times. Then Device Preferences → Developer"
                            + " options → turn on USB debugging, and reopen TV Tune-up.");
                    button("Open Settings", v -> open("android.settings.SETTINGS"));
                });
            } catch (Exception e) {
                ui(() -> status.setText("Couldn't connect: " + e.getMessage()
                        + ". Reopen TV Tune-up to try again."));
            }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        // On the first resume the worker hasn't connected yet, so adb is null and the worker's own
        // ui() block does the first refresh instead.
        if (adb != null) {
            refresh();
            measureHome();
            loadBootApps();
        }
        // Restarts the memory header that onPause stopped and updates it at once instead of after
        // two seconds.
        memoryTick.run();
    }

    // Shows how much memory the current Home screen holds, plus the RAM breakdown.
    void measureHome() {
        // Shows the placeholder at once; the dumpsys call and its parsing run on the worker.
        homeMemory.setText("Home screen: measuring…");
        worker.execute(() -> {
            try {
                String info = adb.exec("dumpsys meminfo");
                ComponentName home = currentHome();
                // kb stays null when no Home screen is set or its package has no entry in the
                // per-process PSS list.
                Long kb = home == null ? null : processMemoryKb(info).get(home.getPackageName());
                String label = "Home screen" + (home == null ? "" : " (" + label(home.getPackageName()) + ")");
                String parts = breakdown(info);
                ui(() -> {
                    breakdown.setText(parts);
                    // kb is in KB, so shifting right 10 gives MB: 204,800 KB shows as 200 MB.
                    homeMemory.setText(kb == null ? label + ": not running right now (press Home once)."
                            : label + ": " + (kb >> 10) + " MB, always kept in memory.");
                });
            } catch (Exception e) { Log.w("TVTuneup", "measureHome", e); }
        });
    }

    @Override protected void onPause() {
        super.onPause();
        memory.removeCallbacks(memoryTick); // memory header updates only while on screen
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Closing is queued behind any pending job; shutdown still lets queued tasks finish but
        // refuses new ones.
        worker.execute(() -> { try { if (adb != null) adb.close(); } catch (Exception ignore) {} });
        worker.shutdown();
    }

    // ---- layout ----

    void refresh() {
        // Loaded first so every toggle built below reads fresh usage figures.
        loadUsage();
        ComponentName home = currentHome();
        boolean leanIsHome = home != null && home.getPackageName().equals(TVHOME);
        homeStatus.setText("Now: " + (home == null ? "none chosen (the TV will ask)"
                : label(home.getPackageName())));
        useHome.setVisibility(leanIsHome ? View.GONE : View.VISIBLE);
        // Restore is visible whenever Lean TV Home is the Home screen or a recorded set of
        // turned-off launchers still exists, even if Home was changed by other means.
        restoreHome.setVisibility(leanIsHome || !prefs.getStringSet("homeDisabled",
                Collections.emptySet()).isEmpty() ? View.VISIBLE : View.GONE);

        suggested.removeAllViews();
        for (Map.Entry<String, Entry> row : catalog.entrySet()) {
            Entry entry = row.getValue();
            // installed() also finds disabled packages, so apps already turned off stay listed,
            // ticked, and can be turned back on.
            if (entry.verdict.equals("never") || !installed(row.getKey())) continue;
            String caution = entry.verdict.equals("unused") ? " Only if you don't use it." : "";
            suggested.addView(toggle(row.getKey(), entry.name, entry.reason + caution));
        }
        if (suggested.getChildCount() == 0) text(suggested, "Nothing from our list is on this TV.");

        // The other list is rebuilt only after the user has opened it; it stays hidden otherwise.
        if (others.getVisibility() == View.VISIBLE) showOthers(); // re-render states
    }

    void showOthers() {
        others.setVisibility(View.VISIBLE);
        showOthers.setVisibility(View.GONE);
        others.removeAllViews();
        text(others, "We don't know these apps. Turn one off only if you recognise it and"
                + " don't use it. If something stops working, come back and tick it on again.");
        // The three lookup sets are built once per render and reused for every package below.
        Set<String> safe = protectedPackages();
        Set<String> launcher = pkgs(queryActivities("android.intent.category.LEANBACK_LAUNCHER"));
        Set<String> onBoot = pkgs(pm.queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED), PackageManager.MATCH_DISABLED_COMPONENTS));

        List<PackageInfo> candidates = new ArrayList<>();
        for (PackageInfo pkg : pm.getInstalledPackages(
                PackageManager.GET_PERMISSIONS | PackageManager.MATCH_DISABLED_COMPONENTS)) {
            // Only pre-installed (system) packages qualify; apps the user installed never appear
            // here.
            if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) continue;
            if (catalog.containsKey(pkg.packageName)) continue; // already shown above
            if (!offerable(pkg, safe)) continue;
            candidates.add(pkg);
        }
        // Packages that start at boot sort ahead of the rest, and each group is ordered by visible
        // label ignoring case.
        Collections.sort(candidates, (a, b) ->
                onBoot.contains(a.packageName) != onBoot.contains(b.packageName)
                        ? (onBoot.contains(a.packageName) ? -1 : 1)
                        : label(a.packageName).compareToIgnoreCase(label(b.packageName)));

        for (PackageInfo pkg : candidates) {
            String guess = guess(pkg, launcher, onBoot);
            others.addView(toggle(pkg.packageName, label(pkg.packageName), guess));
        }
    }

    // A hint built from the manifest, the package name and the APK size; never a verdict.
    String guess(PackageInfo pkg, Set<String> launcher, Set<String> onBoot) {
        // Built in order: screen or background, boot start, internet use, one name hint, size,
        // e.g. "An app in your app list. Starts by itself when the TV turns on. Uses the internet.
        // 12 MB."
        StringBuilder hint = new StringBuilder(launcher.contains(pkg.packageName)
                ? "An app in your app list." : "No screen of its own; works in the background.");
        if (onBoot.contains(pkg.packageName)) hint.append(" Starts by itself when the TV turns on.");
        if (pkg.requestedPermissions != null
                && Arrays.asList(pkg.requestedPermissions).contains("android.permission.INTERNET"))
            hint.append(" Uses the internet.");
        String name = pkg.packageName.toLowerCase(Locale.ROOT);
        // The else-if chain adds at most one name hint, and tracking words take precedence:
        // "com.x.adstats" matches "stats" and is reported as tracking, not advertising.
        if (name.matches(".*(analytic|statist|stats|track|report|feedback|bugreport|\\.log).*"))
            hint.append(" Name suggests usage tracking.");
        else if (name.matches(".*(\\.ad\\.|\\.ads|advert|promot).*"))
            hint.append(" Name suggests advertising.");
        else if (name.matches(".*(recommend|channel|feed|discover).*"))
            hint.append(" Name suggests recommendations.");
        else if (name.matches(".*(update|upgrade|\\.ota|fota).*"))
            hint.append(" Name suggests software updates: safer to leave on.");
        // APK size in whole MB; anything under 1 MB, or a missing file whose length is 0, adds no
        // size text.
        long mb = new File(pkg.applicationInfo.sourceDir).length() >> 20;
        if (mb > 0) hint.append(" ").append(mb).append(" MB.");
        return hint.toString();
    }

    /**
     * Each test rejects on its own, and only a package that passes all of them can be listed for
     * turning off.
     */
    boolean offerable(PackageInfo pkg, Set<String> safe) {
        ApplicationInfo app = pkg.applicationInfo;
        if (safe.contains(pkg.packageName) || platform(pkg.packageName)) return false;
        if ((app.flags & ApplicationInfo.FLAG_HAS_CODE) == 0) return false; // resource-only package
        // Apps sharing a system uid belong to the platform.
        if (pkg.sharedUserId != null && pkg.sharedUserId.startsWith("android.uid.")) return false;
        if ((app.flags & ApplicationInfo.FLAG_PERSISTENT) != 0) return false;
        // Framework, overlay and resource packages give themselves away by name or path.
        if ((pkg.packageName + " " + app.sourceDir).toLowerCase(Locale.ROOT)
                .matches(".*(framework|overlay|resource|\\.res\\b).*"))
            return false;
        return true;
    }

    // Never offered: this app, Lean TV Home, keyboards, TV inputs, accessibility services,
    // Home screens, Settings and device admins.
    Set<String> protectedPackages() {
        // Starts with this app and Lean TV Home, so neither can ever be offered for turning off.
        Set<String> safe = new HashSet<>(Arrays.asList(getPackageName(), TVHOME));
        safe.addAll(pkgsOfServices(android.view.inputmethod.InputMethod.SERVICE_INTERFACE));
        safe.addAll(pkgsOfServices("android.media.tv.TvInputService"));
        safe.addAll(pkgsOfServices("android.accessibilityservice.AccessibilityService"));
        // Every Home activity, disabled ones included, is protected, so launchers never appear in
        // the app lists; only useHome and restoreHome switch them.
        safe.addAll(pkgs(pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DISABLED_COMPONENTS)));
        ResolveInfo settings = pm.resolveActivity(new Intent("android.settings.SETTINGS"), 0);
        if (settings != null) safe.add(settings.activityInfo.packageName);
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        // Can be null, which the check below allows for.
        List<ComponentName> admins = dpm.getActiveAdmins();
        if (admins != null) for (ComponentName a : admins) safe.add(a.getPackageName());
        return safe;
    }

    void setDisabled(String pkg, boolean off) throws Exception {
        // Success is judged by reading the state back from PackageManager, not by the shell
        // output; the output only becomes the error message when the state didn't change.
        String out = adb.exec(off ? "pm disable-user --user 0 " + pkg : "pm enable " + pkg);
        // Turning on uses "pm enable", after which disabled() is false and matches off == false.
        if (disabled(pkg) != off) throw new Exception(out.trim());
    }

    // ---- the Home-screen switch ----

    void confirmUseHome() {
        new AlertDialog.Builder(this)
                .setTitle("Use Lean TV Home?")
                .setMessage("Lean TV Home is a plain grid of your apps. It uses much less memory"
                        + " than the original Home screen, so apps run smoother.\n\nTrade-off:"
                        + " Google Assistant voice search will only find YouTube videos. For shows"
                        + " in other apps, search inside those apps.\n\nYou can switch back any"
                        + " time with \"Restore the original Home screen\" here.")
                .setPositiveButton("Use Lean TV Home", (d, w) -> run(this::useHome))
                .setNegativeButton("Cancel", null).show();
    }

    /**
     * Runs on the worker through run(); any failure stops it and shows up on the status line.
     */
    void useHome() throws Exception {
        // Stage the bundled APK where the shell can read it, copy it to /data/local/tmp,
        // install, then clean up.
        File apk = new File(getExternalFilesDir(null), "leanhome.apk");
        try (InputStream asset = getAssets().open("leanhome.apk")) {
            Files.copy(asset, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // "&&" installs only if the copy succeeded, "-r" replaces an existing install, and "; rm"
        // deletes the temporary copy whatever the install result.
        String out = adb.exec("cp " + apk.getAbsolutePath() + " /data/local/tmp/leanhome.apk"
                + " && pm install -r /data/local/tmp/leanhome.apk; rm -f /data/local/tmp/leanhome.apk");
        apk.delete();
        // pm install reports success with the word "Success", so any other output is treated as
        // failure and shown to the user.
        if (!out.contains("Success")) throw new Exception("Installing Lean TV Home failed: " + out.trim());

        // Turn off the current Home screen and every other launcher with a positive priority,
        // remembering them so they can be restored.
        Set<String> disabled = new HashSet<>(
                prefs.getStringSet("homeDisabled", Collections.emptySet()));
        ComponentName current = currentHome();
        // Flags 0 skips launchers that are already disabled; ones turned off on an earlier run
        // stay in the set loaded above.
        for (ResolveInfo launcher : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)) {
            String pkg = launcher.activityInfo.packageName;
            boolean isCurrent = current != null && current.getPackageName().equals(pkg);
            // The current Home screen is turned off even at priority 0; other launchers only when
            // their priority is above 0; Lean TV Home and factory launchers are always skipped.
            if (pkg.equals(TVHOME) || factory(launcher) || (!isCurrent && launcher.priority <= 0)) continue;
            setDisabled(pkg, true);
            disabled.add(pkg);
            // Saved at once (a copy, so the stored set isn't changed in place), so a later
            // failure doesn't lose what was turned off.
            prefs.edit().putStringSet("homeDisabled", new HashSet<>(disabled)).apply();
        }
        // The stock launcher's recommendations service goes off with it.
        if (disabled.contains("com.google.android.tvlauncher")
                && installed(RECS) && !disabled(RECS)) {
            setDisabled(RECS, true);
            disabled.add(RECS);
        }
        // Saved again with the recommendations service, so restoreHome knows what to turn back on.
        prefs.edit().putStringSet("homeDisabled", disabled).apply();
        // Makes Lean TV Home the default Home activity, so pressing Home doesn't show a chooser.
        adb.exec("cmd package set-home-activity " + TVHOME_ACTIVITY);
        ui(() -> Toast.makeText(this, "Done. Press Home on the remote to see Lean TV Home.",
                Toast.LENGTH_LONG).show());
    }

    /**
     * Runs on the worker through run(), like useHome.
     */
    void restoreHome() throws Exception {
        // Turn the recorded and stock launchers back on first.
        Set<String> owned = new HashSet<>(prefs.getStringSet("homeDisabled", Collections.emptySet()));
        // Stock launchers are added even if never recorded, and only installed ones that are
        // user-disabled are turned back on.
        owned.addAll(Arrays.asList(STOCK_LAUNCHERS));
        for (String pkg : owned) if (installed(pkg) && disabled(pkg)) setDisabled(pkg, false);
        // Then point Home at the highest-priority other launcher, skipping factory ones
        // and priority -1000 stubs. Lean TV Home stays installed.
        ResolveInfo concrete = null;
        for (ResolveInfo launcher : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0)) {
            if (launcher.activityInfo.packageName.equals(TVHOME) || factory(launcher)
                    || launcher.priority <= IntentFilter.SYSTEM_LOW_PRIORITY) continue;
            if (concrete == null || launcher.priority > concrete.priority) concrete = launcher;
        }
        // Throwing leaves "homeDisabled" in place, and the status line reads "Didn't work: No
        // other Home screen found."
        if (concrete == null) throw new Exception("No other Home screen found.");
        adb.exec("cmd package set-home-activity " + concrete.activityInfo.packageName
                + "/" + concrete.activityInfo.name);
        // The record is cleared only after Home has been pointed at another launcher.
        prefs.edit().remove("homeDisabled").apply();
        ui(() -> Toast.makeText(this, "Done. Press Home on the remote.", Toast.LENGTH_LONG).show());
    }

    // ---- plumbing ----

    void run(Job job) { run(job, () -> { refresh(); measureHome(); }); }

    /**
     * Called on the UI thread; the one-argument form passes refresh() plus measureHome() as then.
     * then always runs on the UI thread, after the job or at once when the job is dropped because
     * another is running.
     */
    void run(Job job, Runnable then) {
        if (busy) { then.run(); return; } // one job at a time; just resync
        busy = true;
        worker.execute(() -> {
            String error = null;
            // The exception's message becomes the status text; the log keeps the full stack trace.
            try { job.run(); } catch (Exception e) { error = e.getMessage(); Log.w("TVTuneup", "failed", e); }
            String msg = error;
            ui(() -> { busy = false; status.setText(msg == null ? "Connected." : "Didn't work: " + msg); then.run(); });
        });
    }

    /**
     * MATCH_DISABLED_COMPONENTS makes turned-off packages count as installed.
     */
    boolean installed(String pkg) {
        try { pm.getApplicationInfo(pkg, PackageManager.MATCH_DISABLED_COMPONENTS); return true; }
        catch (PackageManager.NameNotFoundException e) { return false; }
    }

    boolean disabled(String pkg) {
        // An unknown package throws IllegalArgumentException here, which counts as not disabled.
        try { return pm.getApplicationEnabledSetting(pkg) == DISABLED_USER; }
        catch (IllegalArgumentException e) { return false; }
    }

    String label(String pkg) {
        // Falls back to the package name when the package isn't found.
        try { return pm.getApplicationInfo(pkg, PackageManager.MATCH_DISABLED_COMPONENTS).loadLabel(pm).toString(); }
        catch (PackageManager.NameNotFoundException e) { return pkg; }
    }

    // "android" answers when no Home screen is chosen (the chooser); treat it as none.
    ComponentName currentHome() {
        // MATCH_DEFAULT_ONLY returns the user's chosen default; with none chosen, the resolver
        // activity from package "android" is returned instead.
        ResolveInfo home = pm.resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        if (home == null || home.activityInfo.packageName.equals("android")) return null;
        return new ComponentName(home.activityInfo.packageName, home.activityInfo.name);
    }

    static boolean platform(String pkg) {
        // Prefix "android" has no trailing dot, so it matches any package whose name begins with
        // "android", not only "android" itself.
        for (String p : PLATFORM_PREFIXES) if (pkg.equals(p) || pkg.startsWith(p)) return true;
        return false;
    }

    List<ResolveInfo> queryActivities(String category) {
        return pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(category), PackageManager.MATCH_DISABLED_COMPONENTS);
    }

    Set<String> pkgsOfServices(String action) {
        return pkgs(pm.queryIntentServices(new Intent(action), PackageManager.MATCH_DISABLED_COMPONENTS));
    }

    /**
     * Activities and broadcast receivers come back with activityInfo set, services with
     * serviceInfo, so one helper serves all three kinds of query.
     */
    static Set<String> pkgs(List<ResolveInfo> resolved) {
        Set<String> out = new HashSet<>();
        for (ResolveInfo r : resolved)
            out.add(r.activityInfo != null ? r.activityInfo.packageName : r.serviceInfo.packageName);
        return out;
    }

    void loadCatalog() {
        // Columns: package, verdict, name, reason.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getAssets().open("packages.tsv"), StandardCharsets.UTF_8))) {
            // The first line is always skipped as the header.
            in.readLine();
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\t");
                // Rows with fewer than four tab-separated fields or starting with "#" are skipped;
                // extra fields are ignored. A repeated package overwrites the earlier row but
                // keeps its first position in the map.
                if (f.length < 4 || line.startsWith("#")) continue;
                Entry entry = new Entry();
                entry.verdict = f[1];
                entry.name = f[2];
                entry.reason = f[3];
                catalog.put(f[0], entry);
            }
        } catch (Exception e) {
            // The activity can't work without the catalog, so this aborts onCreate.
            throw new RuntimeException("packages.tsv missing from the APK", e);
        }
    }

    void loadUsage() {
        long now = System.currentTimeMillis();
        // Stats are aggregated per package over the last 365 days; the map is empty when usage
        // access wasn't granted.
        usage = ((UsageStatsManager) getSystemService(USAGE_STATS_SERVICE))
                .queryAndAggregateUsageStats(now - 365 * DAY, now);
        // The oldest first timestamp shows how far back this TV's history goes.
        long oldest = now;
        // With no stats, oldest stays at now and the "doesn't share" message is shown.
        for (UsageStats stat : usage.values()) oldest = Math.min(oldest, stat.getFirstTimeStamp());
        String since = DateUtils.formatDateTime(this, oldest,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        usageNote.setText(usage.isEmpty() ? "This TV doesn't share app-use history, so it isn't shown."
                : (now - oldest) < 7 * DAY
                ? "This TV only remembers app use since " + since + ", so \"not opened\" below"
                        + " means little. Go by the descriptions."
                : "App use below is what this TV remembers, since " + since + ".");
    }

    // Last use and total time in the foreground, from the usage history.
    String usage(String pkg) {
        if (usage.isEmpty()) return ""; // no history: say nothing
        UsageStats stat = usage.get(pkg);
        // A package missing from the history or never in the foreground is reported as not opened.
        if (stat == null || stat.getTotalTimeInForeground() == 0) return "Not opened in the time this TV remembers.";
        // Whole days by integer division: 45 days shows "45 days ago", 90 days shows "3 months
        // ago" (90 / 30).
        long daysAgo = (System.currentTimeMillis() - stat.getLastTimeUsed()) / DAY;
        long minutes = stat.getTotalTimeInForeground() / DateUtils.MINUTE_IN_MILLIS;
        String when = daysAgo == 0 ? "today" : daysAgo == 1 ? "yesterday"
                : daysAgo < 60 ? daysAgo + " days ago" : daysAgo / 30 + " months ago";
        // Under an hour is shown in minutes, at least 1, so 20 seconds prints "1 min"; 150 minutes
        // prints "2 h".
        return "Last opened " + when + " · " + (minutes < 60 ? Math.max(minutes, 1) + " min"
                : minutes / 60 + " h") + " in total.";
    }

    /**
     * Removes thousands separators from dumpsys figures: "1,234,567" becomes 1234567.
     */
    static long num(String s) { return Long.parseLong(s.replace(",", "")); }

    View toggle(String pkg, String name, String reason) {
        // One log line per row, so the list can be read from logcat.
        Log.i("TVTuneup", "row " + pkg + " | " + (disabled(pkg) ? "OFF" : "on")
                + " | " + name + " | " + reason + " | " + usage(pkg));
        // Ticked means turned off, and the package name is the last line so it can be identified.
        CheckBox row = checkRow(name + "\n" + reason + "\n" + usage(pkg) + "\n" + pkg, disabled(pkg));
        // A CheckBox has already flipped by the time the click listener runs, so isChecked() is
        // the requested new state; afterwards the row is re-read from PackageManager.
        row.setOnClickListener(v -> run(() -> setDisabled(pkg, row.isChecked()),
                () -> row.setChecked(disabled(pkg)))); // resync with the real state
        return row;
    }

    CheckBox checkRow(String body, boolean checked) {
        CheckBox row = new CheckBox(this);
        row.setText(body);
        row.setTextColor(0xFFFFFFFF);
        row.setTextSize(15);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        row.setChecked(checked);
        focusBackground(row);
        return row;
    }

    // Apps that start themselves at boot, biggest memory users first, with their
    // RUN_ANY_IN_BACKGROUND state read through the shell.
    void loadBootApps() {
        // The package scan runs on the UI thread; only the shell calls and sorting go to the
        // worker.
        Set<String> safe = protectedPackages();
        List<String> listed = new ArrayList<>();
        for (String pkg : pkgs(pm.queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED), 0))) {
            Entry entry = catalog.get(pkg);
            if (disabled(pkg) || (entry != null && entry.verdict.equals("never"))) continue;
            try { if (offerable(pm.getPackageInfo(pkg, 0), safe)) listed.add(pkg); }
            catch (PackageManager.NameNotFoundException ignore) {}
        }
        worker.execute(() -> {
            try {
                Map<String, Long> kbMap = processMemoryKb();
                // One shell call covers every package: each line is "package <appops output>".
                StringBuilder batch = new StringBuilder();
                for (String pkg : listed)
                    batch.append("echo ").append(pkg)
                            .append(" $(cmd appops get ").append(pkg).append(" RUN_ANY_IN_BACKGROUND);");
                // With nothing listed the shell call is skipped entirely.
                if (batch.length() > 0)
                    for (String line : adb.exec(batch.toString()).split("\n")) {
                        String[] parts = line.trim().split(" ", 2);
                        // The line splits at the first space, so "com.x.y RUN_ANY_IN_BACKGROUND:
                        // ignore" stores true for com.x.y.
                        if (parts.length == 2) bootRestricted.put(parts[0], parts[1].contains("ignore"));
                    }
                // Startup cost is resident memory: biggest boot starters first.
                Collections.sort(listed, (a, b) -> Long.compare(
                        kbMap.getOrDefault(b, 0L), kbMap.getOrDefault(a, 0L)));
                ui(() -> {
                    bootApps.removeAllViews();
                    if (listed.isEmpty()) text(bootApps, "None found.");
                    for (String pkg : listed)
                        bootApps.addView(bootToggle(pkg, kbMap.getOrDefault(pkg, 0L)));
                });
            } catch (Exception e) { Log.w("TVTuneup", "loadBootApps", e); }
        });
    }

    View bootToggle(String pkg, long kb) {
        // kb is total PSS in KB: 153,600 KB shows as "using 150 MB"; 0 means no running process
        // was found.
        String ram = kb > 0 ? "Running now, using " + (kb >> 10) + " MB."
                : "Not running right now.";
        Log.i("TVTuneup", "boot " + pkg + " | "
                + (Boolean.TRUE.equals(bootRestricted.get(pkg)) ? "STOPPED" : "free")
                + " | " + ram);
        // Ticked means background runs are banned, as last read through the shell.
        CheckBox row = checkRow(label(pkg) + "\n" + ram
                + (BOOT_NOTES.containsKey(pkg) ? BOOT_NOTES.get(pkg) : "")
                + "\n" + usage(pkg) + "\n" + pkg,
                Boolean.TRUE.equals(bootRestricted.get(pkg)));
        row.setOnClickListener(v -> {
            boolean stop = row.isChecked();
            run(() -> {
                // Stopping = ban background runs AND kill whatever is already up.
                adb.exec("cmd appops set " + pkg + " RUN_ANY_IN_BACKGROUND "
                        + (stop ? "ignore; am kill " + pkg : "allow"));
                // Read back, like every other setting: nothing ticks without proof.
                bootRestricted.put(pkg, adb.exec(
                        "cmd appops get " + pkg + " RUN_ANY_IN_BACKGROUND").contains("ignore"));
            }, () -> row.setChecked(Boolean.TRUE.equals(bootRestricted.get(pkg))));
        });
        return row;
    }

    // Process name -> total PSS in KB from dumpsys meminfo; repeated names are summed.
    Map<String, Long> processMemoryKb() throws IOException {
        // Needs adb, so it is called only from the worker.
        return processMemoryKb(adb.exec("dumpsys meminfo"));
    }

    static Map<String, Long> processMemoryKb(String info) {
        Map<String, Long> kb = new HashMap<>();
        // Only the part between these two headings is parsed; if either heading is missing or out
        // of order, the map is empty.
        int from = info.indexOf("Total PSS by process");
        int to = info.indexOf("Total PSS by OOM");
        if (from < 0 || to < from) return kb;
        // The name stops at the first character outside word characters and dots, so "com.a:bg"
        // counts as "com.a"; 100,000K for com.a plus 20,000K for com.a:bg gives 120000.
        Matcher proc = Pattern.compile("(?m)^\\s*([\\d,]+)K: ([\\w.]+)").matcher(info.substring(from, to));
        while (proc.find()) kb.merge(proc.group(2), num(proc.group(1)), Long::sum);
        return kb;
    }

    // dumpsys's own RAM summary split into in use, ready to reuse, free and driver memory, in MB.
    static String breakdown(String info) {
        // Captures cached PSS, cached kernel and free from the "Free RAM" line; "Used RAM" gives
        // in-use, and "Lost RAM" may be negative.
        Matcher free = Pattern.compile("Free RAM:\\s*[\\d,]+K \\(\\s*([\\d,]+)K cached pss "
                + "\\+\\s*([\\d,]+)K cached kernel \\+\\s*([\\d,]+)K free").matcher(info);
        Matcher used = Pattern.compile("Used RAM:\\s*([\\d,]+)K").matcher(info);
        Matcher lost = Pattern.compile("Lost RAM:\\s*(-?[\\d,]+)K").matcher(info);
        // Without both the Free and Used lines there is no summary, and the breakdown text is left
        // empty.
        if (!free.find() || !used.find()) return "";
        // Each KB figure is shifted right 10 to get MB, so 512,000K becomes 500 MB.
        long closed = num(free.group(1)) >> 10, cache = num(free.group(2)) >> 10,
                freeMb = num(free.group(3)) >> 10, inUse = num(used.group(1)) >> 10,
                lostMb = lost.find() ? num(lost.group(1)) >> 10 : 0;
        // "Ready to reuse" is cached PSS plus cached kernel; driver memory appears only when Lost
        // RAM is positive.
        return "In use " + inUse + " MB · Ready to reuse " + (closed + cache) + " MB (closed apps "
                + closed + ", cached files " + cache + ") · Free " + freeMb + " MB"
                + (lostMb > 0 ? " · Drivers/buffers " + lostMb + " MB" : "");
    }

    TextView heading(String body, int sp) {
        TextView head = text(body);
        head.setTextSize(sp);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        // Extra top padding separates each section from the one above it.
        head.setPadding(0, dp(20), 0, dp(6));
        return head;
    }

    /**
     * Appends to page, so the text lands below whatever was added last.
     */
    TextView text(String body) { return text(page, body); }

    TextView text(LinearLayout into, String body) {
        TextView line = new TextView(this);
        line.setText(body);
        line.setTextColor(0xFFE8EAED);
        line.setTextSize(16);
        into.addView(line);
        return line;
    }

    // Explicit focused/unfocused backgrounds so remote focus is always visible.
    Button button(String label, View.OnClickListener action) {
        // Always appended to page, even when called later, like the "Open Settings" button after a
        // failed connection.
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setOnClickListener(action);
        StateListDrawable bg = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so the focused entry must come
        // before the empty catch-all.
        bg.addState(new int[]{android.R.attr.state_focused}, rounded(0xFF8AB4F8));
        bg.addState(new int[0], rounded(0xFF3C4043));
        b.setBackground(bg);
        // Dark text when focused, light otherwise, matching the two background colors above.
        b.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_focused}, new int[0]},
                new int[]{0xFF202124, 0xFFE8EAED}));
        b.setPadding(dp(20), dp(10), dp(20), dp(10));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        page.addView(b, lp);
        return b;
    }

    LinearLayout column() {
        // An empty vertical container placed in page at this point; rows are added into it later.
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        page.addView(c);
        return c;
    }

    GradientDrawable rounded(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(6));
        return d;
    }

    // Highlights a row while it has focus.
    void focusBackground(View v) {
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(0xFF3C4043));
        // Color 0 is fully transparent, so rows without focus show the page background.
        bg.addState(new int[0], new ColorDrawable(0));
        v.setBackground(bg);
    }

    void setControlsEnabled(boolean on) {
        // Only the buttons and the rows of the two package lists are switched; bootApps rows are
        // not.
        for (Button b : new Button[]{useHome, restoreHome, showOthers}) b.setEnabled(on);
        for (LinearLayout col : new LinearLayout[]{suggested, others})
            for (int i = 0; i < col.getChildCount(); i++) col.getChildAt(i).setEnabled(on);
    }

    void open(String action) {
        // Some TVs lack a given settings screen, so a failed start shows a toast instead of
        // crashing.
        try { startActivity(new Intent(action)); }
        catch (Exception e) { Toast.makeText(this, "This TV has no such screen; use Settings.", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Worker code updates views only through this.
     */
    void ui(Runnable r) { runOnUiThread(r); }

    /**
     * Converts dp to pixels and rounds: at density 2.0, dp(56) gives 112 pixels.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
}
