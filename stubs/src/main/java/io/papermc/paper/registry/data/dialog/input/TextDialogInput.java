// Stand-in for Paper's dialog API: only what FoChatGames calls.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public interface TextDialogInput extends DialogInput {
    String initial();

    int maxLength();

    int width();

    final class Builder {
        private final String key;
        private final Component label;
        private String initial = "";
        private int maxLength = 32;
        private int width = 200;

        Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        public Builder initial(String initial) {
            this.initial = initial;
            return this;
        }

        public Builder maxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public TextDialogInput build() {
            return new Text(key, label, initial, maxLength, width);
        }

        private record Text(String key, Component label, String initial, int maxLength, int width)
                implements TextDialogInput {
        }
    }
}
