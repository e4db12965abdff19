// Replacement of the common library, written for this project.
package kd.occ.ocbase.business.b2b;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;

public class OrderHelper {

    public static PriceFetchParam builderPriceFetchParam(Long saleOrgId, Long priceChannelId, long itemId, long auxptyId,
            long unitId, Long currencyId, BigDecimal qty) {
        PriceFetchParam param = new PriceFetchParam();
        param.setSaleorgId(saleOrgId == null ? 0L : saleOrgId);
        param.setCustomerId(priceChannelId == null ? 0L : priceChannelId);
        param.setItemId(itemId);
        param.setMaterialAssistattrId(auxptyId);
        param.setUnitId(unitId);
        param.setCurrencyId(currencyId == null ? 0L : currencyId);
        param.setQty(qty);
        param.setOrderDate(TimeServiceHelper.now());
        param.setPolicyPriceId(0L);
        return param;
    }

    /**
     * The tax price of a fetched price (the policy price when there is one, else the item price) at the
     * currency's amount precision, and the unit discount: discountRate percent of it plus discountAmount.
     */
    public static HashMap<String, Object> getPriceMap(PriceFetchResult result, DynamicObject settleCurrency, BigDecimal qty,
            BigDecimal taxRate, BigDecimal discountRate, BigDecimal discountAmount) {
        int precision = settleCurrency == null ? 2 : settleCurrency.getInt("amtprecision");
        BigDecimal taxPrice = result.getPolicyPrice().signum() == 0 ? result.getItemPrice() : result.getPolicyPrice();
        taxPrice = taxPrice.setScale(precision, RoundingMode.HALF_UP);
        BigDecimal priceDiscount = taxPrice.multiply(discountRate).divide(new BigDecimal(100), precision, RoundingMode.HALF_UP)
                .add(discountAmount);
        HashMap<String, Object> map = new HashMap<>();
        map.put("taxprice", taxPrice);
        map.put("pricediscount", priceDiscount);
        return map;
    }
}
