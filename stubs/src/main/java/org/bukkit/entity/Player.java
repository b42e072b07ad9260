// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit.entity;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player on the stand-in server. All it is shown goes to received() and is printed as a line
 * marked "[to name]".
 */
public final class Player implements CommandSender, HumanEntity, OfflinePlayer, Audience {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions = new HashSet<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final PlayerInventory inventory;
    private volatile boolean online;
    private boolean op;
    private World world;
    private InventoryView view;
    private ItemStack cursor;
    private Dialog dialog;

    public Player(Server server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.inventory = new PlayerInventory(name);
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.getPluginManager().permits(permission, op, permissions);
    }

    public World getWorld() {
        return world;
    }

    public Location getLocation() {
        // Always the same fixed point in the player's current world; Bukkit gives the player's
        // real position, which this stub does not track.
        return new Location(world, 0.5, 64, 0.5);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public void sendMessage(String message) {
        // Colour codes are stripped before the message is recorded, unlike Bukkit, where the
        // client shows them.
        receive(ChatColor.stripColor(message));
    }

    public Spigot spigot() {
        return new Spigot();
    }

    /** Chat components: printed as plain text with their hover text and click address. */
    public final class Spigot {
        public void sendMessage(BaseComponent... components) {
            receive(describe(components));
        }

        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            receive(type == ChatMessageType.ACTION_BAR ? "action bar: " + describe(components) : describe(components));
        }
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The fade-in, stay and fade-out times are ignored, unlike Bukkit, which passes them to
        // the client.
        receive("title: " + ChatColor.stripColor(title) + " / " + ChatColor.stripColor(subtitle));
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // The location is ignored, so this player gets the sound at any distance, unlike Bukkit,
        // where it plays at that spot.
        receive("sound: " + sound.getKey().asString() + " volume " + volume + " pitch " + pitch);
    }

    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    /** Closes what is open first, firing its close event, as a server does. */
    public InventoryView openInventory(Inventory top) {
        closeInventory();
        // No InventoryOpenEvent is fired, so no listener can cancel the opening, unlike Bukkit.
        view = new InventoryView(this, top);
        StringBuilder shown = new StringBuilder("inventory opened: " + ChatColor.stripColor(top.title()));
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            String itemName = item == null ? "" : ChatColor.stripColor(item.getItemMeta() == null ? "" : item.getItemMeta().getDisplayName());
            if (!itemName.isBlank()) {
                List<String> lore = item.getItemMeta().getLore();
                shown.append("\n  slot ").append(slot).append(": ").append(itemName)
                        .append(lore == null || lore.isEmpty() ? "" : " | " + lore.stream().map(ChatColor::stripColor).collect(Collectors.joining(" | ")));
            }
        }
        receive(shown.toString());
        return view;
    }

    public void closeInventory() {
        InventoryView closing = view;
        if (closing != null) {
            view = null;
            receive("inventory closed: " + ChatColor.stripColor(closing.getTopInventory().title()));
            server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        }
    }

    /** What is open, or the player's own inventory when nothing is. */
    public InventoryView getOpenInventory() {
        return view != null ? view : new InventoryView(this, inventory);
    }

    @Override
    public void showDialog(DialogLike shown) {
        dialog = (Dialog) shown;
        DialogBase base = dialog.base();
        StringBuilder text = new StringBuilder("dialog: " + plain(base.title()));
        base.body().stream().map(DialogBody::contents).forEach(body -> text.append(" | ").append(plain(body)));
        for (DialogInput input : base.inputs()) {
            text.append(" | field ").append(plain(input.label()))
                    .append(input instanceof TextDialogInput textInput ? " [" + textInput.initial() + "]" : "");
        }
        text.append(" | buttons: ").append(dialog.type().buttons().stream().map(button -> plain(button.label())).collect(Collectors.joining(", ")));
        receive(text.toString());
    }

    // Host-side actions, as a player's client would send them.

    /** Host only: joins or rejoins the server. */
    public void connect(boolean operator, World joined) {
        op = operator;
        world = joined;
        online = true;
    }

    /** Host only: leaves the server; open views close. */
    public void disconnect() {
        closeInventory();
        dialog = null;
        online = false;
        server.print("[server] " + name + " left");
    }

    /** Host only: gives this player a permission node. */
    public void addPermission(String node) {
        permissions.add(node);
    }

    /**
     * Host only: chats. The event is fired off the main thread, as a server does; unless it is
     * cancelled, every online player gets the line.
     */
    public void chat(String message) throws InterruptedException {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(this, message);
        Thread thread = new Thread(() -> server.getPluginManager().callEvent(event), "Async Chat Thread - " + name);
        thread.start();
        thread.join();
        if (!event.isCancelled()) {
            server.getOnlinePlayers().forEach(player -> player.receive("<" + name + "> " + event.getMessage()));
        }
    }

    /** Host only: puts an item on the cursor. */
    public void setCursor(ItemStack item) {
        cursor = item;
    }

    /** Host only: clicks a raw slot of the open view with the cursor item. */
    public void click(int rawSlot, ClickType type) {
        if (view == null) {
            server.print("[server] " + name + " has no inventory open");
            return;
        }
        server.getPluginManager().callEvent(new InventoryClickEvent(view, rawSlot, type, cursor));
    }

    /** Host only: presses a button of the shown dialog (0 is the first), with a text for its input. */
    public void pressDialogButton(int index, String value) {
        Dialog pressed = dialog;
        if (pressed == null || index >= pressed.type().buttons().size()) {
            server.print("[server] " + name + " has no such dialog button");
            return;
        }
        if (pressed.base().afterAction() == DialogBase.DialogAfterAction.CLOSE) {
            dialog = null;
        }
        ActionButton button = pressed.type().buttons().get(index);
        button.action().click(key -> value, this);
    }

    /** Host only: everything this player has been shown, oldest first. */
    public List<String> received() {
        return received;
    }

    private void receive(String entry) {
        received.add(entry);
        server.print("[to " + name + "] " + entry);
    }

    private static String plain(Component component) {
        return component instanceof TextComponent text ? text.content() : String.valueOf(component);
    }

    private static String describe(BaseComponent... components) {
        StringBuilder text = new StringBuilder(ChatColor.stripColor(BaseComponent.toPlainText(components)));
        for (BaseComponent component : components) {
            if (component.getHoverEvent() != null && component.getHoverEvent().getContents().getFirst() instanceof Text hover) {
                text.append(" [hover: ").append(ChatColor.stripColor(String.valueOf(hover.getValue())).replace("\n", " / ")).append(']');
            }
            if (component.getClickEvent() != null) {
                text.append(" [click: ").append(component.getClickEvent().getValue()).append(']');
            }
        }
        return text.toString();
    }
}
