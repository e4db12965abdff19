// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

/** The policy price of one component of a combination item. */
public class PolicySubItem {

    private final long itemId;
    private final BigDecimal salePrice;

    public PolicySubItem(long itemId, BigDecimal salePrice) {
        this.itemId = itemId;
        this.salePrice = salePrice;
    }

    public long getItemId() {
        return itemId;
    }

    public BigDecimal getSalePrice() {
        return salePrice;
    }
}
