/*
 * Stores the current location and the location list together and converts them to and from a JSON
 * string with Gson, so toString and fromString make a round trip.
 */
package com.priredex.ui.widgets;

import com.google.gson.Gson;

public class LocationStateBundle {

    private LocationListItem currentLocation;

    private LocationListItem[] locationList;

    public LocationListItem[] getLocationList() {
        return locationList;
    }
    public void setLocationList(LocationListItem[] list) {
        this.locationList = list;
    }

    public LocationListItem getCurrentLocation() {
        return currentLocation;
    }
    public void setCurrentLocation(LocationListItem location) {
        this.currentLocation = location;
    }

    /**
     * Returns null for null or empty input, and throws a Gson exception for text that is not valid
     * JSON.
     */
    public static LocationStateBundle fromString(String s) {
        Gson gson = new Gson();
        return gson.fromJson(s, LocationStateBundle.class);
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
