/*
 * Holds a country name with its dial code and sorts countries by name without regard to case.
 */
package models;

/**
 * A country and its dial code; ordered by name.
 */
public class CountryInfo implements Comparable<CountryInfo> {

    private final String dialCode;
    private final String name;

    public CountryInfo(String dialCode, String name) {
        this.dialCode = dialCode;
        this.name = name;
    }

    public String getDialCode() {
        return dialCode;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(CountryInfo other) {
        // Case is ignored, so "albania" sorts before "Brazil", and two names that differ only in
        // case compare as 0.
        return name.compareToIgnoreCase(other.name);
    }
}
