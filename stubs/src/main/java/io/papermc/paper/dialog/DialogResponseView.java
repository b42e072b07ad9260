// Stand-in for Paper's dialog API: only what FoChatGames calls.
package io.papermc.paper.dialog;

public interface DialogResponseView {
    String getText(String key);
}
