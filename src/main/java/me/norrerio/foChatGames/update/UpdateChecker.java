package me.norrerio.foChatGames.update;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.function.Consumer;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import me.norrerio.foChatGames.FoChatGames;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Asks the update source (a JSON array of versions with a "version_number") for the newest
 * published version and compares it with the running one. The request runs off the main thread;
 * results are reported back on it.
 */
public final class UpdateChecker {
    private static final String DEFAULT_URL = "https://plugins.example/v2/project/sample-plugin/version";
    private static final Duration TIMEOUT = Duration.ofSeconds(5);

    private final FoChatGames plugin;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    public UpdateChecker(FoChatGames plugin) {
        this.plugin = plugin;
    }

    /**
     * With log true, the result goes to the log: a newer version, the latest, or a warning.
     */
    public void checkAsync(boolean log) {
        fetchLatest(latest -> {
            if (!log) {
                return;
            }
            String current = current();
            if (latest == null) {
                plugin.log().warning("Update check failed.");
            } else if (compare(latest, current) > 0) {
                plugin.log().info("A newer version is available: " + latest + " (current " + current + ").");
            } else {
                plugin.log().info("You are running the latest version (" + current + ").");
            }
        });
    }

    /**
     * Tells the sender the running version, then the result. A player gets a newer version as a
     * clickable line.
     */
    public void checkAndSendVersion(CommandSender sender) {
        Map<String, String> placeholders = Map.of("current", current());
        plugin.messages().send(sender, "update.current", placeholders);
        fetchLatest(latest -> {
            if (latest == null) {
                plugin.messages().send(sender, "update.failed", placeholders);
            } else if (compare(latest, current()) <= 0) {
                plugin.messages().send(sender, "update.latest", placeholders);
            } else if (sender instanceof Player player) {
                plugin.messages().sendClickableUpdate(player, "update.available", Map.of("current", current(), "latest", latest));
            } else {
                plugin.messages().send(sender, "update.available", Map.of("current", current(), "latest", latest));
            }
        });
    }

    /**
     * Tells a joining admin only when a newer version is out.
     */
    public void checkAndNotifyJoin(Player player) {
        fetchLatest(latest -> {
            if (latest != null && compare(latest, current()) > 0 && player.isOnline()) {
                plugin.messages().sendClickableUpdate(player, "update.available", Map.of("current", current(), "latest", latest));
            }
        });
    }

    /**
     * Compares numerically part by part, so 1.10.0 is newer than 1.9.2. Missing parts count as 0
     * and only the leading digits of a part count, so "1.0.0-SNAPSHOT" equals "1.0".
     */
    public static int compare(String left, String right) {
        String[] leftParts = left.split("\\.");
        String[] rightParts = right.split("\\.");
        for (int index = 0; index < Math.max(leftParts.length, rightParts.length); index++) {
            int result = Long.compare(part(leftParts, index), part(rightParts, index));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private static long part(String[] parts, int index) {
        String digits = index < parts.length ? parts[index].replaceFirst("^(\\d*).*$", "$1") : "";
        return digits.isEmpty() ? 0L : Long.parseLong(digits);
    }

    private String current() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Hands the newest published version, or null when the check fails, to the callback on the
     * main thread.
     */
    private void fetchLatest(Consumer<String> callback) {
        String url = plugin.getConfig().getString("update-checker.url", DEFAULT_URL);
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String latest = null;
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET().build();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) {
                    throw new IllegalStateException("HTTP " + response.statusCode());
                }
                for (JsonElement version : JsonParser.parseString(response.body()).getAsJsonArray()) {
                    String number = version.getAsJsonObject().get("version_number").getAsString();
                    if (latest == null || compare(number, latest) > 0) {
                        latest = number;
                    }
                }
            } catch (Exception exception) {
                plugin.log().debug("Update check against " + url + " failed: " + exception);
            }
            String result = latest;
            Bukkit.getScheduler().runTask(plugin, () -> callback.accept(result));
        });
    }
}
