/*
 * Checks once, at construction, whether Paper's dialog API classes can be loaded. Each call to
 * useNativeDialogs combines that fixed result with the current nativeDialogsEnabled setting, so a
 * config reload changes the answer without checking the classes again. logStartupStatus reports
 * which case applies.
 */
package me.norrerio.foChatGames.editor.input;

import me.norrerio.foChatGames.FoChatGames;

public final class DialogCompatibility {
    private final FoChatGames plugin;
    private final boolean serverSupported;

    public DialogCompatibility(FoChatGames plugin) {
        this.plugin = plugin;
        this.serverSupported = detect();
    }

    public boolean serverSupported() {
        return serverSupported;
    }

    public boolean useNativeDialogs() {
        return plugin.configs().settings().nativeDialogsEnabled && serverSupported;
    }

    /**
     * Enabled but unsupported gives a warning. Enabled and supported gives info. Disabled gives
     * info whatever the server supports.
     */
    public void logStartupStatus() {
        if (plugin.configs().settings().nativeDialogsEnabled && !serverSupported) {
            plugin.log().warning("Native dialogs enabled but unavailable. Admin editor will use chat input fallback.");
            return;
        }
        if (useNativeDialogs()) {
            plugin.log().info("Native dialogs enabled for admin editor inputs.");
            return;
        }
        plugin.log().info("Native dialogs disabled in config. Admin editor will use chat input fallback.");
    }

    /**
     * All five classes must load; the && chain stops at the first one missing.
     */
    private boolean detect() {
        return present("io.papermc.paper.dialog.Dialog")
                && present("io.papermc.paper.registry.data.dialog.DialogBase")
                && present("io.papermc.paper.registry.data.dialog.type.DialogType")
                && present("io.papermc.paper.registry.data.dialog.input.TextDialogInput")
                && present("io.papermc.paper.registry.data.dialog.action.DialogActionCallback");
    }

    private boolean present(String className) {
        try {
            // Passing false for initialize means no static initializer runs. A LinkageError is
            // caught as well, so classes that are present but cannot link count as absent.
            Class.forName(className, false, plugin.getClass().getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError exception) {
            return false;
        }
    }
}
