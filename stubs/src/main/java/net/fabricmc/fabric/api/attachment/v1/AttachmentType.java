// Stand-in for Fabric API's net.fabricmc.fabric.api.attachment.v1.AttachmentType.
package net.fabricmc.fabric.api.attachment.v1;

/**
 * The key a value of type A is attached to a target under.
 */
public interface AttachmentType<A> {
}
