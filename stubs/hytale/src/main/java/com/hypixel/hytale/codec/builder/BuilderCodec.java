// Stand-in of the game server's codec API: builds an object from a constructor and keyed fields.
package com.hypixel.hytale.codec.builder;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class BuilderCodec<T> implements Codec<T> {
    private final Supplier<T> constructor;
    private final BuilderCodec<? super T> parent;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> constructor, BuilderCodec<? super T> parent, List<Field<T, ?>> fields) {
        this.constructor = constructor;
        this.parent = parent;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> constructor) {
        return new Builder<>(constructor, null);
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> constructor, BuilderCodec<? super T> parent) {
        return new Builder<>(constructor, parent);
    }

    @Override
    public T decode(JsonElement json) {
        T value = constructor.get();
        decodeInto(value, json.getAsJsonObject());
        return value;
    }

    /** A key that is absent leaves the field as the constructor set it. */
    private void decodeInto(T value, JsonObject json) {
        if (parent != null) parent.decodeInto(value, json);
        for (Field<T, ?> field : fields) field.read(value, json);
    }

    private record Field<T, F>(KeyedCodec<F> key, BiConsumer<T, F> setter) {
        void read(T value, JsonObject json) {
            F decoded = key.get(json);
            if (decoded != null) setter.accept(value, decoded);
        }
    }

    public static final class Builder<T> {
        private final Supplier<T> constructor;
        private final BuilderCodec<? super T> parent;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        private Builder(Supplier<T> constructor, BuilderCodec<? super T> parent) {
            this.constructor = constructor;
            this.parent = parent;
        }

        public <F> Builder<T> addField(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            fields.add(new Field<>(key, setter));
            return this;
        }

        /**
         * The getter is stored but never read, as this stub only decodes; the game's codecs also
         * use it to encode.
         */
        public <F> FieldBuilder<T, F> append(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, key, setter, getter);
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(constructor, parent, List.copyOf(fields));
        }
    }

    public static final class FieldBuilder<T, F> {
        private final Builder<T> owner;
        private final KeyedCodec<F> key;
        private final BiConsumer<T, F> setter;
        private final Function<T, F> getter;

        private FieldBuilder(Builder<T> owner, KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            this.owner = owner;
            this.key = key;
            this.setter = setter;
            this.getter = getter;
        }

        public Builder<T> add() {
            return owner.addField(key, setter, getter);
        }
    }
}
