/*
 * Stores per-player toggles, per-game win stats, an append-only win log and each game's last start
 * time in SQLite file userdata.db inside the plugin data folder. open() must succeed before any
 * other method, because every query uses the connection it creates and the tables it ensures
 * exist. Every public method is synchronized, so the single connection serves one caller at a time
 * and read-modify-write sequences such as toggle are not interleaved. SQL errors after open() are
 * logged and mapped to neutral results (enabled true, empty maps or lists, zeroed stats) rather
 * than thrown. enabled, toggle and recordWin call ensurePlayer first so a players row exists.
 */
package me.norrerio.foChatGames.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.norrerio.foChatGames.FoChatGames;
import me.norrerio.foChatGames.game.GameType;

public final class Database {
    private final FoChatGames plugin;
    private Connection connection;

    public Database(FoChatGames plugin) {
        this.plugin = plugin;
    }

    /**
     * Every statement uses IF NOT EXISTS, so reopening an existing file keeps its data; the
     * win_logs indexes line up with logs(), which filters by uuid and game and orders by id.
     */
    public synchronized void open() throws SQLException {
        File file = new File(plugin.getDataFolder(), "userdata.db");
        connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("PRAGMA journal_mode=WAL");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS players (uuid TEXT PRIMARY KEY,name TEXT NOT NULL,enabled INTEGER NOT NULL DEFAULT 1)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS stats (uuid TEXT NOT NULL,game TEXT NOT NULL,wins INTEGER NOT NULL DEFAULT 0,best_time_ms INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(uuid, game))");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS win_logs (id INTEGER PRIMARY KEY AUTOINCREMENT,uuid TEXT NOT NULL,name TEXT NOT NULL,game TEXT NOT NULL,time_ms INTEGER NOT NULL,created_at INTEGER NOT NULL)");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS game_status (game TEXT PRIMARY KEY,last_start INTEGER NOT NULL)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_stats_game_wins ON stats(game, wins)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_stats_game_record ON stats(game, best_time_ms)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_win_logs_uuid_game_id ON win_logs(uuid, game, id)");
            statement.executeUpdate("CREATE INDEX IF NOT EXISTS idx_win_logs_game_id ON win_logs(game, id)");
        }
    }

    /**
     * Does nothing if open() never assigned a connection; a close failure is logged, not thrown.
     */
    public synchronized void close() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException exception) {
            plugin.log().error("Failed to close userdata.db", exception);
        }
    }

    /**
     * Upsert: a new player starts enabled = 1, while an existing row only has its name refreshed
     * and keeps its toggle.
     */
    public synchronized void ensurePlayer(UUID uuid, String name) {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO players(uuid, name, enabled) VALUES(?, ?, 1) ON CONFLICT(uuid) DO UPDATE SET name=excluded.name")) {
            statement.setString(1, uuid.toString());
            statement.setString(2, name);
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.log().error("Failed to save player row", exception);
        }
    }

    /**
     * A missing row or a read failure both count as enabled, so players see games by default.
     */
    public synchronized boolean enabled(UUID uuid, String name) {
        ensurePlayer(uuid, name);
        try (PreparedStatement statement = connection.prepareStatement("SELECT enabled FROM players WHERE uuid=?")) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                return !resultSet.next() || resultSet.getInt("enabled") == 1;
            }
        } catch (SQLException exception) {
            plugin.log().error("Failed to read player toggle", exception);
            return true;
        }
    }

    /**
     * Reads the current value through enabled (which also upserts the row), flips it and writes it
     * back; the flipped value is returned even if the write fails.
     */
    public synchronized boolean toggle(UUID uuid, String name) {
        boolean value = !enabled(uuid, name);
        try (PreparedStatement statement = connection.prepareStatement("UPDATE players SET enabled=? WHERE uuid=?")) {
            statement.setInt(1, value ? 1 : 0);
            statement.setString(2, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.log().error("Failed to save player toggle", exception);
        }
        return value;
    }

    /**
     * One row per game key, overwritten with the current wall-clock milliseconds on every start.
     */
    public synchronized void recordStart(GameType type) {
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO game_status(game, last_start) VALUES(?, ?) ON CONFLICT(game) DO UPDATE SET last_start=excluded.last_start")) {
            statement.setString(1, type.key());
            statement.setLong(2, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.log().error("Failed to save game status", exception);
        }
    }

    /**
     * Keyed by game key string; games that were never started are absent from the map.
     */
    public synchronized Map<String, Long> lastStarts() {
        Map<String, Long> values = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT game, last_start FROM game_status");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                values.put(resultSet.getString("game"), resultSet.getLong("last_start"));
            }
        } catch (SQLException exception) {
            plugin.log().error("Failed to read game status", exception);
        }
        return values;
    }

    /**
     * The first win inserts wins = 1 with millis as the record; later wins add one and keep the
     * lower time, where 0 means no record. Example: stored 0 with a new 5400 gives 5400; stored
     * 5400 with 6100 stays 5400; with 4800 it becomes 4800. The stats update and the log insert
     * are independent, so a failure in one does not stop the other.
     */
    public synchronized void recordWin(UUID uuid, String name, GameType type, long millis) {
        ensurePlayer(uuid, name);
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO stats(uuid, game, wins, best_time_ms) VALUES(?, ?, 1, ?)
                ON CONFLICT(uuid, game) DO UPDATE SET
                wins=wins+1,
                best_time_ms=CASE WHEN best_time_ms=0 OR excluded.best_time_ms < best_time_ms THEN excluded.best_time_ms ELSE best_time_ms END
                """)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, type.key());
            statement.setLong(3, millis);
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.log().error("Failed to save win stats", exception);
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO win_logs(uuid, name, game, time_ms, created_at) VALUES(?, ?, ?, ?, ?)")) {
            statement.setString(1, uuid.toString());
            statement.setString(2, name);
            statement.setString(3, type.key());
            statement.setLong(4, millis);
            statement.setLong(5, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.log().error("Failed to save win log", exception);
        }
    }

    /**
     * Sums wins over all game rows and takes the smallest positive best time. Example: rows (a, 3,
     * 5000), (b, 2, 0), (c, 1, 4200) give total 6 and best 4200. A player with no stats rows gets
     * zeros and empty maps.
     */
    public synchronized PlayerStats stats(UUID uuid, String fallbackName) {
        PlayerStats stats = new PlayerStats(fallbackName);
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT COALESCE(p.name, ?) AS name, s.game, s.wins, s.best_time_ms
                FROM stats s
                LEFT JOIN players p ON p.uuid=s.uuid
                WHERE s.uuid=?
                """)) {
            statement.setString(1, fallbackName);
            statement.setString(2, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                long total = 0;
                long best = 0;
                while (resultSet.next()) {
                    String gameKey = resultSet.getString("game");
                    long wins = resultSet.getLong("wins");
                    long bestTime = resultSet.getLong("best_time_ms");
                    total += wins;
                    if (bestTime > 0 && (best == 0 || bestTime < best)) {
                        best = bestTime;
                    }
                    stats.winsByGame().put(gameKey, wins);
                    stats.recordByGame().put(gameKey, bestTime);
                }
                stats.totalWins(total);
                stats.bestRecordMs(best);
            }
        } catch (SQLException exception) {
            plugin.log().error("Failed to read stats", exception);
        }
        return stats;
    }

    public synchronized List<WinLogEntry> logs(UUID uuid, GameType type, int page, int pageSize) {
        List<WinLogEntry> entries = new ArrayList<>();
        // WHERE 1=1 lets each optional filter be appended as AND, and index tracks which
        // placeholders were added so the bind positions match.
        StringBuilder sql = new StringBuilder("SELECT name, game, time_ms, created_at FROM win_logs WHERE 1=1");
        if (uuid != null) {
            sql.append(" AND uuid=?");
        }
        if (type != null) {
            sql.append(" AND game=?");
        }
        sql.append(" ORDER BY id DESC LIMIT ? OFFSET ?");
        try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            int index = 1;
            if (uuid != null) {
                statement.setString(index++, uuid.toString());
            }
            if (type != null) {
                statement.setString(index++, type.key());
            }
            statement.setInt(index++, pageSize);
            // Pages are 1-based and page 0 or below is clamped to the first page; page 3 with size
            // 10 skips 20 rows. The long multiply keeps large page numbers from overflowing int.
            statement.setLong(index, Math.max(0, page - 1) * (long) pageSize);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    entries.add(new WinLogEntry(
                            resultSet.getString("name"),
                            resultSet.getString("game"),
                            resultSet.getLong("time_ms"),
                            resultSet.getLong("created_at")
                    ));
                }
            }
        } catch (SQLException exception) {
            plugin.log().error("Failed to read logs", exception);
        }
        return entries;
    }

    /**
     * A null type deletes the player's stats for every game; win_logs and the players row are left
     * untouched.
     */
    public synchronized void reset(UUID uuid, GameType type) {
        String sql = type == null ? "DELETE FROM stats WHERE uuid=?" : "DELETE FROM stats WHERE uuid=? AND game=?";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            if (type != null) {
                statement.setString(2, type.key());
            }
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.log().error("Failed to reset stats", exception);
        }
    }
}
