package me.norrerio.foChatGames;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import host.Host;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the plug-in from target/classes on the stand-in host in a temporary server folder, as the
 * host program loads a jar, and drives it with console lines.
 */
abstract class HostTestBase {
    @TempDir
    Path folder;
    Host host;
    Server server;
    FoChatGames plugin;

    /** Starts with the bundled config.yml, the update source pointed at a closed loopback port. */
    void start() {
        start(true, config -> {
        });
    }

    /** Starts after writing the bundled config.yml with the given edits into the data folder. */
    void start(boolean placeholderApi, Consumer<YamlConfiguration> edits) {
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File("src/main/resources/config.yml"));
            config.set("update-checker.url", "http://127.0.0.1:9/closed");
            edits.accept(config);
            config.save(folder.resolve("plugins/FoChatGames/config.yml").toFile());
            host = new Host(folder.toFile(), placeholderApi);
            server = host.server();
            plugin = (FoChatGames) server.getPluginManager().loadPlugin(new File("target/classes"));
            host.enable();
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @AfterEach
    void stopHost() throws InterruptedException {
        if (host != null) {
            host.handle("stop");
        }
    }

    /** Runs console lines, ticking once after each so tasks they schedule run. */
    void lines(String... lines) throws InterruptedException {
        for (String line : lines) {
            host.handle(line);
            tick(1);
        }
    }

    void tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            server.tick();
        }
    }

    /** Ticks until the condition holds, for work that waits on another thread; fails after 10 s. */
    void tickUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            tick(1);
            Thread.sleep(5);
        }
    }

    Player join(String name, boolean op) throws InterruptedException {
        lines("join " + name + (op ? " op" : ""));
        return server.player(name);
    }

    List<String> console() {
        return server.getConsoleSender().messages();
    }

    /** The last line a player received. */
    static String last(Player player) {
        return player.received().getLast();
    }

    File dataFile(String path) {
        return folder.resolve("plugins/FoChatGames").resolve(path).toFile();
    }
}
