package me.norrerio.foChatGames.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits command settings on spaces, keeping a double-quoted part as one token without its
 * quotes: {@code "What mob explodes?" creeper} gives [What mob explodes?, creeper].
 */
public final class CommandTokenizer {
    private CommandTokenizer() {
    }

    /**
     * An unclosed quote runs to the end of the input, and "" gives an empty token.
     */
    public static List<String> tokenize(String input) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean started = false;
        for (char character : input.toCharArray()) {
            if (character == '"') {
                quoted = !quoted;
                started = true;
            } else if (Character.isWhitespace(character) && !quoted) {
                if (started) {
                    tokens.add(current.toString());
                    current.setLength(0);
                    started = false;
                }
            } else {
                current.append(character);
                started = true;
            }
        }
        if (started) {
            tokens.add(current.toString());
        }
        return tokens;
    }
}
