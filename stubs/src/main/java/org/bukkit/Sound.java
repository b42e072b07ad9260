// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit;

public record Sound(NamespacedKey key) {
    public NamespacedKey getKey() {
        return key;
    }
}
