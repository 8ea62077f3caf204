// Stand-in for DataFixerUpper's com.mojang.serialization.codecs.UnboundedMapCodec.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;

import java.util.Map;

public record UnboundedMapCodec<K, V>(Codec<K> keyCodec, Codec<V> elementCodec) implements Codec<Map<K, V>> {
}
