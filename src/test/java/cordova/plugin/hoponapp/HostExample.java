package cordova.plugin.hoponapp;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's part, as a Cordova app does it: a Cordova activity reads res/xml/config.xml, whose
 * feature registers EvmetecApp with its plugin manager, and calls the plugin as the JavaScript
 * bridge does for cordova.exec (www/EvmetecApp.js). Results that would go back to JavaScript are
 * also kept by callback id.
 */
public class HostExample extends CordovaActivity {

    public final Map<String, PluginResult> results = new LinkedHashMap<>();
    private int callbackCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The web view and its plugin manager, as loadUrl(launchUrl) builds them; no page is loaded
        // (there is none), so Cordova's page-load timeout never fires in a later test.
        init();
    }

    @Override
    protected CordovaWebView makeWebView() {
        return new CordovaWebViewImpl(makeWebViewEngine()) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                results.put(callbackId, result);
                super.sendPluginResult(result, callbackId);
            }
        };
    }

    /** cordova.exec(success, error, "EvmetecApp", action, args); returns the callback id. */
    public String exec(String action, JSONArray args) {
        String callbackId = "EvmetecApp" + (++callbackCount);
        appView.getPluginManager().exec("EvmetecApp", action, callbackId, args.toString());
        return callbackId;
    }

    /** Starts the host under Robolectric and has JavaScript call startForLogin. */
    public static HostExample startForLogin(String text, String clientKey) throws Exception {
        HostExample host = Robolectric.buildActivity(HostExample.class).setup().get();
        host.exec("startForLogin", new JSONArray().put(new JSONObject()
                .put("text", text).put("clientKey", clientKey)));
        return host;
    }
}
