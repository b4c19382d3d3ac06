/*
 * Checks, without a TV, the parsing behind Setup's memory figures and the hint Setup writes for an
 * app it doesn't know. Setup.processMemoryKb and Setup.breakdown read `dumpsys meminfo` text, and
 * Setup.guess builds the hint from a PackageInfo and two package sets.
 */
package in.zenveto.tvtuneup;

import static org.junit.Assert.assertEquals;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.Set;

/** The rules that Setup's lists rest on: dumpsys parsing and the hints for unknown apps. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The figures are chosen to trace: com.a's 204,800K plus its :bg process's 20,000K gives
     * 224,800; Used RAM 921,600K / 1024 = 900 MB; cached pss 102,400K and cached kernel 409,600K
     * give 100 + 400 = 500 MB to reuse; free 512,000K = 500 MB.
     */
    static final String MEMINFO = "Applications Memory Usage (in Kilobytes):\n"
            + "Total PSS by process:\n"
            + "    204,800K: com.a (pid 1 / activities)\n"
            + "     20,000K: com.a:bg (pid 2)\n"
            + "      9,000K: com.b (pid 3)\n"
            + "Total PSS by OOM adjustment:\n"
            + "    500,000K: Native\n"
            + "Total RAM: 2,097,152K (status normal)\n"
            + " Free RAM: 1,024,000K (  102,400K cached pss +   409,600K cached kernel +   512,000K free)\n"
            + " Used RAM:   921,600K (  819,200K used pss +   102,400K kernel)\n"
            + " Lost RAM:   -12,000K\n";

    @Test public void dumpsysMeminfoIsParsed() {
        // sub-processes count for their package; the OOM section is not read as processes
        assertEquals(Map.of("com.a", 224800L, "com.b", 9000L), Setup.processMemoryKb(MEMINFO));
        // With the OOM heading removed the result is an empty map, not three processes.
        assertEquals(Map.of(), Setup.processMemoryKb(MEMINFO.replace("Total PSS by OOM adjustment:", "")));
        // negative Lost RAM adds no driver figure
        assertEquals("In use 900 MB · Ready to reuse 500 MB (closed apps 100, cached files 400) · Free 500 MB",
                Setup.breakdown(MEMINFO));
        // A broken Used RAM label gives an empty string, not a partial line.
        assertEquals("", Setup.breakdown(MEMINFO.replace("Used RAM", "Usd RAM")));
    }

    @Test public void hintsForUnknownApps() throws Exception {
        Setup setup = Robolectric.buildActivity(Setup.class).get();
        File apk = File.createTempFile("base", ".apk");
        // One byte short of 1 MiB; neither expected hint carries a size.
        try (RandomAccessFile f = new RandomAccessFile(apk, "rw")) { f.setLength((1 << 20) - 1); }
        PackageInfo pkg = new PackageInfo();
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.sourceDir = apk.getPath();
        pkg.packageName = "com.x.adstats"; // tracking words win over advertising ones
        assertEquals("No screen of its own; works in the background. Name suggests usage tracking.",
                setup.guess(pkg, Set.of(), Set.of()));
        pkg.packageName = "com.x.channelfeed";
        assertEquals("An app in your app list. Starts by itself when the TV turns on. Name suggests recommendations.",
                setup.guess(pkg, Set.of(pkg.packageName), Set.of(pkg.packageName)));
    }
}
