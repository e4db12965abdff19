// Stand-in of the form platform (host), written for this project.
package kd.bos.message.service.pa.util;

public class StringUtil {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
