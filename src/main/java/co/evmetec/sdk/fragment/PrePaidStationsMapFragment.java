/*
 * Shows prepaid stations as markers on a Google map, tracks the device location, and fills a
 * details panel with a station's address and its distance from the device. Stations are loaded
 * from PrepaidViewModel in onCreate, but markers can only be drawn once the map exists, so both
 * onStationsLoaded and onMapReady call showStationMarkers, and the second of the two to run draws
 * them. onCreateView builds the fused location client; onResume starts updates and onPause stops
 * them. The callback stores currentLatLng and centers the camera on the first fix. Search
 * interactions are handed to the hosting activity, which must implement
 * PrepaidStationsFragment.StationSelectionListener, and the activity's ViewPager is then moved one
 * page forward.
 */
package co.evmetec.sdk.fragment;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import co.evmetec.sdk.HORavKavSdk;
import co.evmetec.sdk.R;
import co.evmetec.sdk.analytics.AnalyticsEvent;
import co.evmetec.sdk.database.entities.PrePaidStations;
import co.evmetec.sdk.network.v1.models.Station;
import co.evmetec.sdk.viewmodel.PrepaidViewModel;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.text.DecimalFormat;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class PrePaidStationsMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, SearchView.OnQueryTextListener {
    /**
     * Null until onMapReady; every method that draws or moves the camera checks it first.
     */
    @Nullable private GoogleMap map;
    private StationViews views;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    private FusedLocationProviderClient locationClient;
    /**
     * Set by the location callback and by centerOnLastLocation, and null until the first fix; the
     * distance text is only written when it is set.
     */
    private LatLng currentLatLng;

    /**
     * The last list from the view model, kept so that onMapReady can draw markers that arrived
     * before the map.
     */
    private List<Station> stations;
    /**
     * Set by selectStation; while it is set, onMapReady and setUserVisibleHint center on the
     * station rather than on the device.
     */
    private @Nullable Station selectedStation;
    private LatLng selectedLatLng;
    /**
     * Taken from the activity's layout, not this fragment's own view.
     */
    private ViewPager viewPager;
    /**
     * Records that the fragment became visible before it had an activity or a view; onCreateView
     * consumes the flag and hides the keyboard.
     */
    private boolean pendingVisibleHint;
    /**
     * Stays true until the camera has actually moved to a fix, or until a selected station takes
     * priority in onMapReady.
     */
    private boolean centerOnFirstFix = true;

    /**
     * The index is relative to the pager's current page; for example, current page 0 with index 1
     * gives page 1.
     */
    private int getPageIndex(int index) {
        return viewPager.getCurrentItem() + index;
    }

    private void loadStations(Context context) {
        // Observes with the fragment itself as the lifecycle owner, because this runs from
        // onCreate, before any view exists.
        ViewModelProviders.of(this).get(PrepaidViewModel.class)
                .getPrepaidCard(context)
                .observe(this, this::onStationsLoaded);
    }

    private void onStationsLoaded(PrePaidStations prePaidStations) {
        if (prePaidStations == null) return;
        this.stations = prePaidStations.getStations();
        showStationMarkers(this.stations);
    }

    private void animateToLatLng(LatLng latLng){
        if (map == null || latLng == null) {
            Log.w("PrePaidStationsMap", "centerMyLocationMarker - googleMap not ready or latLng == null ");
            return;
        }
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
    }

    private void showStationMarkers(List<Station> stations){
        if (null == map) {
            Log.w("PrePaidStationsMap", "updateMap mGoogleMap == null");
            return;
        }

        // emptyIfNull turns a null list into no markers; building each snippet needs the fragment
        // to be attached to an activity.
        for (Station station : CollectionUtils.emptyIfNull(stations)) {
            Marker marker = map.addMarker(new MarkerOptions()
                    .title(station.getStationName())
                    .position(new LatLng(station.getLatitude(), station.getLongitude()))
                    .snippet(getActivity().getString(R.string.pre_paid_stations_list_row_details_format_without_type,
                            station.getAddress(),
                            station.getCity())));
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pre_paid_station_marker));
            // The Station is stored as the tag so that onMarkerClick can recover it.
            marker.setTag(station);
        }
    }

    /**
     * Returns true only when the camera actually moved; the location callback relies on this to
     * decide whether to clear centerOnFirstFix.
     */
    private boolean centerOnMyLocation() {
        if (null != map && null != currentLatLng) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 16));
            return true;
        } else {
            Log.w("PrePaidStationsMap", "centerMyLocationMarker - googleMap not ready or did not receive location yet");
            return false;
        }
    }

    private void setDefaultLocation() {
        Log.i("PrePaidStationsMap", "setDefaultLocation");

        // Fixed fallback position used when no location permission is available; the camera moves
        // only if the map is ready.
        LatLng defaultLatLng = new LatLng(32.081730, 34.780800);
        if (null != map)
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLng, 16));
    }

    /**
     * Polls every 5000 ms, and no faster than every 2000 ms, at high accuracy. The old callback is
     * removed from the previous client before either field is replaced, because after reassignment
     * that callback could no longer be unregistered.
     */
    private void initLocationClient() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(2000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        if (null != locationClient)
            locationClient.removeLocationUpdates(locationCallback);
        locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                Location location = locationResult.getLastLocation();
                currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());

                // If the map is not ready or centering fails, the flag stays set, so a later fix
                // tries again.
                if (centerOnFirstFix && null != map) {
                    if (centerOnMyLocation())
                        centerOnFirstFix = false;
                }
            }
        };
    }

    private void bindLocationButton() {
        views.myLocationButton.setOnClickListener(this::onLocationButtonClick);
    }

    private void startLocationUpdates() {
        // Either fine or coarse permission is enough to start updates; with neither, the method
        // returns silently.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    private void startSearch() {
        Log.d("PrePaidStationsMap", "Start search");
        views.searchView.clearFocus();
        // The activity must implement StationSelectionListener; otherwise the cast failure is
        // rethrown as a new ClassCastException with a generic message.
        try {
            ((PrepaidStationsFragment.StationSelectionListener) getActivity()).onSearchRequested("START_SEARCH");
        } catch (ClassCastException t) {
            throw new ClassCastException("Error in retrieving data. Please try again");
        }
        // Smooth-scrolls the activity's pager one page past the current one.
        viewPager.setCurrentItem(getPageIndex(1), true);
    }

    public void hideKeyboard() {
        if (getActivity() == null || getView() == null || getActivity().getCurrentFocus() == null)
            return;

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hides the keyboard for both the fragment's window and the focused view's window, since
        // the focus may belong to a view outside this fragment.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    public void onLocationButtonClick(View view) {
        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationClient.getLastLocation();
        // Recentering is asynchronous: centerOnLastLocation updates currentLatLng and moves the
        // camera once the last known location arrives.
        centerOnLastLocation();
    }

    /**
     * The station must not be null, because its coordinates are read right away;
     * setUserVisibleHint(true) also recenters on the station before the explicit animation that
     * follows.
     */
    public void selectStation(Station station) {
        this.selectedStation = station;
        setUserVisibleHint(true);
        this.selectedLatLng = new LatLng(station.getLatitude(), station.getLongitude());
        animateToLatLng(selectedLatLng);

        showStationDetails(station);
    }

    public void centerOnLastLocation() {
        // Uses a separate local client instead of the field, so it does not depend on
        // initLocationClient having run.
        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // The last known location may be null.
                        if (location != null) {
                            currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                            centerOnMyLocation();
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.d("MapDemoActivity", "Error trying to get last GPS location");
                e.printStackTrace();
            }
        });
    }

    public void onSearchClick(View view) {
        Log.d("PrePaidStationsMap", "Start search");
        startSearch();
    }

    /**
     * Returns true when the panel was filled and false for a null station. The address format
     * includes the station type only when one is present. With "#.0", a distance of 2345 m shows
     * as 2.3 km and one of 850.27 m shows as 850.3 m; exactly 1000 m stays in metres.
     */
    public boolean showStationDetails(Station station) {
        if (station != null){
            views.detailsContainer.setVisibility(View.VISIBLE);
            views.stationName.setText(station.getStationName());
            if (station.getCity() != null && station.getAddress() != null) {
                String address = station.getStationType() == null
                        ? getString(R.string.pre_paid_stations_list_row_details_format_without_type, station.getAddress(), station.getCity())
                        : getString(R.string.pre_paid_stations_list_row_details_format, station.getAddress(), station.getCity(), station.getStationType());
                views.stationDetails.setText(address);
            } else {
                views.stationDetails.setText(null);
            }

            // Calculate distance
            if (currentLatLng != null) {
                float[] distance = new float[1];
                Location.distanceBetween(currentLatLng.latitude, currentLatLng.longitude, station.getLatitude(), station.getLongitude(), distance);
                DecimalFormat decimalFormat = new DecimalFormat("#.0");
                if (distance[0] > 1000) {
                    String distanceInKilometers = decimalFormat.format(distance[0] / 1000);
                    views.stationDistance.setText(views.stationDistance.getContext().getString(R.string.pre_paid_station_distance_kilometers, distanceInKilometers));
                } else {
                    String distanceInMeters = decimalFormat.format(distance[0]);
                    views.stationDistance.setText(views.stationDistance.getContext().getString(R.string.pre_paid_station_distance_meters, distanceInMeters));
                }
            }
            return true;
        }
        return false;
    }
    /**
     * Three routes lead to startSearch: the search icon, a click on the view, and the query field
     * gaining focus. Text changes and submissions reach it through the query listener set in
     * onCreateView.
     */
    void setupSearch() {
        views.searchView.setOnSearchClickListener(this::onSearchClick);
        views.searchView.setOnClickListener(this::onSearchClick);
        views.searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    startSearch();
                }
            }

        });
    }

    //region - Fragment lifecycle methods -

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("PrePaidStationsMap", "OnCreate");

        loadStations(getActivity());

        // When neither permission is granted, both are requested; request code 124 is the one
        // handled in onRequestPermissionsResult.
        if (getActivity() != null
                && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 124);
            setDefaultLocation();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("PrePaidStationsMap", "onCreateView");
        View rootView = inflater.inflate(R.layout.fragment_pre_paid_stations_map, container, false);
        views = new StationViews(rootView);

        // Requires the hosting activity's layout to contain pre_paid_view_pager.
        viewPager = getActivity().findViewById(R.id.pre_paid_view_pager);
        views.searchView.setOnQueryTextListener(this);
        // The map is a child fragment declared in the layout; getMapAsync calls onMapReady later.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        if (null != mapFragment) {
            mapFragment.getMapAsync(this);
        } else {
            Log.w("PrePaidStationsMap", "mapFragment == null");
        }
        if (pendingVisibleHint) {
            pendingVisibleHint = false;
            hideKeyboard();
        }
        // Must run before onResume, which starts updates only when locationClient is non-null.
        initLocationClient();
        bindLocationButton();
        setupSearch();
        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.i("PrePaidStationsMap", "onMapReady");
        if (null == googleMap) {
            Log.w("PrePaidStationsMap", "onMapReady googleMap == null");
            return;
        }

        this.map = googleMap;
        // Draws any stations that arrived before the map and places the camera at the fallback
        // position, which later centering overrides.
        showStationMarkers(stations);
        setDefaultLocation();
        this.map.setOnMarkerClickListener(this);

        // Without permission the method asks again and returns before setMyLocationEnabled, which
        // requires a location permission.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 124);
            setDefaultLocation();
            return;
        }

        this.map.setMyLocationEnabled(true);
        // The built-in button is turned off; the layout's myLocationButton is used instead.
        this.map.getUiSettings().setMyLocationButtonEnabled(false);

        // With no selection the camera centers on the device if a fix exists; with a selection,
        // first-fix centering is disabled so the camera stays on the station.
        if (selectedStation == null) {
            centerOnMyLocation();
        } else {
            centerOnFirstFix = false;
            animateToLatLng(selectedLatLng);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Only markers tagged with a Station are handled; returning true consumes the click, so
        // the map's default marker behaviour does not run.
        if(marker.getTag() instanceof Station){
            Station station = (Station) marker.getTag();

            views.detailsContainer.setVisibility(View.VISIBLE);
            views.stationName.setText(station.getStationName());

            if (station.getCity() != null && station.getAddress() != null) {
                String address = station.getStationType() == null
                        ? getString(R.string.pre_paid_stations_list_row_details_format_without_type, station.getAddress(), station.getCity())
                        : getString(R.string.pre_paid_stations_list_row_details_format, station.getAddress(), station.getCity(), station.getStationType());
                views.stationDetails.setText(address);
            } else {
                views.stationDetails.setText(null);
            }

            // Calculate distance
            if (currentLatLng != null) {
                float[] distance = new float[1];
                // Measures to the marker's position, which showStationMarkers set from the
                // station's own coordinates.
                Location.distanceBetween(currentLatLng.latitude, currentLatLng.longitude, marker.getPosition().latitude, marker.getPosition().longitude, distance);
                DecimalFormat decimalFormat = new DecimalFormat("#.0");
                if (distance[0] > 1000) {
                    String distanceInKilometers = decimalFormat.format(distance[0] / 1000);
                    views.stationDistance.setText(views.stationDistance.getContext().getString(R.string.pre_paid_station_distance_kilometers, distanceInKilometers));
                } else {
                    String distanceInMeters = decimalFormat.format(distance[0]);
                    views.stationDistance.setText(views.stationDistance.getContext().getString(R.string.pre_paid_station_distance_meters, distanceInMeters));
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every text change hands off to the search screen, so no typing is handled in this
        // fragment.
        startSearch();
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        startSearch();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the updates started in onResume; locationClient is assigned in onCreateView.
        locationClient.removeLocationUpdates(locationCallback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 124: {
                // Only ACCESS_FINE_LOCATION is checked here, so a grant of coarse permission alone
                // falls through to setDefaultLocation.
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    startLocationUpdates();
                    if (map != null) {
                        map.setMyLocationEnabled(true);
                        map.getUiSettings().setMyLocationButtonEnabled(false);
                        centerOnMyLocation();
                    }
                } else {
                    setDefaultLocation();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // startLocationUpdates checks the permissions itself, so this call only needs the client
        // to exist.
        if (locationClient != null)
            startLocationUpdates();
        AnalyticsEvent event = new AnalyticsEvent("View charging station map");
        HORavKavSdk.getInstance().getRepository().logEvent(event);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("PrePaidStationsMap", "setUserVisibleHint");
        if (isVisibleToUser) {
            // Hides the keyboard when either the activity or the view exists, since hideKeyboard
            // rechecks both; only when both are missing is the request deferred.
            if (getActivity() != null || getView() != null) {
                hideKeyboard();
            } else {
                pendingVisibleHint = true;
            }
            // Recenter map
            if (selectedStation != null) {
                // Recomputes the target from the selected station and moves the camera back to it
                // each time the fragment becomes visible.
                selectedLatLng = new LatLng(selectedStation.getLatitude(), selectedStation.getLongitude());
                animateToLatLng(selectedLatLng);
            }
        }
    }

    //endregion

    private static class StationViews {
        TextView stationName;
        TextView stationDetails;
        TextView stationDistance;
        View detailsContainer;
        Button myLocationButton;
        SearchView searchView;

        StationViews(View root) {
            stationName = root.findViewById(R.id.station_name);
            stationDetails = root.findViewById(R.id.station_details);
            stationDistance = root.findViewById(R.id.station_distance);
            detailsContainer = root.findViewById(R.id.station_details_container);
            myLocationButton = root.findViewById(R.id.myLocationButton);
            searchView = root.findViewById(R.id.map_station_search);

            // The details panel starts hidden and is shown only when a station is displayed.
            detailsContainer.setVisibility(View.GONE);
        }
    }
}
