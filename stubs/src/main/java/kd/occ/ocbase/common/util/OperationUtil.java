// Replacement of the common library, written for this project.
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperationUtil {

    /** Runs the operation on the bill's entity with the default mobile options. */
    public static OperationResult invokeOperation(DynamicObject bill, String opKey) {
        return OperationServiceHelper.executeOperate(opKey, bill.getDataEntityType().getName(),
                new Object[] { bill }, CommonUtils.getOperateOption());
    }

    /** "" when the operation succeeds, else its error messages joined. */
    public static String invokeOperationToStr(DynamicObject[] objs, String opKey, OperateOption option) {
        if (objs == null || objs.length == 0) {
            return "";
        }
        OperationResult result = OperationServiceHelper.executeOperate(opKey, objs[0].getDataEntityType().getName(), objs, option);
        if (result.isSuccess()) {
            return "";
        }
        StringBuilder s = new StringBuilder();
        result.getAllErrorInfo().forEach(e -> s.append(e.getMessage()).append(' '));
        return s.length() == 0 ? result.getMessage() : s.toString().trim();
    }
}
