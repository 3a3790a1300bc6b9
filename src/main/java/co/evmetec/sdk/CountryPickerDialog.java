/*
 * Shows a dialog that lists countries with a search box and reports the chosen one. newInstance
 * puts the countries into the fragment arguments. onCreateView inflates the layout and finds the
 * list and the cancel button. onActivityCreated, which runs after it, reads the countries back and
 * attaches a CountriesListAdapter. Text typed into the options-menu search view refilters that
 * adapter, closing the search view clears the filter, and clicking a row hands the country to the
 * listener and dismisses the dialog.
 */
package co.evmetec.sdk;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

public class CountryPickerDialog extends DialogFragment implements View.OnClickListener {

    private OnCountrySelectedListener listener;

    public static CountryPickerDialog newInstance(Country[] countries) {
        Bundle bundle = new Bundle();
        // Stored in the arguments so onActivityCreated can read the array back under the same key.
        bundle.putParcelableArray("countries", countries);
        CountryPickerDialog dialog = new CountryPickerDialog();
        dialog.setArguments(bundle);
        return dialog;
    }


    public void setListener(OnCountrySelectedListener listener) {
        // The listener is held only in this field, not in the arguments. It must be set before any
        // row is clicked, because the click handler calls it without a null check.
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        Country[] countries = (Country[]) bundle.getParcelableArray("countries");
        adapter = new CountriesListAdapter(countries);
        countryList.setAdapter(adapter);
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Asks the adapter for the item, so the clicked position maps through the current
                // filter to the right country.
                Country country = (Country)parent.getAdapter().getItem(position);
                listener.onCountrySelected(country);
                dismiss();
            }
        });
    }

    public interface OnCountrySelectedListener {
        void onCountrySelected(Country country);
    }

    private CountriesListAdapter adapter;
    private ListView countryList;

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu, and with it the search view, would not be set up
        // for this fragment.
        this.setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.d("SearchCountriesDialog", "onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.search_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Shows the search field expanded rather than as an icon.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {


            @Override
            public boolean onQueryTextChange(String query) {
                // Refilters on every change to the text. Returning false leaves the search view's
                // default handling in place.
                adapter.applyFilter(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                adapter.applyFilter((String)null);
                return false;
            }
        });
    }

        @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate( R.layout.countries_search_popup,container,false);
        countryList = (ListView) view.findViewById(R.id.popup_list_view);
        View button = view.findViewById(R.id.cancel_button);
        button.setOnClickListener(this);
        return view;
    }
}
