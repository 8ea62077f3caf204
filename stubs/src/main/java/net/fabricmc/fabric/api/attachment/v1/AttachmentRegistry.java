// Stand-in for Fabric API's net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import net.minecraft.resources.ResourceLocation;

public final class AttachmentRegistry {
    private AttachmentRegistry() {
    }

    /** An attachment type that keeps the codec its values are saved with; nothing is saved here. */
    public static <A> AttachmentType<A> createPersistent(ResourceLocation id, Codec<A> codec) {
        return new PersistentAttachmentType<>(id, codec);
    }

    private record PersistentAttachmentType<A>(ResourceLocation identifier, Codec<A> persistenceCodec)
            implements AttachmentType<A> {
    }
}
