/*
 * Runs the app as a Robolectric test, and main runs that test from the command line, printing
 * failure traces and exiting with 1 on failure. launch(), which the tests' WebApp shares, starts
 * the launcher activity that the manifest declares. run() then sends each line of standard input
 * to the bridge as a web call and prints every answer. It idles the main looper after each line,
 * so queued work finishes before the next line.
 */
package gr.fenvebex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start: launches the app under Robolectric as Android does from the manifest, then plays
 * the web app: each line of standard input is a web call, and each answer and event is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the launcher activity on a device without Android 14's credential service. */
    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // With this service unavailable, androidx.credentials falls back to the provider class
        // that the manifest names.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its Bridge exists once
        // this returns.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    @Test
    public void run() throws Exception {
        Bridge bridge = ((BridgeActivity) launch().get()).getBridge();
        System.out.println("WebView loaded: " + bridge.getWebView().getUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                bridge.postMessage(line, System.out::println);
            } catch (JSONException e) {
                // Only text that is not valid JSON lands here, because a missing pluginId or
                // methodName reads as null; reading then goes on.
                System.out.println("Not a web call: " + e.getMessage());
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
