// Stand-in for Forge's net.minecraftforge.fml.ModList.
package net.minecraftforge.fml;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.forgespi.language.IModFileInfo;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, IModInfo> mods = new LinkedHashMap<>();
    private final Map<String, IModFileInfo> files = new HashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    // The host adds each loaded mod with the file that holds it.
    public void addMod(IModInfo mod, IModFileInfo file) {
        // addMod exists only in this stub; Forge fills ModList from the mod files it discovers.
        mods.put(mod.getModId(), mod);
        files.put(mod.getModId(), file);
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public List<IModInfo> getMods() {
        return List.copyOf(mods.values());
    }

    public IModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }
}
