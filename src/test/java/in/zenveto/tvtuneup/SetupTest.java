package in.zenveto.tvtuneup;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.Remote;
import tv.Tv;

/** The jobs of Setup, each run through Setup as Robolectric creates it, against the stand-in TV. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    /**
     * The same device file Remote.session falls back to.
     */
    static final File DEFAULT_TV = new File("stubs/tv.txt");
    /**
     * The button shows USE while the original Home is in use and RESTORE once Lean TV Home is; the
     * tests check that only one of the two appears.
     */
    static final String USE = "Use Lean TV Home (light, fast app grid)", RESTORE = "Restore the original Home screen";
    final Remote remote = new Remote();
    /**
     * off() reads enabled state here, and a later test raises a package's version code through
     * this same PackageManager.
     */
    final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

    /**
     * Setup is closed first so its worker can end the connection; the finally stops the TV even if
     * leaving throws, which frees port 5555.
     */
    @After public void leave() throws Exception {
        try { if (remote.setup != null) remote.leave(); }
        finally { if (remote.tv != null) remote.tv.stop(); }
    }

    /**
     * Each argument becomes one line of a temporary device file, such as "pkg | Label | flags".
     */
    static File device(String... lines) throws IOException {
        File f = File.createTempFile("tv-", ".txt");
        Files.write(f.toPath(), Arrays.asList(lines));
        return f;
    }

    boolean off(String pkg) { return pm.getApplicationEnabledSetting(pkg) == Setup.DISABLED_USER; }

    /**
     * The set of Home packages Setup recorded as turned off; an empty set when nothing has been
     * saved.
     */
    Set<String> homeDisabled() {
        return remote.setup.prefs.getStringSet("homeDisabled", Collections.emptySet());
    }

    /** The package names of the rows in one of Setup's lists, top to bottom. */
    static List<String> rows(String screen, String from, String to) {
        List<String> pkgs = new ArrayList<>();
        // Remote.print indents a row's following lines by four spaces and Remote.find matches a
        // row by its last line, so a line of exactly four spaces and one package-like word is a
        // row's package name; hint lines contain spaces and are skipped. Both markers must be on
        // screen, since indexOf returning -1 makes substring throw.
        Matcher m = Pattern.compile("(?m)^    ([\\w.]+)$").matcher(screen.substring(screen.indexOf(from), screen.indexOf(to)));
        while (m.find()) pkgs.add(m.group(1));
        return pkgs;
    }

    void resume() throws Exception {
        // Pause then resume makes Setup run its on-resume work; settle waits for it to finish.
        remote.controller.pause().resume();
        remote.settle();
    }

    @Test public void debuggingOffShowsStepsAndOpensSettings_otherFailuresSaySo() throws Exception {
        // With no server on port 5555 the connection is refused, which Setup reports as debugging
        // being off.
        remote.start(false); // nothing listens on 127.0.0.1:5555
        String screen = remote.screen();
        assertThat(screen, containsString("USB debugging is off. Settings → Device Preferences → About"));
        assertThat(screen, containsString("[" + USE + "] (disabled)"));
        assertTrue(remote.press("Open Settings"));
        assertThat(remote.screen(), containsString("Started: android.settings.SETTINGS"));
        remote.leave();

        // A listener on port 5555 that drops its side of the connection before any ADB message, to
        // check that Setup reports the failure and still closes its socket.
        try (ServerSocket closing = new ServerSocket(5555, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<Boolean> appClosedToo = CompletableFuture.supplyAsync(() -> {
                try (Socket tv = closing.accept()) {
                    // Setup reads end of stream during the handshake; the expected text shows the
                    // exception's message as null.
                    tv.shutdownOutput(); // the TV ends the connection during the handshake
                    tv.setSoTimeout(5000);
                    // read returns -1 only when Setup closes its socket; a 5 s timeout throws an
                    // IOException and yields false instead.
                    while (tv.getInputStream().read() >= 0) {}
                    return true;
                } catch (IOException e) { return false; }
            });
            remote.start(false);
            assertThat(remote.screen(), containsString("Couldn't connect: null. Reopen TV Tune-up to try again."));
            assertTrue("the app closes its socket", appClosedToo.get());
        }
    }

    @Test public void connectsOnceTheTvAllowsTheKeyThenSignsInAtOnceWithTheSavedKey() throws Exception {
        // Launched without settling, so the screen can be read while Setup waits for the TV's
        // approval.
        remote.tv = Tv.load(DEFAULT_TV).start();
        remote.launch(false);
        assertThat(remote.screen(), containsString("[" + USE + "] (disabled)"));
        // Polls for up to about 5 s (250 × 20 ms), idling the UI thread each time, until the
        // approval prompt is shown.
        for (int i = 0; i < 250 && !remote.screen().contains("Always allow"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertThat(remote.screen(), containsString("On the TV's \"Allow debugging?\" message: tick \"Always allow\", then choose OK."));
        // Adbd trusts the key Setup sends with AUTH RSAPUBLICKEY and keeps it for as long as this
        // Tv runs.
        remote.settle();
        String screen = remote.screen();
        assertThat(screen, containsString("Connected."));
        assertThat(screen, containsString("[" + USE + "]\n"));
        assertThat(screen, containsString("App use below is what this TV remembers")); // usage access granted
        assertThat(screen, containsString("com.vendor.tvstats"));

        remote.leave();
        long started = System.nanoTime();
        // The same Tv still holds the trusted key, so this start signs in with a signature alone.
        remote.start(false);
        assertTrue("signed in without the 2 s wait for approval", System.nanoTime() - started < 2_000_000_000L);
        assertThat(remote.screen(), containsString("Connected."));
    }

    @Test public void memoryHeaderFromTheTvRenewedWhileShown() throws Exception {
        // Free 2392 MB in the expected header equals 3072 − 400 in use − 230 to reuse − 50 for
        // drivers; 3072 MB shows as 3.0 GB.
        remote.open(device("ram 3072", "low", "kernel 300", "cache 200", "drivers 50", "history 3",
                "com.google.android.tvlauncher | Android TV Home | system home:1 chosen ram:100 used:0/5",
                "com.vendor.music | Music | system app cached:30"), false);
        String screen = remote.screen();
        assertThat(screen, containsString(" MB available of 3.0 GB  (low: the TV is closing apps to cope)"));
        assertThat(screen, containsString("In use 400 MB · Ready to reuse 230 MB (closed apps 30, cached files 200)"
                + " · Free 2392 MB · Drivers/buffers 50 MB"));
        assertThat(screen, containsString("Home screen (Android TV Home): 100 MB, always kept in memory."));
        assertThat(screen, containsString("This TV only remembers app use since"));
        assertThat(screen, containsString("Nothing from our list is on this TV."));

        // Robolectric's ActivityManager is given a 3 GiB total that is not low; after 2 s of UI
        // time the header no longer says low, so it is renewed while shown.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 3L << 30;
        ActivityManager am = (ActivityManager) remote.setup.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryInfo(mi);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertThat(remote.screen(), not(containsString("(low:")));
        remote.controller.pause();
        // mi is changed in place after setMemoryInfo; while paused the header stays as it was, and
        // the resume call alone brings the low note back without idling.
        mi.lowMemory = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertThat("stopped while paused", remote.screen(), not(containsString("(low:")));
        remote.controller.resume();
        assertThat(remote.screen(), containsString("(low:"));
    }

    @Test public void useLeanTvHome() throws Exception {
        // The default device file lists several Home screens, among them Android TV Home, Vendor
        // Home and Factory Menu.
        remote.open(DEFAULT_TV, false);
        assertTrue(remote.press(USE));
        assertThat(remote.screen(), containsString("Dialog: Use Lean TV Home?"));
        assertTrue(remote.press("Use Lean TV Home"));
        String screen = remote.screen();
        assertThat(screen, containsString("Now: Lean TV Home"));
        assertThat(screen, containsString("Toast: Done. Press Home on the remote to see Lean TV Home."));
        assertThat(screen, containsString("[" + RESTORE + "]"));
        assertThat(screen, not(containsString(USE)));
        // The stock launchers and Setup.RECS are turned off and recorded together; Factory Menu is
        // a Home screen too but stays on.
        Set<String> stock = Set.of("com.google.android.tvlauncher", "com.vendor.launcher", Setup.RECS);
        assertEquals(stock, homeDisabled());
        for (String pkg : stock) assertTrue(pkg, off(pkg));
        assertFalse(off("com.vendor.factorymenu"));
    }

    @Test public void restoreTheOriginalHome() throws Exception {
        remote.open(DEFAULT_TV, false);
        remote.press(USE);
        remote.press("Use Lean TV Home");
        assertTrue(remote.press(RESTORE));
        String screen = remote.screen();
        // After restoring, the recorded set is emptied and every package in it is turned back on.
        assertThat(screen, containsString("Now: Android TV Home")); // priority 3, above Vendor Home; Factory Menu (5) is skipped
        assertThat(screen, containsString("Toast: Done. Press Home on the remote."));
        assertThat(screen, containsString("[" + USE + "]"));
        assertThat(screen, not(containsString(RESTORE)));
        assertTrue(homeDisabled().isEmpty());
        for (String pkg : new String[]{"com.google.android.tvlauncher", "com.vendor.launcher", Setup.RECS}) assertFalse(pkg, off(pkg));
    }

    @Test public void homeSwitchErrorsShowAndChangeNothingElse() throws Exception {
        // The only Home besides Factory Menu, which restoring skips, is the chosen stub, so
        // restoring has nothing to return to.
        remote.open(device("com.example.stubhome | Home Stub | system home:-1000 chosen",
                "com.vendor.factorymenu | Factory Menu | system home:5"), false);
        remote.press(USE);
        remote.press("Use Lean TV Home");
        assertTrue(remote.press(RESTORE));
        assertThat(remote.screen(), containsString("Didn't work: No other Home screen found."));
        assertThat(remote.screen(), containsString("Now: Lean TV Home"));
        // The failed restore keeps Lean TV Home in use and the stub recorded, so a later restore
        // can still turn it back on.
        assertEquals(Set.of("com.example.stubhome"), homeDisabled());

        // Changing the TV's Home and raising Setup.TVHOME's installed version behind Setup's back;
        // resume() lets Setup pick up both.
        remote.tv.shell("cmd package set-home-activity com.example.stubhome/.Home"); // chosen on the TV
        shadowOf(pm).getInternalMutablePackageInfo(Setup.TVHOME).setLongVersionCode(2); // a newer Lean TV Home
        resume();
        remote.press(USE);
        remote.press("Use Lean TV Home");
        // Installing a lower version than the one recorded fails, and the switch stops before any
        // launcher is turned off.
        assertThat(remote.screen(), containsString("Didn't work: Installing Lean TV Home failed: Failure [INSTALL_FAILED_VERSION_DOWNGRADE"));
        assertThat(remote.screen(), containsString("Now: Home Stub"));
        assertFalse(off("com.example.stubhome"));
        assertEquals(Set.of("com.example.stubhome"), homeDisabled());
    }

    @Test public void aLauncherThatCantBeTurnedOffLeavesTheOthersRestorable() throws Exception {
        // The "owner" flag on Hotel Portal makes disable-user fail for it, as the expected
        // exception text shows.
        remote.open(device("com.vendor.launcher | Vendor Home | system home:3 chosen",
                "com.vendor.hotel | Hotel Portal | system home:2 owner"), false);
        remote.press(USE);
        remote.press("Use Lean TV Home");
        assertThat(remote.screen(), containsString("Didn't work: Exception occurred while executing 'disable-user':"));
        // Vendor Home was turned off before the failure and is still recorded, so RESTORE can turn
        // it back on.
        assertEquals(Set.of("com.vendor.launcher"), homeDisabled());
        assertTrue(remote.press(RESTORE));
        assertThat(remote.screen(), containsString("Now: Vendor Home"));
        assertFalse(off("com.vendor.launcher"));
    }

    @Test public void suggestedAppsFromTheCatalogTurnOffAndOn() throws Exception {
        remote.open(DEFAULT_TV, false);
        String screen = remote.screen();
        // Only rows between the section heading and the Show-other button count, in screen order.
        assertEquals(List.of("com.google.android.play.games", "com.google.android.youtube.tvmusic", "com.netflix.ninja"),
                rows(screen, "Suggested apps", "[Show other")); // katniss and the recommendations are "never"
        assertThat(screen, containsString("[ ] Google Play Games\n    A games hub that runs in the background to sync achievements.\n"
                + "    Last opened 3 months ago · 12 min in total."));
        assertThat(screen, containsString("[ ] YouTube Music\n    Plays music; keeps a background service for offline songs."
                + " Only if you don't use it.\n    Not opened in the time this TV remembers."));
        assertThat(screen, containsString("App use below is what this TV remembers, since "));

        // Pressing a row toggles it: first press turns Netflix off in PackageManager, second turns
        // it back on.
        remote.press("com.netflix.ninja");
        assertThat(remote.screen(), containsString("[x] Netflix"));
        assertTrue(off("com.netflix.ninja"));
        remote.press("com.netflix.ninja");
        assertThat(remote.screen(), containsString("[ ] Netflix"));
        assertFalse(off("com.netflix.ninja"));
    }

    @Test public void otherPreinstalledAppsOfferOnlyWhatIsSafeToTurnOff() throws Exception {
        remote.open(DEFAULT_TV, false);
        // Hidden until asked for: the unknown-app section only appears after the button is
        // pressed.
        assertThat(remote.screen(), not(containsString("We don't know these apps.")));
        assertTrue(remote.press("Show other pre-installed apps…"));
        String screen = remote.screen();
        assertThat(screen, not(containsString("[Show other")));
        // Boot starters A-Z, then the rest; no keyboard, TV input, accessibility service, launcher,
        // Settings, device admin, platform, persistent, system-uid, resource-only or overlay package.
        assertEquals(List.of("com.vendor.ads.service", "com.vendor.ota", "com.vendor.tvstats", "com.vendor.mediacenter"),
                rows(screen, "We don't know these apps.", "Apps that start by themselves"));
        // Unlike the hints in RulesTest, these carry a size, here 6 MB and 30 MB.
        assertThat(screen, containsString("[ ] Viewing Reports\n    No screen of its own; works in the background."
                + " Starts by itself when the TV turns on. Uses the internet. Name suggests usage tracking. 6 MB."));
        assertThat(screen, containsString("[ ] Media Center\n    An app in your app list. 30 MB."));

        remote.press("com.vendor.mediacenter");
        assertTrue(off("com.vendor.mediacenter"));
        assertThat(remote.screen(), containsString("[x] Media Center"));
        remote.press("com.vendor.mediacenter");
        assertFalse(off("com.vendor.mediacenter"));

        remote.leave();
        // Starting with the "others" extra shows the unknown-app section at once, without pressing
        // the button.
        remote.start(true);
        assertThat(remote.screen(), containsString("We don't know these apps."));
    }

    @Test public void appsThatStartByThemselvesAreStoppedAndAllowed() throws Exception {
        remote.open(DEFAULT_TV, false);
        String screen = remote.screen();
        // Netflix starts by itself too; it appears both here and in the suggested list.
        assertEquals(List.of("com.netflix.ninja", "com.vendor.ads.service", "com.vendor.tvstats", "com.example.weather", "com.vendor.ota"),
                rows(screen, "Apps that start by themselves", "When you're done"));
        assertThat(screen, containsString("[ ] Partner Offers\n    Running now, using 45 MB.\n    Not opened in the time this TV remembers."));
        assertThat(screen, containsString("[ ] System Update\n    Not running right now."));
        assertThat(screen, containsString("In use 985 MB"));

        remote.press("com.vendor.ads.service");
        assertThat(remote.screen(), containsString("[x] Partner Offers"));
        // Stopping a boot starter sets its RUN_ANY_IN_BACKGROUND app-op to ignore on the TV;
        // allowing it again sets allow.
        assertThat(remote.tv.shell("cmd appops get com.vendor.ads.service RUN_ANY_IN_BACKGROUND"), containsString("ignore"));
        remote.press("com.netflix.ninja"); // its row in the suggested list: turned off
        resume();
        screen = remote.screen();
        assertThat(screen, containsString("[x] Partner Offers\n    Not running right now."));
        // 985 − 790 = 195 MB, which is Partner Offers' 45 MB plus Netflix's 150 MB.
        assertThat(screen, containsString("In use 790 MB")); // 45 MB and Netflix's 150 MB are gone
        List<String> boot = rows(screen, "Apps that start by themselves", "When you're done"); // Netflix is off now
        // Only the first two rows have a fixed order; the two apps not running now may come in
        // either order, so they are compared as a set.
        assertEquals(List.of("com.vendor.tvstats", "com.example.weather"), boot.subList(0, 2));
        assertEquals(Set.of("com.vendor.ads.service", "com.vendor.ota"), Set.copyOf(boot.subList(2, 4)));
        remote.press("com.vendor.ads.service");
        assertThat(remote.screen(), containsString("[ ] Partner Offers"));
        assertThat(remote.tv.shell("cmd appops get com.vendor.ads.service RUN_ANY_IN_BACKGROUND"), containsString("allow"));
    }

    @Test public void openDeveloperOptions() throws Exception {
        remote.open(DEFAULT_TV, false);
        remote.press("Open Developer options");
        assertThat(remote.screen(), containsString("Started: android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
    }

    @Test public void aBareTvSaysWhatIsMissing() throws Exception {
        remote.open(device("com.google.android.tvlauncher | Android TV Home | system home:1 chosen"), false);
        // This device has none of the Developer options or usage-history features, so each part of
        // the screen says what is missing.
        remote.press("Open Developer options");
        String screen = remote.screen();
        assertThat(screen, containsString("Toast: This TV has no such screen; use Settings."));
        assertThat(screen, containsString("This TV doesn't share app-use history, so it isn't shown."));
        assertThat(screen, containsString("Nothing from our list is on this TV."));
        assertThat(screen, containsString("Home screen (Android TV Home): not running right now (press Home once)."));
        assertThat(screen, containsString("None found."));
    }

    @Test public void oneChangeAtATimeResyncOnResumeAndCloseOnLeaving() throws Exception {
        remote.open(DEFAULT_TV, false);
        // performClick directly, not press, so the second click lands before the first change has
        // settled.
        Remote.find(remote.setup.getWindow().getDecorView(), "com.netflix.ninja").performClick();
        Remote.find(remote.setup.getWindow().getDecorView(), "com.google.android.youtube.tvmusic").performClick();
        remote.settle();
        assertThat(remote.screen(), containsString("[x] Netflix"));
        // A press that arrives while a change is running only resyncs the rows, so YouTube Music
        // stays on.
        assertThat("the second press only resynced", remote.screen(), containsString("[ ] YouTube Music"));
        assertFalse(off("com.google.android.youtube.tvmusic"));

        // Turned off on the TV without Setup knowing; resuming must show it as off.
        remote.tv.shell("pm disable-user --user 0 com.google.android.play.games"); // behind the app's back
        resume();
        assertThat(remote.screen(), containsString("[x] Google Play Games"));

        // Kept before leaving, because leaving ends the worker that owns the connection;
        // afterwards using it must fail with IOException.
        Adb adb = remote.setup.adb;
        remote.leave();
        assertThrows(IOException.class, () -> adb.exec("echo still there"));
    }
}
