/*
 * Shows one rounded, colored agency badge for each entry of a selected-id list, and looks each id
 * up in a separately supplied agency list. setAgencies and setSelectedIds set the two lists
 * independently, and each one refreshes the whole list. The row count follows the selected ids
 * only, so rows can exist before the agencies arrive and stay blank until then.
 */
package co.evmetec.sdk.adapters;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.evmetec.sdk.R;
import co.evmetec.sdk.network.v1.Agency;
import co.evmetec.sdk.ui.hoponui.RoundedTextView;

import java.util.ArrayList;

public class AgencyAdapter extends RecyclerView.Adapter<AgencyAdapter.AgencyViewHolder> {

    private ArrayList<Agency> agencies;
    private ArrayList<Integer> selectedIds;

    /**
     * Linear search by agencyId that returns the first match, or null when agencies is unset or
     * holds no such id.
     */
    @Nullable
    private Agency findAgency(int agencyId) {
        if (agencies == null) {
            return null;
        }
        for (Agency agency : agencies) {
            if (agency.agencyId == agencyId) {
                return agency;
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(AgencyViewHolder agencyViewHolder, int position) {
        // getItemCount returns 0 while selectedIds is null, so binding only happens once ids are
        // set.
        int agencyId = selectedIds.get(position);
        Agency agency = findAgency(agencyId);
        // Unknown ids and blank names both give an empty badge with color 0. For ids [3, 7] with
        // only agency 7 loaded, row 0 is blank and row 1 shows agency 7.
        if (agency == null || agency.agencyName.trim().isEmpty()) {
            agencyViewHolder.agencyView.setRoundedBackgroundColor(0);
            agencyViewHolder.agencyView.setText("");
        } else {
            int color = agency.getColor();
            agencyViewHolder.agencyView.setRoundedBackgroundColor(color);
            agencyViewHolder.agencyView.setText(agency.agencyName);
        }
    }

    public void setAgencies(ArrayList<Agency> result) {
        agencies = result;
        notifyDataSetChanged();
    }

    public void setSelectedIds(ArrayList<Integer> ids) {
        selectedIds = ids;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (selectedIds == null) {
            return 0;
        }
        return selectedIds.size();
    }

    @Override
    public AgencyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View agencyView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.rk_agency, viewGroup, false);

        return new AgencyViewHolder(agencyView);
    }

    public static class AgencyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final RoundedTextView agencyView;

        public AgencyViewHolder(View itemView) {
            super(itemView);
            agencyView = (RoundedTextView) itemView.findViewById(R.id.agency);
        }

        @Override
        public void onClick(View v) {

        }
    }
}
