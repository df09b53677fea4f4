package helpers;

import android.content.Context;

/**
 * The weather service's condition codes (0 to 47, and 3200 for "not available"). Each code has a
 * description string and an image, both named weather_status_<code>; an unknown code gets those
 * of 3200.
 */
public class WeatherStatus {
    /**
     * The codes a user can pick for a report, in the order the status spinner shows them.
     */
    public static final int[] AVAILABLE_STATUSES = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,
            17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43,
            44, 45, 46, 47};

    public static String getStatusDescription(int code, Context context) {
        return getStatusDescription(String.valueOf(code), context);
    }

    public static String getStatusDescription(String code, Context context) {
        return context.getString(getResource(code, "string", context));
    }

    public static int getStatusImage(String code, Context context) {
        return getResource(code, "drawable", context);
    }

    /**
     * The code's position in AVAILABLE_STATUSES, which is the spinner's position; -1 if a user
     * cannot pick it.
     */
    public static int getIndexFromValue(int code) {
        for (int i = 0; i < AVAILABLE_STATUSES.length; i++) {
            if (AVAILABLE_STATUSES[i] == code) {
                return i;
            }
        }
        return -1;
    }

    private static int getResource(String code, String type, Context context) {
        int identifier = context.getResources().getIdentifier("weather_status_" + code, type, context.getPackageName());
        if (identifier == 0)
            identifier = context.getResources().getIdentifier("weather_status_3200", type, context.getPackageName());
        return identifier;
    }
}
