// Stand-in for Bukkit's org.bukkit.persistence.PersistentDataType.
package org.bukkit.persistence;

/**
 * Lacks Bukkit's built-in type constants.
 */
public interface PersistentDataType<P, C> {

    Class<P> getPrimitiveType();

    Class<C> getComplexType();

    P toPrimitive(C complex, PersistentDataAdapterContext context);

    C fromPrimitive(P primitive, PersistentDataAdapterContext context);
}
