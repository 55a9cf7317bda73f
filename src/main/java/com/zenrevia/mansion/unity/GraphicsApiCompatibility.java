package com.zenrevia.mansion.unity;

import android.os.Build;

/**
 * Chooses the graphics API on the Unity command line. From Android 10 (API 29) Vulkan 1.1 is
 * required on 64-bit devices, so the player's own choice stands; below that it starts on OpenGL ES.
 */
public final class GraphicsApiCompatibility {

    private GraphicsApiCompatibility() {
    }

    public static String SelectCommandLine(String cmdLine) {
        String line = cmdLine == null ? "" : cmdLine;
        // A line that already names a graphics API is left as the game set it.
        if (line.contains("-force-gles") || line.contains("-force-vulkan")) {
            return line;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return line.isEmpty() ? "-force-gles" : line + " -force-gles";
        }

        return line;
    }
}
