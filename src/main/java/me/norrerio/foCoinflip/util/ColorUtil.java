package me.norrerio.foCoinflip.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the colour codes used in the config files into the section-sign codes the server shows.
 */
public final class ColorUtil {
    private static final char SECTION = '\u00A7';

    /**
     * Hex colours as the colour tokens put them into text ("#03fc88"), with or without a leading
     * '&'.
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("&?#([0-9a-fA-F]{6})");

    /**
     * Legacy colour (0-9, a-f) and format (k-o, r) codes, either case.
     */
    private static final Pattern LEGACY_PATTERN = Pattern.compile("&([0-9a-fA-Fk-oK-OrR])");

    private ColorUtil() {
    }

    /**
     * Converts hex colours to the server's "§x§r§r§g§g§b§b" form and "&" codes to "§" codes.
     * Null gives an empty string.
     */
    public static String colorize(String text) {
        if (text == null) {
            return "";
        }
        // Hex runs first, so the '&' of "&#03fc88" is taken with its colour and not left behind.
        Matcher hexMatcher = HEX_PATTERN.matcher(text);
        StringBuilder withHex = new StringBuilder(text.length() + 16);
        while (hexMatcher.find()) {
            StringBuilder replacement = new StringBuilder(14);
            replacement.append(SECTION).append('x');
            for (char digit : hexMatcher.group(1).toLowerCase().toCharArray()) {
                replacement.append(SECTION).append(digit);
            }
            hexMatcher.appendReplacement(withHex, Matcher.quoteReplacement(replacement.toString()));
        }
        hexMatcher.appendTail(withHex);

        Matcher legacyMatcher = LEGACY_PATTERN.matcher(withHex);
        StringBuilder result = new StringBuilder(withHex.length());
        while (legacyMatcher.find()) {
            legacyMatcher.appendReplacement(result, SECTION + legacyMatcher.group(1).toLowerCase());
        }
        legacyMatcher.appendTail(result);
        return result.toString();
    }
}
