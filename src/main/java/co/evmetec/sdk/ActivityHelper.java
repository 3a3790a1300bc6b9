package co.evmetec.sdk;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import co.evmetec.sdk.activity.LoginActivity;

/**
 * Screen helpers shared by the SDK's activities.
 */
public class ActivityHelper {

    /**
     * While the activity lives, an unauthorized reply from the server sends the user back to the
     * login screen.
     */
    public static void observeLoginRequirement(AppCompatActivity activity) {
        HORavKavSdk.getInstance().getRepository().getUnauthorized().observe(activity, unauthorized -> {
            if (unauthorized != null && unauthorized) {
                activity.startActivity(new Intent(activity, LoginActivity.class));
                activity.finish();
            }
        });
    }
}
