// Stand-in of the form platform (host), written for this project.
package kd.bos.dataentity.resource;

public class ResManager {

    /** The text in the one language this stand-in has. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args.length == 0 ? text : String.format(text, args);
    }
}
