/*
 * Tests the CITUpdater plugin, which loads a web app version downloaded under files/cit-updates in
 * place of the bundled one and can undo that. lay() writes the layout the plugin reads: a version
 * folder holding www/index.html and, for the pending version, a text file naming it. Each test
 * checks both the URL loaded at once and the URL a new launch picks. The new launch comes from
 * restart(), which destroys the activity and launches again on the same app files.
 */
package gr.fenvebex.mobile;

import static gr.fenvebex.mobile.WebApp.data;
import static gr.fenvebex.mobile.WebApp.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CITUpdaterPluginTest {

    /**
     * Loaded when no update is applied: the index page of the app's public assets.
     */
    private static final String BUNDLED = "file:///android_asset/public/index.html";

    private final File updates = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cit-updates");
    private WebApp web;

    @Before
    public void launch() throws Exception {
        web = new WebApp("CITUpdater");
    }

    /** Lays a downloaded version as the web app does; the pending one is named too. */
    private String lay(String version, boolean pending) throws Exception {
        File www = new File(updates, version + "/www");
        www.mkdirs();
        Files.writeString(new File(www, "index.html").toPath(), "<html>" + version + "</html>");
        if (pending) {
            // Even with this trailing newline the plugin reports 1.0.1, so it trims what it reads.
            Files.writeString(new File(updates, "cit_pending_version.txt").toPath(), version + "\n");
        }
        return www.getPath();
    }

    @Test
    public void checkForPendingUpdateFindsTheDownloadedVersion() throws Exception {
        String path = lay("1.0.1", true);

        JSONObject pending = data(web.call("checkForPendingUpdate", "{}"));
        assertTrue(pending.getBoolean("hasPendingUpdate"));
        assertEquals("1.0.1", pending.getString("version"));
        assertEquals(path, pending.getString("path"));

        new File(path, "index.html").delete();
        // A pending version whose index.html is gone no longer counts as pending.
        assertFalse(data(web.call("checkForPendingUpdate", "{}")).getBoolean("hasPendingUpdate"));
    }

    @Test
    public void applyPendingUpdateLoadsItNowAndAtTheNextStart() throws Exception {
        String url = "file://" + lay("1.0.1", true) + "/index.html";

        JSONObject applied = data(web.call("applyPendingUpdate", "{}"));
        assertEquals("1.0.1", applied.getString("version"));
        assertEquals(url, web.url());
        web = web.restart();
        assertEquals(url, web.url());
        JSONObject current = data(web.call("getCurrentVersion", "{}"));
        assertEquals("1.0.1", current.getString("version"));
        assertTrue(current.getBoolean("isUpdate"));
    }

    @Test
    public void applyPendingUpdateRejectsNothingPendingOrMissingFiles() throws Exception {
        assertEquals("No pending update found", error(web.call("applyPendingUpdate", "{}")));

        String path = lay("1.0.1", true);
        new File(path, "index.html").delete();
        assertEquals("Update files not found at: " + path, error(web.call("applyPendingUpdate", "{}")));
        // The failed apply leaves the bundled web app loaded.
        assertEquals(BUNDLED, web.url());
    }

    @Test
    public void cleanupOldVersionsKeepsOnlyCurrentAndPending() throws Exception {
        lay("1.0.0", true);
        data(web.call("applyPendingUpdate", "{}"));
        lay("0.9", false);
        // At this point 1.0.0 is current, 0.9 is neither current nor pending, and 1.0.1 is
        // pending, because lay rewrote the pending file.
        lay("1.0.1", true);

        assertTrue(data(web.call("cleanupOldVersions", "{}")).getBoolean("success"));
        assertFalse(new File(updates, "0.9").exists());
        assertTrue(new File(updates, "1.0.0").exists());
        assertTrue(new File(updates, "1.0.1").exists());

        // Laid after the cleanup, 0.8 can only be removed by the next launch.
        lay("0.8", false);
        web = web.restart();
        assertFalse(new File(updates, "0.8").exists());
    }

    @Test
    public void rollbackReturnsToTheBundledWebAppNowAndAtTheNextStart() throws Exception {
        lay("1.0.1", true);
        data(web.call("applyPendingUpdate", "{}"));

        assertTrue(data(web.call("rollback", "{}")).getBoolean("success"));
        assertEquals(BUNDLED, web.url());
        web = web.restart();
        assertEquals(BUNDLED, web.url());
        assertFalse(data(web.call("getCurrentVersion", "{}")).getBoolean("isUpdate"));
    }
}
