// Stand-in for DataFixerUpper's com.mojang.serialization.Codec.
package com.mojang.serialization;

import com.mojang.serialization.codecs.UnboundedMapCodec;

import java.util.Optional;
import java.util.function.Function;

// Codecs here only describe a data shape; nothing in the build encodes or decodes with them.
public interface Codec<A> {

    Codec<String> STRING = new PrimitiveCodec<>(String.class);
    Codec<Boolean> BOOL = new PrimitiveCodec<>(Boolean.class);
    Codec<Integer> INT = new PrimitiveCodec<>(Integer.class);

    static <K, V> UnboundedMapCodec<K, V> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new UnboundedMapCodec<>(keyCodec, elementCodec);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return new XmapCodec<>(this, to, from);
    }

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(name, this, false, null);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return new MapCodec<>(name, this, true, Optional.empty());
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new MapCodec<>(name, this, true, defaultValue);
    }

    record PrimitiveCodec<A>(Class<A> type) implements Codec<A> {
    }

    record XmapCodec<A, S>(Codec<A> source, Function<? super A, ? extends S> to, Function<? super S, ? extends A> from)
            implements Codec<S> {
    }
}
