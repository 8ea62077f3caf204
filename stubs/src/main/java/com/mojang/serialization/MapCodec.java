// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

// One named field of a record: its element codec, whether it may be absent and the value used then.
public final class MapCodec<A> {

    private final String name;
    private final Codec<?> elementCodec;
    private final boolean optional;
    @Nullable
    private final A defaultValue;

    MapCodec(String name, Codec<?> elementCodec, boolean optional, @Nullable A defaultValue) {
        this.name = name;
        this.elementCodec = elementCodec;
        this.optional = optional;
        this.defaultValue = defaultValue;
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }
}
