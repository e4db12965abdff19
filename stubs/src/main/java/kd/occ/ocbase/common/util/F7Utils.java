// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.util;

import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;

public class F7Utils {

    public static void addF7Filter(BeforeF7SelectEvent e, QFilter filter) {
        e.getCustomQFilters().add(filter);
    }

    public static void addF7Filter(BeforeF7SelectEvent e, List<QFilter> filters) {
        e.getCustomQFilters().addAll(filters);
    }

    /** A filter no stored row meets (stored rows always have an id). */
    public static QFilter getEveFalseFilter() {
        return new QFilter("id", "=", 0L);
    }
}
