// Stand-in for Mojang DataFixerUpper's Codec: encodes a value into a data format (JSON, NBT) and decodes it back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Unlike the library's Codec, encode here takes no prefix value to add to, and decode gives the
 * value alone rather than a pair of the value and the rest of the input, so encodeStart and parse
 * only forward to them.
 */
public interface Codec<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops);

    <T> DataResult<A> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops);
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input);
    }

    /** A codec from an encoding function and a decoding function. */
    interface Encoding<A> {
        <T> DataResult<T> encode(A input, DynamicOps<T> ops);
    }

    interface Decoding<A> {
        <T> DataResult<A> decode(DynamicOps<T> ops, T input);
    }

    static <A> Codec<A> of(Encoding<A> encoder, Decoding<A> decoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops) {
                return encoder.encode(input, ops);
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }
        };
    }

    Codec<String> STRING = of(new Encoding<>() {
        public <T> DataResult<T> encode(String input, DynamicOps<T> ops) {
            return DataResult.success(ops.createString(input));
        }
    }, new Decoding<>() {
        public <T> DataResult<String> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    });

    Codec<Boolean> BOOL = of(new Encoding<>() {
        public <T> DataResult<T> encode(Boolean input, DynamicOps<T> ops) {
            return DataResult.success(ops.createBoolean(input));
        }
    }, new Decoding<>() {
        public <T> DataResult<Boolean> decode(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    });

    Codec<Integer> INT = of(new Encoding<>() {
        public <T> DataResult<T> encode(Integer input, DynamicOps<T> ops) {
            return DataResult.success(ops.createInt(input));
        }
    }, new Decoding<>() {
        public <T> DataResult<Integer> decode(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }
    });

    Codec<Long> LONG = of(new Encoding<>() {
        public <T> DataResult<T> encode(Long input, DynamicOps<T> ops) {
            return DataResult.success(ops.createLong(input));
        }
    }, new Decoding<>() {
        public <T> DataResult<Long> decode(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }
    });

    Codec<Float> FLOAT = of(new Encoding<>() {
        public <T> DataResult<T> encode(Float input, DynamicOps<T> ops) {
            return DataResult.success(ops.createFloat(input));
        }
    }, new Decoding<>() {
        public <T> DataResult<Float> decode(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }
    });

    Codec<Double> DOUBLE = of(new Encoding<>() {
        public <T> DataResult<T> encode(Double input, DynamicOps<T> ops) {
            return DataResult.success(ops.createDouble(input));
        }
    }, new Decoding<>() {
        public <T> DataResult<Double> decode(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }
    });

    static Codec<Integer> intRange(int min, int max) {
        return INT.validate(value -> value >= min && value <= max ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]"));
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) {
        return flatXmap(check, check);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(value -> DataResult.success(to.apply(value)), value -> DataResult.success(from.apply(value)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, DataResult<S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, value -> DataResult.success(from.apply(value)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, DataResult<S>> to, Function<? super S, DataResult<A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops) {
                return from.apply(input).flatMap(value -> self.encode(value, ops));
            }

            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(to);
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops) {
                List<T> values = new ArrayList<>();
                for (A element : input) {
                    DataResult<T> encoded = self.encode(element, ops);
                    if (encoded.isError()) return encoded.map(value -> null);
                    values.add(encoded.getOrThrow());
                }
                return DataResult.success(ops.createList(values));
            }

            @Override
            public <T> DataResult<List<A>> decode(DynamicOps<T> ops, T input) {
                // Stops at the first element that fails and gives its error with no partial list,
                // whereas the library's list codec reads on past failing elements and can keep the
                // ones that decoded as a partial result.
                return ops.getList(input).flatMap(elements -> {
                    List<A> values = new ArrayList<>();
                    for (T element : elements) {
                        DataResult<A> decoded = self.decode(ops, element);
                        if (decoded.isError()) return decoded.map(value -> null);
                        values.add(decoded.getOrThrow());
                    }
                    return DataResult.success(List.copyOf(values));
                });
            }
        };
    }

    /** A map with string-like keys (the key codec must encode to a string). */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops) {
                Map<String, T> values = new LinkedHashMap<>();
                for (Map.Entry<K, V> entry : input.entrySet()) {
                    DataResult<String> key = keyCodec.encode(entry.getKey(), ops).flatMap(ops::getStringValue);
                    if (key.isError()) return key.map(value -> null);
                    DataResult<T> value = valueCodec.encode(entry.getValue(), ops);
                    if (value.isError()) return value;
                    values.put(key.getOrThrow(), value.getOrThrow());
                }
                return DataResult.success(ops.createMap(values));
            }

            @Override
            public <T> DataResult<Map<K, V>> decode(DynamicOps<T> ops, T input) {
                // As with lists, the first key or value that fails ends decoding with its error
                // alone, where the library's map codec goes on through the other entries.
                return ops.getMap(input).flatMap(entries -> {
                    Map<K, V> values = new LinkedHashMap<>();
                    for (Map.Entry<String, T> entry : entries.entrySet()) {
                        DataResult<K> key = keyCodec.decode(ops, ops.createString(entry.getKey()));
                        if (key.isError()) return key.map(value -> null);
                        DataResult<V> value = valueCodec.decode(ops, entry.getValue());
                        if (value.isError()) return value.map(unused -> null);
                        values.put(key.getOrThrow(), value.getOrThrow());
                    }
                    return DataResult.success(values);
                });
            }
        };
    }

    /** A codec that is looked up the first time it is used (for recursive or late-built codecs). */
    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> supplier) {
        return new Codec<>() {
            private Codec<A> codec;

            private Codec<A> codec() {
                if (codec == null) codec = supplier.get();
                return codec;
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops) {
                return codec().encode(input, ops);
            }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return codec().decode(ops, input);
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return MapCodec.optionalField(name, this).xmap(value -> value.orElse(defaultValue),
                value -> value.equals(defaultValue) ? Optional.empty() : Optional.of(value));
    }
}
