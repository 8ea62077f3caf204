/*
 * Base for placeholder providers: construction stores the mod and registers at once, and
 * subclasses resolve model, emote and layers ids against a context C into results R.
 */
package me.calrotia.animorph.utils;

import me.calrotia.animorph.AnimorphBase;

import net.minecraft.server.level.ServerPlayer;

public abstract class PAPIProviderBase<R, C> {
    protected final AnimorphBase mod;

    public PAPIProviderBase(AnimorphBase mod) {
        this.mod = mod;
        // Runs before any subclass constructor body, so register sees subclass fields still unset.
        this.register();
    }

    protected abstract void register();

    public abstract String setPlaceholders(ServerPlayer player, String text);

    protected abstract R placeholderModel(C context, String id);
    protected abstract R placeholderEmote(C context, String id);
    protected abstract R placeholderLayers(C context, String id);
}
