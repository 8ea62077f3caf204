// Stand-in for securejarhandler's cpw.mods.jarhandling.SecureJar (the jar API of Forge's and NeoForge's FML).
package cpw.mods.jarhandling;

import java.nio.file.Path;

public interface SecureJar {
    Path getRootPath();
}
