/*
 * Shows the login screen with the screen kept on, a titled toolbar when the layout has one, and
 * PhoneNumberFragment as the first step.
 */
package co.evmetec.sdk.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.WindowManager;

import co.evmetec.sdk.R;
import co.evmetec.sdk.fragment.PhoneNumberFragment;

/**
 * Login activity
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_screen);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if(toolbar != null) {
            toolbar.setTitle(R.string.login_title);
            setSupportActionBar(toolbar);
        }
        // After recreation the fragment manager restores the "LOGIN1" fragment itself, so adding
        // it again would create a duplicate.
        if(savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.login_fragment, PhoneNumberFragment.newInstance(), "LOGIN1").commit();
        }
    }
}
