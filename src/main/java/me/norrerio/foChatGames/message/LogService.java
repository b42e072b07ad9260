/*
 * Sends plugin messages to the server console and, when enabled, to logs/latest.log. File writes
 * are queued on a single daemon thread, so callers never block on disk. startup must run first: it
 * archives the previous latest.log under a timestamped name before opening a fresh one. The
 * fileLogging flag, executor and writer are shared between callers and the logger thread. Opening
 * and closing change them under the object lock.
 */
package me.norrerio.foChatGames.message;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import me.norrerio.foChatGames.FoChatGames;

public final class LogService {

    private static final DateTimeFormatter LINE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    private final FoChatGames plugin;
    private ExecutorService executor;
    private BufferedWriter writer;
    private boolean fileLogging;

    public LogService(FoChatGames plugin) {
        this.plugin = plugin;
    }

    public void startup(boolean enabled) {
        rotateLatest();
        if (enabled) {
            openWriter();
        }
    }

    /**
     * Does nothing unless the setting actually changed. When disabling, the notice is queued
     * before closing, so it is still written.
     */
    public void reload(boolean enabled) {
        if (enabled == this.fileLogging) {
            return;
        }
        if (enabled) {
            openWriter();
            file("INFO", "File logging enabled on reload.");
        } else {
            file("INFO", "File logging disabled on reload.");
            closeWriter();
        }
    }

    public void shutdown() {
        file("INFO", "File logger shutting down.");
        closeWriter();
    }

    public void info(String message) {
        plugin.getLogger().info("[FoChatGames] " + message);
        file("INFO", message);
    }

    public void warning(String message) {
        plugin.getLogger().warning("[FoChatGames] " + message);
        file("WARN", message);
    }

    public void error(String message, Throwable throwable) {
        plugin.getLogger().log(Level.SEVERE, "[FoChatGames] " + message, throwable);
        file("ERROR", message);
        if (throwable != null) {
            file("ERROR", stackTrace(throwable));
        }
    }

    /**
     * With debug on, the message goes to the console and is filed as INFO through info. With debug
     * off, it is only written to the file as DEBUG.
     */
    public void debug(String message) {
        if (plugin.configs().settings().debug) {
            info("[debug] " + message);
            return;
        }
        file("DEBUG", message);
    }

    /**
     * Appends rather than truncates, so reopening after a reload continues the same latest.log.
     */
    private synchronized void openWriter() {
        if (fileLogging) {
            return;
        }

        try {
            Path folder = logsFolder();
            Files.createDirectories(folder);
            writer = Files.newBufferedWriter(
                    folder.resolve("latest.log"),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND
            );
            executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "FoChatGames File Logger");
                thread.setDaemon(true);
                return thread;
            });
            // The flag is set before the first file call, because file ignores messages while it
            // is false.
            fileLogging = true;
            file("INFO", "File logging started.");
        } catch (IOException ex) {
            fileLogging = false;
            plugin.getLogger().log(Level.WARNING, "[FoChatGames] Failed to open logs/latest.log", ex);
        }
    }

    /**
     * Clears the flag first, so new messages are dropped. Shutting down the executor lets already
     * queued lines finish, for up to three seconds, before the writer is closed. The executor is
     * awaited outside the lock, because writeLine needs that lock to drain the queue.
     */
    private void closeWriter() {
        ExecutorService closingExecutor;
        synchronized (this) {
            fileLogging = false;
            closingExecutor = executor;
            executor = null;
        }

        if (closingExecutor != null) {
            closingExecutor.shutdown();
            try {
                if (!closingExecutor.awaitTermination(3L, TimeUnit.SECONDS)) {
                    closingExecutor.shutdownNow();
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt status for the caller.
                Thread.currentThread().interrupt();
                closingExecutor.shutdownNow();
            }
        }

        synchronized (this) {
            if (writer == null) {
                return;
            }
            try {
                writer.flush();
                writer.close();
            } catch (IOException ex) {
                plugin.getLogger().log(Level.WARNING, "[FoChatGames] Failed to close logs/latest.log", ex);
            } finally {
                writer = null;
            }
        }
    }

    private void file(String level, String message) {
        // Takes a local copy of executor, so the null check and execute use the same reference
        // even if closeWriter clears the field meanwhile. The timestamp is taken on the calling
        // thread, so it records when the event happened, not when it was written.
        ExecutorService currentExecutor = executor;
        if (!fileLogging || currentExecutor == null || message == null) {
            return;
        }

        String line = "[" + LINE_TIME.format(LocalDateTime.now()) + "] [" + level + "] " + sanitize(message);
        currentExecutor.execute(() -> writeLine(line));
    }

    private synchronized void writeLine(String line) {
        if (writer == null) {
            return;
        }
        try {
            writer.write(line);
            writer.newLine();
            // Flushes after every line, so the file is up to date after each entry.
            writer.flush();
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "[FoChatGames] Failed to write logs/latest.log", ex);
        }
    }

    /**
     * Moves an existing latest.log aside, so each server start begins a new file.
     */
    private void rotateLatest() {
        Path latest = logsFolder().resolve("latest.log");
        if (!Files.exists(latest)) {
            return;
        }

        try {
            Files.createDirectories(logsFolder());
            Files.move(latest, nextArchivePath());
        } catch (IOException ex) {
            plugin.getLogger().log(Level.WARNING, "[FoChatGames] Failed to rotate logs/latest.log", ex);
        }
    }

    /**
     * Names the archive after the current time. If that name is taken, it tries "-1", then "-2"
     * and so on until it finds a free name.
     */
    private Path nextArchivePath() {
        Path folder = logsFolder();
        String base = FILE_TIME.format(LocalDateTime.now());
        Path candidate = folder.resolve(base + ".log");
        int suffix = 1;
        while (Files.exists(candidate)) {
            candidate = folder.resolve(base + "-" + suffix + ".log");
            suffix++;
        }
        return candidate;
    }

    private Path logsFolder() {
        return plugin.getDataFolder().toPath().resolve("logs");
    }

    private String stackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        // Flattens the stack trace into one line with " | " separators, keeping one entry per line
        // in the file.
        return writer.toString().replace("\r", "").replace("\n", " | ");
    }

    /**
     * Replaces line breaks with spaces, so a message cannot split into several log lines.
     */
    private String sanitize(String message) {
        return message.replace("\r", " ").replace("\n", " ");
    }
}
