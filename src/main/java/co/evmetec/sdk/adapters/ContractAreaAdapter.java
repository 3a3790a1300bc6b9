/*
 * Builds a two-level expandable list of contracts grouped by area. setContracts hands the
 * contracts to an AreaGroupIndex, which creates a group for each attribute key seen across them
 * and files each contract under every group matching its keys. All group and child lookups read
 * the index's groups list, so positions hold only until the next rebuild. Child rows report
 * through ContractAreaListener, either as a map request from the row's map button or as a
 * selection from the row itself, and group rows report their expanded state each time they are
 * drawn.
 */
package co.evmetec.sdk.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import co.evmetec.sdk.R;
import co.evmetec.sdk.database.entities.ContractDetails;
import co.evmetec.sdk.hravkav.ContractInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * contract adapter - display one Contract per Area.
 */
public class ContractAreaAdapter extends BaseExpandableListAdapter implements View.OnClickListener {
    /**
     * Receives area selections, map taps and group expansion state; both view binding and onClick
     * call it directly.
     */
    private final ContractAreaListener listener;
    AreaGroupIndex areaGroups;

    public ContractAreaAdapter(final Context context, final ContractAreaListener lis,
                               final String downloadedContracts) {
        listener = lis;
        areaGroups = new AreaGroupIndex(downloadedContracts);
    }

    /**
     * The rebuild replaces the groups wholesale, and the notify makes the list re-query counts and
     * views from the new index.
     */
    public void setContracts(List<ContractDetails> contracts) {
        areaGroups.rebuild(contracts);
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        final AreaGroup group = areaGroups.groups.get(groupPosition);
        return group.areas.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are constant and hasStableIds returns false, so the list relies on positions rather
        // than ids.
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        final ContractInfo area = (ContractInfo) getChild(groupPosition, childPosition);

        ChildViewHolder holder;

        // A fresh row gets its click wiring once, with this adapter handling both the map button
        // and the whole row. The holder stored as the row's tag is what onClick reads back for row
        // taps.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rk_shop_area_row, parent, false);
            holder = new ChildViewHolder(convertView);
            holder.mapButton.setVisibility(View.VISIBLE);
            holder.mapButton.setEnabled(true);
            holder.mapButton.setOnClickListener(this);
            holder.itemView.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        // Positions are rewritten on every bind because recycled rows move between groups and
        // children. Without this, onClick would report the contract the row showed before.
        holder.childPosition = childPosition;
        holder.groupPosition = groupPosition;
        holder.descriptionText.setText(ContractAdapter.getCleanPredefinedName(area, context));
        holder.priceText.setText(ContractAdapter.getPriceDisplay(area, parent.getContext()));
        // The map button carries its own {group, child} pair, so onClick can resolve the contract
        // without the holder.
        holder.mapButton.setTag(new int[]{groupPosition, childPosition});

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        final AreaGroup group = areaGroups.groups.get(groupPosition);
        return group.areas.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return areaGroups.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return areaGroups.getGroupCount();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rk_shop_area_group_row, parent, false);
            holder = new GroupViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        // This runs on every draw of a group row, not only on expand or collapse. The listener can
        // therefore receive the same state repeatedly, and with several groups it can receive
        // mixed values in one layout pass.
        if (isExpanded) {
            convertView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.rk_contract_area_list_group_row));
            listener.onGroupToggled(true);
        } else {
            convertView.setBackgroundColor(parent.getContext().getResources().getColor(R.color.sdk_white));
            listener.onGroupToggled(false);
        }
        final AreaGroup areaGroup = (AreaGroup) getGroup(groupPosition);
        holder.title.setText(areaGroup.name);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public void onClick(View view) {
        // Map-button taps are matched by view id; any other registered view is the row itself,
        // whose tag is its ChildViewHolder.
        if (view.getId() == R.id.contract_area_map_button) {
            final int[] tag = (int[]) view.getTag();
            listener.onMapClicked((ContractInfo) getChild(tag[0], tag[1]));
        } else {
            final ChildViewHolder tag = (ChildViewHolder) view.getTag();
            listener.onAreaSelected((ContractInfo) getChild(tag.groupPosition, tag.childPosition));
        }
    }

    static class GroupViewHolder {
        TextView title;

        GroupViewHolder(View layout) {
            title = (TextView) layout.findViewById(R.id.text1);
        }
    }

    static class ChildViewHolder {
        final View itemView;
        final TextView descriptionText;
        final TextView priceText;
        final View mapButton;
        int groupPosition;
        int childPosition;

        public ChildViewHolder(View itemView) {
            this.itemView = itemView;
            descriptionText = (TextView) itemView.findViewById(R.id.contract_area_description);
            priceText = (TextView) itemView.findViewById(R.id.contract_price);
            mapButton = itemView.findViewById(R.id.contract_area_map_button);
        }
    }

    public interface ContractAreaListener {
        public void onAreaSelected(ContractInfo area);

        public void onMapClicked(ContractInfo area);

        public void onGroupToggled(Boolean expanded);
    }

    /**
     * contains all details necessary to display an area in an agency and provide it's name
     */
    public static class AreaGroup implements Comparable<AreaGroup> {
        public String name;
        public String id;
        private List<ContractDetails> areas;

        public AreaGroup(final String name, final String id) {
            this.name = name;
            this.id = id;
            areas = new ArrayList<>();
        }

        @Override
        public int compareTo(@NonNull AreaGroup other) {
            // The negated name comparison sorts groups by name in descending order, so "North"
            // ends up before "Center".
            return -name.compareTo(other.name);
        }
    }

    /**
     * contains all AreaGroups and functions for processing contracts into groups
     */
    public static class AreaGroupIndex {
        ArrayList<AreaGroup> groups = new ArrayList<>();

        /**
         * create area index.
         */
        public AreaGroupIndex(final String downloadedAreas) {
        }

        /**
         * Matches by id, which is the attribute key, not by display name; returns null when
         * absent.
         */
        private AreaGroup findGroup(String attribute) {
            for (AreaGroup ag : groups) {
                if (ag.id.equals(attribute)) {
                    return ag;
                }
            }
            return null;
        }

        private void addContractToGroups(ContractDetails contract) {
            // Contract has no attributes: file it under group "10"
            if (contract.getAttributes() == null) {
                addContractToGroup("10", contract);
            } else {
                // A contract with several attribute keys is added to several groups, so it appears
                // more than once in the list.
                for (Map.Entry<String, String> pair : contract.getAttributes().entrySet()) {
                    addContractToGroup(pair.getKey(), contract);
                }
            }
        }

        /**
         * A contract whose key has no group is not added anywhere. For the "10" fallback, the
         * contract is listed only if an earlier contract in sorted order created group "10" from
         * its attributes.
         */
        private void addContractToGroup(String key, ContractDetails contract) {
            final AreaGroup group = findGroup(key);
            if (group != null) {
                group.areas.add(contract);
            }
        }

        /**
         * The first name seen for an id wins; a later contract with the same key but a different
         * value does not rename the group.
         */
        private void addGroup(final String name, final String id) {
            if (findGroup(id) == null) {
                groups.add(new AreaGroup(name, id));
            }
        }

        private void addGroupsFromMap(ContractDetails contract) {
            if (contract.getAttributes() != null) {
                for (Map.Entry<String, String> pair : contract.getAttributes().entrySet()) {
                    final String key = pair.getKey();
                    String name = pair.getValue();
                    addGroup(name, key);
                }
            }
        }

        public int getGroupCount() {
            return groups.size();
        }

        /**
         * Sorts the caller's list in place, then creates and fills groups in contract order.
         * addGroupsFromMap runs first so that a contract's own keys exist as groups before the
         * contract is filed. Afterwards each group's children are sorted by the ContractDetails
         * ordering, and the groups are sorted by descending name.
         */
        public void rebuild(List<ContractDetails> contracts) {
            Collections.sort(contracts);
            groups = new ArrayList<AreaGroup>();
            for (ContractDetails contract : contracts) {
                addGroupsFromMap(contract);
                addContractToGroups(contract);
            }
            for (AreaGroup group : groups) {
                Collections.sort(group.areas);
            }
            Collections.sort(groups);
        }
    }
}
