// Stand-in for the Bukkit API: only what FoChatGames and the stand-in host call.
package org.bukkit;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

public final class Registry<T> implements Iterable<T> {
    /** The sounds this host can play. */
    public static final Registry<Sound> SOUNDS = new Registry<>(Sound::key, Stream.of(
            "block.note_block.pling", "block.note_block.bass", "entity.player.levelup",
            "entity.experience_orb.pickup", "ui.button.click", "entity.villager.no")
            .map(key -> new Sound(NamespacedKey.minecraft(key))));

    private final Map<NamespacedKey, T> entries = new LinkedHashMap<>();
    private final Function<T, NamespacedKey> keys;

    private Registry(Function<T, NamespacedKey> keys, Stream<T> values) {
        this.keys = keys;
        values.forEach(value -> entries.put(keys.apply(value), value));
    }

    /**
     * Only six sounds exist here, so other keys give null; a real server registers every vanilla
     * sound.
     */
    public T get(NamespacedKey key) {
        return entries.get(key);
    }

    public NamespacedKey getKey(T value) {
        return keys.apply(value);
    }

    @Override
    public Iterator<T> iterator() {
        return entries.values().iterator();
    }
}
