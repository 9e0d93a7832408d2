/*
 * Registers the three custom plugins before the base onCreate, which builds the bridge that loads
 * the registered plugins.
 */
package gr.fenvebex.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(CredentialManagerPlugin.class);
        registerPlugin(BroadcastScannerPlugin.class);
        registerPlugin(CITUpdaterPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
