/*
 * Unit tests for the colour, token, strip and small-caps helpers of TextUtil, for
 * CommandTokenizer's quote handling, and for NumberUtil's parsing of large and long values.
 */
package me.norrerio.foChatGames.util;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class UtilTest {
    @Test
    void textUtilColoursTokensStripsAndSmallCaps() {
        assertEquals("§aHi", TextUtil.color("&aHi"));
        // Hex colours written with &# or a bare # both become the §x form, one § per digit.
        assertEquals("§x§0§3§f§c§8§8Hi §x§0§3§f§c§8§8there", TextUtil.color("&#03fc88Hi #03fc88there"));
        assertEquals("", TextUtil.color(null));
        // Tokens are replaced in one pass: {a} becomes {b} without further expansion, unknown {c}
        // stays, and $1 is inserted literally.
        assertEquals("{b} x {c} $1", TextUtil.tokens("{a} {b} {c} {d}", Map.of("a", "{b}", "b", "x", "d", "$1")));
        assertEquals("Hi there", TextUtil.strip("&aHi &#03fc88there"));
        assertEquals("Hi", TextUtil.strip(TextUtil.color("&l#03fc88Hi")));
        assertEquals("ɢᴀᴍᴇ ᴛʏᴘᴇs 2", TextUtil.smallCaps("Game TYPES 2"));
    }

    @Test
    void commandTokenizerKeepsQuotedPartsWhole() {
        assertEquals(List.of("What mob explodes?", "creeper"), CommandTokenizer.tokenize("\"What mob explodes?\"   creeper"));
        // Empty quotes give an empty token, and an unclosed quote runs to the end.
        assertEquals(List.of("a", "", "b c"), CommandTokenizer.tokenize("a \"\" \"b c"));
        assertEquals(List.of("xy z"), CommandTokenizer.tokenize("x\"y z\""));
        assertEquals(List.of(), CommandTokenizer.tokenize("  "));
    }

    @Test
    void numberUtilParsesLargeAndLong() {
        assertEquals(3_000_000_000L, NumberUtil.parseLarge(" 3000000000 "));
        // parseLarge clamps values beyond the long range to Long.MAX_VALUE or Long.MIN_VALUE.
        assertEquals(Long.MAX_VALUE, NumberUtil.parseLarge("99999999999999999999"));
        assertEquals(Long.MIN_VALUE, NumberUtil.parseLarge("-99999999999999999999"));
        assertNull(NumberUtil.parseLarge("1.5"));
        assertNull(NumberUtil.parseLarge(""));
        assertNull(NumberUtil.parseLarge(null));
        assertEquals(-7L, NumberUtil.parseLong(" -7 "));
        // parseLong returns null instead of clamping: 9223372036854775808 is one past
        // Long.MAX_VALUE.
        assertNull(NumberUtil.parseLong("9223372036854775808"));
        assertNull(NumberUtil.parseLong("seven"));
        assertNull(NumberUtil.parseLong(null));
    }
}
