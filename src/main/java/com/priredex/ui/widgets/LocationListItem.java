package com.priredex.ui.widgets;

import com.priredex.common.utils.Storage;

/**
 * Represents a list item.
 */
public class LocationListItem {
    // The country code
    public final String countryCode;
    // The name of the location
    public final String name;
    // The locations short name
    public final String shortName;
    // Is this a premium location
    public final Boolean isPremium;
    // Does this location have available networks.
    public final Boolean hasNetwork;
    // The premium status of the user, kept on the item itself.
    public Boolean isUserPremium;

    public LocationListItem(String countryCode, String name, Boolean isPremium, Boolean hasNetwork, Boolean isUserPremium, String shortName) {
        this.countryCode = countryCode;
        this.name = name;
        this.shortName = shortName;
        this.isPremium = isPremium;
        this.hasNetwork = hasNetwork;
        this.isUserPremium = isUserPremium;
    }

    /**
     * An item built from a saved location is always marked premium and with network. isUserPremium
     * is left null.
     */
    public LocationListItem(Storage.DesiredLocation dl) {
        this.countryCode = dl.countryCode;
        this.name = dl.name;
        this.shortName = dl.shortName;
        this.isPremium = true;
        this.hasNetwork = true;
    }

    @Override
    public String toString() {
        return "LocationListItem{" +
                "countryCode='" + countryCode + '\'' +
                ", name='" + name + '\'' +
                ", shortName='" + shortName + '\'' +
                ", isPremium=" + isPremium +
                ", hasNetwork=" + hasNetwork +
                ", isUserPremium=" + isUserPremium +
                '}';
    }
}
