/*
 * Tests two parts of CustomAnimationController. The first is the list of animation names tried for
 * a held item: the item's own registry name, then its kinds. The second is how a per-animation
 * tuning sets the transition length on a GeckoLib controller, falling back to the length given at
 * construction.
 */
package me.calrotia.animorph.client.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;

import me.calrotia.animorph.client.interfaces.IPlayerData;
import me.calrotia.animorph.common.models.AnimationTuning;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TieredItem;

import org.junit.jupiter.api.Test;

import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;

class CustomAnimationControllerTest {
    /**
     * A transition length of 5 is what animations without a tuning time get.
     */
    private final CustomAnimationController controller = new CustomAnimationController("arms", 5);

    /** The stand-in's ItemStack has no public constructor; the game's ItemStack(item) is public. */
    private static ItemStack stack(String path, Item item) throws Exception {
        // Registering under the "test" namespace gives the item a registry path, which becomes the
        // first candidate name.
        Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("test", path), item);
        Constructor<ItemStack> constructor = ItemStack.class.getDeclaredConstructor(Item.class);
        constructor.setAccessible(true);
        return constructor.newInstance(item);
    }

    @Test
    void aHeldItemIsLookedUpByItsNameThenByItsKindsMostSpecificFirst() throws Exception {
        // A sword lists "weapon" before "tool", while an axe lists "tool" before "weapon"; the
        // order is the lookup order.
        assertEquals(List.of("diamond_sword", "sword", "weapon", "tool"), controller.getItemAnimationCandidates(stack("diamond_sword", new SwordItem())));
        assertEquals(List.of("iron_axe", "axe", "tool", "weapon"), controller.getItemAnimationCandidates(stack("iron_axe", new AxeItem())));
        // A pickaxe gets "mining_tool" after "tool".
        assertEquals(List.of("stone_pickaxe", "pickaxe", "tool", "mining_tool"), controller.getItemAnimationCandidates(stack("stone_pickaxe", new PickaxeItem())));
        assertEquals(List.of("shears", "tool"), controller.getItemAnimationCandidates(stack("shears", new ShearsItem())));
        // A tiered item of no more specific kind gets only the general "tool".
        assertEquals(List.of("mace", "tool"), controller.getItemAnimationCandidates(stack("mace", new TieredItem())));
        assertEquals(List.of("stick"), controller.getItemAnimationCandidates(stack("stick", new Item())));
        // An empty stack yields no candidates at all, not even a name.
        assertEquals(List.of(), controller.getItemAnimationCandidates(ItemStack.EMPTY));
    }

    @Test
    void anAnimationsTuningSetsTheTransitionUnlessItLeavesTheTimeUnset() {
        // A tuning of 12 sets the transition to 12. AnimationTuning(-1, true) leaves the time
        // unset, so "arms.hold" keeps the default of 5, as does an animation with no tuning.
        controller.setAnimationTransitions(Map.of("arms.swing", new AnimationTuning(12), "arms.hold", new AnimationTuning(-1, true)));
        assertEquals(12, transitionFor("arms.swing"));
        assertEquals(5, transitionFor("arms.hold"));
        assertEquals(5, transitionFor("arms.empty"));
    }

    private double transitionFor(String animation) {
        // The anonymous subclass can read transitionLength, a field of the GeckoLib controller,
        // after applyTransition sets it.
        var geckoController = new AnimationController<IPlayerData>(null, "arms", 0, state -> null) {
            double transition() {
                return transitionLength;
            }
        };
        // The state is given the controller first, because applyTransition writes to the
        // controller the state holds.
        controller.applyTransition(new AnimationState<IPlayerData>(null, 0, 0, 0, false).withController(geckoController), animation);
        return geckoController.transition();
    }
}
