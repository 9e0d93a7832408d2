// Stand-in for Capacitor's Bridge: creates the plugins, loads the web app into the WebView
// and hands each web call to its plugin method.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Bridge {

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private String appUrl;

    public Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), e);
            }
            plugin.bridge = this;
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            plugin.load();
        }

        String basePath = activity.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
            .getString("serverBasePath", null);
        if (basePath != null && new File(basePath).isDirectory()) {
            setServerBasePath(basePath);
        } else {
            setServerAssetPath("public");
        }
        reload();
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    /** Serves the web app from a folder of the device's files. */
    public void setServerBasePath(String path) {
        appUrl = "file://" + path + "/index.html";
    }

    /** Serves the web app from a folder of the app's assets. */
    public void setServerAssetPath(String path) {
        appUrl = "file:///android_asset/" + path + "/index.html";
    }

    public void reload() {
        webView.loadUrl(appUrl);
    }

    /**
     * The way in for the web app: {"pluginId", "methodName", "options"}; each answer of the
     * call, and each event of a kept addListener call, goes to the caller.
     */
    public void postMessage(String message, Consumer<JSObject> caller) throws JSONException {
        JSObject msg = new JSObject(message);
        String pluginId = msg.getString("pluginId");
        String methodName = msg.getString("methodName");
        JSONObject options = msg.optJSONObject("options");
        PluginCall call = new PluginCall(pluginId, methodName,
            new JSObject(options != null ? options.toString() : "{}"), caller);

        Plugin plugin = plugins.get(pluginId);
        Method method = null;
        for (Method candidate : plugin != null ? plugin.getClass().getMethods() : new Method[0]) {
            if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(PluginMethod.class)) {
                method = candidate;
            }
        }
        if (method == null) {
            call.reject("No plugin method " + pluginId + "." + methodName);
            return;
        }
        try {
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            call.reject("Plugin method " + pluginId + "." + methodName + " failed", e);
        }
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }
}
