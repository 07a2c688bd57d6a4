/* Stand-in for the host platform: the project has no resource files, so every text is its own translation. */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
