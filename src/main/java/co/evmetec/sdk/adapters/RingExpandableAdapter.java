/*
 * Supplies an ExpandableListView with one group row per ReformArea and exactly one child row under
 * each. The group row shows the area name with a dot drawable chosen by the area id. The child row
 * shows the area's settlements, sorted and joined with ", ". Until setGroups is called the list is
 * null and getGroupCount reports 0. Each group expands itself as it is drawn, so every child is
 * shown.
 */
package co.evmetec.sdk.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import co.evmetec.sdk.DotDrawables;
import co.evmetec.sdk.R;
import co.evmetec.sdk.network.v1.ReformAreasResponse.ReformArea;

import java.util.ArrayList;
import java.util.Collections;

public class RingExpandableAdapter extends BaseExpandableListAdapter {
	private ArrayList<ReformArea> groups;

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Sorting a fresh list leaves the order of the area's own settlement list unchanged; for
		// settlements ["B", "A"] this returns "A, B".
		ArrayList<String> cities = new ArrayList<>();
		cities.addAll(groups.get(groupPosition).getSettlements());
		Collections.sort(cities);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cities.size(); ++i) {
			sb.append(cities.get(i));
			// The separator goes only between items, so a single settlement comes back with no
			// comma and an empty list gives an empty string.
			if (i < cities.size() - 1) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child and group id is 0 and hasStableIds returns false, so the list cannot tell
		// rows apart by id.
		return 0;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		TextView view;
		if (convertView == null) {
			view = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.rk_ring_child, parent, false);
			convertView = view;
		} else {
			view = (TextView) convertView;
		}
		String s = (String) getChild(groupPosition, childPosition);
		view.setText(s);

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each group has one child, the joined settlement text, so childPosition is always 0 and
		// getChild ignores it.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		// A null list counts as empty, so the list view requests no group or child rows before
		// setGroups runs.
		return groups == null ? 0 : groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView tv;
		if (convertView == null) {
			tv = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.rk_ring_group, parent, false);
			convertView = tv;
		} else {
			tv = (TextView) convertView;
		}
		ReformArea area = (ReformArea) getGroup(groupPosition);
		tv.setText(area.name);
		tv.setCompoundDrawablesWithIntrinsicBounds(null, null,
				DotDrawables.getDotDrawable(parent.getContext(), area.id), null);
		// Expanding on every draw keeps each group open even if the user collapses it, because the
		// next redraw expands it again.
		if (parent instanceof ExpandableListView)
			((ExpandableListView) parent).expandGroup(groupPosition);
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

	public void setGroups(ArrayList<ReformArea> areas) {
		// The caller's list is kept by reference, so later changes to it show up at the next
		// redraw.
		groups = areas;
		notifyDataSetChanged();
	}

}
