/*
 * Stand-in for the host platform's resource manager: returns the given text, formatted with the
 * arguments when there are any. No localized resources are looked up.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
