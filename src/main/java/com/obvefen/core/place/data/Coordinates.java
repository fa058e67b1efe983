package com.obvefen.core.place.data;

import java.util.Locale;

/**
 * Class that represents Coordinates and the radius for precision.
 */
public class Coordinates {

    // geolocation coordinates for both latitude and longitude,
    // radius is desired range and accuracy is android referenced accuracy
    private double latitude;
    private double longitude;
    private int radius;
    private float accuracy; // android only

    /**
     * Create the coordinates with all the relevant data to send to server.
     *
     * @param latitude must be a standard geo-coordinate latitude
     * @param longitude must be a standard geo-coordinate longitude
     * @param radius radius of precision or range of checkin
     * @param accuracy the android accuracy variable
     */
    public Coordinates(double latitude, double longitude, int radius, float accuracy) {
        // No range check is made; values are stored exactly as given.
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.accuracy = accuracy;
    }

    /**
     * Get the string parameter for query parameters
     *
     * @return a string representation of the location query parameters
     */
    public String toParams() {
        // Locale.US keeps a period as the decimal separator on any device locale. For example,
        // 40.7128, -74.006, radius 100 and accuracy 12.5 give
        // location[latitude]=40.7128000&location[longitude]=-74.0060000&location[radius]=100&location[accuracy]=12.50.
        return String.format(Locale.US, "location[latitude]=%.7f&location[longitude]=%.7f&location[radius]=%d&location[accuracy]=%.2f", latitude, longitude, radius, accuracy);
    }

    /**
     * Get the latitude for the coordinates
     *
     * @return double representing the latitude
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Get the longitude for the coordinates
     *
     * @return double representing the longitude
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Get the radius for the request of precision
     *
     * @return radius for precision
     */
    public int getRadius() {
        return radius;
    }

    /**
     * Get the accuracy reported from the Android
     * phone automatically.
     *
     * @return accuracy for precision
     */
    public float getAccuracy() { return accuracy; }

}
