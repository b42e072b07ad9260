/*
 * Shows an editor prompt to a player through one input method.
 */
package me.norrerio.foChatGames.editor.input;

import me.norrerio.foChatGames.editor.EditorService;

import org.bukkit.entity.Player;

public interface InputGuiService {
    void open(Player player, EditorService.EditorPrompt prompt);
}
