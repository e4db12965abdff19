// Stand-in of the form platform (host), written for this project.
package kd.bos.servicehelper.operation;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * Runs an operation on bills: save stores them (ids and a bill number when empty); status
 * operations move billstatus and refuse a bill in the wrong status; submitting bills given as data
 * stores them first. A sale order's submit warns of rows below their lowest price (unless the
 * option ignorewarn is "true") and records its uuid in ocbsoc_saleorderunique.
 */
public class OperationServiceHelper {

    private static final Map<String, String[]> MOVES = Map.of(
            "submit", new String[] { "A", "B" },
            "presubmit", new String[] { "A", "P" },
            "unsubmit", new String[] { "BP", "A" },
            "audit", new String[] { "BP", "C" },
            "unaudit", new String[] { "C", "B" },
            "delete", new String[] { "A", null },
            "confirmpush", new String[] { "C", "C" });

    public static OperationResult executeOperate(String operateKey, String entity, Object[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object o : objs) {
            boolean submit = "submit".equals(operateKey) || "presubmit".equals(operateKey);
            if ("save".equals(operateKey) || submit && o instanceof DynamicObject) {
                DynamicObject obj = (DynamicObject) o;
                if (obj.containsProperty("billno") && obj.getString("billno").isEmpty()) {
                    obj.set("billno", entity.toUpperCase() + "-" + DataStore.nextId());
                }
                DataStore.put(obj);
                if (!submit) {
                    result.getSuccessPkIds().add(obj.getPkValue());
                    continue;
                }
            }
            Object pk = o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o;
            DynamicObject bill = DataStore.get(entity, DynamicObject.toLong(pk));
            String[] move = MOVES.get(operateKey);
            if (move == null) {
                result.addError(pk, "操作" + operateKey + "不存在。", ErrorLevel.Error);
                continue;
            }
            if (bill == null) {
                result.addError(pk, "单据" + pk + "不存在。", ErrorLevel.Error);
                continue;
            }
            String name = bill.containsProperty("billno") ? bill.getString("billno") : String.valueOf(pk);
            String status = bill.getString("billstatus");
            if (status.isEmpty() || !move[0].contains(status)) {
                result.addError(pk, "单据" + name + "的状态不允许执行" + operateKey + "操作。", ErrorLevel.Error);
                continue;
            }
            boolean saleOrder = submit && "ocbsoc_saleorder".equals(entity);
            if (saleOrder && !"true".equals(option == null ? null : option.getVariableValue("ignorewarn", null))
                    && warnLowPrices(bill, name, result)) {
                continue;
            }
            if (saleOrder) {
                recordUuid(bill.getString("uuid"));
            }
            if (move[1] == null) {
                DataStore.remove(entity, DynamicObject.toLong(pk));
            } else {
                bill.set("billstatus", move[1]);
                if ("confirmpush".equals(operateKey) && bill.containsProperty("ispushed")) {
                    bill.set("ispushed", true);
                }
            }
            result.getSuccessPkIds().add(pk);
        }
        if (result.isSuccess()) {
            result.setMessage("操作成功");
        }
        return result;
    }

    private static boolean warnLowPrices(DynamicObject bill, String name, OperationResult result) {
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
            return false;
        }
        result.getValidateResult().getValidateErrors().add(warnings);
        result.setSuccess(false);
        result.setMessage("单据" + name + "有警告，未提交");
        return true;
    }

    private static void recordUuid(String uuid) {
        if (!uuid.isEmpty() && DataStore.find("ocbsoc_saleorderunique", new QFilter("uuid", "=", uuid).toArray()).isEmpty()) {
            DynamicObject row = new DynamicObject(DataStore.type("ocbsoc_saleorderunique"));
            row.set("uuid", uuid);
            row.set("createtime", TimeServiceHelper.now());
            DataStore.put(row);
        }
    }
}
