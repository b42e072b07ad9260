// Stand-in for Paper's dialog API: only what FoChatGames calls.
package io.papermc.paper.dialog;

import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.function.Consumer;

import net.kyori.adventure.dialog.DialogLike;

public record Dialog(DialogBase base, DialogType type) implements DialogLike {

    public static Dialog create(Consumer<Factory> value) {
        Factory factory = new Factory();
        value.accept(factory);
        if (factory.builder == null) {
            throw new IllegalStateException("Dialog factory was not used");
        }
        return new Dialog(factory.builder.base, factory.builder.type);
    }

    public static final class Factory {
        private Builder builder;

        private Factory() {
        }

        public Builder empty() {
            builder = new Builder();
            return builder;
        }
    }

    public static final class Builder {
        private DialogBase base;
        private DialogType type;

        private Builder() {
        }

        public Builder base(DialogBase base) {
            this.base = base;
            return this;
        }

        public Builder type(DialogType type) {
            this.type = type;
            return this;
        }
    }
}
