// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.util;

import kd.occ.ocbase.common.enums.PromotionDiscounTypeEnum;

/** Promotion deployment of a sale org (ocbase_orgparam rows) and the promotion type (system parameter). */
public class ChannelDeployUtil {

    public static boolean getOpenPromotion(long saleOrgId) {
        return "1".equals(CustomerParamsUtil.getParam(saleOrgId, "openpromotion"));
    }

    public static boolean getOpenAutoPromotion(long saleOrgId) {
        return "1".equals(CustomerParamsUtil.getParam(saleOrgId, "openautopromotion"));
    }

    public static String getPromotionType() {
        String type = SysParamsUtil.getParam("promotiontype");
        return type.isEmpty() ? PromotionDiscounTypeEnum.PROMOTIONDISCOUNT.getValue() : type;
    }
}
