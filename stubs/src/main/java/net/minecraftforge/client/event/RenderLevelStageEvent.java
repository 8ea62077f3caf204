// Stand-in for Forge's net.minecraftforge.client.event.RenderLevelStageEvent.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;

    public RenderLevelStageEvent(Stage stage) {
        this.stage = stage;
    }

    public Stage getStage() {
        return stage;
    }

    public static class Stage {
        public static final Stage AFTER_CUTOUT_BLOCKS = new Stage();
        public static final Stage AFTER_ENTITIES = new Stage();
        public static final Stage AFTER_BLOCK_ENTITIES = new Stage();

        private Stage() {
        }
    }
}
