/*
 * Builds a list of contract type rows, each a (type id, subtype) pair, from the contracts held and
 * shows a localized description for each row. Each set call resets the rows, records the
 * restricted and monthly flags, and runs a build step. That step adds a fixed candidate list
 * shaped by the flags, marks candidates matching a contract, and removes unmarked ones. The
 * current and legacy paths differ only in where they read the type, subtype and active flag of
 * each contract.
 */
package co.evmetec.sdk.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.evmetec.sdk.R;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.database.entities.ContractType;
import co.evmetec.sdk.hravkav.RavKavParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContractTypeAdapter extends BaseAdapter {
    private List<TypeRow> rows;
    private boolean restrictedMode;
    private boolean hideMonthly;

    // Check to show/hide some options
    private boolean hideLegacyTypes = false;
    private boolean hideExtra = false;

    /**
     * For type ids 1 and 2 a row must match both type and subtype, while for any other type the
     * subtype is ignored. So a (6, 5) contract matches the (6, -1) row, and a (2, 0) contract
     * matches both the plain and the flexible monthly rows.
     */
    private ArrayList<TypeRow> filterRows(int typeId, int subtype) {
        ArrayList<TypeRow> matches = new ArrayList<>();
        for (TypeRow row : rows) {
            if (typeId == row.typeId) {
                if ((typeId == 2 || typeId == 1)) {
                    if (subtype == row.subtype) {
                        matches.add(row);
                    }
                }
                else {
                    matches.add(row);
                }
            }
        }
        return matches;
    }

    @Deprecated
    private void buildLegacyRows(List<ContractDetails> contacts) {
        // Candidate rows (type id, subtype); unmatched ones are removed below
        rows.add(new TypeRow(2, 2));
        rows.add(new TypeRow(2, 1));
        if (!restrictedMode) {
            rows.add(new TypeRow(2, 3));
            rows.add(new TypeRow(2, 4));
            if (!hideExtra) {
                rows.add(new TypeRow(2, 5));
            }
        }
        if (!restrictedMode && !hideMonthly) {
            rows.add(new TypeRow(2, 0));
            rows.add(new TypeRow(2, 0, true)); // Monthly Flexible
            rows.add(new TypeRow(4, 1));
        }
        rows.add(new TypeRow(2, 6));
        rows.add(new TypeRow(6, -1));
        if (!hideLegacyTypes) {
            rows.add(new TypeRow(1, 0));
            rows.add(new TypeRow(1, 1));
            rows.add(new TypeRow(1, 2));
            rows.add(new TypeRow(1, 3));
            rows.add(new TypeRow(1, 4));
            rows.add(new TypeRow(1, 5));
            rows.add(new TypeRow(1, 6));
            rows.add(new TypeRow(1, 7));
        }
        // A plain monthly row (2, 0) is selected only when the contract's card record is enabled.
        // Every other matching row, including the flexible one, is selected on match alone.
        for (ContractDetails contract : contacts) {
            for (TypeRow row : filterRows(contract.getEttA(), contract.getEttB())) {
                if (row != null && (row.flexible || row.typeId != 2 || row.subtype != 0 || contract.getCardRecord().isEnabled)) {
                    row.selected = true;
                }
            }
        }
        Iterator<TypeRow> iterator = rows.iterator();
        while (iterator.hasNext()) {
            TypeRow row = iterator.next();
            // Unmatched rows are dropped, except those with type 2 and subtype 0, so monthly rows
            // that were added stay even with no matching contract. For example, in restricted mode
            // with a single (1, 3) contract, only the (1, 3) row remains.
            if (row.selected == false && (row.typeId != 2 || row.subtype != 0)) {
                iterator.remove();
            }
        }
    }

    private void buildRows(List<ContractType> contacts) {
        // Candidate rows (type id, subtype); unmatched ones are removed below
        rows.add(new TypeRow(2, 2));
        rows.add(new TypeRow(2, 1));
        if (!restrictedMode) {
            rows.add(new TypeRow(2, 3));
            rows.add(new TypeRow(2, 4));
            if (!hideExtra) {
                rows.add(new TypeRow(2, 5));
            }
        }
        if (!restrictedMode && !hideMonthly) {
            rows.add(new TypeRow(2, 0));
            rows.add(new TypeRow(2, 0, true)); // Monthly Flexible
            rows.add(new TypeRow(4, 1));
        }
        rows.add(new TypeRow(2, 6));
        rows.add(new TypeRow(6, -1));
        if (!hideLegacyTypes) {
            rows.add(new TypeRow(1, 0));
            rows.add(new TypeRow(1, 1));
            rows.add(new TypeRow(1, 2));
            rows.add(new TypeRow(1, 3));
            rows.add(new TypeRow(1, 4));
            rows.add(new TypeRow(1, 5));
            rows.add(new TypeRow(1, 6));
            rows.add(new TypeRow(1, 7));
        }
        for (ContractType contract : contacts) {
            for (TypeRow row : filterRows(contract.ettaId, contract.somettbId)) {
                // Same rule as the legacy path, with isActive in place of the card record's
                // enabled flag.
                if (row != null && (row.flexible || row.typeId != 2 || row.subtype != 0 || contract.isActive)) {
                    row.selected = true;
                }
            }
        }
        Iterator<TypeRow> iterator = rows.iterator();
        while (iterator.hasNext()) {
            TypeRow row = iterator.next();
            if (row.selected == false && (row.typeId != 2 || row.subtype != 0)) {
                iterator.remove();
            }
        }
    }

    public void setContracts(List<ContractType> contracts, boolean restricted, boolean hideMonthly) {
        // Rows are recreated first because the build methods only append to the list.
        rows = new ArrayList<>();
        this.restrictedMode = restricted;
        this.hideMonthly = hideMonthly;
        buildRows(contracts);
        notifyDataSetChanged();
        Log.d("ContractTypesListAdapt", "++++setContracts - notifyDataSetChanged()");
    }

    @Deprecated
    public void setLegacyContracts(List<ContractDetails> contracts, boolean restricted, boolean hideMonthly) {
        rows = new ArrayList<>();
        this.restrictedMode = restricted;
        this.hideMonthly = hideMonthly;
        buildLegacyRows(contracts);
        notifyDataSetChanged();
        Log.d("ContractTypesListAdapt", "++++setContracts - notifyDataSetChanged()");
    }

    @Override
    public int getCount() {
        return rows == null ? 0 : rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int ettIdStr) {
        // The row's type id serves as the item id, so rows sharing a type, such as all type-2
        // rows, report the same id.
        return rows.get(ettIdStr).typeId;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TypeViewHolder viewHolder;

        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rk_contract_type_row, parent, false);
            viewHolder = new TypeViewHolder(view);
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (TypeViewHolder) view.getTag();
        }
        Context context = parent.getContext();
        TypeRow type = rows.get(position);

        final String txt;
        // The flexible row has its own fixed label. Type 1 and 2 rows are described with their
        // subtype and other types with -1, in line with filterRows ignoring their subtype.
        if (type.flexible) {
            txt = context.getString(R.string.rk_contract_monthly_flexible);
        }
        else {
            if (type.typeId == 2 || type.typeId == 1) {
                txt = RavKavParser.getEttDescription(parent.getContext(), type.typeId, type.subtype);
            }
            else {
                txt = RavKavParser.getEttDescription(parent.getContext(), type.typeId, -1);
            }
        }
        viewHolder.typeName.setText(txt);

        return view;
    }

    private class TypeViewHolder {
        private final TextView typeName;

        TypeViewHolder(View view) {
            typeName = (TextView) view.findViewById(R.id.contract_type_name);
            ImageView logo = (ImageView) view.findViewById(R.id.contract_type_logo);
        }
    }

    public static class TypeRow implements Comparable<TypeRow>{
        public int typeId;
        public int subtype;
        public boolean selected;
        public boolean flexible;

        TypeRow(int id, int sub) {
            typeId = id;
            subtype = sub;
            selected = false;
            flexible = false;
        }

        TypeRow(int id, int sub, boolean flexible) {
            typeId = id;
            subtype = sub;
            selected = false;
            this.flexible = flexible;
        }

        @Override
        public int compareTo(@NonNull TypeRow other) {
            // Orders by type id alone, so rows with the same type compare as equal.
            return  (typeId - other.typeId);
        }
    }
}
