// Replacement of the common library, written for this project.
package kd.occ.ocbase.business.helper.saleorder;

import java.math.BigDecimal;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The sale order's own submit checks: a submit warns of rows below their lowest price (unless the
 * option ignorewarn is "true") and records the order's uuid in ocbsoc_saleorderunique.
 */
public class SaleOrderOperationPlugin implements OperationServiceHelper.OperationPlugin {

    private static boolean isSubmit(String operateKey) {
        return "submit".equals(operateKey) || "presubmit".equals(operateKey);
    }

    @Override
    public boolean validate(String operateKey, DynamicObject bill, OperateOption option, OperationResult result) {
        if (!isSubmit(operateKey) || "true".equals(option == null ? null : option.getVariableValue("ignorewarn", null))) {
            return true;
        }
        ValidateResult warnings = new ValidateResult();
        for (DynamicObject row : bill.getDynamicObjectCollection("itementry")) {
            BigDecimal lowest = row.getBigDecimal("lowestprice");
            if (!row.getBoolean("ispresent") && lowest.signum() > 0 && row.getBigDecimal("actualtaxprice").compareTo(lowest) < 0) {
                warnings.getAllErrorInfo().add(new OperateErrorInfo(String.format("第%s行商品%s的成交价低于最低售价%s。",
                        row.getInt("seq"), row.getString("itemid.name"), lowest.stripTrailingZeros().toPlainString()),
                        ErrorLevel.Warning, bill.getPkValue()));
            }
        }
        if (warnings.getAllErrorInfo().isEmpty()) {
            return true;
        }
        result.getValidateResult().getValidateErrors().add(warnings);
        result.setSuccess(false);
        result.setMessage("单据" + bill.getString("billno") + "有警告，未提交");
        return false;
    }

    @Override
    public void afterOperation(String operateKey, DynamicObject bill) {
        String uuid = bill.getString("uuid");
        if (isSubmit(operateKey) && !uuid.isEmpty()
                && DataStore.find("ocbsoc_saleorderunique", new QFilter("uuid", "=", uuid).toArray()).isEmpty()) {
            DynamicObject row = new DynamicObject(DataStore.type("ocbsoc_saleorderunique"));
            row.set("uuid", uuid);
            row.set("createtime", TimeServiceHelper.now());
            DataStore.put(row);
        }
    }
}
