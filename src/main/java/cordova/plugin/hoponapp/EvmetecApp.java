/*
 * Routes two JavaScript actions to the SDK singleton and reports outcomes through the callback
 * context. For startForLogin, the first argument object supplies text and clientKey, and the SDK
 * call runs on the UI thread, with success or failure mapped to a plugin result. For
 * loginExternal, the argument array is ignored, and the SDK's asynchronous result is turned into a
 * string and sent as success.
 */
package cordova.plugin.hoponapp;

import android.app.Application;

import co.evmetec.sdk.HORavKavSdk;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EvmetecApp extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("startForLogin")) {
            this.startForLogin(args,callbackContext);
            return true;
        }

        if (action.equals("loginExternal")) {
            this.loginExternal(args, callbackContext);
            return true;
        }

        // Returning false makes Cordova report the action as invalid to JavaScript.
        return false;
    }

    private void startForLogin(JSONArray args, final CallbackContext callbackContext) {
        if (args != null) {
            try {
                // Throws if the array is empty or either key is missing; the catch below sends the
                // exception text as the error.
                JSONObject jobject = args.getJSONObject(0);
                final String text = jobject.getString("text");
                final String clientKey = jobject.getString("clientKey");

                final Application app = cordova.getActivity().getApplication();
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The helper catches SDK exceptions itself, so the runnable never throws
                        // on the UI thread.
                        callbackContext.sendPluginResult(startForLogin(app, text, clientKey));
                    }
                });
            }
            catch (Exception e){
                callbackContext.error(e.toString());
            }
        } else {
            callbackContext.error("ArgumentNullException");
        }
    }

    private PluginResult startForLogin(Application app, String text, String clientKey) {
        try {
            HORavKavSdk.getInstance().startForLogin(app, text, clientKey);
            return new PluginResult(PluginResult.Status.OK);
        } catch (Exception e) {
            // This error carries no message, unlike the argument errors, which send the exception
            // text.
            return new PluginResult(PluginResult.Status.ERROR);
        }
    }

    private void loginExternal(JSONArray args, final CallbackContext callbackContext) {
        try {
            HORavKavSdk.getInstance().loginExternal(cordova.getActivity(), loginExternalResult -> {
                // Appending "" turns a result of any type into a string, so a null result becomes
                // "null".
                callbackContext.success(loginExternalResult + "");
            });
        }
        catch (Exception e){
            callbackContext.error(e.toString());
        }
    }
}
