// Stand-in for the barcode scanner device's SDK (android.device.ScanManager): takes the
// settings it is given and reports the output mode it was switched to, as the device would.
package android.device;

public class ScanManager {

    private int outputMode = 1; // keyboard output until switched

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
        return true;
    }

    public int setParameterInts(int[] ids, int[] values) {
        return 0;
    }
}
