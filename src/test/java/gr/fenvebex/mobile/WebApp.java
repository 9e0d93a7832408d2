/*
 * Launches the app as Start does and talks to its Bridge. call() posts one web call, collects
 * every answer into a list and idles the main looper once. The list stays live, so a kept
 * addListener call keeps adding events to it. data() and error() read the first answer, asserting
 * that it succeeded or failed.
 */
package gr.fenvebex.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The tests' web app: starts the app as the start does, sends it web calls and reads the answers. */
final class WebApp {

    private final String pluginId;
    ActivityController<? extends Activity> app;
    Bridge bridge;

    WebApp(String pluginId) throws ClassNotFoundException {
        this.pluginId = pluginId;
        app = Start.launch();
        bridge = ((BridgeActivity) app.get()).getBridge();
    }

    WebApp restart() throws ClassNotFoundException {
        // Destroying the activity runs each plugin's destroy handling before the new launch, which
        // reuses the same files and preferences.
        app.pause().stop().destroy();
        return new WebApp(pluginId);
    }

    String url() {
        return bridge.getWebView().getUrl();
    }

    List<JSObject> call(String methodName, String options) throws JSONException {
        return call(pluginId, methodName, options);
    }

    /** Sends one web call and lets the main thread run; the list gathers its answers and events. */
    List<JSObject> call(String pluginId, String methodName, String options) throws JSONException {
        List<JSObject> answers = new ArrayList<>();
        // pluginId and methodName sit between single quotes without escaping, and options is
        // pasted in as JSON text, so callers pass object literals.
        bridge.postMessage("{pluginId: '" + pluginId + "', methodName: '" + methodName
            + "', options: " + options + "}", answers::add);
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    static JSONObject data(List<JSObject> answers) throws JSONException {
        // The whole list is the assertion message, so an unexpected answer shows in full.
        assertTrue(answers.toString(), answers.get(0).getBoolean("success"));
        return answers.get(0).getJSONObject("data");
    }

    static String error(List<JSObject> answers) throws JSONException {
        assertFalse(answers.toString(), answers.get(0).getBoolean("success"));
        return answers.get(0).getJSONObject("error").getString("message");
    }
}
