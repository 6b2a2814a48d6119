package me.norrerio.foCoinflip.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads money amounts typed by players and writes amounts the way players read them.
 */
public final class MoneyUtil {
    /**
     * A plain number (digits, optional comma groups, optional decimals, optional sign) followed by
     * an optional k/m/b/t suffix, which may be separated by whitespace because the command joins
     * its arguments with spaces ("5 k"). Anything else, such as "5x" or "1e3", is refused.
     */
    private static final Pattern AMOUNT_PATTERN = Pattern.compile(
            "([+-]?(?:\\d+(?:,\\d+)*(?:\\.\\d*)?|\\.\\d+))\\s*([kmbtKMBT])?");

    private static final String[] SUFFIXES = {"", "k", "M", "B", "T"};

    /**
     * ROOT symbols keep the output the same on every machine: ',' groups thousands and '.'
     * separates decimals, whatever the server's default locale is.
     */
    private static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.ROOT);

    private MoneyUtil() {
    }

    /**
     * Parses an amount such as "2500", "2,500.50", "5k", "5 k" or "1.5M". The sign and finiteness
     * are left for the caller to check.
     *
     * @throws NumberFormatException when the text is not an amount
     */
    public static double parseAmount(String input) {
        if (input == null) {
            throw new NumberFormatException("No amount given");
        }
        Matcher matcher = AMOUNT_PATTERN.matcher(input.trim());
        if (!matcher.matches()) {
            throw new NumberFormatException("Invalid amount: " + input);
        }
        // BigDecimal keeps the suffix multiplication exact, so "1.1k" is 1100 and not
        // 1100.0000000000002.
        BigDecimal number = new BigDecimal(matcher.group(1).replace(",", ""));
        String suffix = matcher.group(2);
        if (suffix != null) {
            number = number.movePointRight(3 * suffixIndex(suffix));
        }
        return number.doubleValue();
    }

    /**
     * Formats an amount for players: grouped thousands ("1,234.5") or, when compact, one suffix
     * ("1.5k", "2.25M"). Both show at most two decimals.
     */
    public static String format(double amount, boolean compact) {
        if (!Double.isFinite(amount)) {
            return String.valueOf(amount);
        }
        double absolute = Math.abs(amount);
        String text;
        if (compact) {
            text = compact(absolute);
        } else {
            text = pattern("#,##0.##").format(absolute);
        }
        return withSign(amount, text);
    }

    /**
     * The plain number used by the raw placeholders: no grouping, no suffix, a dot for decimals and
     * at most two decimals, so other plugins can read it as a number.
     */
    public static String raw(double amount) {
        if (!Double.isFinite(amount)) {
            return String.valueOf(amount);
        }
        return withSign(amount, pattern("0.##").format(Math.abs(amount)));
    }

    private static String compact(double absolute) {
        int tier = 0;
        while (tier < SUFFIXES.length - 1 && absolute >= Math.pow(1000, tier + 1)) {
            tier++;
        }
        BigDecimal scaled = BigDecimal.valueOf(absolute)
                .movePointLeft(3 * tier)
                .setScale(2, RoundingMode.HALF_UP);
        // Rounding can reach the next tier: 999,999 would otherwise read "1,000k" instead of "1M".
        if (tier < SUFFIXES.length - 1 && scaled.compareTo(BigDecimal.valueOf(1000)) >= 0) {
            tier++;
            scaled = scaled.movePointLeft(3).setScale(2, RoundingMode.HALF_UP);
        }
        return pattern("#,##0.##").format(scaled) + SUFFIXES[tier];
    }

    /**
     * The sign is added by hand so an amount that rounds to zero reads "0", not "-0".
     */
    private static String withSign(double amount, String absoluteText) {
        if (amount < 0 && !absoluteText.equals("0")) {
            return "-" + absoluteText;
        }
        return absoluteText;
    }

    /**
     * A new format per call, because DecimalFormat is not thread-safe and placeholders may be
     * requested off the server thread.
     */
    private static DecimalFormat pattern(String pattern) {
        DecimalFormat format = new DecimalFormat(pattern, SYMBOLS);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }

    private static int suffixIndex(String suffix) {
        return switch (Character.toLowerCase(suffix.charAt(0))) {
            case 'k' -> 1;
            case 'm' -> 2;
            case 'b' -> 3;
            case 't' -> 4;
            default -> throw new NumberFormatException("Unknown suffix: " + suffix);
        };
    }
}
