package com.bradato.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Locale parsing and checks.
 */
public final class LocaleUtils {

    /**
     * Locale.getISOLanguages lists only two-letter codes, so a three-letter language is never
     * valid here.
     */
    private static final Set<String> LANGUAGES = new HashSet<String>(Arrays.asList(Locale.getISOLanguages()));
    private static final Set<String> COUNTRIES = new HashSet<String>(Arrays.asList(Locale.getISOCountries()));

    private LocaleUtils() {
    }

    /**
     * Parses a locale written as language[_country[_variant]] (or with '-' between the parts),
     * e.g. en, en_US, zh-CN.
     *
     * @return the locale, or null for a null or blank text
     */
    public static Locale parseLocale(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        // The limit of 3 keeps further separators in the variant: de_DE_x_y gives the variant x_y.
        String[] parts = text.trim().split("[_\\-]", 3);
        String language = parts[0].toLowerCase(Locale.ROOT);
        String country = parts.length > 1 ? parts[1].toUpperCase(Locale.ROOT) : "";
        String variant = parts.length > 2 ? parts[2] : "";
        return new Locale(language, country, variant);
    }

    /**
     * @return true when the locale's language is an ISO 639 code and its country, if any, an ISO
     *         3166 code
     */
    public static boolean isValidLocale(Locale locale) {
        if (locale == null || !LANGUAGES.contains(locale.getLanguage())) {
            return false;
        }
        // Numeric regions such as 419 are not in the ISO country list and fail.
        return locale.getCountry().isEmpty() || COUNTRIES.contains(locale.getCountry());
    }
}
