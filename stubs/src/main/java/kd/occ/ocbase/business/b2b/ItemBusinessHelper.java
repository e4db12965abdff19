// Replacement of the common library, written for this project.
package kd.occ.ocbase.business.b2b;

import kd.bos.orm.query.QFilter;

public class ItemBusinessHelper {

    /**
     * The item-status control of ordering scenes; the items of this project carry no item status, so
     * the control is off and the base filter is returned as it is.
     */
    public static QFilter getItemStatusSysControlQFilter(long saleOrgId, long saleChannelId, long orderChannelId, QFilter base,
            String scene) {
        return base;
    }
}
