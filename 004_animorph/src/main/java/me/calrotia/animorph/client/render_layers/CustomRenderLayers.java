/*
 * Defines one custom layer, FLAT, built per texture and exposed by RenderLayerRegistry under the
 * id "flat".
 */
package me.calrotia.animorph.client.render_layers;

import java.util.function.Function;

import net.minecraft.class_156;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_4668;

public class CustomRenderLayers {

    /**
     * The builder is passed through class_156.method_34866; each texture yields a layer named
     * "flat" with buffer size 1536, whose texture state uses that texture while all other states
     * are fixed.
     */
    public static final Function<class_2960, class_1921> FLAT = class_156.method_34866(
            texture -> class_1921.method_24049(
                    "flat",
                    class_290.field_1580,
                    class_293.class_5596.field_27382,
                    1536,
                    false,
                    false,
                    class_1921.class_4688.method_23598()
                            .method_34578(class_1921.field_29441)
                            .method_34577(new class_4668.class_4683(texture, false, false))
                            .method_23603(class_4668.field_21345)
                            .method_23608(class_4668.field_21384)
                            .method_23611(class_4668.field_21386)
                            .method_23604(class_1921.field_21348)
                            .method_23615(class_4668.field_21364)
                            .method_23617(true)));
}
