// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.enums;

/** How a promotion discount combines with the price discount. */
public enum PromotionDiscounTypeEnum {
    PROMOTIONDISCOUNT("A"),
    PROMOTION_PRICEDISCOUNT("B"),
    CUSOMTER_PROMOTIONDISCOUNT("C"),
    COMPANY_PROMOTIONDISCOUNT("D");

    private final String value;

    PromotionDiscounTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
