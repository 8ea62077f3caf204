// Stand-in for DataFixerUpper's com.mojang.serialization.codecs.RecordCodecBuilder.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

// Either one field (its codec and getter) or a group of fields with the function building F from their values.
public final class RecordCodecBuilder<O, F> {

    private final List<Field<O, ?>> fields;
    private final Function<List<Object>, F> constructor;

    private RecordCodecBuilder(List<Field<O, ?>> fields, Function<List<Object>, F> constructor) {
        this.fields = fields;
        this.constructor = constructor;
    }

    @SuppressWarnings("unchecked")
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(List.of(new Field<>(codec, getter)), values -> (F) values.getFirst());
    }

    public static <O, F> RecordCodecBuilder<O, F> combine(List<RecordCodecBuilder<O, ?>> parts, Function<List<Object>, F> constructor) {
        List<Field<O, ?>> fields = new ArrayList<>();
        for (RecordCodecBuilder<O, ?> part : parts) {
            fields.addAll(part.fields);
        }
        return new RecordCodecBuilder<>(List.copyOf(fields), constructor);
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> built = builder.apply(new Instance<>());
        return new RecordCodec<>(built.fields, built.constructor);
    }

    public record Field<O, F>(MapCodec<F> codec, Function<O, F> getter) {
    }

    public record RecordCodec<O>(List<Field<O, ?>> fields, Function<List<Object>, O> constructor) implements Codec<O> {
    }

    public static final class Instance<O> {

        public <T1, T2, T3> Products.P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                                                              RecordCodecBuilder<O, T3> t3) {
            return new Products.P3<>(t1, t2, t3);
        }

        public <T1, T2, T3, T4, T5> Products.P5<O, T1, T2, T3, T4, T5> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
                                                                              RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4,
                                                                              RecordCodecBuilder<O, T5> t5) {
            return new Products.P5<>(t1, t2, t3, t4, t5);
        }
    }
}
