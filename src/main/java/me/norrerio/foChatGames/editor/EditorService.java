/*
 * Builds the chest-inventory admin editor for the plugin's settings, game types, world blacklist
 * and per-game rewards, and turns clicks and typed answers into saved config values. Each open
 * method creates an inventory whose EditorHolder records the page, game and reward index, and
 * onClick uses that holder to route the click to a matching click method. Clicks that need text
 * call prompt, which hands an EditorPrompt to the current input service; the answer comes back
 * through onPrompt (chat) or handleDialogSubmit, runs through handlePrompt, is saved by
 * saveConfig, saveGame or saveRange, and then the relevant page is reopened.
 */
package me.norrerio.foChatGames.editor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.norrerio.foChatGames.FoChatGames;
import me.norrerio.foChatGames.editor.input.ChatPromptInputGuiService;
import me.norrerio.foChatGames.editor.input.InputGuiService;
import me.norrerio.foChatGames.editor.input.InputGuiServices;
import me.norrerio.foChatGames.game.GameDefinition;
import me.norrerio.foChatGames.game.GameType;
import me.norrerio.foChatGames.util.NumberUtil;
import me.norrerio.foChatGames.util.TextUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Registered as a Bukkit listener so the click, close and chat handlers below receive events; all
 * page state lives in the EditorHolder of each open inventory, not in this object.
 */
public final class EditorService implements Listener {
    private final FoChatGames plugin;
    /**
     * Pending text prompts keyed by player UUID; a concurrent map because onPrompt reads and
     * removes entries from the asynchronous chat event while clicks register them on the main
     * thread.
     */
    private final Map<UUID, EditorPrompt> prompts = new ConcurrentHashMap<>();
    /**
     * Players whose next inventory close should be ignored once; onClose removes the entry as it
     * checks it, so each call to suppressNextClose covers exactly one close.
     */
    private final Set<UUID> suppressNextClose = new HashSet<>();
    /**
     * Players already shown the native-dialog fallback warning, so warnFallbackIfNeeded tells each
     * player once until the set is cleared or the player is removed from it.
     */
    private final Set<UUID> warnedFallback = new HashSet<>();
    /**
     * Starts as the chat-based prompt service and is only swapped by refreshInputGuiService or
     * disableNativeDialogsForSession.
     */
    private InputGuiService inputGuiService;
    /**
     * Set once native dialogs fail at runtime; while true, the fallback warning applies even if
     * the server reports dialog support.
     */
    private boolean nativeRuntimeDisabled;

    public EditorService(FoChatGames plugin) {
        this.plugin = plugin;
        this.inputGuiService = new ChatPromptInputGuiService(plugin, this);
    }

    public boolean hasPrompt(UUID uuid) {
        return prompts.containsKey(uuid);
    }

    /**
     * Rebuilds the input service from the plugin's dialog compatibility and clears the
     * runtime-disabled flag and the warned set, so players can be warned again under the new
     * state.
     */
    public void refreshInputGuiService() {
        nativeRuntimeDisabled = false;
        inputGuiService = InputGuiServices.create(plugin, this, plugin.dialogCompatibility());
        warnedFallback.clear();
    }

    public void registerChatPrompt(UUID uuid, EditorPrompt prompt) {
        prompts.put(uuid, prompt);
    }

    public void suppressNextClose(UUID uuid) {
        suppressNextClose.add(uuid);
    }

    public void clearSuppressedClose(UUID uuid) {
        suppressNextClose.remove(uuid);
    }

    /**
     * Warns only when native dialogs are enabled in settings but unusable, meaning the server
     * lacks support or they were disabled this session. Example: enabled, server supported,
     * runtime not disabled, so the first check returns early and nothing is sent.
     */
    public void warnFallbackIfNeeded(Player player) {
        if (!plugin.configs().settings().nativeDialogsEnabled || plugin.dialogCompatibility().serverSupported() && !nativeRuntimeDisabled) {
            return;
        }
        // Set.add returns false for a player already in the set, which makes the warning one-time
        // per player.
        if (!plugin.configs().settings().nativeDialogsWarnOnFallback || !warnedFallback.add(player.getUniqueId())) {
            return;
        }
        plugin.messages().send(player, "editor.native-dialog-fallback");
    }

    /**
     * Switches to chat prompts for everyone after a dialog failure; removing the player from the
     * warned set first makes the following call send the fallback warning to them immediately.
     */
    public void disableNativeDialogsForSession(Player player) {
        nativeRuntimeDisabled = true;
        inputGuiService = new ChatPromptInputGuiService(plugin, this);
        warnedFallback.remove(player.getUniqueId());
        warnFallbackIfNeeded(player);
    }

    /**
     * The main page's button positions come from the editor GUI config with the literals as
     * fallbacks, and clickMain reads the same paths, so moved buttons stay clickable.
     */
    public void openMain(Player player) {
        // Index -1 means no reward is selected; only the delete confirmation page uses a real
        // index.
        EditorHolder holder = new EditorHolder(Page.MAIN, null, -1);
        Inventory inventory = Bukkit.createInventory(holder, rows("main", 3) * 9, title("main", "&8ғᴏᴄʜᴀᴛɢᴀᴍᴇs ᴇᴅɪᴛᴏʀ"));
        // The holder has to exist before createInventory, so the inventory is attached afterwards;
        // getInventory returns null until this line runs.
        holder.inventory = inventory;
        fill(inventory);
        setConfigured(inventory, "main.slots.general", 11, item(Material.COMPARATOR, "&#03fc88General", List.of("&#ffffffEdit timers, toggles, modes.")));
        setConfigured(inventory, "main.slots.games", 13, item(Material.BOOK, "&#03fc88Game Types", List.of("&#ffffffEdit enabled games, chances, settings.")));
        setConfigured(inventory, "main.slots.worlds", 15, item(Material.GRASS_BLOCK, "&#03fc88World Blacklist", List.of("&#ffffffClick worlds to allow/block.")));
        setConfigured(inventory, "main.slots.close", 22, button("close"));
        player.openInventory(inventory);
    }

    /**
     * Slot numbers here are fixed and must stay in step with the cases in clickGeneral.
     */
    private void openGeneral(Player player) {
        EditorHolder holder = new EditorHolder(Page.GENERAL, null, -1);
        Inventory inventory = Bukkit.createInventory(holder, rows("general", 4) * 9, title("general", "&8ɢᴇɴᴇʀᴀʟ sᴇᴛᴛɪɴɢs"));
        holder.inventory = inventory;
        fill(inventory);
        inventory.setItem(10, toggle("Plugin Enabled", plugin.configs().settings().enabled));
        inventory.setItem(11, toggle("Auto Start", plugin.configs().settings().autoStart));
        inventory.setItem(12, item(Material.CLOCK, "&#03fc88Start Time", List.of("&#ffffffCurrent: &#03fc88" + plugin.configs().settings().startTimeSeconds, "&#ffffffClick to type seconds or range.")));
        inventory.setItem(13, item(Material.REPEATER, "&#03fc88Game Duration", List.of("&#ffffffCurrent: &#03fc88" + plugin.configs().settings().gameDurationSeconds + "s", "&#ffffffClick to type seconds.")));
        inventory.setItem(14, item(Material.PLAYER_HEAD, "&#03fc88Minimum Players", List.of("&#ffffffCurrent: &#03fc88" + plugin.configs().settings().minimumPlayers, "&#ffffffClick to type amount.")));
        inventory.setItem(15, toggle("Case Sensitive", plugin.configs().settings().caseSensitive));
        inventory.setItem(16, toggle("Wrong Caps Notice", plugin.configs().settings().notifyWrongCapitalization));
        inventory.setItem(19, toggle("Cancel Winning Chat", plugin.configs().settings().cancelWinningChat));
        inventory.setItem(20, item(Material.NAME_TAG, "&#03fc88Chat Priority", List.of("&#ffffffCurrent: &#03fc88" + plugin.configs().settings().chatListenerPriority.name(), "&#ffffffClick to cycle.")));
        inventory.setItem(21, item(Material.EMERALD, "&#03fc88Reward Mode", List.of("&#ffffffCurrent: &#03fc88" + plugin.configs().settings().rewardChanceMode, "&#ffffffClick to cycle.")));
        // Shown as on when either titles or subtitles are enabled, which matches how
        // toggleTitleScreens decides the next value.
        inventory.setItem(22, toggle("Title Screens", plugin.configs().settings().titleBroadcasts || plugin.configs().settings().subtitleBroadcasts));
        inventory.setItem(31, button("back"));
        player.openInventory(inventory);
    }

    /**
     * Lists game types in enum order across slots 10 to 16; clickGames maps a slot back to a type
     * by the same position, so the two arrays and the enum order must agree.
     */
    private void openGames(Player player) {
        EditorHolder holder = new EditorHolder(Page.GAMES, null, -1);
        Inventory inventory = Bukkit.createInventory(holder, rows("games", 6) * 9, title("games", "&8ɢᴀᴍᴇ ᴛʏᴘᴇs"));
        holder.inventory = inventory;
        fill(inventory);

        int[] slots = {10, 11, 12, 13, 14, 15, 16};
        int index = 0;
        for (GameType type : GameType.values()) {
            GameDefinition game = plugin.configs().game(type);
            Material material = game.enabled() ? Material.LIME_DYE : Material.RED_DYE;
            inventory.setItem(slots[index++], item(material, "&#03fc88" + game.displayName(), List.of(
                    "&#ffffffEnabled: " + state(game.enabled()),
                    "&#ffffffChance: &#03fc88" + game.chance(),
                    "&#ffffffClick to edit."
            )));
        }
        inventory.setItem(49, button("back"));
        player.openInventory(inventory);
    }

    /**
     * Game-specific options share slots 14 and 15, and clickGame checks the same type conditions,
     * so for other game types those slots only show filler and do nothing.
     */
    private void openGame(Player player, GameType type) {
        GameDefinition game = plugin.configs().game(type);
        EditorHolder holder = new EditorHolder(Page.GAME_DETAIL, type, -1);
        // Detail and rewards pages have fixed sizes and titles built from the game name rather
        // than editor GUI config.
        Inventory inventory = Bukkit.createInventory(holder, 45, TextUtil.color("&8" + TextUtil.smallCaps(game.displayName())));
        holder.inventory = inventory;
        fill(inventory);

        inventory.setItem(10, toggle("Enabled", game.enabled()));
        inventory.setItem(11, item(Material.GOLD_NUGGET, "&#03fc88Chance", List.of("&#ffffffCurrent: &#03fc88" + game.chance(), "&#ffffffClick to type weight.")));
        inventory.setItem(12, item(Material.PAPER, "&#03fc88Display Name", List.of("&#ffffffCurrent: &#03fc88" + game.displayName(), "&#ffffffClick to type name.")));
        inventory.setItem(13, item(Material.BOOK, "&#03fc88Word Lists", List.of("&#ffffffCurrent: &#03fc88" + String.join(", ", game.wordLists()), "&#ffffffClick to type comma list.")));

        if (type == GameType.COMPLETION) {
            inventory.setItem(14, item(Material.SHEARS, "&#03fc88Missing Percent", List.of("&#ffffffCurrent: &#03fc88" + game.missingPercent() + "%", "&#ffffffClick to type percent.")));
        }
        if (type == GameType.GUESS_THE_NUMBER || type == GameType.MATH) {
            inventory.setItem(14, item(Material.COMPASS, "&#03fc88Range", List.of("&#ffffffCurrent: &#03fc88" + game.minimum() + "-" + game.maximum(), "&#ffffffClick to type min-max.")));
        }
        if (type == GameType.TYPE || type == GameType.UNREVERSE) {
            inventory.setItem(15, toggle("Randomized Text", game.randomizedText()));
        }
        if (type == GameType.UNSCRAMBLE) {
            inventory.setItem(15, toggle("Smart Scramble", game.smartScramble()));
        }

        inventory.setItem(22, item(Material.CHEST, "&#03fc88Rewards", List.of("&#ffffffAdd, delete, and inspect rewards.")));
        inventory.setItem(40, button("back"));
        player.openInventory(inventory);
    }

    /**
     * Worlds fill consecutive slots from 10 up to 43, so at most 34 worlds are shown and later
     * worlds are left out.
     */
    private void openWorlds(Player player) {
        EditorHolder holder = new EditorHolder(Page.WORLDS, null, -1);
        Inventory inventory = Bukkit.createInventory(holder, rows("worlds", 6) * 9, title("worlds", "&8ᴡᴏʀʟᴅ ʙʟᴀᴄᴋʟɪsᴛ"));
        holder.inventory = inventory;
        fill(inventory);
        int slot = 10;
        for (World world : Bukkit.getWorlds()) {
            if (slot >= 44) {
                break;
            }
            // The blacklist is compared in lower case, the same form clickWorlds stores, so world
            // name case does not matter.
            boolean blocked = plugin.configs().settings().worldBlacklist.contains(world.getName().toLowerCase(Locale.ROOT));
            inventory.setItem(slot++, item(blocked ? Material.RED_CONCRETE : Material.LIME_CONCRETE, "&#03fc88" + world.getName(), List.of(
                    "&#ffffffState: " + (blocked ? "&#ff5d73blocked" : "&#3ecf8eallowed"),
                    "&#ffffffClick to toggle."
            )));
        }
        inventory.setItem(49, button("back"));
        player.openInventory(inventory);
    }

    /**
     * Shows up to 28 rewards in a 7-wide grid over rows two to five, skipping the border columns.
     */
    private void openRewards(Player player, GameType type) {
        EditorHolder holder = new EditorHolder(Page.REWARDS, type, -1);
        Inventory inventory = Bukkit.createInventory(holder, 54, TextUtil.color("&8" + TextUtil.smallCaps("rewards " + type.key())));
        holder.inventory = inventory;
        fill(inventory);

        List<Map<String, Object>> rewards = plugin.configs().serializableRewards(type);
        for (int index = 0; index < Math.min(28, rewards.size()); index++) {
            Map<String, Object> reward = rewards.get(index);
            // Adds two slots per completed row of seven. Example: index 9 gives 10 + 9 + 2 = 21,
            // the third cell of the second grid row; rewardIndexFromSlot reverses this.
            inventory.setItem(10 + index + (index / 7) * 2, item(Material.PAPER, "&#03fc88Reward #" + (index + 1), rewardLore(reward)));
        }

        inventory.setItem(45, item(Material.COMMAND_BLOCK, "&#03fc88Add Console Command", List.of("&#ffffffClick to type command.", "&#ffffffUse %player% for winner.")));
        inventory.setItem(46, item(Material.PLAYER_HEAD, "&#03fc88Add Player Command", List.of("&#ffffffClick to type command.", "&#ffffffUse %player% for winner.")));
        inventory.setItem(47, item(Material.CHEST, "&#03fc88Add Held Item", List.of("&#ffffffHold item on cursor.", "&#ffffffClick this button.")));
        inventory.setItem(49, button("back"));
        player.openInventory(inventory);
    }

    /**
     * The reward index is stored in the holder so clickConfirm knows which entry to delete without
     * extra state.
     */
    private void openDeleteConfirm(Player player, GameType type, int rewardIndex) {
        EditorHolder holder = new EditorHolder(Page.CONFIRM_REWARD_DELETE, type, rewardIndex);
        Inventory inventory = Bukkit.createInventory(holder, 27, TextUtil.color("&8" + TextUtil.smallCaps("confirm delete")));
        holder.inventory = inventory;
        fill(inventory);
        inventory.setItem(11, item(Material.LAVA_BUCKET, "&#ff5d73Confirm Delete", List.of("&#ffffffDelete reward #" + (rewardIndex + 1) + ".")));
        inventory.setItem(15, item(Material.BARRIER, "&#3ecf8eCancel", List.of("&#ffffffReturn to rewards.")));
        player.openInventory(inventory);
    }

    /**
     * Runs at highest priority so the cancellation below takes effect after lower-priority
     * listeners have run.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent event) {
        // Only inventories whose holder is an EditorHolder belong to the editor; all other
        // inventories are left untouched.
        if (!(event.getWhoClicked() instanceof Player player) || !(event.getInventory().getHolder() instanceof EditorHolder holder)) {
            return;
        }
        // Raw slots at or above the top inventory size are in the player's own inventory; those
        // clicks are neither cancelled nor handled.
        if (event.getRawSlot() >= event.getView().getTopInventory().getSize()) {
            return;
        }
        // Cancelled before the permission check so no one can take editor items out, even a player
        // who lacks access.
        event.setCancelled(true);
        if (!player.hasPermission("fochatgames.admin")) {
            plugin.messages().send(player, "general.no-permission");
            player.closeInventory();
            return;
        }

        // For the top inventory the slot equals the raw slot, so the page-specific slot numbers
        // apply directly.
        int slot = event.getSlot();
        switch (holder.page) {
            case MAIN -> clickMain(player, slot);
            case GENERAL -> clickGeneral(player, slot);
            case GAMES -> clickGames(player, slot);
            case GAME_DETAIL -> clickGame(player, holder.game, slot);
            case WORLDS -> clickWorlds(player, slot);
            case REWARDS -> clickRewards(player, holder.game, slot, event.getCursor(), event.getClick());
            case CONFIRM_REWARD_DELETE -> clickConfirm(player, holder.game, holder.index, slot);
            default -> {
            }
        }
    }

    /**
     * Consumes the suppression flag first, so a close caused by moving to a prompt is skipped once
     * and later closes are checked normally.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (suppressNextClose.remove(event.getPlayer().getUniqueId())) {
            return;
        }
        if (!(event.getInventory().getHolder() instanceof EditorHolder holder)) {
            return;
        }
        if (holder.page == Page.CONFIRM_REWARD_DELETE) {
            return;
        }
    }

    /**
     * Runs at lowest priority so the prompt answer is taken and the chat cancelled before other
     * chat listeners act on it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPrompt(AsyncPlayerChatEvent event) {
        // Removing instead of reading makes each prompt one-shot: the next chat message after the
        // answer goes through normally.
        EditorPrompt prompt = prompts.remove(event.getPlayer().getUniqueId());
        if (prompt == null) {
            return;
        }
        event.setCancelled(true);
        Player player = event.getPlayer();
        String message = event.getMessage().trim();
        plugin.log().debug("Editor prompt received from " + player.getName() + ": " + prompt.type() + " " + prompt.path());
        // Chat events can arrive off the main thread, so saving and reopening inventories is moved
        // to the server thread through the scheduler.
        Bukkit.getScheduler().runTask(plugin, () -> handlePrompt(player, prompt, message));
    }

    private void clickMain(Player player, int slot) {
        if (slot == slot("main.slots.general", 11)) {
            openGeneral(player);
        } else if (slot == slot("main.slots.games", 13)) {
            openGames(player);
        } else if (slot == slot("main.slots.worlds", 15)) {
            openWorlds(player);
        } else if (slot == slot("main.slots.close", 22)) {
            player.closeInventory();
        }
    }

    /**
     * Toggle slots save the inverse of the current setting and reopen the page so the new state is
     * shown; number and text slots open a prompt that returns to GENERAL.
     */
    private void clickGeneral(Player player, int slot) {
        switch (slot) {
            case 10 -> saveConfig(player, "general.enabled", !plugin.configs().settings().enabled, () -> openGeneral(player));
            case 11 -> saveConfig(player, "general.auto-start", !plugin.configs().settings().autoStart, () -> openGeneral(player));
            // Start time is stored as a string so either a single number or a range like 180-300
            // can be saved as typed.
            case 12 -> prompt(player, new EditorPrompt(PromptType.CONFIG_STRING, "general.start-time-seconds", null, "Start Time", plugin.configs().settings().startTimeSeconds, "seconds or range, example 180-300", Page.GENERAL));
            case 13 -> prompt(player, new EditorPrompt(PromptType.CONFIG_INT, "general.game-duration-seconds", null, "Game Duration", String.valueOf(plugin.configs().settings().gameDurationSeconds), "seconds, example 45", Page.GENERAL));
            case 14 -> prompt(player, new EditorPrompt(PromptType.CONFIG_INT, "general.minimum-players", null, "Minimum Players", String.valueOf(plugin.configs().settings().minimumPlayers), "player amount, example 3", Page.GENERAL));
            case 15 -> saveConfig(player, "general.case-sensitive", !plugin.configs().settings().caseSensitive, () -> openGeneral(player));
            case 16 -> saveConfig(player, "general.notify-wrong-capitalization", !plugin.configs().settings().notifyWrongCapitalization, () -> openGeneral(player));
            case 19 -> saveConfig(player, "general.cancel-winning-chat", !plugin.configs().settings().cancelWinningChat, () -> openGeneral(player));
            case 20 -> cyclePriority(player);
            case 21 -> cycleRewardMode(player);
            case 22 -> toggleTitleScreens(player);
            case 31 -> openMain(player);
            default -> {
            }
        }
    }

    private void clickGames(Player player, int slot) {
        int[] slots = {10, 11, 12, 13, 14, 15, 16};
        for (int index = 0; index < slots.length; index++) {
            if (slot == slots[index]) {
                openGame(player, GameType.values()[index]);
                return;
            }
        }
        if (slot == 49) {
            openMain(player);
        }
    }

    /**
     * The current definition is read once so toggles save the opposite of what the page displayed.
     */
    private void clickGame(Player player, GameType type, int slot) {
        GameDefinition game = plugin.configs().game(type);
        switch (slot) {
            case 10 -> saveGame(player, type, "enabled", !game.enabled(), () -> openGame(player, type));
            case 11 -> prompt(player, new EditorPrompt(PromptType.GAME_INT, "chance", type, "Chance", String.valueOf(game.chance()), "chance weight, example 100", Page.GAME_DETAIL));
            case 12 -> prompt(player, new EditorPrompt(PromptType.GAME_STRING, "display-name", type, "Display Name", game.displayName(), "display name, example Quick Math", Page.GAME_DETAIL));
            case 13 -> prompt(player, new EditorPrompt(PromptType.GAME_LIST, "word-lists", type, "Word Lists", String.join(",", game.wordLists()), "comma list, example example,minecraft-items", Page.GAME_DETAIL));
            case 14 -> {
                if (type == GameType.COMPLETION) {
                    prompt(player, new EditorPrompt(PromptType.GAME_INT, "missing-percent", type, "Missing Percent", String.valueOf(game.missingPercent()), "percent 1-95", Page.GAME_DETAIL));
                } else if (type == GameType.GUESS_THE_NUMBER || type == GameType.MATH) {
                    prompt(player, new EditorPrompt(PromptType.GAME_RANGE, "range", type, "Range", game.minimum() + "-" + game.maximum(), "min-max, example 1-1000", Page.GAME_DETAIL));
                }
            }
            case 15 -> {
                if (type == GameType.TYPE || type == GameType.UNREVERSE) {
                    saveGame(player, type, "randomized-text", !game.randomizedText(), () -> openGame(player, type));
                } else if (type == GameType.UNSCRAMBLE) {
                    saveGame(player, type, "smart-scramble", !game.smartScramble(), () -> openGame(player, type));
                }
            }
            case 22 -> openRewards(player, type);
            case 40 -> openGames(player);
            default -> {
            }
        }
    }

    /**
     * The world name is taken from the clicked item's display name after removing colour codes, so
     * it relies on openWorlds naming items after worlds.
     */
    private void clickWorlds(Player player, int slot) {
        if (slot == 49) {
            openMain(player);
            return;
        }
        ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
        // Filler panes and empty slots are ignored; isSimilar compares against a freshly built
        // filler button.
        if (item == null || !item.hasItemMeta() || item.isSimilar(button("filler"))) {
            return;
        }
        String worldName = TextUtil.strip(item.getItemMeta().getDisplayName());
        // Works on a copy so the live settings list is not changed until the save and reload
        // succeed.
        List<String> worlds = new ArrayList<>(plugin.configs().settings().worldBlacklist);
        String key = worldName.toLowerCase(Locale.ROOT);
        // Removing the key when present and adding it otherwise makes each click flip the world's
        // state.
        if (worlds.remove(key)) {
            plugin.messages().send(player, "editor.world-removed", Map.of("world", worldName));
        } else {
            worlds.add(key);
            plugin.messages().send(player, "editor.world-added", Map.of("world", worldName));
        }
        saveConfig(player, "world-blacklist", worlds, () -> openWorlds(player));
    }

    /**
     * Fixed slots 45 to 47 and 49 are action buttons; any other slot is treated as a reward cell
     * and converted to a list index.
     */
    private void clickRewards(Player player, GameType type, int slot, ItemStack cursor, ClickType clickType) {
        if (slot == 49) {
            openGame(player, type);
            return;
        }
        if (slot == 45) {
            prompt(player, new EditorPrompt(PromptType.REWARD_CONSOLE, "rewards", type, "Console Command Reward", "", "console command without slash, %player% supported", Page.REWARDS));
            return;
        }
        if (slot == 46) {
            prompt(player, new EditorPrompt(PromptType.REWARD_PLAYER, "rewards", type, "Player Command Reward", "", "player command without slash, %player% supported", Page.REWARDS));
            return;
        }
        if (slot == 47) {
            addHeldReward(player, type, cursor);
            return;
        }
        int index = rewardIndexFromSlot(slot);
        List<Map<String, Object>> rewards = plugin.configs().serializableRewards(type);
        // Filler cells inside the grid map to an index past the last reward and are ignored here.
        if (index < 0 || index >= rewards.size()) {
            return;
        }
        // Right click asks for delete confirmation; every other click type edits that reward's
        // chance.
        if (clickType.isRightClick()) {
            openDeleteConfirm(player, type, index);
            return;
        }
        // Rewards without a stored chance are shown with 100 as the prompt's current value.
        Object chance = rewards.get(index).getOrDefault("chance", 100);
        prompt(player, new EditorPrompt(PromptType.REWARD_CHANCE, "rewards", type, "Reward Chance", String.valueOf(chance), "chance percent/weight, example 100", Page.REWARDS, index));
    }

    /**
     * The list is read again and the index rechecked because rewards may have changed while the
     * confirmation page was open.
     */
    private void clickConfirm(Player player, GameType type, int index, int slot) {
        if (slot == 11) {
            List<Map<String, Object>> rewards = plugin.configs().serializableRewards(type);
            if (index >= 0 && index < rewards.size()) {
                rewards.remove(index);
                saveGame(player, type, "rewards", rewards, () -> {
                    openRewards(player, type);
                    plugin.messages().send(player, "editor.reward-deleted", Map.of("game", type.key()));
                });
            }
        } else if (slot == 15) {
            openRewards(player, type);
        }
    }

    /**
     * Inverse of the grid formula in openRewards: tries each of the 28 positions and returns -1
     * for slots outside the grid. Example: slot 28 matches index 14, the first cell of the third
     * row.
     */
    private int rewardIndexFromSlot(int slot) {
        for (int index = 0; index < 28; index++) {
            if (slot == 10 + index + (index / 7) * 2) {
                return index;
            }
        }
        return -1;
    }

    /**
     * The fallback warning is checked before every prompt, so a player sees it the first time a
     * prompt opens while native dialogs are unusable.
     */
    private void prompt(Player player, EditorPrompt prompt) {
        warnFallbackIfNeeded(player);
        inputGuiService.open(player, prompt);
    }

    /**
     * Entry point for dialog-based input; trims the answer the same way onPrompt does, so both
     * paths behave alike.
     */
    public void handleDialogSubmit(Player player, EditorPrompt prompt, String message) {
        handlePrompt(player, prompt, message.trim());
    }

    /**
     * Dialog cancel skips the "cancel" text check and goes straight back to the page that opened
     * the prompt.
     */
    public void handleDialogCancel(Player player, EditorPrompt prompt) {
        plugin.messages().send(player, "editor.cancelled");
        reopen(player, prompt.returnPage(), prompt.game());
    }

    /**
     * Typing cancel in any case aborts without saving, so the literal word cannot be saved as a
     * value. Otherwise the prompt type chooses how the text is parsed and where it is written.
     */
    private void handlePrompt(Player player, EditorPrompt prompt, String message) {
        if (message.equalsIgnoreCase("cancel")) {
            plugin.messages().send(player, "editor.cancelled");
            reopen(player, prompt.returnPage(), prompt.game());
            return;
        }

        switch (prompt.type()) {
            case CONFIG_STRING -> saveConfig(player, prompt.path(), message, () -> reopen(player, prompt.returnPage(), prompt.game()));
            case CONFIG_INT -> {
                // Parsed as a long and then clamped by toSafeInt, so very large numbers are saved
                // as the int limit instead of being rejected.
                Long value = NumberUtil.parseLarge(message);
                if (value == null) {
                    invalid(player, "number expected", prompt);
                    return;
                }
                saveConfig(player, prompt.path(), toSafeInt(value), () -> reopen(player, prompt.returnPage(), prompt.game()));
            }
            case GAME_STRING -> saveGame(player, prompt.game(), prompt.path(), message, () -> reopen(player, prompt.returnPage(), prompt.game()));
            case GAME_INT -> {
                Long value = NumberUtil.parseLarge(message);
                if (value == null) {
                    invalid(player, "number expected", prompt);
                    return;
                }
                saveGame(player, prompt.game(), prompt.path(), toSafeInt(value), () -> reopen(player, prompt.returnPage(), prompt.game()));
            }
            // The comma list is split and trimmed before saving, so "a, b" is stored as two
            // entries.
            case GAME_LIST -> saveGame(player, prompt.game(), prompt.path(), parseList(message), () -> reopen(player, prompt.returnPage(), prompt.game()));
            case GAME_RANGE -> saveRange(player, prompt.game(), message);
            case REWARD_CONSOLE -> addCommandReward(player, prompt.game(), "console_command", message);
            case REWARD_PLAYER -> addCommandReward(player, prompt.game(), "player_command", message);
            case REWARD_CHANCE -> saveRewardChance(player, prompt.game(), prompt.index(), message);
            default -> {
            }
        }
    }

    /**
     * Sends the reason and returns to the prompt's page so the player can try again.
     */
    private void invalid(Player player, String reason, EditorPrompt prompt) {
        plugin.messages().send(player, "editor.invalid", Map.of("reason", reason));
        reopen(player, prompt.returnPage(), prompt.game());
    }

    /**
     * Splits on the first hyphen only, so "1-1000" gives 1 and 1000, and any further hyphens stay
     * in the maximum part.
     */
    private void saveRange(Player player, GameType game, String message) {
        String[] split = message.split("-", 2);
        if (split.length != 2) {
            plugin.messages().send(player, "editor.invalid", Map.of("reason", "use min-max"));
            openGame(player, game);
            return;
        }
        Long min = NumberUtil.parseLarge(split[0]);
        Long max = NumberUtil.parseLarge(split[1]);
        if (min == null || max == null) {
            plugin.messages().send(player, "editor.invalid", Map.of("reason", "number expected"));
            openGame(player, game);
            return;
        }
        // Minimum and maximum are written by two separate calls; an IOException on the second
        // leaves the new minimum already saved.
        try {
            plugin.configs().saveGameValue(game, "minimum", toSafeInt(min));
            plugin.configs().saveGameValue(game, "maximum", toSafeInt(max));
            plugin.log().info("Editor saved range by " + player.getName() + ": " + game.key() + "=" + min + "-" + max);
            plugin.messages().send(player, "general.saved", Map.of("setting", game.key() + ".range"));
        } catch (IOException exception) {
            plugin.log().error("Failed to save range", exception);
            plugin.messages().send(player, "general.save-failed", Map.of("setting", game.key() + ".range"));
        }
        // The detail page is reopened on success, failure and invalid input alike.
        openGame(player, game);
    }

    /**
     * New command rewards start with chance 100 and are appended, so they show as the last
     * numbered reward. The command text is stored exactly as typed.
     */
    private void addCommandReward(Player player, GameType game, String type, String command) {
        List<Map<String, Object>> rewards = plugin.configs().serializableRewards(game);
        Map<String, Object> reward = new HashMap<>();
        reward.put("type", type);
        reward.put("chance", 100);
        reward.put("command", command);
        rewards.add(reward);
        saveGame(player, game, "rewards", rewards, () -> {
            openRewards(player, game);
            plugin.messages().send(player, "editor.reward-added", Map.of("game", game.key()));
        });
    }

    /**
     * The player must hold the item on the cursor while clicking the button; an empty or air
     * cursor is reported as invalid.
     */
    private void addHeldReward(Player player, GameType game, ItemStack cursor) {
        if (cursor == null || cursor.getType().isAir()) {
            plugin.messages().send(player, "editor.invalid", Map.of("reason", "hold item on cursor"));
            openRewards(player, game);
            return;
        }
        List<Map<String, Object>> rewards = plugin.configs().serializableRewards(game);
        Map<String, Object> reward = new HashMap<>();
        reward.put("type", "item");
        reward.put("chance", 100);
        reward.put("material", cursor.getType().name());
        reward.put("amount", cursor.getAmount());
        // A clone is stored so later changes to the cursor stack do not affect the saved reward;
        // the cursor stack itself is left in place.
        reward.put("item", cursor.clone());
        rewards.add(reward);
        saveGame(player, game, "rewards", rewards, () -> {
            openRewards(player, game);
            plugin.messages().send(player, "editor.reward-added", Map.of("game", game.key()));
        });
    }

    /**
     * The chance is validated before the list is loaded, and the index is rechecked because the
     * list may have changed since the prompt opened.
     */
    private void saveRewardChance(Player player, GameType game, int index, String message) {
        Double chance = parseChance(message);
        if (chance == null) {
            plugin.messages().send(player, "editor.invalid", Map.of("reason", "chance number expected"));
            openRewards(player, game);
            return;
        }
        List<Map<String, Object>> rewards = plugin.configs().serializableRewards(game);
        if (index < 0 || index >= rewards.size()) {
            plugin.messages().send(player, "editor.invalid", Map.of("reason", "reward not found"));
            openRewards(player, game);
            return;
        }
        rewards.get(index).put("chance", compactChance(chance));
        saveGame(player, game, "rewards", rewards, () -> openRewards(player, game));
    }

    /**
     * Accepts any finite non-negative decimal; blank input, NaN, infinity, negatives and
     * unparsable text all return null.
     */
    private Double parseChance(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }
        try {
            double value = Double.parseDouble(input.trim());
            if (!Double.isFinite(value) || value < 0) {
                return null;
            }
            return value;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Snaps values within one millionth of a whole number to that number. Example: 49.9999999
     * becomes 50.0, while 12.5 stays 12.5; both branches return a Double.
     */
    private Object compactChance(double chance) {
        long rounded = Math.round(chance);
        return Math.abs(chance - rounded) < 0.000001 ? (double) rounded : chance;
    }

    /**
     * Steps through the listener priorities in order and wraps around. Example: HIGHEST goes to
     * MONITOR and MONITOR to LOWEST; a name missing from the list gives index -1 and so also goes
     * to LOWEST.
     */
    private void cyclePriority(Player player) {
        List<String> options = List.of("LOWEST", "LOW", "NORMAL", "HIGH", "HIGHEST", "MONITOR");
        String current = plugin.configs().settings().chatListenerPriority.name();
        String next = options.get((options.indexOf(current) + 1) % options.size());
        saveConfig(player, "general.chat-listener-priority", next, () -> openGeneral(player));
    }

    /**
     * Any mode other than independent, whatever its spelling, is switched to independent.
     */
    private void cycleRewardMode(Player player) {
        String current = plugin.configs().settings().rewardChanceMode;
        String next = current.equalsIgnoreCase("independent") ? "weighted_one" : "independent";
        saveConfig(player, "rewards.chance-mode", next, () -> openGeneral(player));
    }

    /**
     * Writes the same value to both titles and subtitles. Example: titles on and subtitles off
     * counts as enabled, so one click turns both off.
     */
    private void toggleTitleScreens(Player player) {
        boolean enabled = plugin.configs().settings().titleBroadcasts || plugin.configs().settings().subtitleBroadcasts;
        boolean next = !enabled;
        try {
            plugin.configs().saveConfigValue("broadcasts.titles", next);
            plugin.configs().saveConfigValue("broadcasts.subtitles", next);
            plugin.games().reload();
            plugin.log().info("Editor saved config by " + player.getName() + ": broadcasts.title-screens=" + next);
            plugin.messages().send(player, "general.saved", Map.of("setting", "broadcasts.title-screens"));
            openGeneral(player);
        } catch (IOException exception) {
            plugin.log().error("Failed to save title screen broadcast toggle", exception);
            plugin.messages().send(player, "general.save-failed", Map.of("setting", "broadcasts.title-screens"));
        }
    }

    /**
     * Splits on commas, trims each part and drops empty ones. Example: "a, ,b," becomes [a, b].
     */
    private List<String> parseList(String input) {
        List<String> list = new ArrayList<>();
        for (String part : input.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                list.add(trimmed);
            }
        }
        return list;
    }

    /**
     * Writes one config path, reloads the game manager so the new setting applies, logs and
     * confirms, then runs the follow-up. On IOException the follow-up is skipped and the current
     * inventory stays open.
     */
    private void saveConfig(Player player, String path, Object value, Runnable after) {
        try {
            plugin.configs().saveConfigValue(path, value);
            plugin.games().reload();
            plugin.log().info("Editor saved config by " + player.getName() + ": " + path + "=" + safeValue(value));
            plugin.messages().send(player, "general.saved", Map.of("setting", path));
            after.run();
        } catch (IOException exception) {
            plugin.log().error("Failed to save config path " + path, exception);
            plugin.messages().send(player, "general.save-failed", Map.of("setting", path));
        }
    }

    /**
     * Like saveConfig but writes under the given game type and does not call the game reload.
     */
    private void saveGame(Player player, GameType type, String path, Object value, Runnable after) {
        try {
            plugin.configs().saveGameValue(type, path, value);
            plugin.log().info("Editor saved game config by " + player.getName() + ": " + type.key() + "." + path + "=" + safeValue(value));
            plugin.messages().send(player, "general.saved", Map.of("setting", type.key() + "." + path));
            after.run();
        } catch (IOException exception) {
            plugin.log().error("Failed to save game path " + type.key() + "." + path, exception);
            plugin.messages().send(player, "general.save-failed", Map.of("setting", type.key() + "." + path));
        }
    }

    /**
     * Confirmation and main pages both fall through to the main menu.
     */
    private void reopen(Player player, Page page, GameType game) {
        switch (page) {
            case GENERAL -> openGeneral(player);
            case GAMES -> openGames(player);
            case GAME_DETAIL -> openGame(player, game);
            case WORLDS -> openWorlds(player);
            case REWARDS -> openRewards(player, game);
            default -> openMain(player);
        }
    }

    /**
     * Every slot gets the filler first so that later setItem calls only overwrite the slots that
     * have buttons.
     */
    private void fill(Inventory inventory) {
        ItemStack filler = button("filler");
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler);
        }
    }

    /**
     * A configured slot outside the inventory falls back to the default, and the default is also
     * bounds-checked before use. Example: slot 40 in a 27-slot inventory uses the fallback.
     */
    private void setConfigured(Inventory inventory, String path, int fallback, ItemStack itemStack) {
        int rawSlot = plugin.configs().editorGui().getInt(path, fallback);
        int safeSlot = rawSlot >= 0 && rawSlot < inventory.getSize() ? rawSlot : fallback;
        if (safeSlot >= 0 && safeSlot < inventory.getSize()) {
            inventory.setItem(safeSlot, itemStack);
        }
    }

    private ItemStack toggle(String name, boolean enabled) {
        return item(enabled ? Material.LIME_DYE : Material.RED_DYE, (enabled ? "&#3ecf8e" : "&#ff5d73") + name, List.of(
                "&#ffffffCurrent: " + state(enabled),
                "&#ffffffClick to toggle."
        ));
    }

    private String state(boolean enabled) {
        return enabled ? "&#3ecf8eenabled" : "&#ff5d73disabled";
    }

    /**
     * Builds a configurable button from buttons.<key>; back defaults to an arrow and all others to
     * a gray pane, and an unknown material name is logged and replaced with stone.
     */
    private ItemStack button(String key) {
        YamlConfiguration gui = plugin.configs().editorGui();
        String path = "buttons." + key;
        Material material = Material.matchMaterial(gui.getString(path + ".material", key.equals("back") ? "ARROW" : "GRAY_STAINED_GLASS_PANE"));
        if (material == null) {
            plugin.log().warning("Invalid editor GUI material at " + path + ".material");
        }
        return item(material == null ? Material.STONE : material, gui.getString(path + ".name", " "), gui.getStringList(path + ".lore"));
    }

    /**
     * Colours the name and lore and hides every item flag; the meta check skips materials that
     * have no item meta.
     */
    private ItemStack item(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material == null ? Material.STONE : material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(TextUtil.color(name));
            meta.setLore(lore.stream().map(TextUtil::color).toList());
            // Adding every ItemFlag hides attributes, enchantments and similar tooltip lines on
            // editor items.
            meta.addItemFlags(ItemFlag.values());
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The type is lowercased and hyphens become underscores, so "Console-Command" is shown and
     * matched as console_command; unknown types get only the type and chance lines.
     */
    private List<String> rewardLore(Map<String, Object> reward) {
        String type = String.valueOf(reward.getOrDefault("type", "console_command")).toLowerCase(Locale.ROOT).replace('-', '_');
        List<String> lore = new ArrayList<>();
        lore.add("&#ffffffType: &#03fc88" + type);
        if (type.equals("console_command") || type.equals("player_command")) {
            lore.add("&#ffffffCommand: &#03fc88" + rewardCommand(reward));
        } else if (type.equals("item")) {
            lore.add("&#ffffffItem: &#03fc88" + rewardItemName(reward) + " x" + rewardAmount(reward));
        }
        lore.add("&#ffffffChance: &#03fc88" + reward.getOrDefault("chance", 100));
        lore.add("&#ffffffLeft click: &#03fc88edit chance");
        lore.add("&#ffffffRight click: &#ff5d73delete");
        return lore;
    }

    private String rewardCommand(Map<String, Object> reward) {
        Object command = reward.get("command");
        if (command == null || String.valueOf(command).isBlank()) {
            return "none";
        }
        return String.valueOf(command);
    }

    /**
     * Prefers the stored item's custom name, then its material name, then the material key, and
     * falls back to emerald when that key is missing or not a valid material.
     */
    private String rewardItemName(Map<String, Object> reward) {
        ItemStack itemStack = rewardItemStack(reward);
        if (itemStack != null) {
            ItemMeta meta = itemStack.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                return meta.getDisplayName();
            }
            return formatMaterialName(itemStack.getType());
        }
        Material material = Material.matchMaterial(String.valueOf(reward.getOrDefault("material", "EMERALD")));
        return formatMaterialName(material == null ? Material.EMERALD : material);
    }

    /**
     * Amounts below 1 show as 1. Example: amount 0 gives 1, the string "3" gives 3, text that is
     * not a number gives 1, and no amount uses the stored item's stack size.
     */
    private int rewardAmount(Map<String, Object> reward) {
        Object amount = reward.get("amount");
        if (amount instanceof Number number) {
            return Math.max(1, number.intValue());
        }
        if (amount != null) {
            try {
                return Math.max(1, Integer.parseInt(String.valueOf(amount)));
            } catch (NumberFormatException ignored) {
                return 1;
            }
        }
        ItemStack itemStack = rewardItemStack(reward);
        return itemStack == null ? 1 : Math.max(1, itemStack.getAmount());
    }

    private ItemStack rewardItemStack(Map<String, Object> reward) {
        Object item = reward.get("item");
        return item instanceof ItemStack itemStack ? itemStack : null;
    }

    /**
     * Turns an enum name into title case words. Example: DIAMOND_SWORD becomes "Diamond Sword".
     */
    private String formatMaterialName(Material material) {
        String[] words = material.name().toLowerCase(Locale.ROOT).split("_");
        List<String> formatted = new ArrayList<>();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            formatted.add(word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1));
        }
        return String.join(" ", formatted);
    }

    private String title(String section, String fallback) {
        return TextUtil.color(plugin.configs().editorGui().getString(section + ".title", fallback));
    }

    /**
     * Keeps the row count between the fallback and 6. Example: with fallback 3, a configured 2
     * gives 3 and a configured 9 gives 6.
     */
    private int rows(String section, int fallback) {
        return Math.max(fallback, Math.min(6, plugin.configs().editorGui().getInt(section + ".rows", fallback)));
    }

    /**
     * Returns the configured slot without bounds checks; clickMain compares click slots against
     * this.
     */
    private int slot(String path, int fallback) {
        return plugin.configs().editorGui().getInt(path, fallback);
    }

    /**
     * Clamps a long into int range. Example: 5000000000 becomes 2147483647.
     */
    private int toSafeInt(long value) {
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) value;
    }

    /**
     * Keeps log lines short by cutting values after 120 characters and logging item stacks only by
     * the word ItemStack.
     */
    private String safeValue(Object value) {
        if (value instanceof ItemStack) {
            return "ItemStack";
        }
        String text = String.valueOf(value);
        return text.length() > 120 ? text.substring(0, 120) + "..." : text;
    }

    /**
     * Identifies which editor screen an inventory shows; onClick routes on it and reopen uses it
     * as the prompt return target.
     */
    public enum Page {
        MAIN,
        GENERAL,
        GAMES,
        GAME_DETAIL,
        WORLDS,
        REWARDS,
        CONFIRM_REWARD_DELETE
    }

    /**
     * Chooses how handlePrompt parses the typed answer and where it is saved.
     */
    public enum PromptType {
        CONFIG_STRING,
        CONFIG_INT,
        GAME_STRING,
        GAME_INT,
        GAME_LIST,
        GAME_RANGE,
        REWARD_CONSOLE,
        REWARD_PLAYER,
        REWARD_CHANCE
    }

    /**
     * Index is the reward position for REWARD_CHANCE; the shorter constructor sets it to -1 for
     * every other prompt.
     */
    public record EditorPrompt(PromptType type, String path, GameType game, String title, String currentValue, String format, Page returnPage, int index) {
        public EditorPrompt(PromptType type, String path, GameType game, String title, String currentValue, String format, Page returnPage) {
            this(type, path, game, title, currentValue, format, returnPage, -1);
        }

        /**
         * True for prompt types whose answers handlePrompt parses as numbers.
         */
        public boolean numberInput() {
            return type == PromptType.CONFIG_INT || type == PromptType.GAME_INT || type == PromptType.REWARD_CHANCE;
        }
    }

    /**
     * Marks an inventory as an editor page and carries the page, game type and reward index that
     * the click handlers need.
     */
    private static final class EditorHolder implements InventoryHolder {
        private final Page page;
        private final GameType game;
        private final int index;
        private Inventory inventory;

        private EditorHolder(Page page, GameType game, int index) {
            this.page = page;
            this.game = game;
            this.index = index;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
