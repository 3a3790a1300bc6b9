/*
 * Lists customer profiles by name and always includes an extra anonymous profile built from
 * resource values. setProfiles appends that entry to the given list, sorts the whole list by name
 * and rebinds. getItemId exposes each profile's own id, so a selection handler can take the id
 * straight from the adapter.
 */
package co.evmetec.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.evmetec.sdk.R;
import co.evmetec.sdk.database.entities.CustomerProfile;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProfileTypeAdapter extends BaseAdapter {
    static class ProfileTypeViewHolder{
        TextView profileType;

        ProfileTypeViewHolder(View itemView){
            profileType = itemView.findViewById(R.id.profile_type);
        }
    }

    List<CustomerProfile> profiles;
    private Context context;
    private int anonymousProfileId ;
    private String anonymousProfileName;

    public ProfileTypeAdapter(Context context) {
        this.context = context;
    }

    /**
     * Uses String.compareTo, so the order is case-sensitive and every profile needs a non-null
     * name.
     */
    private void sortProfiles() {
        Comparator<CustomerProfile> comparator = new Comparator<CustomerProfile>() {
            @Override
            public int compare(CustomerProfile o1, CustomerProfile o2) {
                return o1.name.compareTo(o2.name);
            }
        };

        Collections.sort(profiles, comparator);
    }

    public void setProfiles(List<CustomerProfile> profiles) {
        // The caller's list is kept and changed in place, so passing the same list again appends a
        // second anonymous entry.
        this.profiles = profiles;

        // Needs the Context given to the constructor to read the anonymous id and name from
        // resources.
        anonymousProfileId = context.getResources().getInteger(R.integer.anonymous_profile_id);
        anonymousProfileName = context.getString(R.string.anonymous_profile_name);

        CustomerProfile anonymousProfile = new CustomerProfile(anonymousProfileId, anonymousProfileName);

        this.profiles.add(anonymousProfile);
        // The anonymous entry is sorted with the rest, so it lands wherever its name falls
        // alphabetically.
        sortProfiles();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if(profiles == null)
            return 0;
        return profiles.size();
    }

    @Override
    public Object getItem(int position) {
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the profile's id rather than its position, so the id follows the profile after
        // sorting.
        return profiles.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProfileTypeViewHolder holder;
        if(convertView == null){
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rk_pre_paid_profile_type, parent, false);
            holder = new ProfileTypeViewHolder(convertView);
            convertView.setTag(holder);
        }
        else
            holder = (ProfileTypeViewHolder)convertView.getTag();

        CustomerProfile customerProfile = (CustomerProfile)getItem(position);

        holder.profileType.setText(customerProfile.getName());
        return convertView;
    }
}
