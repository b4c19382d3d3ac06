/*
 * Stand-in for the Android TV that TV Tune-up runs on: a device, which this project doesn't hold.
 * It runs inside Robolectric beside the app. load() fills the Robolectric device's PackageManager,
 * UsageStatsManager, ActivityManager and DevicePolicyManager from a device file (stubs/tv.txt
 * explains the format), start() opens its ADB daemon (Adbd) on 127.0.0.1:5555, and shell() does
 * the real work of each command line that arrives there, on that same device state.
 */
package tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Tv {
    static final long DAY = 24L * 60 * 60 * 1000;

    /** One running process: its memory in KB and whether Android keeps it only as a cache. */
    static final class Proc { final int pid; final long kb; final boolean cached;
        Proc(int pid, long kb, boolean cached) { this.pid = pid; this.kb = kb; this.cached = cached; } }

    final Application app = RuntimeEnvironment.getApplication();
    final PackageManager pm = app.getPackageManager();
    final ShadowPackageManager spm = shadowOf(pm);
    final DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    /** The TV's own folder: APK files, and the device paths (/data/...) that the shell writes. */
    final File root;
    final Map<String, Proc> running = new LinkedHashMap<>();
    final Map<String, String> appops = new HashMap<>();
    /** package -> {days since last use, minutes in the foreground} */
    final Map<String, long[]> used = new HashMap<>();
    long ramKb, kernelKb, cacheKb, driversKb, historyDays = -1;
    boolean low, shared;
    ComponentName home;
    int nextPid = 1000;
    Adbd adbd;

    Tv() throws IOException { root = Files.createTempDirectory("tv").toFile(); }

    /** Reads a device file into the Robolectric device; see stubs/tv.txt for its format. */
    public static Tv load(File deviceFile) throws IOException {
        Tv tv = new Tv();
        for (String line : Files.readAllLines(deviceFile.toPath(), StandardCharsets.UTF_8)) {
            line = line.replaceFirst("#.*", "").trim();
            if (line.isEmpty()) continue;
            if (line.contains("|")) { tv.install(line.split("\\s*\\|\\s*", 3)); continue; }
            String[] w = line.split("\\s+");
            long mb = w.length > 1 ? Long.parseLong(w[1]) : 0;
            switch (w[0]) {
                case "ram": tv.ramKb = mb << 10; break;
                case "low": tv.low = true; break;
                case "kernel": tv.kernelKb = mb << 10; break;
                case "cache": tv.cacheKb = mb << 10; break;
                case "drivers": tv.driversKb = mb << 10; break;
                case "history": tv.historyDays = mb; break;
                default: throw new IOException("unknown line in " + deviceFile + ": " + line);
            }
        }
        tv.memoryInfo();
        return tv;
    }

    /** Starts the ADB daemon and makes starting an activity that nothing answers fail, as on a TV. */
    public Tv start() throws IOException {
        shadowOf(app).checkActivities(true);
        adbd = new Adbd(this);
        return this;
    }

    public void stop() throws IOException { if (adbd != null) adbd.close(); }

    void install(String[] f) throws IOException {
        String pkg = f[0];
        Map<String, String> has = new HashMap<>();
        for (String word : f[2].split("\\s+")) {
            String[] kv = word.split(":", 2);
            has.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(Long.parseLong(has.getOrDefault("version", "1")));
        info.sharedUserId = has.get("uid");
        if (has.containsKey("internet")) info.requestedPermissions = new String[]{"android.permission.INTERNET"};
        ApplicationInfo a = info.applicationInfo = new ApplicationInfo();
        a.packageName = pkg;
        a.nonLocalizedLabel = f[1];
        a.flags = (has.containsKey("system") ? ApplicationInfo.FLAG_SYSTEM : 0)
                | (has.containsKey("nocode") ? 0 : ApplicationInfo.FLAG_HAS_CODE)
                | (has.containsKey("persistent") ? ApplicationInfo.FLAG_PERSISTENT : 0);
        File apk = new File(root, (has.containsKey("system") ? "system/app/" : "data/app/") + pkg + "/base.apk");
        apk.getParentFile().mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.setLength(Long.parseLong(has.getOrDefault("apk", "0")) << 20);
        }
        a.sourceDir = apk.getPath();
        spm.installPackage(info);

        if (has.containsKey("home")) {
            IntentFilter filter = homeFilter();
            filter.setPriority(Integer.parseInt(has.get("home")));
            activity(pkg + ".Home", filter);
            if (has.containsKey("chosen")) setHome(pkg + "/.Home");
        }
        if (has.containsKey("app")) activity(pkg + ".Main", filter(Intent.ACTION_MAIN, Intent.CATEGORY_LEANBACK_LAUNCHER));
        for (String word : f[2].split("\\s+"))
            if (word.startsWith("screen:")) activity(pkg + ".Settings", filter(word.substring(7), Intent.CATEGORY_DEFAULT));
        if (has.containsKey("boot")) {
            ComponentName c = component(pkg + ".Boot");
            spm.addReceiverIfNotPresent(c);
            spm.addIntentFilterForReceiver(c, filter(Intent.ACTION_BOOT_COMPLETED));
        }
        if (has.containsKey("keyboard")) service(pkg + ".Keyboard", "android.view.InputMethod");
        if (has.containsKey("tvinput")) service(pkg + ".Input", "android.media.tv.TvInputService");
        if (has.containsKey("accessibility")) service(pkg + ".Access", "android.accessibilityservice.AccessibilityService");
        if (has.containsKey("admin") || has.containsKey("owner")) shadowOf(dpm).setActiveAdmin(component(pkg + ".Admin"));
        if (has.containsKey("owner")) shadowOf(dpm).setDeviceOwner(component(pkg + ".Admin"));
        if (has.containsKey("ram")) running.put(pkg, new Proc(nextPid++, Long.parseLong(has.get("ram")) << 10, false));
        if (has.containsKey("cached")) running.put(pkg, new Proc(nextPid++, Long.parseLong(has.get("cached")) << 10, true));
        if (has.containsKey("used")) {
            String[] u = has.get("used").split("/");
            used.put(pkg, new long[]{Long.parseLong(u[0]), Long.parseLong(u[1])});
        }
    }

    static IntentFilter filter(String action, String... categories) {
        IntentFilter filter = new IntentFilter(action);
        for (String c : categories) filter.addCategory(c);
        return filter;
    }

    static IntentFilter homeFilter() { return filter(Intent.ACTION_MAIN, Intent.CATEGORY_HOME, Intent.CATEGORY_DEFAULT); }

    /** A component named pkg.Class belongs to pkg. */
    static ComponentName component(String name) {
        return new ComponentName(name.substring(0, name.lastIndexOf('.')), name);
    }

    void activity(String name, IntentFilter filter) {
        ComponentName c = component(name);
        spm.addActivityIfNotPresent(c);
        spm.addIntentFilterForActivity(c, filter);
    }

    void service(String name, String action) {
        ComponentName c = component(name);
        spm.addServiceIfNotPresent(c);
        spm.addIntentFilterForService(c, filter(action));
    }

    // ---- the shell ----

    /** Runs one command line as the TV's sh does: ";" and "&&" between commands, $(…) inside. */
    public synchronized String shell(String line) {
        StringBuilder out = new StringBuilder();
        boolean ok = true;
        int depth = 0, start = 0;
        String op = ";";
        // Commands are split only at ";" and "&&", and quotes are not honoured, so a ";" or "&&"
        // inside quotes still ends a command here, whereas sh keeps quoted text whole. "|" and
        // "||" are not operators in this stub, unlike sh.
        for (int i = 0; i <= line.length(); i++) {
            char c = i < line.length() ? line.charAt(i) : ';';
            if (c == '(') depth++;
            if (c == ')') depth--;
            boolean and = c == '&' && i + 1 < line.length() && line.charAt(i + 1) == '&';
            if (depth > 0 || (c != ';' && !and)) continue;
            String command = line.substring(start, i).trim();
            if (!command.isEmpty() && (op.equals(";") || ok)) {
                String[] result = command(expand(command));
                out.append(result[0]);
                ok = result[1] == null;
            }
            op = and ? "&&" : ";";
            start = and ? ++i + 1 : i + 1;
        }
        return out.toString();
    }

    String expand(String command) {
        Matcher sub = Pattern.compile("\\$\\(([^()]*)\\)").matcher(command);
        StringBuffer words = new StringBuffer();
        while (sub.find()) sub.appendReplacement(words, Matcher.quoteReplacement(shell(sub.group(1)).trim()));
        return sub.appendTail(words).toString();
    }

    /** Returns {output, null} on success, {output, "failed"} otherwise. */
    String[] command(String command) {
        String[] w = command.trim().split("\\s+");
        String all = String.join(" ", w);
        try {
            // Prints the words joined by single spaces with any quotes kept, whereas sh's echo
            // drops the quotes and keeps the spacing inside them.
            if (w[0].equals("echo")) return ok(all.substring(4).trim() + "\n");
            if (w[0].equals("cp")) {
                File from = path(w[1]);
                if (!from.isFile()) return failed("cp: " + w[1] + ": No such file or directory\n");
                path(w[2]).getParentFile().mkdirs();
                Files.copy(from.toPath(), path(w[2]).toPath(), StandardCopyOption.REPLACE_EXISTING);
                return ok("");
            }
            // Deletes only the one path after -f and ignores any further paths, unlike rm, which
            // removes each one.
            if (all.startsWith("rm -f ")) { path(w[2]).delete(); return ok(""); }
            if (all.startsWith("pm disable-user --user 0 ")) return enable(w[4], PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, "disabled-user");
            if (all.startsWith("pm enable ")) return enable(w[2], PackageManager.COMPONENT_ENABLED_STATE_ENABLED, "enabled");
            // Only "pm install -r" is recognised here. A plain "pm install" falls through to the
            // not-found reply, unlike pm. An update is also accepted without any signature check,
            // which pm performs.
            if (all.startsWith("pm install -r ")) return install(path(w[3]));
            if (all.startsWith("cmd package set-home-activity ")) return setHome(w[3]);
            if (w[0].equals("cmd") && w.length > 1 && w[1].equals("appops")) return appops(w, 2);
            if (w[0].equals("appops")) return appops(w, 1);
            // Removes the process whether or not it is cached, whereas am kill stops only the
            // package's background processes.
            if (all.startsWith("am kill ")) { kill(w[2]); return ok(""); }
            // Only the bare command is matched. dumpsys meminfo given any argument gets the
            // not-found reply here, unlike dumpsys.
            if (all.equals("dumpsys meminfo")) return ok(meminfo());
        } catch (ArrayIndexOutOfBoundsException e) {
            return failed("Error: missing argument in: " + all + "\n");
        } catch (IOException e) {
            return failed(w[0] + ": " + e.getMessage() + "\n");
        }
        return failed("/system/bin/sh: " + w[0] + ": inaccessible or not found\n");
    }

    static String[] ok(String out) { return new String[]{out, null}; }
    static String[] failed(String out) { return new String[]{out, "failed"}; }

    /** Device paths under /data lie in the TV's own folder; other paths are the app's files. */
    File path(String p) { return p.startsWith("/data/") ? new File(root, p) : new File(p); }

    String[] enable(String pkg, int state, String name) {
        if (state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED && dpm.isDeviceOwnerApp(pkg))
            return failed("Exception occurred while executing 'disable-user':\njava.lang.SecurityException: Cannot disable a protected package: " + pkg + "\n");
        try { pm.setApplicationEnabledSetting(pkg, state, 0); }
        catch (IllegalArgumentException e) { return failed("Exception occurred while executing 'enable':\njava.lang.IllegalArgumentException: Unknown package: " + pkg + "\n"); }
        if (state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) kill(pkg); // turning off stops it
        return ok("Package " + pkg + " new state: " + name + "\n");
    }

    String[] install(File apk) {
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES);
        if (archive == null) return failed("Failure [INSTALL_PARSE_FAILED_NOT_APK: " + apk.getName() + "]\n");
        try {
            PackageInfo old = pm.getPackageInfo(archive.packageName, PackageManager.MATCH_DISABLED_COMPONENTS);
            if (old.getLongVersionCode() > archive.getLongVersionCode())
                return failed("Failure [INSTALL_FAILED_VERSION_DOWNGRADE: Downgrade detected: Update version code "
                        + archive.getLongVersionCode() + " is older than current " + old.getLongVersionCode() + "]\n");
        } catch (PackageManager.NameNotFoundException fresh) {}
        try {
            PackageParser.Package parsed = new PackageParser().parsePackage(apk, 0);
            spm.addPackageInternal(parsed);
        } catch (PackageParser.PackageParserException e) {
            return failed("Failure [INSTALL_PARSE_FAILED: " + e.getMessage() + "]\n");
        }
        return ok("Success\n");
    }

    String[] setHome(String flat) {
        ComponentName c = ComponentName.unflattenFromString(flat);
        try { pm.getActivityInfo(c, PackageManager.MATCH_DISABLED_COMPONENTS); }
        catch (Exception e) { return failed("Error: component " + flat + " not found\n"); }
        if (home != null) pm.clearPackagePreferredActivities(home.getPackageName());
        pm.addPreferredActivity(homeFilter(), IntentFilter.MATCH_CATEGORY_EMPTY, new ComponentName[]{c}, c);
        home = c;
        return ok("Success: Default home activity set to: " + c.flattenToShortString() + "\n");
    }

    /** appops get|set PACKAGE OP [MODE]; w[at] is "get" or "set". */
    String[] appops(String[] w, int at) {
        String pkg = w[at + 1], op = w[at + 2];
        try { pm.getApplicationInfo(pkg, PackageManager.MATCH_DISABLED_COMPONENTS); }
        catch (PackageManager.NameNotFoundException e) { return failed("Error: Unknown package: " + pkg + "\n"); }
        if (w[at].equals("get")) return ok(op + ": " + appops.getOrDefault(pkg + " " + op, "allow") + "\n");
        appops.put(pkg + " " + op, w[at + 3]);
        // Usage history is shared with the app only once it may read it.
        if (op.equals("GET_USAGE_STATS") && w[at + 3].equals("allow") && historyDays >= 0 && !shared) {
            shared = true;
            long now = System.currentTimeMillis();
            UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
            for (Map.Entry<String, long[]> u : used.entrySet())
                shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
                                .setPackageName(u.getKey())
                                .setFirstTimeStamp(now - historyDays * DAY).setLastTimeStamp(now)
                                .setLastTimeUsed(now - u.getValue()[0] * DAY)
                                .setTotalTimeInForeground(u.getValue()[1] * 60000).build());
        }
        return ok("");
    }

    // ---- memory ----

    /** Stops the package's process, if it runs. */
    void kill(String pkg) { if (running.remove(pkg) != null) memoryInfo(); }

    long pss(boolean cached) {
        long kb = 0;
        for (Proc p : running.values()) if (p.cached == cached) kb += p.kb;
        return kb;
    }

    long freeKb() { return ramKb - pss(false) - pss(true) - kernelKb - cacheKb - driversKb; }

    /** What Android can hand out: cached processes, cached files and free memory. */
    long availKb() { return pss(true) + cacheKb + freeKb(); }

    void memoryInfo() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = ramKb << 10;
        mi.availMem = availKb() << 10;
        mi.lowMemory = low;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
    }

    /** dumpsys meminfo's layout, rendered from the running processes and the TV's RAM. */
    String meminfo() {
        StringBuilder s = new StringBuilder("Applications Memory Usage (in Kilobytes):\n\nTotal PSS by process:\n");
        List<Map.Entry<String, Proc>> procs = new ArrayList<>(running.entrySet());
        procs.sort((a, b) -> Long.compare(b.getValue().kb, a.getValue().kb));
        Map<String, Long> oom = new LinkedHashMap<>();
        for (Map.Entry<String, Proc> p : procs) {
            s.append(String.format(Locale.ROOT, "%,13dK: %s (pid %d)\n", p.getValue().kb, p.getKey(), p.getValue().pid));
            oom.merge(p.getValue().cached ? "Cached" : "Running", p.getValue().kb, Long::sum);
        }
        s.append("\nTotal PSS by OOM adjustment:\n");
        for (Map.Entry<String, Long> o : oom.entrySet())
            s.append(String.format(Locale.ROOT, "%,13dK: %s\n", o.getValue(), o.getKey()));
        return s.append(String.format(Locale.ROOT, "\nTotal RAM: %,dK (status %s)\n"
                        + " Free RAM: %,dK (%,dK cached pss + %,dK cached kernel + %,dK free)\n"
                        + " Used RAM: %,dK (%,dK used pss + %,dK kernel)\n"
                        + " Lost RAM: %,dK\n",
                ramKb, low ? "low" : "normal", availKb(), pss(true), cacheKb, freeKb(),
                pss(false) + kernelKb, pss(false), kernelKb, driversKb)).toString();
    }
}
