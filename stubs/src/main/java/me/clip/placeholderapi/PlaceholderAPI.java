// Stand-in for PlaceholderAPI's static entry points: only what FoChatGames and the host call.
package me.clip.placeholderapi;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

public final class PlaceholderAPI {

    private PlaceholderAPI() {
    }

    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        PlaceholderAPIPlugin plugin = plugin();
        if (plugin == null || expansion.getIdentifier() == null) {
            return false;
        }
        plugin.expansions().put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        return true;
    }

    /**
     * Replaces each %identifier_params% through the expansion registered for identifier (the text
     * up to the first underscore). Anything not answered stays as it was.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        PlaceholderAPIPlugin plugin = plugin();
        // These classes stay on the class path even when the PlaceholderAPI plug-in is not added,
        // so calls give back the text unchanged (and registerExpansion gives false). With the real
        // library absent, the classes would not exist and such calls could not run.
        if (text == null || plugin == null) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        int pos = 0;
        while (true) {
            int open = text.indexOf('%', pos);
            int close = open < 0 ? -1 : text.indexOf('%', open + 1);
            if (close < 0) {
                out.append(text, pos, text.length());
                return out.toString();
            }
            String replacement = resolve(plugin, player, text.substring(open + 1, close));
            if (replacement == null) {
                // The closing % may open the next placeholder, so scanning resumes there.
                out.append(text, pos, close);
                pos = close;
            } else {
                out.append(text, pos, open).append(replacement);
                pos = close + 1;
            }
        }
    }

    private static String resolve(PlaceholderAPIPlugin plugin, OfflinePlayer player, String inner) {
        int underscore = inner.indexOf('_');
        if (underscore <= 0) {
            return null;
        }
        String identifier = inner.substring(0, underscore).toLowerCase(Locale.ROOT);
        PlaceholderExpansion expansion = plugin.expansions().get(identifier);
        return expansion == null ? null : expansion.onRequest(player, inner.substring(underscore + 1));
    }

    private static PlaceholderAPIPlugin plugin() {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        return plugin instanceof PlaceholderAPIPlugin papi ? papi : null;
    }
}
