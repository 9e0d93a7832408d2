// Stand-in for Capacitor's Plugin: the base of a native plugin, with its bridge and its listeners.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {

    protected Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();

    public void load() {
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** Keeps the call: each notifyListeners of its eventName answers it again. */
    @PluginMethod
    public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getString("eventName"), name -> new ArrayList<>()).add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall call : listeners.getOrDefault(eventName, List.of())) {
            call.resolve(data);
        }
    }

    protected void handleOnDestroy() {
    }
}
