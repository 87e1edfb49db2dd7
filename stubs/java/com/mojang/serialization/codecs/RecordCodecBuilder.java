// Stand-in for Mojang DataFixerUpper's RecordCodecBuilder: builds a codec of a record from codecs of its fields,
// as in create(i -> i.group(A.fieldOf("a").forGetter(R::a), ...).apply(i, R::new)).
package com.mojang.serialization.codecs;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function7;
import com.mojang.datafixers.util.Function8;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

/**
 * Unlike the library's applicative RecordCodecBuilder, this one is a plain pair of a getter and a
 * field codec, and groups reach only eight fields where the library's go to sixteen.
 */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    @SuppressWarnings("unchecked")
    private static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
        MapCodec<O> codec = new MapCodec<>() {
            @Override
            public <T> DataResult<Void> encode(O input, DynamicOps<T> ops, Map<String, T> into) {
                for (RecordCodecBuilder<O, ?> field : fields) {
                    RecordCodecBuilder<O, Object> typed = (RecordCodecBuilder<O, Object>) field;
                    DataResult<Void> result = typed.codec.encode(typed.getter.apply(input), ops, into);
                    if (result.isError()) return result;
                }
                return DataResult.success(null);
            }

            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[fields.size()];
                for (int index = 0; index < values.length; index++) {
                    // Decoding stops at the first field that fails and gives its error alone; the
                    // library's builder also decodes the remaining fields and joins every error
                    // message.
                    DataResult<?> result = fields.get(index).codec.decode(ops, input);
                    if (result.isError()) return result.map(unused -> null);
                    values[index] = result.getOrThrow();
                }
                return DataResult.success(constructor.apply(values));
            }
        };
        return new RecordCodecBuilder<>(Function.identity(), codec);
    }

    public static final class Instance<O> {
        private Instance() {
        }

        public <F1> P1<O, F1> group(RecordCodecBuilder<O, F1> f1) {
            return new P1<>(List.of(f1));
        }

        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new P2<>(List.of(f1, f2));
        }

        public <F1, F2, F3> P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3) {
            return new P3<>(List.of(f1, f2, f3));
        }

        public <F1, F2, F3, F4> P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4) {
            return new P4<>(List.of(f1, f2, f3, f4));
        }

        public <F1, F2, F3, F4, F5> P5<O, F1, F2, F3, F4, F5> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {
            return new P5<>(List.of(f1, f2, f3, f4, f5));
        }

        public <F1, F2, F3, F4, F5, F6> P6<O, F1, F2, F3, F4, F5, F6> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6) {
            return new P6<>(List.of(f1, f2, f3, f4, f5, f6));
        }

        public <F1, F2, F3, F4, F5, F6, F7> P7<O, F1, F2, F3, F4, F5, F6, F7> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7) {
            return new P7<>(List.of(f1, f2, f3, f4, f5, f6, f7));
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8> P8<O, F1, F2, F3, F4, F5, F6, F7, F8> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2, RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6, RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8) {
            return new P8<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8));
        }
    }

    public record P1<O, F1>(List<RecordCodecBuilder<O, ?>> fields) {
        /**
         * The instance argument is ignored here; the library applies the field codecs through it.
         */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<F1, O> function) {
            return build(fields, v -> function.apply((F1) v[0]));
        }
    }

    public record P2<O, F1, F2>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<F1, F2, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1]));
        }
    }

    public record P3<O, F1, F2, F3>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<F1, F2, F3, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2]));
        }
    }

    public record P4<O, F1, F2, F3, F4>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function4<F1, F2, F3, F4, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3]));
        }
    }

    public record P5<O, F1, F2, F3, F4, F5>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function5<F1, F2, F3, F4, F5, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4]));
        }
    }

    public record P6<O, F1, F2, F3, F4, F5, F6>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function6<F1, F2, F3, F4, F5, F6, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5]));
        }
    }

    public record P7<O, F1, F2, F3, F4, F5, F6, F7>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function7<F1, F2, F3, F4, F5, F6, F7, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6]));
        }
    }

    public record P8<O, F1, F2, F3, F4, F5, F6, F7, F8>(List<RecordCodecBuilder<O, ?>> fields) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function8<F1, F2, F3, F4, F5, F6, F7, F8, O> function) {
            return build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7]));
        }
    }
}
