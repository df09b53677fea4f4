/*
 * Converts weather report values between numbered units, each kind going through one base unit:
 * metres per second for wind, atmospheres for pressure and metres for visibility, while
 * temperature uses direct formulas. Each public method returns the input unchanged when both units
 * match, first turns any non-zero source unit into the base with a private helper, then scales the
 * base into the target; an unlisted target returns the base value itself.
 */
package helpers;

public class ReportConversor {

    /**
     * Unit 0 is m/s, 1 is km/h and 2 is mph. For example, 36 km/h to mph gives 10 m/s, which is
     * about 22.37 mph.
     */
    public static double convertWindSpeed(double current, int currentUnit, int desiredUnit) {
        double result = current;
        if (currentUnit != desiredUnit) {
            double in = current;
            // Unit 0 already is the base, so it skips the helper; an unlisted source unit makes
            // the helper return 0.0.
            if (currentUnit != 0)
                in = toMetersOverSeconds(current, currentUnit);

            switch (desiredUnit) {
                case 1:
                    // Example: 5 m/s times 3.6 gives 18 km/h.
                    result = in * 3.6;
                    break;
                case 2:
                    result = in / 0.44704;
                    break;
                default:
                    result = in;
                    break;
            }
        }
        return result;
    }

    /**
     * Every target is reached through atmospheres.
     */
    public static double convertPressure(double current, int currentUnit, int desiredUnit) {
        double result = current;

        if (currentUnit != desiredUnit) {
            double in = current;
            // Example: 1013.25 in unit 2 becomes 1.0 atm here, and a target of 3 then gives 760.0.
            if (currentUnit != 0)
                in = toAtm(current, currentUnit);

            switch (desiredUnit) {
                case 1:
                    result = in * 1.01325;
                    break;
                case 2:
                    result = in * 1013.25;
                    break;
                case 3:
                    result = in * 760.0;
                    break;
                case 4:
                    result = in * 29.9212598;
                    break;
                case 5:
                    result = in * 101.325;
                    break;
                // Units 2 and 6 share one factor, as do 5 and 7, so converting within either pair
                // returns the same number.
                case 6:
                    result = in * 1013.25;
                    break;
                case 7:
                    result = in * 101.325;
                    break;
                case 8:
                    result = in * 14.696;
                    break;
                default:
                    result = in;
                    break;
            }
        }

        return result;
    }

    public static double convertVisibility(double current, int currentUnit, int desiredUnit) {
        double result = current;

        if (currentUnit != desiredUnit) {
            double in = current;
            if (currentUnit != 0)
                in = toMeters(current, currentUnit);

            // Example: 5000 with target 1 gives 5.0, and with target 2 about 3.107.
            switch (desiredUnit) {
                case 1:
                    result = in / 1000.0;
                    break;
                case 2:
                    result = in / 1609.344;
                    break;
                default:
                    result = in;
                    break;
            }
        }

        return result;
    }

    /**
     * Undoes the factor convertPressure applies for each unit, unit 4 as a multiply by its
     * reciprocal; no case matches unit 0 or unlisted units, which return 0.0, so convertPressure
     * skips this for unit 0.
     */
    private static double toAtm(double current, int currentUnit) {
        double result = 0.0;

        switch (currentUnit) {
            case 2:
                result = current / 1013.25;
                break;
            case 4:
                result = current * 0.03342105263;
                break;
            case 3:
                result = current / 760.0;
                break;
            case 5:
                result = current / 101.325;
                break;
            case 6:
                result = current / 1013.25;
                break;
            case 7:
                result = current / 101.325;
                break;
            case 8:
                result = current / 14.696;
                break;
            case 1:
                result = current / 1.01325;
                break;
        }

        return result;
    }

    /**
     * Same pattern for visibility: 2 in unit 1 gives 2000; any other unit returns 0.0.
     */
    private static double toMeters(double current, int currentUnit) {
        double result = 0.0;

        switch (currentUnit) {
            case 1:
                result = current * 1000.0;
                break;
            case 2:
                result = current * 1609.344;
                break;
        }

        return result;
    }

    /**
     * Example: 36 km/h gives 10 m/s; units other than 1 and 2 return 0.0.
     */
    private static double toMetersOverSeconds(double current, int currentUnit) {
        double result = 0.0;

        switch (currentUnit) {
            case 1:
                result = current / 3.6;
                break;
            case 2:
                result = current * 0.44704;
                break;
        }

        return result;
    }

    public static double convertTemperature(double current, int currentUnit, int desiredUnit) {
        double result = current;
        if (currentUnit != desiredUnit) {
            // Only the source unit picks the formula, so the target is read just to see that it
            // differs. Example: 20 in unit 0 gives 68, and 68 in unit 1 gives 20; any other source
            // unit yields 0.0.
            if (currentUnit == 0) {
                result = (current * 1.8) + 32;
            } else if (currentUnit == 1) {
                result = (current - 32) / 1.8;
            } else {
                result = 0.0;
            }
        }

        return result;
    }
}
