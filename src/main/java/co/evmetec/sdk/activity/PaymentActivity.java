/*
 * Shows the saved-cards list in the shared content layout. The toolbar's up arrow acts as Back,
 * and the screen switches to login whenever the repository reports an unauthorized reply.
 */
package co.evmetec.sdk.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import co.evmetec.sdk.ActivityHelper;
import co.evmetec.sdk.R;
import co.evmetec.sdk.fragment.CreditCardsFragment;

/**
 * The saved payment cards. Adding a card replaces the list in main_content_fragment, and Back
 * returns to it.
 */
public class PaymentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on a fresh start: after recreation the fragment manager restores the current
        // fragment, and replacing it again would reset the screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_content_fragment, CreditCardsFragment.newInstance())
                    .commit();
        }

        // This activity is the lifecycle owner, so observation ends when it is destroyed.
        ActivityHelper.observeLoginRequirement(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaves an added card screen first, then the activity.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
