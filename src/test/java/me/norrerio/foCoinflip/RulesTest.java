/*
 * Pure checks of amount parsing, money formatting and colour codes, plus one TestServer run
 * showing that compact formatting applies after a reload.
 */
package me.norrerio.foCoinflip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import me.norrerio.foCoinflip.util.ColorUtil;
import me.norrerio.foCoinflip.util.MoneyUtil;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    @TempDir
    Path folder;

    @Test
    void compactMoneyFormatTakesEffectOnReload() throws Exception {
        TestServer test = TestServer.start(folder);
        Player alice = test.join("alice", 10000);
        test.writeConfig("settings.compact-money-format", true);
        test.command(test.joinOp("op"), "/cfadmin reload");
        test.command(alice, "/cf create 5000");
        // 5000 is shown as 5k once the compact format is on.
        assertEquals("FoCoinflip » You created a coinflip for 5k.", TestServer.last(alice));
    }

    @Test
    void parsesAmountsWithGroupsSuffixesAndSpaces() {
        assertEquals(2500, MoneyUtil.parseAmount("2,500"));
        assertEquals(2500.5, MoneyUtil.parseAmount(" 2,500.50 "));
        // Suffixes k, m, b and t scale by thousands and ignore case. Commas group digits, and
        // spaces around the number or before the suffix are allowed.
        assertEquals(1_500_000, MoneyUtil.parseAmount("1.5m"));
        assertEquals(2_500_000_000.0, MoneyUtil.parseAmount("2.5B"));
        assertEquals(1e12, MoneyUtil.parseAmount("1t"));
        assertEquals(1100, MoneyUtil.parseAmount("1.1k"));
        assertEquals(5000, MoneyUtil.parseAmount("5 k"));
        // Empty text, letters, unknown suffixes, exponent form, a doubled suffix and NaN are all
        // rejected with NumberFormatException, and so is null.
        for (String bad : new String[] {"", "abc", "5x", "1e3", "5 kk", "NaN"}) {
            assertThrows(NumberFormatException.class, () -> MoneyUtil.parseAmount(bad), bad);
        }
        assertThrows(NumberFormatException.class, () -> MoneyUtil.parseAmount(null));
    }

    @Test
    void formatsPlainCompactAndRaw() {
        assertEquals("1,234.5", MoneyUtil.format(1234.5, false));
        assertEquals("10,000", MoneyUtil.format(10000, false));
        // The plain format groups thousands and keeps at most two decimals, with 0.125 rounding up
        // to 0.13.
        assertEquals("0.13", MoneyUtil.format(0.125, false));
        assertEquals("999", MoneyUtil.format(999, true));
        assertEquals("1.5k", MoneyUtil.format(1500, true));
        assertEquals("2.25M", MoneyUtil.format(2_250_000, true));
        assertEquals("3B", MoneyUtil.format(3e9, true));
        assertEquals("1T", MoneyUtil.format(1e12, true));
        assertEquals("1,500T", MoneyUtil.format(1.5e15, true));
        // 999,999 rounds to 1000k and carries into the next unit, giving 1M rather than 1,000k.
        // 1.5e15 has no unit past T, so it shows as 1,500T.
        assertEquals("1M", MoneyUtil.format(999_999, true));
        assertEquals("-1.5k", MoneyUtil.format(-1500, true));
        // A tiny negative rounds to 0 without a minus sign.
        assertEquals("0", MoneyUtil.format(-0.001, false));
        // raw drops grouping and a trailing .0 but keeps the sign and any fraction.
        assertEquals("80", MoneyUtil.raw(80));
        assertEquals("1234.5", MoneyUtil.raw(1234.5));
        assertEquals("-30", MoneyUtil.raw(-30));
    }

    @Test
    void colorizesLegacyAndHexCodes() {
        // The expected section-sign sequence for the hex colour 03fc88, written in either case.
        String hex = "\u00a7x\u00a70\u00a73\u00a7f\u00a7c\u00a78\u00a78";
        assertEquals("\u00a7aHi \u00a7lBold", ColorUtil.colorize("&aHi &LBold"));
        assertEquals(hex + "a", ColorUtil.colorize("#03fc88a"));
        assertEquals(hex + "b" + hex, ColorUtil.colorize("&#03fc88b&#03FC88"));
        // Incomplete or unknown codes pass through unchanged, and null gives an empty string.
        assertEquals("&zx & #12", ColorUtil.colorize("&zx & #12"));
        assertEquals("", ColorUtil.colorize(null));
    }
}
