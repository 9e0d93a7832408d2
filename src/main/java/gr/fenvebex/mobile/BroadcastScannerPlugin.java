/*
 * Bridges a hardware barcode scanner's broadcast output to JavaScript. startListening registers a
 * receiver for a caller-chosen intent action, and each matching broadcast goes through
 * handleScanIntent, which pulls the barcode text and label type from the intent extras and emits a
 * scanReceived event. The key names given to startListening are kept in dataKey and labelTypeKey
 * and read by every later broadcast. At most one receiver is held at a time, and it is dropped by
 * stopListening, by a new startListening or when the plugin is destroyed. configureBroadcastOutput
 * separately uses reflection on the ScanManager class to set the action and extra keys the scanner
 * broadcasts with, so its arguments can be matched with those given to startListening. openApp and
 * isScanManagerAvailable stand on their own.
 */
package gr.fenvebex.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

@CapacitorPlugin(name = "BroadcastScanner")
public class BroadcastScannerPlugin extends Plugin {
    private static final String TAG = "BroadcastScanner";

    /**
     * Loaded by name at runtime, so on devices without this class only the reflective calls fail,
     * with ClassNotFoundException, and the plugin itself still loads.
     */
    private static final String SCAN_MANAGER_CLASS = "android.device.ScanManager";

    // ScanManager parameter IDs
    private static final int PROP_WEDGE_KEYBOARD_ENABLE = 70000;
    /**
     * These three IDs are written together in one setParameterString call, paired by position with
     * the action name, the data key and the label-type key.
     */
    private static final int PROP_WEDGE_INTENT_ACTION_NAME = 200000;
    private static final int PROP_WEDGE_INTENT_LABEL_TYPE_TAG = 200001;
    private static final int PROP_WEDGE_INTENT_DATA_STRING_TAG = 200002;

    // Output mode value for broadcast intent output
    private static final int OUTPUT_MODE_INTENT = 0;

    /**
     * Extra names tried in this order after the caller's dataKey; the first entry is also the
     * default data tag that configureBroadcastOutput writes when no dataKey is given.
     */
    private static final String[] FALLBACK_DATA_KEYS = new String[] {
        "barcode_string",
        "com.symbol.datawedge.data_string",
        "data"
    };

    /**
     * Label-type names tried in order after labelTypeKey; the first entry is the default label tag
     * written by configureBroadcastOutput.
     */
    private static final String[] FALLBACK_LABEL_KEYS = new String[] {
        "barcodeType",
        "com.symbol.datawedge.label_type",
        "labelType"
    };

    /**
     * Non-null only while a receiver is registered; unregisterReceiverIfNeeded relies on this to
     * know whether there is anything to unregister.
     */
    private BroadcastReceiver scanReceiver;
    /**
     * Overwritten on each startListening call, possibly with null, and read by every later
     * broadcast; null or blank means only the fallback keys are tried.
     */
    private String dataKey;
    private String labelTypeKey;

    /**
     * Replaces any existing receiver with one for intentAction and stores the preferred extra keys
     * first, so the very first broadcast already sees them. Resolves once registration succeeds
     * and rejects, holding no receiver, if it throws.
     */
    @PluginMethod
    public void startListening(PluginCall call) {
        String intentAction = call.getString("intentAction");
        if (intentAction == null || intentAction.trim().isEmpty()) {
            call.reject("intentAction is required");
            return;
        }

        dataKey = call.getString("dataKey");
        labelTypeKey = call.getString("labelTypeKey");

        // Unregistering first keeps a single receiver active; without it a repeated call would
        // leave the old receiver registered and a scan could be emitted twice.
        unregisterReceiverIfNeeded();

        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleScanIntent(intent);
            }
        };

        IntentFilter filter = new IntentFilter(intentAction);
        // Also accept broadcasts sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        try {
            // The overload taking RECEIVER_EXPORTED exists from API 33; marking the receiver
            // exported lets broadcasts sent by other apps reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                getContext().registerReceiver(scanReceiver, filter);
            }
            Log.d(TAG, "Scan receiver registered for action: " + intentAction);
            call.resolve();
        } catch (Exception e) {
            // Cleared so a later unregisterReceiverIfNeeded does not try to unregister a receiver
            // that never got registered.
            scanReceiver = null;
            Log.e(TAG, "Failed to register scan receiver", e);
            call.reject("Failed to register receiver: " + e.getMessage());
        }
    }

    /**
     * Always resolves, even when nothing was registered or unregistering threw, because those
     * errors are only logged.
     */
    @PluginMethod
    public void stopListening(PluginCall call) {
        unregisterReceiverIfNeeded();
        call.resolve();
    }

    /**
     * Launches the application whose package name is supplied via "packageName".
     *
     * Uses PackageManager.getLaunchIntentForPackage() to find the package's
     * launcher activity. Rejects when the package has no launcher activity.
     */
    @PluginMethod
    public void openApp(PluginCall call) {
        String packageName = call.getString("packageName");
        if (packageName == null || packageName.trim().isEmpty()) {
            call.reject("packageName is required");
            return;
        }

        try {
            PackageManager pm = getContext().getPackageManager();
            // Returns null both for packages that are not installed and for those without a
            // launcher entry, so one rejection message covers both cases.
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

            if (launchIntent == null) {
                call.reject("App not found or has no launcher activity: " + packageName);
                return;
            }

            // FLAG_ACTIVITY_NEW_TASK is required when startActivity() is called from
            // the Capacitor plugin context (a non-Activity context).
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Errors from startActivity, such as no matching activity, land in the catch below and
            // reject the call.
            getContext().startActivity(launchIntent);
            Log.d(TAG, "Launched app: " + packageName);
            call.resolve();
        } catch (Exception e) {
            Log.e(TAG, "Failed to open app: " + packageName, e);
            call.reject("Failed to open app: " + e.getMessage());
        }
    }

    /**
     * Checks whether the ScanManager SDK (android.device.ScanManager)
     * is present on this device.
     *
     * Resolves with { available: true } when the class is loadable, otherwise
     * { available: false }.
     */
    @PluginMethod
    public void isScanManagerAvailable(PluginCall call) {
        JSObject result = new JSObject();
        try {
            // Throwable is caught rather than Exception so that a class which fails to link or
            // initialise, raising an Error, is also reported as available false.
            Class.forName(SCAN_MANAGER_CLASS);
            result.put("available", true);
        } catch (Throwable t) {
            result.put("available", false);
        }
        call.resolve(result);
    }

    /**
     * Runs a fixed sequence by reflection: open the scanner, write the action and tag keys, switch
     * the output mode, try a keyboard-wedge parameter if switching did not report true, then read
     * the mode back. The result object goes with both resolve and reject, so the caller sees each
     * step's outcome.
     */
    @PluginMethod
    public void configureBroadcastOutput(PluginCall call) {
        String intentAction = call.getString("intentAction");
        // These two keys are optional and are not stored in the plugin's fields; only
        // startListening sets dataKey and labelTypeKey.
        String dataKeyOpt = call.getString("dataKey");
        String labelTypeKeyOpt = call.getString("labelTypeKey");

        if (intentAction == null || intentAction.trim().isEmpty()) {
            call.reject("intentAction is required");
            return;
        }

        try {
            Class<?> scanManagerClass = Class.forName(SCAN_MANAGER_CLASS);
            // Needs an accessible no-argument constructor; otherwise the reflective exception
            // reaches the generic Throwable handler and the call is rejected.
            Object scanManager = scanManagerClass.getDeclaredConstructor().newInstance();

            // Every method is looked up before any is invoked, so a class lacking one of them
            // rejects before any scanner method runs.
            Method openScanner = scanManagerClass.getMethod("openScanner");
            Method switchOutputMode = scanManagerClass.getMethod("switchOutputMode", int.class);
            Method getOutputMode = scanManagerClass.getMethod("getOutputMode");
            Method setParameterString = scanManagerClass.getMethod(
                "setParameterString", int[].class, String[].class);
            Method setParameterInts = scanManagerClass.getMethod(
                "setParameterInts", int[].class, int[].class);

            // Boolean.TRUE.equals treats null or a non-Boolean return as false; a false result is
            // only reported and does not stop the later steps.
            boolean opened = Boolean.TRUE.equals(openScanner.invoke(scanManager));
            Log.d(TAG, "ScanManager.openScanner() -> " + opened);

            // Point the broadcast at our custom action and tell it which
            // tag keys to use for the barcode value and the label type.
            int[] stringIds = new int[] {
                PROP_WEDGE_INTENT_ACTION_NAME,
                PROP_WEDGE_INTENT_DATA_STRING_TAG,
                PROP_WEDGE_INTENT_LABEL_TYPE_TAG
            };
            // Values line up by index with stringIds. A missing key falls back to the first
            // fallback name, which handleScanIntent also tries, so with no keys given here or in
            // startListening both sides use the same names.
            String[] stringValues = new String[] {
                intentAction,
                dataKeyOpt != null ? dataKeyOpt : FALLBACK_DATA_KEYS[0],
                labelTypeKeyOpt != null ? labelTypeKeyOpt : FALLBACK_LABEL_KEYS[0]
            };
            // tagsSet is only reported in the result and has no effect on success.
            boolean tagsSet = Boolean.TRUE.equals(
                setParameterString.invoke(scanManager, stringIds, stringValues));
            Log.d(TAG, "ScanManager.setParameterString(intent tags) -> " + tagsSet);

            // Switch the output to the broadcast-intent mode.
            boolean switched = Boolean.TRUE.equals(
                switchOutputMode.invoke(scanManager, OUTPUT_MODE_INTENT));

            // Fallback: disable keyboard wedge output via a raw parameter.
            if (!switched) {
                Object fallback = setParameterInts.invoke(
                    scanManager,
                    new int[] { PROP_WEDGE_KEYBOARD_ENABLE },
                    new int[] { 0 });
                // Unlike the Boolean results above, this step counts as success only when it
                // returns Integer 0; for example a return of 1 or null leaves switched false.
                switched = fallback instanceof Integer && ((Integer) fallback) == 0;
                Log.d(TAG, "ScanManager fallback WEDGE_KEYBOARD_ENABLE=0 -> " + switched);
            }

            // -1 marks a read-back that did not return an Integer, and it can never equal
            // OUTPUT_MODE_INTENT.
            int outputMode = -1;
            Object modeObj = getOutputMode.invoke(scanManager);
            if (modeObj instanceof Integer) {
                outputMode = (Integer) modeObj;
            }

            // Example: switchOutputMode returns false and the fallback returns 1, but
            // getOutputMode returns 0, so success is still true because the read-back shows intent
            // mode.
            boolean success = switched || outputMode == OUTPUT_MODE_INTENT;

            JSObject result = new JSObject();
            result.put("success", success);
            result.put("outputMode", outputMode);
            result.put("scannerOpened", opened);
            result.put("tagsConfigured", tagsSet);
            result.put("intentAction", intentAction);

            if (success) {
                Log.d(TAG, "M-Scan broadcast output configured (outputMode=" + outputMode + ")");
                call.resolve(result);
            } else {
                Log.w(TAG, "M-Scan configuration did not stick (outputMode=" + outputMode + ")");
                call.reject("Scanner did not switch to broadcast output mode", null, null, result);
            }
        } catch (ClassNotFoundException e) {
            // Reached when Class.forName fails and given its own message because this clause comes
            // before Throwable; errors thrown inside invoked methods arrive wrapped and go to the
            // generic clause.
            call.reject("ScanManager SDK not available on this device");
        } catch (Throwable t) {
            Log.e(TAG, "Error configuring scanner via ScanManager", t);
            call.reject("Failed to configure scanner: " + t.getMessage());
        }
    }

    /**
     * Runs for each broadcast matched by the receiver. Text comes from dataKey, then
     * FALLBACK_DATA_KEYS, then a raw barcode byte array, and the broadcast is dropped with a
     * warning if all of these give nothing. Exceptions are logged here and do not propagate out of
     * onReceive.
     */
    private void handleScanIntent(Intent intent) {
        try {
            String data = extractString(intent, dataKey, FALLBACK_DATA_KEYS);

            if (data == null) {
                // Fall back to a "barcode" byte[] extra, limited by the
                // optional "length" extra.
                byte[] barcodeBytes = intent.getByteArrayExtra("barcode");
                if (barcodeBytes != null && barcodeBytes.length > 0) {
                    // length defaults to the array size when the extra is absent, then is clamped
                    // to 0 through the array length; for example a 12-byte array with length 20
                    // decodes 12 bytes, and with length -3 decodes none, giving an empty string
                    // that the check below drops.
                    int length = intent.getIntExtra("length", barcodeBytes.length);
                    length = Math.max(length, 0);
                    length = Math.min(length, barcodeBytes.length);
                    // Bytes are decoded as UTF-8, and Java replaces malformed sequences with
                    // replacement characters instead of throwing.
                    data = new String(barcodeBytes, 0, length, StandardCharsets.UTF_8);
                }
            }

            if (data == null || data.isEmpty()) {
                Log.w(TAG, "Scan broadcast received but no barcode data found");
                return;
            }

            String labelType = extractString(intent, labelTypeKey, FALLBACK_LABEL_KEYS);

            JSObject result = new JSObject();
            result.put("data", data);
            // A missing label type does not drop the scan; it is reported as UNKNOWN.
            result.put("labelType", labelType != null ? labelType : "UNKNOWN");
            // Epoch milliseconds at the moment this device handled the broadcast, not when the
            // scanner read the code.
            result.put("timestamp", System.currentTimeMillis());

            Log.d(TAG, "Scan received: " + data + " (" + result.getString("labelType") + ")");
            notifyListeners("scanReceived", result);
        } catch (Exception e) {
            Log.e(TAG, "Error handling scan broadcast", e);
        }
    }

    /**
     * Returns the first non-empty string representation found for the given
     * preferred key, falling back to a list of well-known keys.
     */
    private String extractString(Intent intent, String preferredKey, String[] fallbackKeys) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return null;
        }

        // A blank preferred key is skipped. A preferred key whose value is empty or a byte array
        // also falls through to the fallback list instead of ending the search.
        if (preferredKey != null && !preferredKey.trim().isEmpty()) {
            String value = stringifyExtra(extras.get(preferredKey));
            if (value != null) {
                return value;
            }
        }

        // Fallbacks are tried in array order, so when several are present the earliest listed
        // wins, for example barcode_string over data.
        for (String key : fallbackKeys) {
            String value = stringifyExtra(extras.get(key));
            if (value != null) {
                return value;
            }
        }

        return null;
    }

    /**
     * Converts an intent extra to a non-empty string, returning null for
     * byte[] extras and empty strings.
     */
    private String stringifyExtra(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            String s = (String) value;
            return s.isEmpty() ? null : s;
        }
        if (value instanceof byte[]) {
            // Raw bytes are handled by the caller via the "barcode" extra path.
            return null;
        }
        // Any other type is turned into text by String.valueOf; for example an Integer 5 becomes
        // "5".
        return String.valueOf(value);
    }

    /**
     * Can be called repeatedly. The field is cleared even when unregistering throws, for instance
     * for a receiver already unregistered, so later calls do nothing.
     */
    private void unregisterReceiverIfNeeded() {
        if (scanReceiver != null) {
            try {
                getContext().unregisterReceiver(scanReceiver);
                Log.d(TAG, "Scan receiver unregistered");
            } catch (Exception e) {
                Log.w(TAG, "Error unregistering scan receiver: " + e.getMessage());
            }
            scanReceiver = null;
        }
    }

    /**
     * Unregisters the receiver before the base teardown so it does not outlive the plugin.
     */
    @Override
    protected void handleOnDestroy() {
        unregisterReceiverIfNeeded();
        super.handleOnDestroy();
    }
}
