// Stand-in of the form platform (host), written for this project.
package kd.bos.service;

import java.util.Date;

public class KDDateUtils {

    public static Date now() {
        return new Date();
    }
}
