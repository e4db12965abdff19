// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.enums;

/** Item type (ocdbd_itemtype ids as text, compared with itemtypeid_id). */
public enum GoodsTypeEnum {
    COMBINEGOODS("1002");

    private final String value;

    GoodsTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
