// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();
}
