/*
 * Shows an editor prompt in chat. It registers the prompt under the player's UUID with the editor,
 * closes any open inventory so the player can type, and sends the editor.prompt message with the
 * prompt's format filled in.
 */
package me.norrerio.foChatGames.editor.input;

import java.util.Map;

import me.norrerio.foChatGames.FoChatGames;
import me.norrerio.foChatGames.editor.EditorService;

import org.bukkit.entity.Player;

public final class ChatPromptInputGuiService implements InputGuiService {
    private final FoChatGames plugin;
    private final EditorService editor;

    public ChatPromptInputGuiService(FoChatGames plugin, EditorService editor) {
        this.plugin = plugin;
        this.editor = editor;
    }

    @Override
    public void open(Player player, EditorService.EditorPrompt prompt) {
        editor.registerChatPrompt(player.getUniqueId(), prompt);
        player.closeInventory();
        plugin.messages().send(player, "editor.prompt", Map.of("format", prompt.format()));
    }
}
