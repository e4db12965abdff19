// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/** A fetched price: the item price, the policy price (0 = none), the lowest price, component prices. */
public class PriceFetchResult {

    private BigDecimal itemPrice = BigDecimal.ZERO;
    private BigDecimal policyPrice = BigDecimal.ZERO;
    private BigDecimal lowestPrice = BigDecimal.ZERO;
    private final List<PolicySubItem> policySubItem = new ArrayList<>();
    private final List<SaleSubItem> saleSubItem = new ArrayList<>();

    public BigDecimal getItemPrice() {
        return itemPrice;
    }

    public void setItemPrice(BigDecimal itemPrice) {
        this.itemPrice = itemPrice;
    }

    public BigDecimal getPolicyPrice() {
        return policyPrice;
    }

    public void setPolicyPrice(BigDecimal policyPrice) {
        this.policyPrice = policyPrice;
    }

    public BigDecimal getLowestPrice() {
        return lowestPrice;
    }

    public void setLowestPrice(BigDecimal lowestPrice) {
        this.lowestPrice = lowestPrice;
    }

    public List<PolicySubItem> getPolicySubItem() {
        return policySubItem;
    }

    public List<SaleSubItem> getSaleSubItem() {
        return saleSubItem;
    }
}
