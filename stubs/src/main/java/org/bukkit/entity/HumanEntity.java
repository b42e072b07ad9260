// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.entity;

import java.util.UUID;

public interface HumanEntity {
    UUID getUniqueId();

    String getName();
}
