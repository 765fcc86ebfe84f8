/*
 * Describes time zones as maps holding the id, a short city-style name, a localized GMT offset
 * string, the current offset in milliseconds and the display name. It can give the default zone
 * alone or search every available id, keeping those whose name or offset text contains a filter.
 * Results are sorted by offset, and indexOfZone finds a zone's position by id.
 */
package app.articles;

import android.text.BidiFormatter;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TimeZoneUtils {

	static class OffsetComparator implements Comparator<Map<?, ?>> {

		private String sortKey;

		public OffsetComparator(String gmtKey) {
			sortKey = gmtKey;
		}

		/**
		 * Missing or non-Comparable values sort after comparable ones, and two such values compare
		 * equal.
		 */
		public int compare(Map<?, ?> lhs, Map<?, ?> rhs) {
			Object k1 = lhs.get(sortKey);
			Object k2 = rhs.get(sortKey);
			if (k1 == null || !isComparable(k1)) {
				if (k2 == null || !isComparable(k2)) {
					return 0;
				} else {
					return 1;
				}
			}
			if (k2 == null || !isComparable(k2)) {
				return -1;
			} else {
				return ((Comparable) k1).compareTo(k2);
			}
		}

		private boolean isComparable(Object k) {
			return k != null && k instanceof Comparable;
		}
	}

	public static Map<String, Object> getCurrentZone() {
		Locale locale = Locale.getDefault();
		Date now = new Date();

		TimeZone curTimeZone = TimeZone.getDefault();

		// The greedy pattern strips everything up to the last slash, so
		// "America/Argentina/Buenos_Aires" becomes "Buenos Aires".
		String name = curTimeZone.getID().replaceAll(".*/", "").replaceAll("_", " ");

		String gmt = formatGmtOffset(locale, curTimeZone, now);

		// getOffset at the current instant includes any daylight saving in effect now.
		return buildZoneMap(curTimeZone, gmt, name, curTimeZone.getOffset(now.getTime()));
	}

	public static ArrayList<Map<String, Object>> searchTimeZones(String constraint) {
		Locale locale = Locale.getDefault();
		Date now = new Date();

		String[] timeZoneIds = TimeZone.getAvailableIDs();
		ArrayList<Map<String, Object>> result = new ArrayList<>();
		for (String id : timeZoneIds) {
			TimeZone curTimeZone = TimeZone.getTimeZone(id);

			// Ids without a slash, such as "UTC", are left out.
			if (id.matches(".*/.*")) {

				String name = id.replaceAll(".*/", "").replaceAll("_", " ");

				String gmt = formatGmtOffset(locale, curTimeZone, now);

				// Only the name and offset text are lowercased, so the constraint must already be
				// lowercase to match. A null constraint keeps every zone.
				if (constraint == null || name.toLowerCase().contains(constraint) || gmt.toLowerCase().contains(constraint)) {

					result.add(buildZoneMap(curTimeZone, gmt, name, curTimeZone.getOffset(now.getTime())));
				}
			}
		}
		if (result.size() > 0) {
			// Ascending by offset in milliseconds; Collections.sort is stable, so equal offsets
			// keep their id order.
			Collections.sort(result, new OffsetComparator("offset"));
		}
		return result;
	}

	private static Map<String, Object> buildZoneMap(TimeZone curTimeZone, String gmt, String name, int offset) {
		Map<String, Object> mapZone = new HashMap<>();
		mapZone.put("id", curTimeZone.getID());
		mapZone.put("name", name);
		mapZone.put("gmt", gmt);
		mapZone.put("offset", offset);
		mapZone.put("tz_name", curTimeZone.getDisplayName());

		return mapZone;
	}

	private static String formatGmtOffset(Locale locale, TimeZone curTimeZone, Date now) {
		SimpleDateFormat gmtFmt = new SimpleDateFormat("ZZZZ", locale);
		gmtFmt.setTimeZone(curTimeZone);
		String offset = gmtFmt.format(now);

		int dir = TextUtils.getLayoutDirectionFromLocale(locale);
		// Wraps the offset text in direction marks so a string such as "GMT+05:30" keeps its order
		// inside right-to-left text.
		return BidiFormatter.getInstance().unicodeWrap(offset, dir == View.LAYOUT_DIRECTION_RTL ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR);
	}

	/**
	 * Linear search on the "id" entry that returns -1 when no map matches; id must not be null.
	 */
	public static int indexOfZone(ArrayList<Map<String, Object>> timeZones, String id) {
		int len = timeZones.size();
		for (int i = 0; i < len; i++) {
			Map<String, Object> map = timeZones.get(i);
			String mapId = (String) map.get("id");
			if (id.equals(mapId)) {
				return i;
			}
		}

		return -1;
	}

}
