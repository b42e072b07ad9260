// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.event.inventory;

public enum ClickType {
    LEFT, RIGHT, SHIFT_LEFT, SHIFT_RIGHT;

    public boolean isRightClick() {
        return this == RIGHT || this == SHIFT_RIGHT;
    }
}
