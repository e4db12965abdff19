// Stand-in of the form platform (host), written for this project.
package kd.bos.servicehelper.operation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Runs an operation on bills: save stores them (ids, and a bill without a number gets the next number
 * of its entity's code rule in ocbase_coderule, or ENTITY-id without a rule); status
 * operations move billstatus and refuse a bill in the wrong status; submitting bills given as data
 * stores them first. Nothing else is checked here: an entity's own module may register an
 * operation plug-in that refuses a bill before it moves and acts after.
 */
public class OperationServiceHelper {

    /** The checks of an entity's own module. */
    public interface OperationPlugin {

        /** Adds errors or warnings to the result and answers false to keep the bill where it is. */
        boolean validate(String operateKey, DynamicObject bill, OperateOption option, OperationResult result);

        void afterOperation(String operateKey, DynamicObject bill);
    }

    private static final Map<String, OperationPlugin> PLUGINS = new HashMap<>();

    public static void register(String entity, OperationPlugin plugin) {
        PLUGINS.put(entity, plugin);
    }

    private static final Map<String, String[]> MOVES = Map.of(
            "submit", new String[] { "A", "B" },
            "presubmit", new String[] { "A", "P" },
            "unsubmit", new String[] { "BP", "A" },
            "audit", new String[] { "BP", "C" },
            "unaudit", new String[] { "C", "B" },
            "delete", new String[] { "A", null },
            "confirmpush", new String[] { "C", "C" });

    private static synchronized String nextNumber(String entity) {
        DynamicObject rule = null;
        for (DynamicObject row : DataStore.find("ocbase_coderule", new QFilter("number", "=", entity).toArray())) {
            rule = row;
        }
        if (rule == null) {
            return entity.toUpperCase() + "-" + DataStore.nextId();
        }
        rule.set("serial", rule.getInt("serial") + 1);
        return rule.getString("prefix") + String.format("%06d", rule.getInt("serial"));
    }

    public static OperationResult executeOperate(String operateKey, String entity, Object[] objs, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object o : objs) {
            boolean submit = "submit".equals(operateKey) || "presubmit".equals(operateKey);
            if ("save".equals(operateKey) || submit && o instanceof DynamicObject) {
                DynamicObject obj = (DynamicObject) o;
                if (obj.containsProperty("billno") && obj.getString("billno").isEmpty()) {
                    obj.set("billno", nextNumber(entity));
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
            OperationPlugin plugin = PLUGINS.get(entity);
            if (plugin != null && !plugin.validate(operateKey, bill, option, result)) {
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
            if (plugin != null) {
                plugin.afterOperation(operateKey, bill);
            }
            result.getSuccessPkIds().add(pk);
        }
        if (result.isSuccess()) {
            result.setMessage("操作成功");
        }
        return result;
    }
}
