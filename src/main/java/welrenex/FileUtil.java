/*
 * Derives four relative directory paths for one client name and turns relative paths into files
 * under the environment's data directory.
 */
package welrenex;

import java.io.File;

/**
 * The directories, under the environment's data directory, that one client's runner queues are
 * kept in.
 */
public class FileUtil {

    public final String configDir;
    public final String configQueueDir;
    public final String impressionDir;
    public final String impressionQueueDir;

    public FileUtil(String name) {
        // All four paths share this base, so one client's config and event queues sit side by
        // side.
        String base = "postitial-configuration/" + new StringKeyFormat().format(name) + "/";
        configDir = base + "config-jobs";
        configQueueDir = base + "config-queue";
        impressionDir = base + "event-jobs";
        impressionQueueDir = base + "event-queue";
    }

    public static File resolve(String path, AppEnvironment env) {
        // Creates nothing on disk; only resolveDir makes the directories.
        return new File(env.getDataDir(), path);
    }

    /**
     * Like resolve, and creates the directory.
     */
    public static File resolveDir(String path, AppEnvironment env) {
        File dir = resolve(path, env);
        dir.mkdirs();
        return dir;
    }
}
