package sdk;

/**
 * The visitor's location as the host app sets it.
 */
public class VisitorLocation {

    private final double latitude;
    private final double longitude;
    private final String country;
    private final String countryCode;
    private final String state;
    private final String city;
    private final String zip;

    public VisitorLocation(double latitude, double longitude, String country, String countryCode, String state, String city, String zip) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.country = country;
        this.countryCode = countryCode;
        this.state = state;
        this.city = city;
        this.zip = zip;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public String getZip() {
        return zip;
    }
}
