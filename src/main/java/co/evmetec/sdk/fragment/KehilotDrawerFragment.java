package co.evmetec.sdk.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;

/**
 * Settings drawer of the POS main screen: the cash payment switch, kept in step with the
 * repository's cash flag. A change closes the drawer.
 */
public class KehilotDrawerFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private DrawerLayout drawerLayout;
    private Switch cashSwitch;

    public static KehilotDrawerFragment newInstance() {
        return new KehilotDrawerFragment();
    }

    public void bindDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kehilot_drawer, container, false);
        cashSwitch = view.findViewById(R.id.cashSwitch);
        // setChecked with the state the switch already has fires no callback, so the repository's
        // echo of a change does not loop.
        HORavKavSdk.getInstance().getRepository().getCashEnabled().observe(getViewLifecycleOwner(), isCash -> {
            if (isCash != null) {
                cashSwitch.setChecked(isCash);
            }
        });
        cashSwitch.setOnCheckedChangeListener(this);
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        HORavKavSdk.getInstance().getRepository().setCashEnabled(isChecked);
        drawerLayout.closeDrawer(GravityCompat.START);
    }
}
