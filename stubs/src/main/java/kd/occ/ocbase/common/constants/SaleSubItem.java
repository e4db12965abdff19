// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

/** The standard price of one component of a combination item. */
public class SaleSubItem extends PolicySubItem {

    public SaleSubItem(long itemId, BigDecimal salePrice) {
        super(itemId, salePrice);
    }
}
