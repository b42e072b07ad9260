// Stand-in for Paper's dialog API: only what FoChatGames calls.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.List;

public record DialogType(List<ActionButton> buttons) {

    /** The yes button comes first, then the no button. */
    public static DialogType confirmation(ActionButton yes, ActionButton no) {
        return new DialogType(List.of(yes, no));
    }
}
