package app.chat.listener;

import java.util.Map;

/**
 * Receives the time zone picked in TimeZoneFragment (a TimeZoneUtils zone map).
 */
public interface ZoneListener {
    void onZoneSelected(Map<String, Object> zone);
}
