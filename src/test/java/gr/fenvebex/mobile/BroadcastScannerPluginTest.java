/*
 * Drives the BroadcastScanner plugin through WebApp, which launches the app under Robolectric and
 * posts web calls to its bridge. A scan is a broadcast that is delivered by idling the main
 * looper. Each scan becomes an event in the list that an earlier addListener call returned,
 * because that kept call is answered once per event. The tests cover the extras a scan is read
 * from, the required options, the package launch and the switch to broadcast output.
 */
package gr.fenvebex.mobile;

import static gr.fenvebex.mobile.WebApp.data;
import static gr.fenvebex.mobile.WebApp.error;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BroadcastScannerPluginTest {

    /**
     * Used both as the intentAction option and as the action of every simulated scan, so the two
     * always match.
     */
    private static final String ACTION = "gr.fenvebex.mobile.SCAN";

    private WebApp web;

    @Before
    public void launch() throws Exception {
        web = new WebApp("BroadcastScanner");
    }

    private static void scan(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper; idling runs it, so the events
        // exist when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scansBecomeEventsUntilStopListening() throws Exception {
        // The kept call gets no reply of its own, so this list holds only scanReceived events, in
        // the order they arrive.
        List<JSObject> events = web.call("addListener", "{eventName: 'scanReceived'}");
        data(web.call("startListening", "{intentAction: '" + ACTION + "'}"));
        scan(new Intent(ACTION).putExtra("barcode_string", "4006381333931").putExtra("barcodeType", "EAN13"));
        scan(new Intent(ACTION).putExtra("barcode_string", "ABC-1").putExtra("barcodeType", "CODE128"));

        assertEquals(2, events.size());
        assertEquals("4006381333931", data(events.subList(0, 1)).getString("data"));
        assertEquals("CODE128", data(events.subList(1, 2)).getString("labelType"));
        assertTrue(data(events.subList(1, 2)).getLong("timestamp") > 0);

        data(web.call("stopListening", "{}"));
        scan(new Intent(ACTION).putExtra("barcode_string", "LATE"));
        assertEquals(2, events.size());
    }

    @Test
    public void scanDataComesFromTheGivenKeyTheFallbacksOrTheBarcodeBytes() throws Exception {
        List<JSObject> events = web.call("addListener", "{eventName: 'scanReceived'}");
        // dataKey and labelTypeKey name the extras that are read first; the later scans show the
        // fallbacks used when those extras are absent.
        data(web.call("startListening", "{intentAction: '" + ACTION + "', dataKey: 'code', labelTypeKey: 'kind'}"));
        scan(new Intent(ACTION).putExtra("code", "GIVEN").putExtra("kind", "QR").putExtra("barcode_string", "FALLBACK"));
        // This scan has only the data extra, so data falls back to it and labelType falls back to
        // UNKNOWN.
        scan(new Intent(ACTION).putExtra("data", "FALLBACK"));
        // With only a byte array, data is its first length bytes as text: a length of 5 over
        // 12345678 gives 12345.
        scan(new Intent(ACTION).putExtra("barcode", "12345678".getBytes()).putExtra("length", 5));
        // An empty barcode string yields no event, so four scans give three events.
        scan(new Intent(ACTION).putExtra("barcode_string", ""));

        assertEquals(3, events.size());
        JSONObject given = data(events.subList(0, 1));
        assertEquals("GIVEN", given.getString("data"));
        assertEquals("QR", given.getString("labelType"));
        JSONObject fallback = data(events.subList(1, 2));
        assertEquals("FALLBACK", fallback.getString("data"));
        assertEquals("UNKNOWN", fallback.getString("labelType"));
        assertEquals("12345", data(events.subList(2, 3)).getString("data"));
    }

    @Test
    public void intentActionIsRequired() throws Exception {
        assertEquals("intentAction is required", error(web.call("startListening", "{intentAction: ' '}")));
        assertEquals("intentAction is required", error(web.call("configureBroadcastOutput", "{}")));
    }

    @Test
    public void openAppStartsThePackagesLauncherActivity() throws Exception {
        data(web.call("openApp", "{packageName: 'gr.fenvebex.mobile'}"));
        // Robolectric records a started activity instead of running it; the launcher activity of
        // this app's own package is MainActivity.
        Intent started = shadowOf(web.app.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        assertEquals("App not found or has no launcher activity: com.example.absent",
            error(web.call("openApp", "{packageName: 'com.example.absent'}")));
        assertEquals("packageName is required", error(web.call("openApp", "{}")));
    }

    @Test
    public void configureBroadcastOutputSwitchesTheScannerToBroadcasts() throws Exception {
        JSONObject configured = data(web.call("configureBroadcastOutput", "{intentAction: '" + ACTION + "'}"));
        assertTrue(configured.getBoolean("success"));
        // The ScanManager stub starts in mode 1, so 0 shows that the mode was switched.
        assertEquals(0, configured.getInt("outputMode"));
        assertTrue(configured.getBoolean("scannerOpened"));
        assertTrue(configured.getBoolean("tagsConfigured"));
        assertEquals(ACTION, configured.getString("intentAction"));
    }
}
