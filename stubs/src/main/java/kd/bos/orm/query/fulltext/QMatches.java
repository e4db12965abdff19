// Stand-in of the form platform (host), written for this project.
package kd.bos.orm.query.fulltext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QMatches {

    /** Text contained in any of the comma-listed paths (entry paths match through any row). */
    public static QFilter ftlike(String[] values, String[] fields) {
        return new QFilter(String.join(",", fields), "=", values) {
            @Override
            protected boolean testSelf(DynamicObject obj, String entry, DynamicObject row) {
                for (String path : getProperty().split(",")) {
                    for (Object actual : values(obj, path.trim(), entry, row)) {
                        for (String text : values) {
                            if (actual != null && actual.toString().contains(text)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        };
    }
}
