/*
 * Builds colored chat text from message-config entries and delivers it as plain chat, clickable or
 * hoverable components, titles, action bars and configured sounds. Text goes through
 * formatNoPrefix, which merges style tokens, caller placeholders and a freshly built prefix before
 * TextUtil substitutes and colors them. format then prepends that prefix unless the template
 * already places {prefix} itself. Message texts are reread from plugin.configs().messages() on
 * every call, while sound sections come from plugin.getConfig(). Sounds resolve first by exact
 * registry key, then by a loose match that ignores case, the minecraft namespace and punctuation.
 */
package me.norrerio.foChatGames.message;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.norrerio.foChatGames.FoChatGames;
import me.norrerio.foChatGames.util.TextUtil;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class MessageService {
    private static final String MODRINTH_URL = "https://plugins.example/project/sample-plugin";
    private final FoChatGames plugin;

    public MessageService(FoChatGames plugin) {
        this.plugin = plugin;
    }

    /**
     * The prefix template may itself use {theme} or {muted}; only the style tokens are substituted
     * here, so caller placeholders never reach the prefix.
     */
    public String prefix() {
        return TextUtil.color(TextUtil.tokens(token("prefix"), styleTokens()));
    }

    /**
     * Fixed and uncolored, independent of the tokens.prefix setting.
     */
    public String plainPrefix() {
        return "[FoChatGames] ";
    }

    public void send(CommandSender sender, String path) {
        send(sender, path, Map.of());
    }

    /**
     * A missing message key falls back to the path string itself, so an unknown path is sent
     * verbatim (prefixed) instead of sending nothing.
     */
    public void send(CommandSender sender, String path, Map<String, String> placeholders) {
        String raw = plugin.configs().messages().getString(path, path);
        sender.sendMessage(format(raw, placeholders));
    }

    /**
     * Each list line is formatted separately, so every line gets its own prefix unless that line
     * contains {prefix}.
     */
    public void sendList(CommandSender sender, String path, Map<String, String> placeholders) {
        for (String line : plugin.configs().messages().getStringList(path)) {
            sender.sendMessage(format(line, placeholders));
        }
    }

    /**
     * fromLegacyText turns the color codes into components, and wrapping them in one parent makes
     * the click and hover cover the whole line.
     */
    public void sendClickableUpdate(Player player, String messagePath, Map<String, String> placeholders) {
        String message = format(messagePathText(messagePath), placeholders);
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(message));
        component.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL, MODRINTH_URL));
        component.setHoverEvent(new HoverEvent(
                HoverEvent.Action.SHOW_TEXT,
                new Content[]{new Text(TextUtil.color(token("muted") + "Open Modrinth page"))}
        ));
        player.spigot().sendMessage(component);
    }

    /**
     * The chat line gets the prefix and the hover text does not; one component is built once and
     * reused for every recipient.
     */
    public void broadcastGame(String chatPath, String hoverPath, Map<String, String> placeholders) {
        String chat = format(messagePathText(chatPath), placeholders);
        String hover = formatNoPrefix(messagePathText(hoverPath), placeholders);
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(chat));
        component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new Content[]{new Text(hover)}));
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Players for whom canSeeGames is false get nothing at all, not even the plain text.
            if (!plugin.games().canSeeGames(player)) {
                continue;
            }
            player.spigot().sendMessage(component);
        }
    }

    public void title(Player player, String title, String subtitle) {
        // Bukkit takes fade-in, stay and fade-out in ticks, so the title is visible for 10 + 45 +
        // 10 = 65 ticks.
        player.sendTitle(TextUtil.color(title), TextUtil.color(subtitle), 10, 45, 10);
    }

    public void actionbar(Player player, String message) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(TextUtil.color(message)));
    }

    /**
     * Three gates in order: the global soundBroadcasts setting, a missing section or enabled:
     * false, and an unresolvable sound name; each returns silently except the last, which logs a
     * warning.
     */
    public void playConfiguredSound(Player player, String path) {
        if (!plugin.configs().settings().soundBroadcasts) {
            return;
        }
        ConfigurationSection section = plugin.getConfig().getConfigurationSection(path);
        if (section == null || !section.getBoolean("enabled", true)) {
            return;
        }
        Sound sound = sound(section, path);
        if (sound == null) {
            return;
        }
        // Volume and pitch default to 1.0 and are narrowed from double to float.
        player.playSound(player.getLocation(), sound, (float) section.getDouble("volume", 1.0D), (float) section.getDouble("pitch", 1.0D));
    }

    private Sound sound(ConfigurationSection section, String path) {
        // An absent sound key uses the default name; only an explicit blank value hits the warning
        // below.
        String soundName = section.getString("sound", "BLOCK_NOTE_BLOCK_PLING");
        if (soundName == null || soundName.isBlank()) {
            plugin.log().warning("Invalid sound in " + path + ": " + soundName);
            return null;
        }
        // Trimmed before lookup, while the warning still shows the untrimmed value.
        Sound sound = sound(soundName.trim());
        if (sound == null) {
            plugin.log().warning("Invalid sound in " + path + ": " + soundName);
        }
        return sound;
    }

    /**
     * Tries an exact registry key first, then falls back to a linear scan comparing normalized
     * keys, returning the first registry entry that matches or null.
     */
    private Sound sound(String soundName) {
        NamespacedKey key = soundKey(soundName);
        if (key != null) {
            Sound exact = Registry.SOUNDS.get(key);
            if (exact != null) {
                return exact;
            }
        }
        String normalized = normalizeSoundKey(soundName);
        for (Sound sound : Registry.SOUNDS) {
            NamespacedKey soundKey = Registry.SOUNDS.getKey(sound);
            if (soundKey != null && normalizeSoundKey(soundKey.asString()).equals(normalized)) {
                return sound;
            }
        }
        return null;
    }

    /**
     * Returns null rather than throwing: if fromString rejects the lowercased input, a name with
     * no colon is retried in the minecraft namespace, and an IllegalArgumentException from either
     * step also yields null, which sends the caller to the loose scan.
     */
    private NamespacedKey soundKey(String soundName) {
        String input = soundName.toLowerCase(Locale.ROOT);
        try {
            NamespacedKey parsed = NamespacedKey.fromString(input);
            if (parsed != null) {
                return parsed;
            }
            return input.contains(":") ? null : NamespacedKey.minecraft(input);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Strips a leading minecraft: and keeps only letters and digits, so
     * "minecraft:Block.Note_Block.Pling" and "BLOCK_NOTE_BLOCK_PLING" both become
     * "blocknoteblockpling" and match.
     */
    private String normalizeSoundKey(String soundName) {
        String normalized = soundName.toLowerCase(Locale.ROOT);
        if (normalized.startsWith("minecraft:")) {
            normalized = normalized.substring("minecraft:".length());
        }
        StringBuilder cleaned = new StringBuilder(normalized.length());
        for (int index = 0; index < normalized.length(); index++) {
            char value = normalized.charAt(index);
            if (Character.isLetterOrDigit(value)) {
                cleaned.append(value);
            }
        }
        return cleaned.toString();
    }

    /**
     * The prefix appears exactly once: if the template contains {prefix} it was already
     * substituted in place, otherwise it is prepended; a null input always gets the prefix
     * prepended.
     */
    public String format(String input, Map<String, String> placeholders) {
        String formatted = formatNoPrefix(input, placeholders);
        return input != null && input.contains("{prefix}") ? formatted : prefix() + formatted;
    }

    public String formatNoPrefix(String input, Map<String, String> placeholders) {
        // Later puts win, so caller placeholders override style tokens and prefix is set last,
        // which means a caller cannot replace {prefix}.
        Map<String, String> values = new HashMap<>(styleTokens());
        values.putAll(placeholders);
        values.put("prefix", prefix());
        return TextUtil.color(TextUtil.tokens(input, values));
    }

    public String messagePathText(String path) {
        return plugin.configs().messages().getString(path, path);
    }

    /**
     * A new map each call, so callers can modify it without affecting later results.
     */
    public Map<String, String> styleTokens() {
        Map<String, String> tokens = new HashMap<>();
        tokens.put("theme", token("theme"));
        tokens.put("muted", token("muted"));
        tokens.put("white", token("white"));
        tokens.put("good", token("good"));
        tokens.put("bad", token("bad"));
        return tokens;
    }

    /**
     * Each key reads tokens.<key> with its own default; any unknown key falls back to the same
     * default as white.
     */
    private String token(String key) {
        FileConfiguration messages = plugin.configs().messages();
        String path = "tokens." + key;
        return switch (key) {
            case "theme" -> messages.getString(path, "#03fc88");
            case "muted" -> messages.getString(path, "#a7b8b0");
            case "white" -> messages.getString(path, "#ffffff");
            case "good" -> messages.getString(path, "#3ecf8e");
            case "bad" -> messages.getString(path, "#ff5d73");
            case "prefix" -> messages.getString(path, "{theme}FoChatGames &8» {muted}");
            default -> messages.getString(path, "#ffffff");
        };
    }
}
