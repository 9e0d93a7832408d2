package gr.fenvebex.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;

/**
 * Capacitor plugin to manage downloaded web bundle updates
 * Handles applying updates and reloading the WebView with downloaded content
 */
@CapacitorPlugin(
    name = "CITUpdater"
)
public class CITUpdaterPlugin extends Plugin {

    private static final String TAG = "CITUpdater";
    /**
     * Holds both version files and one folder per version; cleanup skips plain files, so it never
     * deletes the version files.
     */
    private static final String UPDATE_DIR = "cit-updates";
    /**
     * Each version file holds the version name on its first line, and that name is also the folder
     * name under UPDATE_DIR.
     */
    private static final String PENDING_VERSION_FILE = "cit_pending_version.txt";
    private static final String CURRENT_VERSION_FILE = "cit_current_version.txt";

    /**
     * Cleanup runs once when the plugin loads, before any JavaScript call, so folders left from
     * earlier sessions are removed at startup.
     */
    @Override
    public void load() {
        super.load();
        // Clean up old versions on plugin load
        cleanupOldVersions();
    }

    /**
     * Check whether a pending update with an index.html is available
     */
    @PluginMethod
    public void checkForPendingUpdate(PluginCall call) {
        // Cleanup runs only when a current version is recorded, so on a device still on bundled
        // assets it is skipped here.
        try {
            // Run periodic cleanup
            String currentVersion = readVersionFile(CURRENT_VERSION_FILE);
            if (currentVersion != null) {
                Log.d(TAG, "Running periodic cleanup...");
                cleanupOldVersions();
            }

            String pendingVersion = readVersionFile(PENDING_VERSION_FILE);

            JSObject ret = new JSObject();
            if (pendingVersion != null) {
                String updatePath = getUpdatePath(pendingVersion);
                File indexFile = new File(updatePath + "/index.html");

                // A pending record whose folder lacks index.html is reported as no update; for
                // example pending version 7 with cit-updates/7/www/index.html missing gives
                // hasPendingUpdate false and leaves the record in place.
                if (indexFile.exists()) {
                    ret.put("hasPendingUpdate", true);
                    ret.put("version", pendingVersion);
                    ret.put("path", updatePath);
                } else {
                    ret.put("hasPendingUpdate", false);
                }
            } else {
                ret.put("hasPendingUpdate", false);
            }

            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to check for pending update", e);
        }
    }

    /**
     * Apply the pending update by switching to it
     */
    @PluginMethod
    public void applyPendingUpdate(PluginCall call) {
        try {
            String pendingVersion = readVersionFile(PENDING_VERSION_FILE);
            if (pendingVersion == null) {
                call.reject("No pending update found");
                return;
            }

            String updatePath = getUpdatePath(pendingVersion);
            File indexFile = new File(updatePath + "/index.html");

            if (!indexFile.exists()) {
                call.reject("Update files not found at: " + updatePath);
                return;
            }

            // Move pending version to current version
            writeVersionFile(CURRENT_VERSION_FILE, pendingVersion);
            // Reached only after the current record was written; if writing throws, the pending
            // record stays and no path changes, and the call is rejected.
            deleteVersionFile(PENDING_VERSION_FILE);

            // Store the asset path in SharedPreferences for next app launch
            SharedPreferences.Editor editor = getContext()
                .getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .edit();
            // serverBasePath in the CapWebViewSettings preferences is the key the Capacitor bridge
            // reads at startup to serve from a custom path, so the switch survives a restart as
            // well as this reload.
            editor.putString("serverBasePath", updatePath);
            editor.commit();  // Synchronous save to ensure it's written before reload
            Log.d(TAG, "Set CAP_SERVER_PATH to: " + updatePath);

            // Set bridge server base path and reload
            bridge.setServerBasePath(updatePath);
            Log.d(TAG, "Set bridge server base path and reloading");

            // Reload bridge to apply new bundle
            bridge.reload();

            JSObject ret = new JSObject();
            ret.put("success", true);
            ret.put("version", pendingVersion);
            ret.put("updatePath", updatePath);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to apply update", e);
        }
    }

    /**
     * Get the current active version
     */
    @PluginMethod
    public void getCurrentVersion(PluginCall call) {
        // A value under updateVersion in the CITUpdater preferences takes precedence over the
        // current version file. isUpdate is true whenever either source gives a name; with
        // neither, version is null and isUpdate is false.
        try {
            String currentVersion = getContext()
                .getSharedPreferences("CITUpdater", Context.MODE_PRIVATE)
                .getString("updateVersion", null);

            // Fallback to version file if no stored version
            if (currentVersion == null) {
                currentVersion = readVersionFile(CURRENT_VERSION_FILE);
            }

            JSObject ret = new JSObject();
            ret.put("version", currentVersion);
            ret.put("isUpdate", currentVersion != null);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Failed to get current version", e);
        }
    }

    /**
     * Delete downloaded versions other than the current and pending ones
     */
    @PluginMethod
    public void cleanupOldVersions(PluginCall call) {
        // The private cleanup catches and logs its own errors, so this normally resolves success
        // true even when deletions fail.
        try {
            cleanupOldVersions();
            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Cleanup failed", e);
        }
    }

    /**
     * Rollback to the bundled version (clear pending and use assets)
     */
    @PluginMethod
    public void rollback(PluginCall call) {
        try {
            // Once both records are gone, the next cleanup finds no names to keep and deletes
            // every version folder. deleteVersionFile ignores failures, so a missing record does
            // not stop rollback.
            deleteVersionFile(CURRENT_VERSION_FILE);
            deleteVersionFile(PENDING_VERSION_FILE);

            // Reset the server base path to use bundled assets
            String defaultPath = "public";
            SharedPreferences.Editor editor = getContext()
                .getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .edit();
            editor.putString("serverBasePath", defaultPath);
            editor.commit();  // Synchronous save to ensure it's written before reload
            Log.d(TAG, "Reset CAP_SERVER_PATH to default: " + defaultPath);

            bridge.setServerAssetPath(defaultPath);
            bridge.reload();

            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Rollback failed", e);
        }
    }

    // Helper methods

    private String getUpdatePath(String version) {
        // Example: version 1.2.0 gives <filesDir>/cit-updates/1.2.0/www; the version string is
        // used as given, with no checks.
        File filesDir = getContext().getFilesDir();
        return filesDir.getAbsolutePath() + "/" + UPDATE_DIR + "/" + version + "/www";
    }

    /**
     * Returns the trimmed first line, or null when the file is absent, empty or unreadable; errors
     * are logged, not thrown. A first line of only spaces yields an empty string, not null.
     */
    private String readVersionFile(String filename) {
        try {
            File filesDir = getContext().getFilesDir();
            File versionFile = new File(filesDir, UPDATE_DIR + "/" + filename);

            Log.d(TAG, "Reading version file: " + versionFile.getAbsolutePath());
            Log.d(TAG, "Version file exists: " + versionFile.exists());

            if (!versionFile.exists()) {
                Log.d(TAG, "Version file does not exist");
                return null;
            }

            BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(versionFile))
            );
            String version = reader.readLine();
            reader.close();

            Log.d(TAG, "Version read from file: " + version);
            return version != null ? version.trim() : null;
        } catch (Exception e) {
            Log.e(TAG, "Error reading version file: " + filename, e);
            return null;
        }
    }

    /**
     * Creates cit-updates if needed and overwrites the file with just the version, with no
     * newline; failures propagate so applyPendingUpdate can reject.
     */
    private void writeVersionFile(String filename, String version) throws Exception {
        File filesDir = getContext().getFilesDir();
        File updateDir = new File(filesDir, UPDATE_DIR);
        if (!updateDir.exists()) {
            updateDir.mkdirs();
        }

        File versionFile = new File(updateDir, filename);
        FileWriter writer = new FileWriter(versionFile);
        writer.write(version);
        writer.close();
    }

    /**
     * Failures, including a false result from delete, are ignored without logging.
     */
    private void deleteVersionFile(String filename) {
        try {
            File filesDir = getContext().getFilesDir();
            File versionFile = new File(filesDir, UPDATE_DIR + "/" + filename);
            if (versionFile.exists()) {
                versionFile.delete();
            }
        } catch (Exception e) {
            // Ignore errors on cleanup
        }
    }

    /**
     * Clean up old update versions, keeping only current and pending versions
     * This prevents unlimited growth of downloaded updates in the cit-updates directory
     */
    private void cleanupOldVersions() {
        try {
            Log.d(TAG, "Cleaning up old update versions...");

            // Get current and pending versions to preserve
            String currentVersion = readVersionFile(CURRENT_VERSION_FILE);
            String pendingVersion = readVersionFile(PENDING_VERSION_FILE);

            File filesDir = getContext().getFilesDir();
            File updateDir = new File(filesDir, UPDATE_DIR);

            if (!updateDir.exists() || !updateDir.isDirectory()) {
                return; // No updates directory exists yet
            }

            File[] versionDirs = updateDir.listFiles();
            if (versionDirs == null) {
                return;
            }

            int deletedCount = 0;
            for (File versionDir : versionDirs) {
                // Plain files, such as the two version files, are never deleted here.
                if (!versionDir.isDirectory()) {
                    continue;
                }

                String versionName = versionDir.getName();

                // Keep current and pending versions
                if (versionName.equals(currentVersion) || versionName.equals(pendingVersion)) {
                    Log.d(TAG, "Keeping version: " + versionName);
                    continue;
                }

                // Delete old version recursively
                Log.d(TAG, "Deleting old version: " + versionName);
                deleteDirectoryRecursive(versionDir);
                deletedCount++;
            }

            Log.d(TAG, "Cleanup complete. Deleted " + deletedCount + " old versions");
        } catch (Exception e) {
            Log.e(TAG, "Error during cleanup", e);
        }
    }

    /**
     * Recursively delete a file or directory and all its contents
     */
    private boolean deleteDirectoryRecursive(File dir) {
        // Children are deleted first because File.delete removes only empty directories. Their
        // results are ignored, so the return value reflects only the top-level delete.
        if (dir != null && dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDirectoryRecursive(child);
                }
            }
        }

        return dir != null && dir.delete();
    }
}
