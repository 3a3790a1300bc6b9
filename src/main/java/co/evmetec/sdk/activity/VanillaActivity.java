/*
 * Hosts a navigation drawer that launches the SDK's other screens, plus a cash switch kept in sync
 * with two observed sources. onCreate initialises the SDK singleton before anything reads its
 * repository, then wires the drawer, the switch and both observers. User toggles are written to
 * the repository's cash flag. Values emitted by the repository and by KioskViewModel set the
 * switch. Two drawer entries also set the repository's POS mode before opening their screen.
 */
package co.evmetec.sdk.activity;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.viewmodel.KioskViewModel;

public class VanillaActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Bound in onCreate; both observers set it, and its checked-change listener writes back to the
     * repository.
     */
    private Switch cashSwitch;

    /**
     * Observes KioskViewModel's cash LiveData on this activity's lifecycle, so values arrive only
     * while the activity is at least started, and observation ends when it is destroyed.
     */
    private void observeKioskCash() {
        final VanillaActivity outer = this;

        KioskViewModel vm = ViewModelProviders.of(this).get(KioskViewModel.class);
        vm.getKioskCash().observe(this, isCash -> {
            outer.applyKioskCash(isCash);
        });
    }

    /**
     * A null emission leaves the switch unchanged. setChecked notifies the listener when the state
     * actually changes, so a differing value also runs onCheckedChanged and is written back to the
     * repository.
     */
    private void applyRepositoryCash(final Boolean isCash) {
        if(null == isCash) {
            return;
        }
        cashSwitch.setChecked(isCash);
    }

    /**
     * Same null rule as applyRepositoryCash, applied to kiosk values.
     */
    private void applyKioskCash(final Boolean isCash) {
        if(null != isCash) {
            cashSwitch.setChecked(isCash);
        }
    }

    /**
     * Back first closes an open drawer and only otherwise performs normal back navigation.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the cash switch's changes are forwarded, checked by view id.
        if (buttonView.getId() == R.id.cashSwitch) {
            HORavKavSdk.getInstance().getRepository().setCashEnabled(isChecked);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before the layout is set and before getRepository is used further
        // down.
        HORavKavSdk.getInstance().init(getApplication());
        setContentView(R.layout.activity_vanilla);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Syncs the drawer icon with the drawer's current open state.
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

        cashSwitch = findViewById(R.id.cashSwitch);
        cashSwitch.setOnCheckedChangeListener(this);
        // Both observers drive the same switch, so the latest value delivered from either source
        // decides its state.
        observeKioskCash();

        final VanillaActivity outer = this;
        HORavKavSdk.getInstance().getRepository().getCashEnabled().observe(this, isCash -> {
            outer.applyRepositoryCash(isCash);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vanilla, menu);
        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // nav_home does nothing beyond closing the drawer below.
        if (id == R.id.nav_home) {
        } else if (id == R.id.nav_gallery) {
            // POS mode is turned off before the main screen starts, and nav_send turns it on
            // before the POS screen; no other entry here changes it.
            HORavKavSdk.getInstance().getRepository().setPosMode(false);
            Intent intent = new Intent(getBaseContext(), HOMainActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_slideshow) {
            Intent intent = new Intent(getBaseContext(), PaymentActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_tools) {
            Intent intent = new Intent(getBaseContext(), PrePaidMapActivity.class);
            // Passes false under the show-home-button extra key.
            intent.putExtra("extra_boolean_show_home_button", false);
            startActivity(intent);
        } else if (id == R.id.nav_share) {
            Intent intent = new Intent(getBaseContext(), POSKPurchaseHistoryActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_send) {
            HORavKavSdk.getInstance().getRepository().setPosMode(true);
            Intent intent = new Intent(getBaseContext(), POSKehilotMainActivity.class);
            startActivity(intent);
        }

        // Every selection, including an unmatched id, closes the drawer and is reported as
        // handled.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
