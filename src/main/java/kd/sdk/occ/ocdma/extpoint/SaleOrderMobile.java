/*
 * Implements each of the three order extension hooks with an empty body, so using it leaves the
 * model and the order unchanged.
 */
package kd.sdk.occ.ocdma.extpoint;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 移动端订货单扩展点的默认实现：不做任何处理
 */
public class SaleOrderMobile implements ISaleOrderMoblie {

    @Override
    public void afterModifyOrder(IDataModel model, DynamicObject order) {
    }

    @Override
    public void afterInitBaseData(IDataModel model) {
    }

    @Override
    public void beforeSaveOrder(IDataModel model, DynamicObject order) {
    }
}
