package com.leo.privacyshare.utils;

import java.util.Calendar;

/**
 * Age groups of the profile (1: 18-23, 3: 24-28, 2: 29-33, 4: 34-39, 0: unknown) and the birth
 * year stored for each.
 */
public final class AgeUtils {

    /** Lowest age of groups 1 to 4. */
    private static final int[] LOWEST_AGE = {0, 18, 29, 24, 34};

    private AgeUtils() {
    }

    /** The birth year of the group's youngest age, as "yyyy"; "" for group 0 or unknown. */
    public static String getBirthYearBoundary(int ageGroup) {
        if (ageGroup < 1 || ageGroup >= LOWEST_AGE.length) {
            return "";
        }
        return String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - LOWEST_AGE[ageGroup]);
    }

    /** The group of a birthday starting with its year; 0 when there is none. */
    public static int getAgeGroup(String birthday) {
        if (birthday == null || birthday.length() < 4) {
            return 0;
        }
        int year;
        try {
            year = Integer.parseInt(birthday.substring(0, 4));
        } catch (NumberFormatException e) {
            return 0;
        }
        int age = Calendar.getInstance().get(Calendar.YEAR) - year;
        if (age < 24) {
            return 1;
        } else if (age < 29) {
            return 3;
        } else if (age < 34) {
            return 2;
        }
        return 4;
    }
}
