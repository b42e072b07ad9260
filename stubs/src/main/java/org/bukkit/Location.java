// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit;

public record Location(World world, double x, double y, double z) {
}
