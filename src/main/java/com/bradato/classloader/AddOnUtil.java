package com.bradato.classloader;

import java.io.File;

import com.bradato.bus.Resources;

/**
 * Finds the directories of add-on modules: jars that are kept out of the platform's own class
 * path and loaded only by the processes that need them.
 */
public final class AddOnUtil {

    /** The folders below the installation home, and then the project, that hold add-ons. */
    private static final String[] ADDON_FOLDERS = { "addons", "lib" };

    private AddOnUtil() {
    }

    /**
     * Looks for the module's directory, by its name with and without the "module-" prefix, in the
     * add-on folders of the installation home and then of the project.
     *
     * @return the directory, or null if there is none
     */
    public static File findAddOnDir(String module) {
        // Both "module-x" and "x" try "x" and "module-x". A repeated name in the list only costs a
        // second lookup.
        String bare = module.startsWith("module-") ? module.substring("module-".length()) : module;
        String[] names = { module, bare, "module-" + bare };
        // Search order decides which copy wins: home before project, "addons" before "lib", then
        // the names in order. The first existing directory is returned.
        for (String base : new String[] { Resources.getHome(), Resources.getProject() }) {
            for (String folder : ADDON_FOLDERS) {
                for (String name : names) {
                    File dir = new File(new File(base, folder), name);
                    if (dir.isDirectory()) {
                        return dir;
                    }
                }
            }
        }
        return null;
    }
}
