/*
 * Static helpers for loading an order through a named service method, querying and deleting cart
 * rows, and converting quantities between units. No state is shared apart from the cart entity
 * name.
 */
package kd.occ.ocdma.business.order;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;

/**
 * 订货单辅助：订单服务、购物车、单位换算
 */
public class SaleOrderHelper {

    private static final String CART = "ocdma_cartentity";

    /** 订单服务：getSaleOrder(订单id) 返回订单及其分录 */
    public static Object invokeOrderService(String method, Object[] args) {
        // getSaleOrder is the only supported method, and args[0] is the order's primary key. Any
        // other name throws KDBizException.
        if ("getSaleOrder".equals(method)) {
            return BusinessDataServiceHelper.loadSingle(args[0], "ocbsoc_saleorder");
        }
        throw new KDBizException("订单服务不支持方法：" + method);
    }

    public static DynamicObjectCollection getCartData(QFilter filter) {
        // The result is a set of flat query rows holding only the listed fields.
        return QueryServiceHelper.query(CART, "id,item,auxpty,qty,auxqty,auxunit", filter.toArray());
    }

    /** 删除下单的购物车行，返回删除的行数 */
    public static int deleteCartByIds(List<Long> cartIds, List<Long> itemIds) {
        QFilter filter = new QFilter("id", "in", cartIds);
        // The item filter narrows the deletion only when the list is non-empty. A null or empty
        // item list deletes by cart ids alone.
        if (itemIds != null && !itemIds.isEmpty()) {
            filter.and("item", "in", itemIds);
        }
        return DeleteServiceHelper.delete(CART, filter.toArray());
    }

    /** 数量从源单位换算到目标单位，不能换算时返回0 */
    public static BigDecimal unitConvert(BigDecimal qty, long destUnitId, long srcUnitId, long materialId) {
        // Returns zero for a null quantity or a zero unit id without calling the converter. A zero
        // material id is not checked.
        if (qty == null || destUnitId == 0 || srcUnitId == 0) {
            return BigDecimal.ZERO;
        }
        return UnitConvertHelper.calculateDestQty(qty, materialId, srcUnitId, destUnitId);
    }
}
