// Stand-in of the form platform (host), written for this project.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.DataStore;

/**
 * Runs an operation on bills: save stores them (ids and a bill number when empty); status
 * operations move billstatus and refuse a bill in the wrong status; nothing else is validated.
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
            if ("save".equals(operateKey)) {
                DynamicObject obj = (DynamicObject) o;
                if (obj.containsProperty("billno") && obj.getString("billno").isEmpty()) {
                    obj.set("billno", entity.toUpperCase() + "-" + DataStore.nextId());
                }
                DataStore.put(obj);
                result.getSuccessPkIds().add(obj.getPkValue());
                continue;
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
}
