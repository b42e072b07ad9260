/*
 * Picks how editor prompts reach the player: chat when native dialogs are off or unsupported,
 * otherwise the Paper dialog service. Any failure while building the Paper service is logged and
 * falls back to chat.
 */
package me.norrerio.foChatGames.editor.input;

import java.lang.reflect.Constructor;

import me.norrerio.foChatGames.FoChatGames;
import me.norrerio.foChatGames.editor.EditorService;

public final class InputGuiServices {
    /**
     * Only static methods; never instantiated.
     */
    private InputGuiServices() {
    }

    public static InputGuiService create(FoChatGames plugin, EditorService editor, DialogCompatibility compatibility) {
        if (!compatibility.useNativeDialogs()) {
            return new ChatPromptInputGuiService(plugin, editor);
        }
        try {
            // Loaded reflectively so the Paper dialog classes are only touched on servers that support them
            Class<?> implementation = Class.forName("me.norrerio.foChatGames.editor.input.paper.PaperDialogInputGuiService");
            Constructor<?> constructor = implementation.getConstructor(FoChatGames.class, EditorService.class, InputGuiService.class);
            // The constructor must take exactly (FoChatGames, EditorService, InputGuiService). A
            // new chat service is passed as the third argument.
            return (InputGuiService) constructor.newInstance(plugin, editor, new ChatPromptInputGuiService(plugin, editor));
        } catch (ReflectiveOperationException | LinkageError exception) {
            // A LinkageError is caught too, so dialog classes that fail to link still end in the
            // chat fallback.
            plugin.log().error("Failed to initialize Paper dialog input service. Falling back to chat input.", exception);
            return new ChatPromptInputGuiService(plugin, editor);
        }
    }
}
