// Stand-in for Capacitor's PluginCall: one web call's options, and its answers back to the caller.
package com.getcapacitor;

import java.util.function.Consumer;

public class PluginCall {

    private final String pluginId;
    private final String methodName;
    private final JSObject data;
    private final Consumer<JSObject> caller;

    public PluginCall(String pluginId, String methodName, JSObject data, Consumer<JSObject> caller) {
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data;
        this.caller = caller;
    }

    public String getString(String name) {
        // A non-string option, such as a number, comes back as its text here, whereas Capacitor's
        // PluginCall gives null for it.
        return data.getString(name);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        caller.accept(answer(true).put("data", result));
    }

    public void reject(String msg) {
        reject(msg, null, null, null);
    }

    public void reject(String msg, Exception ex) {
        reject(msg, null, ex, null);
    }

    public void reject(String msg, String code, Exception ex, JSObject data) {
        JSObject error = new JSObject().put("message", msg).put("code", code).put("data", data);
        if (ex != null) {
            error.put("exception", ex.toString());
        }
        caller.accept(answer(false).put("error", error));
    }

    private JSObject answer(boolean success) {
        return new JSObject().put("pluginId", pluginId).put("methodName", methodName).put("success", success);
    }
}
