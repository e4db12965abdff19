// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.util;

import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

public class MobileControlUtils {

    public static void LabelSetValue(Label label, String text) {
        label.setText(text);
    }

    /** Gives the list its new filters and lists the matching rows again. */
    public static void BillListRefresh(BillList list, QFilter[] filters) {
        list.setFilters(filters);
        list.refresh();
    }
}
