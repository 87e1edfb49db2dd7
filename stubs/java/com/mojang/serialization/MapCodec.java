// Stand-in for Mojang DataFixerUpper's MapCodec: a codec for some fields of a map (an object in JSON,
// a compound in NBT); codec() makes a whole-value codec of it.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * Unlike the library's MapCodec, fields are written into and read from a plain string-keyed Map
 * instead of a RecordBuilder and MapLike, so encode fills the given map directly and returns only
 * success or error.
 */
public abstract class MapCodec<A> {
    /** Writes the fields of the value into the given map. */
    public abstract <T> DataResult<Void> encode(A input, DynamicOps<T> ops, Map<String, T> into);

    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops) {
                Map<String, T> fields = new LinkedHashMap<>();
                return self.encode(input, ops, fields).map(unused -> ops.createMap(fields));
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(fields -> self.decode(ops, fields));
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Void> encode(S input, DynamicOps<T> ops, Map<String, T> into) {
                return self.encode(from.apply(input), ops, into);
            }

            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) {
                return self.decode(ops, input).map(to);
            }
        };
    }

    /** A codec with no fields that always decodes to the given value. */
    public static <A> MapCodec<A> unit(A value) {
        return unit(() -> value);
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Void> encode(A input, DynamicOps<T> ops, Map<String, T> into) {
                return DataResult.success(null);
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                return DataResult.success(value.get());
            }
        };
    }

    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Void> encode(A input, DynamicOps<T> ops, Map<String, T> into) {
                return codec.encode(input, ops).<Void>map(value -> {
                    into.put(name, value);
                    return null;
                }).mapError(error -> name + ": " + error);
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                return codec.decode(ops, value).mapError(error -> name + ": " + error);
            }
        };
    }

    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Void> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> into) {
                if (input.isEmpty()) return DataResult.success(null);
                return field(name, codec).encode(input.get(), ops, into);
            }

            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                if (!input.containsKey(name)) return DataResult.success(Optional.empty());
                return field(name, codec).decode(ops, input).map(Optional::of);
            }
        };
    }
}
