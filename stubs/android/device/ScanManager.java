// Stand-in for the barcode scanner device's SDK (android.device.ScanManager): keeps and
// reports the settings it is given, as the device would.
package android.device;

import java.util.HashMap;
import java.util.Map;

public class ScanManager {

    private int outputMode = 1; // keyboard output until switched
    private final Map<Integer, Object> parameters = new HashMap<>();

    public boolean openScanner() {
        return true;
    }

    public boolean switchOutputMode(int mode) {
        outputMode = mode;
        return true;
    }

    public int getOutputMode() {
        return outputMode;
    }

    public boolean setParameterString(int[] ids, String[] values) {
        for (int i = 0; i < ids.length; i++) {
            parameters.put(ids[i], values[i]);
        }
        return true;
    }

    public int setParameterInts(int[] ids, int[] values) {
        for (int i = 0; i < ids.length; i++) {
            parameters.put(ids[i], values[i]);
        }
        return 0;
    }
}
