/*
 * Shows an editor prompt to a player as a Paper native dialog with one text field and confirm and
 * cancel buttons, and hands the prompt to the fallback input service if the dialog cannot be
 * shown. open closes the player's inventory while the editor is told to ignore that close, then
 * builds and shows the dialog on the next tick. The close suppression is lifted five ticks after
 * the dialog is sent, or at once if showing it fails. Dialog texts come from the number or text
 * dialog config with placeholders filled in, and both button callbacks pass the result back to the
 * editor through a scheduler task.
 */
package me.norrerio.foChatGames.editor.input.paper;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.time.Duration;
import java.util.List;

import me.norrerio.foChatGames.FoChatGames;
import me.norrerio.foChatGames.editor.EditorService;
import me.norrerio.foChatGames.editor.EditorService.EditorPrompt;
import me.norrerio.foChatGames.editor.input.InputGuiService;
import me.norrerio.foChatGames.util.TextUtil;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class PaperDialogInputGuiService implements InputGuiService {
    /**
     * The text input is registered under this key and the confirm callback reads its answer by the
     * same key, so the two uses must match.
     */
    private static final String INPUT_KEY = "value";
    private final FoChatGames plugin;
    private final EditorService editor;
    private final InputGuiService fallback;

    public PaperDialogInputGuiService(FoChatGames plugin, EditorService editor, InputGuiService fallback) {
        this.plugin = plugin;
        this.editor = editor;
        this.fallback = fallback;
    }

    @Override
    public void open(Player player, EditorPrompt prompt) {
        // Registered before closeInventory so that the editor's close handling skips the close
        // caused by the next line.
        editor.suppressNextClose(player.getUniqueId());
        player.closeInventory();
        // The dialog is sent one tick later, after the inventory close has gone through.
        plugin.getServer().getScheduler().runTask(plugin, () -> openAfterClose(player, prompt));
    }

    private void openAfterClose(Player player, EditorPrompt prompt) {
        try {
            // The player may have left during the tick between open and this task.
            if (!player.isOnline()) {
                return;
            }
            player.showDialog(createDialog(player, prompt));
            // The close stays suppressed for five more ticks after the dialog is sent, not cleared
            // immediately.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> editor.clearSuppressedClose(player.getUniqueId()), 5L);
        } catch (LinkageError | RuntimeException exception) {
            editor.clearSuppressedClose(player.getUniqueId());
            plugin.log().error("Native dialog open failed. Falling back to chat input.", exception);
            editor.disableNativeDialogsForSession(player);
            fallback.open(player, prompt);
        }
    }

    private Dialog createDialog(Player player, EditorPrompt prompt) {
        YamlConfiguration config = prompt.numberInput()
                ? plugin.configs().editorNumberDialog()
                : plugin.configs().editorTextDialog();
        String current = prompt.currentValue();
        String title = replace(config.getString("title", "FoChatGames Editor"), prompt, current);
        String body = replace(config.getString("body", "Enter {format}. Current: {current}"), prompt, current);
        String label = replace(config.getString("field-label", "Value"), prompt, current);
        String placeholder = replace(config.getString("placeholder", "{current}"), prompt, current);
        String confirm = replace(config.getString("confirm-button", "Save"), prompt, current);
        String cancel = replace(config.getString("cancel-button", "Cancel"), prompt, current);
        // Length is clamped to 1..1024, with a default of 32 for number prompts and 256 for text;
        // a config value of 5000 gives 1024, and 0 gives 1.
        int maxLength = Math.max(1, Math.min(1024, config.getInt("max-length", prompt.numberInput() ? 32 : 256)));

        ActionButton confirmButton = ActionButton.builder(component(confirm))
                .width(150)
                .action(DialogAction.customClick((response, audience) -> {
                    if (!player.isOnline()) {
                        return;
                    }
                    String value = response.getText(INPUT_KEY);
                    // A missing answer becomes the empty string, so the editor never receives
                    // null.
                    if (value == null) {
                        value = "";
                    }
                    String submitted = value;
                    // The submission is deferred to a Bukkit scheduler task so the editor handles
                    // it on the server main thread.
                    plugin.getServer().getScheduler().runTask(plugin,
                            () -> editor.handleDialogSubmit(player, prompt, submitted));
                }, ClickCallback.Options.builder()
                        .uses(1)
                        .lifetime(Duration.ofMinutes(5))
                        .build()))
                .build();

        ActionButton cancelButton = ActionButton.builder(component(cancel))
                .width(150)
                .action(DialogAction.customClick((response, audience) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) {
                        editor.handleDialogCancel(player, prompt);
                    }
                }), ClickCallback.Options.builder()
                        .uses(1)
                        .lifetime(Duration.ofMinutes(5))
                        .build()))
                .build();

        // The placeholder string is used as the field's initial text, so with the default it
        // starts filled with the current value; escape may close the dialog, the game is not
        // paused, and any button closes it.
        return Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(component(title))
                        .body(List.of(DialogBody.plainMessage(component(body))))
                        .inputs(List.of(DialogInput.text(INPUT_KEY, component(label))
                                .initial(placeholder)
                                .maxLength(maxLength)
                                .width(300)
                                .build()))
                        .canCloseWithEscape(true)
                        .pause(false)
                        .afterAction(DialogBase.DialogAfterAction.CLOSE)
                        .build())
                .type(DialogType.confirmation(confirmButton, cancelButton)));
    }

    private Component component(String text) {
        // Text passes through TextUtil.strip and is then shown as a plain text component, not
        // parsed for formatting.
        return Component.text(TextUtil.strip(text));
    }

    /**
     * Tokens are replaced in order title, current, format, so a prompt title containing
     * "{current}" ends up showing the current value too.
     */
    private String replace(String text, EditorPrompt prompt, String current) {
        return text
                .replace("{title}", prompt.title())
                .replace("{current}", current)
                .replace("{format}", prompt.format());
    }
}
