// Stand-in for Paper's dialog API: only what FoChatGames calls.
package io.papermc.paper.registry.data.dialog.action;

import io.papermc.paper.dialog.DialogResponseView;

import java.util.Objects;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.event.ClickCallback;

public final class DialogAction {
    private final DialogActionCallback callback;
    private final int uses;
    private int used;

    private DialogAction(DialogActionCallback callback, int uses) {
        this.callback = callback;
        this.uses = uses;
    }

    public static DialogAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new DialogAction(Objects.requireNonNull(callback), options.uses());
    }

    /** Runs the callback unless its finite number of uses is spent. Lifetime is ignored. */
    public void click(DialogResponseView response, Audience audience) {
        synchronized (this) {
            if (uses != ClickCallback.UNLIMITED_USES) {
                if (used >= uses) {
                    return;
                }
                used++;
            }
        }
        callback.accept(response, audience);
    }
}
