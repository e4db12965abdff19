package kd.sdk.occ.ocdma.extpoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 移动端订货单扩展点
 */
public interface ISaleOrderMoblie {

    /** 修改订单加载完表头、商品、促销、收款分录后 */
    void afterModifyOrder(IDataModel model, DynamicObject order);

    /** 新增订单初始化基础数据后 */
    void afterInitBaseData(IDataModel model);

    /** 订单保存前，order 为将要保存的订单 */
    void beforeSaveOrder(IDataModel model, DynamicObject order);
}
