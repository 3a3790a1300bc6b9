package co.evmetec.sdk.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import co.evmetec.sdk.ActivityHelper;
import co.evmetec.sdk.R;
import co.evmetec.sdk.fragment.RKCardContentFragment;
import co.evmetec.sdk.hravkav.CardData;

/**
 * Shows the card read by the main screen, which hands it over under "hRavkavCard"
 * (RavKavParser.toBundle). The card's screens replace one another in main_content_fragment.
 */
public class RKActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            CardData card = getIntent().getParcelableExtra("hRavkavCard");
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_content_fragment, RKCardContentFragment.newInstance(card))
                    .commit();
        }

        ActivityHelper.observeLoginRequirement(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Back leaves the card's inner screens first, then the activity.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
