package me.norrerio.foChatGames.game;

import java.util.Locale;

/**
 * The seven chat games. The declaration order is the editor's slot order, and key() names the
 * games/<key>.yml file.
 */
public enum GameType {
    TRIVIA("Trivia"),
    MATH("Math"),
    GUESS_THE_NUMBER("Guess The Number"),
    UNSCRAMBLE("Unscramble"),
    COMPLETION("Completion"),
    UNREVERSE("Unreverse"),
    TYPE("Type");

    private final String defaultDisplayName;

    GameType(String defaultDisplayName) {
        this.defaultDisplayName = defaultDisplayName;
    }

    /**
     * Lower-case constant name, e.g. "guess_the_number".
     */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String defaultDisplayName() {
        return defaultDisplayName;
    }

    /**
     * Matches a key ignoring case. Returns null for null or unknown input.
     */
    public static GameType from(String input) {
        if (input == null) {
            return null;
        }
        for (GameType type : values()) {
            if (type.key().equalsIgnoreCase(input.trim())) {
                return type;
            }
        }
        return null;
    }
}
