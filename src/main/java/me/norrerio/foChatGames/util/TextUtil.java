package me.norrerio.foChatGames.util;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatColor;

/**
 * Colour codes, {token} replacement and the small-capital letters of editor titles.
 */
public final class TextUtil {
    /**
     * Hex colours written "&#03fc88" or bare "#03fc88".
     */
    private static final Pattern HEX = Pattern.compile("&?#([0-9a-fA-F]{6})");
    private static final Pattern TOKEN = Pattern.compile("\\{([a-zA-Z0-9_.-]+)}");
    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyz";
    private static final String SMALL_CAPS = "ᴀʙᴄᴅᴇғɢʜɪᴊᴋʟᴍɴᴏᴘǫʀsᴛᴜᴠᴡxʏᴢ";

    private TextUtil() {
    }

    /**
     * Turns hex colours and "&a"-style codes into the section-sign codes Bukkit sends. Null
     * becomes an empty string.
     */
    public static String color(String input) {
        if (input == null) {
            return "";
        }
        Matcher matcher = HEX.matcher(input);
        String hex = matcher.replaceAll(match -> Matcher.quoteReplacement(ChatColor.of("#" + match.group(1)).toString()));
        return ChatColor.translateAlternateColorCodes('&', hex);
    }

    /**
     * Replaces each {key} with its value in one pass, so values are never expanded again. Unknown
     * keys stay as written, and null input gives an empty string.
     */
    public static String tokens(String input, Map<String, String> values) {
        if (input == null) {
            return "";
        }
        Matcher matcher = TOKEN.matcher(input);
        return matcher.replaceAll(match -> Matcher.quoteReplacement(values.getOrDefault(match.group(1), match.group())));
    }

    /**
     * Removes colours in either form, raw or already converted.
     */
    public static String strip(String input) {
        return ChatColor.stripColor(color(input));
    }

    /**
     * Lower-cases the text and swaps each letter for its small capital: "Game types" becomes
     * "ɢᴀᴍᴇ ᴛʏᴘᴇs".
     */
    public static String smallCaps(String input) {
        StringBuilder builder = new StringBuilder();
        for (char character : input.toLowerCase(Locale.ROOT).toCharArray()) {
            int index = LETTERS.indexOf(character);
            builder.append(index < 0 ? character : SMALL_CAPS.charAt(index));
        }
        return builder.toString();
    }
}
