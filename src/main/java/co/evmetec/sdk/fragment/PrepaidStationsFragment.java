/*
 * Shows prepaid stations in a searchable list that is filtered as the user types and told the
 * device location as it changes. Stations come from PrepaidViewModel data observed from onCreate.
 * Location comes from the fused location provider: the request and callback are built in
 * onCreateView, updates start in onResume when permission allows, and they are removed in onPause.
 * Picking a station clears search focus, hands the station to the host activity, which must
 * implement StationSelectionListener, and moves the activity's ViewPager back one page.
 */
package co.evmetec.sdk.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.evmetec.sdk.R;
import co.evmetec.sdk.adapters.StationListAdapter;
import co.evmetec.sdk.database.entities.PrePaidStations;
import co.evmetec.sdk.network.v1.models.Station;
import co.evmetec.sdk.viewmodel.PrepaidViewModel;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

public class PrepaidStationsFragment extends Fragment
		implements StationListAdapter.OnStationClickListener,
		SearchView.OnQueryTextListener
{
	private static final String TAG = "d0";
	/**
	 * The pager belongs to the host activity and is looked up in onCreateView, so it is null
	 * before then.
	 */
	ViewPager viewPager;

	/**
	 * The host activity must implement this. Only onStationSelected is called from this class.
	 */
	public interface StationSelectionListener {
		void onStationSelected(Station station);

		void onSearchRequested(String s);
	}

	private static class StationViewRefs {
		StationViewRefs(View root) {
			stationList = root.findViewById(R.id.pre_paid_station_list);
			searchView = root.findViewById(R.id.station_search);
		}

		RecyclerView stationList;
		SearchView searchView;
	}

	StationViewRefs views;
	private StationListAdapter stationAdapter;
	private RecyclerView.LayoutManager layoutManager;
	private FusedLocationProviderClient locationClient;
	private LocationRequest locationRequest;
	private LocationCallback locationCallback;
	/**
	 * The latest fix, which is also pushed to the adapter.
	 */
	private LatLng lastLatLng;

	private int pageOffset(int i) {
		// Example: on page 2 with i = -1 this returns 1.
		return viewPager.getCurrentItem() + i;
	}

	/**
	 * Builds a 5-second high-accuracy request and its callback but requests no updates, which
	 * requestLocation does. Any callback left from an earlier view is removed first so it does not
	 * stay registered.
	 */
	private void startLocationUpdates(){

		locationRequest = new LocationRequest();
		locationRequest.setInterval(5000);
		locationRequest.setFastestInterval(5000);
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		if (locationClient != null) {
			locationClient.removeLocationUpdates(locationCallback);
		}

		locationClient = LocationServices.getFusedLocationProviderClient(getActivity());

		locationCallback = new LocationCallback(){
			@Override
			public void onLocationResult(LocationResult locationResult) {
				// A null result is ignored. Otherwise the last fix becomes the adapter's location.
				if (locationResult == null) {
					return;
				}
				Location last = locationResult.getLastLocation();
				lastLatLng = new LatLng(last.getLatitude(),last.getLongitude());
				stationAdapter.setLocation(lastLatLng);
			}
		};

	}

	private void observeStations(Context context) {
		// The fragment is the lifecycle owner, so station updates stop once it is destroyed.
		ViewModelProviders.of(this)
				.get(PrepaidViewModel.class)
				.getPrepaidCard(context)
				.observe(this, this::onStationsLoaded);
	}

	private void onStationsLoaded(PrePaidStations prePaidStations) {
		Log.d(TAG, "subscribePrePaidStations");
		// A null delivery leaves the current list as it is.
		if (prePaidStations != null) {
			prePaidStations.getStations();
			stationAdapter.setStations(prePaidStations.getStations());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is made once in onCreate, so it keeps its stations when the view is
		// recreated.
		stationAdapter = new StationListAdapter();
		stationAdapter.setListener(this);
		observeStations(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_pre_paid_stations_list, container, false);
		views = new StationViewRefs(root);

		layoutManager = new LinearLayoutManager(getActivity());
		views.stationList.setLayoutManager(layoutManager);
		views.stationList.setAdapter(stationAdapter);
		views.searchView.setOnQueryTextListener(this);

		startLocationUpdates();
		viewPager = getActivity().findViewById(R.id.pre_paid_view_pager);
		return root;
	}

	@Override
	public void onPause() {
		super.onPause();
		// No updates arrive while paused, and onResume requests them again.
		locationClient.removeLocationUpdates(locationCallback);
	}

	@Override
	public boolean onQueryTextSubmit(String s) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String s) {
		// Each change in the text filters the adapter. Returning false leaves the default handling
		// to the SearchView.
		stationAdapter.getFilter().filter(s);
		return false;
	}

	public void onSearchAction(String action) {
		// Only "START_SEARCH" expands the search view, and any other action is ignored.
		if (action.equals("START_SEARCH")) {
			views.searchView.onActionViewExpanded();
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only request code 124 is handled here, and updates start only when fine location is
		// granted.
		if (requestCode == 124) {
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				requestLocation();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The client is null until onCreateView has built it.
		if (locationClient != null) {
			requestLocation();
		}
	}

	@SuppressLint("MissingPermission")
	private void requestLocation(){
		// Returns without requesting when neither fine nor coarse location is granted. The lint
		// suppression covers this manual check.
		if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
						PackageManager.PERMISSION_GRANTED)
		{
			return;
		}

		// A null Looper makes the callback run on the calling thread's looper.
		locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
	}

	private void selectStation(Station station) {
		StationSelectionListener stationSelectionListener;
		try {
			// A host that does not implement the listener causes the ClassCastException to be
			// rethrown with a readable message.
			stationSelectionListener = (StationSelectionListener) getActivity();
			stationSelectionListener.onStationSelected(station);
		} catch (ClassCastException e) {
			throw new ClassCastException("Error in retrieving data. Please try again");
		}
		// After the host is notified, the pager scrolls smoothly to the previous page.
		viewPager.setCurrentItem(pageOffset(-1), true);
	}

	@Override
	public void onStationClick(Station station) {
		Log.d(TAG, "stationId:" + station.getId() + ", station name: " + station.getStationName());
		// Focus leaves the search field before the selection is handed on.
		views.searchView.clearFocus();
		selectStation(station);
	}
}
