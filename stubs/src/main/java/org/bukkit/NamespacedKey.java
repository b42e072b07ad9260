// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit;

/**
 * A namespace and a key, lower-case letters, digits and ._- (and / in the key).
 */
public record NamespacedKey(String namespace, String key) {
    public static final String MINECRAFT = "minecraft";

    public NamespacedKey {
        if (!namespace.matches("[a-z0-9._-]+") || !key.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** Null when the text is not a valid key; no namespace means minecraft. */
    public static NamespacedKey fromString(String text) {
        String[] parts = text.split(":", -1);
        if (parts.length > 2) {
            return null;
        }
        try {
            return parts.length == 1 ? minecraft(parts[0]) : new NamespacedKey(parts[0].isEmpty() ? MINECRAFT : parts[0], parts[1]);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    public String asString() {
        return namespace + ":" + key;
    }

    @Override
    public String toString() {
        return asString();
    }
}
