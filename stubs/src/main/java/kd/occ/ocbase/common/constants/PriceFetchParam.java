// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;
import java.util.Date;

import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;

/** What a price is asked for: item, unit, price channel, org, currency, date and quantity. */
public class PriceFetchParam {

    private boolean combItem;
    private long ownerId;
    private long saleorgId;
    private long customerId;
    private long currencyId;
    private long policyPriceId;
    private Date orderDate;
    private BigDecimal qty = BigDecimal.ONE;
    private long itemId;
    private long unitId;
    private long itemSaleAttr;
    private long itemAssistattrId;
    private long materialAssistattrId;
    private long storeTypeId;
    private long businessType;
    private ChannelSupplyRelation channelSupplyRelation = ChannelSupplyRelation.SUPPLY_ORG;
    private int groupNo;

    /** Every pricing field including the quantity; computed on each call. */
    public String getParamUniKey() {
        return getParamUniKeyIgnoreQty() + "_" + qty.stripTrailingZeros().toPlainString();
    }

    public String getParamUniKeyIgnoreQty() {
        return String.join("_", String.valueOf(combItem), String.valueOf(ownerId), String.valueOf(saleorgId),
                String.valueOf(customerId), String.valueOf(currencyId), String.valueOf(policyPriceId),
                String.valueOf(itemId), String.valueOf(unitId), String.valueOf(itemSaleAttr),
                String.valueOf(itemAssistattrId), String.valueOf(materialAssistattrId), String.valueOf(storeTypeId),
                String.valueOf(businessType), String.valueOf(channelSupplyRelation), String.valueOf(groupNo));
    }

    public boolean isCombItem() {
        return combItem;
    }

    public void setCombItem(boolean combItem) {
        this.combItem = combItem;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public void setSaleorgId(long saleorgId) {
        this.saleorgId = saleorgId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public void setPolicyPriceId(long policyPriceId) {
        this.policyPriceId = policyPriceId;
    }

    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty == null ? BigDecimal.ZERO : qty;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public long getUnitId() {
        return unitId;
    }

    public void setUnitId(long unitId) {
        this.unitId = unitId;
    }

    public void setItemSaleAttr(long itemSaleAttr) {
        this.itemSaleAttr = itemSaleAttr;
    }

    public void setItemAssistattrId(long itemAssistattrId) {
        this.itemAssistattrId = itemAssistattrId;
    }

    public void setMaterialAssistattrId(long materialAssistattrId) {
        this.materialAssistattrId = materialAssistattrId;
    }

    public void setStoreTypeId(long storeTypeId) {
        this.storeTypeId = storeTypeId;
    }

    public void setBusinessType(long businessType) {
        this.businessType = businessType;
    }

    public void setChannelSupplyRelation(ChannelSupplyRelation channelSupplyRelation) {
        this.channelSupplyRelation = channelSupplyRelation;
    }

    public int getGroupNo() {
        return groupNo;
    }

    public void setGroupNo(int groupNo) {
        this.groupNo = groupNo;
    }
}
