// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.entity;

public enum EntityType {
    ZOMBIE(true), CREEPER(true), SKELETON(true), SPIDER(true), ENDERMAN(true), COW(true), PIG(true), SHEEP(true),
    VILLAGER(true), ARROW(false), ITEM(false);

    private final boolean alive;

    EntityType(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() {
        return alive;
    }
}
