/*
 * Checks what a launch sets up: the URL the bridge loads, both by default and after a
 * serverBasePath was saved in the CapWebViewSettings preferences, and that each of the three
 * plugins answers a call.
 */
package gr.fenvebex.mobile;

import static gr.fenvebex.mobile.WebApp.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchesTheBundledWebAppWithThePlugins() throws Exception {
        // The plugin id given here only sets the default; the calls below name each plugin.
        WebApp web = new WebApp("CITUpdater");

        assertEquals("file:///android_asset/public/index.html", web.url());
        assertTrue(data(web.call("CredentialManager", "isAvailable", "{}")).getBoolean("available"));
        assertTrue(data(web.call("BroadcastScanner", "isScanManagerAvailable", "{}")).getBoolean("available"));
        assertFalse(data(web.call("CITUpdater", "getCurrentVersion", "{}")).getBoolean("isUpdate"));
    }

    @Test
    public void launchesTheSavedServerBasePath() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File www = new File(context.getFilesDir(), "www");
        // The folder must exist, since the bridge ignores a saved path that is not a directory.
        www.mkdirs();
        // commit() writes at once, so the launch below reads the value.
        context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE).edit()
            .putString("serverBasePath", www.getPath()).commit();

        assertEquals("file://" + www.getPath() + "/index.html", new WebApp("CITUpdater").url());
    }
}
