// Stand-in for Fabric API's net.fabricmc.fabric.api.attachment.v1.AttachmentTarget (injected into entities).
package net.fabricmc.fabric.api.attachment.v1;

import org.jetbrains.annotations.Nullable;

public interface AttachmentTarget {
    @Nullable
    <A> A getAttached(AttachmentType<A> type);

    @Nullable
    <A> A setAttached(AttachmentType<A> type, @Nullable A value);
}
