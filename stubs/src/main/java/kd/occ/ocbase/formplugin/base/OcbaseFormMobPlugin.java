// Replacement of the common library, written for this project.
package kd.occ.ocbase.formplugin.base;

import java.util.Date;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.business.helper.saleorder.RebateAccountPoolService;
import kd.occ.ocbase.business.helper.saleorder.SaleOrderOperationPlugin;

/** The common base of the mobile plug-ins: model access and listener helpers. */
public class OcbaseFormMobPlugin extends AbstractMobFormPlugin {

    static {
        DispatchServiceHelper.register("occba", "Occba_RebateAccountPoolService", new RebateAccountPoolService());
        OperationServiceHelper.register("ocbsoc_saleorder", new SaleOrderOperationPlugin());
    }

    protected boolean triggerChangeEvent = true;

    public void setValue(String key, Object value) {
        getModel().setValue(key, value);
    }

    public void setValue(String key, Object value, int row) {
        getModel().setValue(key, value, row);
    }

    public Object getValue(String key) {
        return getModel().getValue(key);
    }

    public Object getValue(String key, int row) {
        return getModel().getValue(key, row);
    }

    public DynamicObject getF7Value(String key) {
        Object value = getModel().getValue(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObject getF7Value(String key, int row) {
        Object value = getModel().getValue(key, row);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public Object getF7PKValue(String key) {
        DynamicObject value = getF7Value(key);
        return value == null ? null : value.getPkValue();
    }

    public Object getF7PKValue(String key, int row) {
        DynamicObject value = getF7Value(key, row);
        return value == null ? null : value.getPkValue();
    }

    public DynamicObject getEntryF7Value(String entry, String key, int row) {
        DynamicObject rowInfo = getRowInfo(entry, row);
        return rowInfo == null ? null : rowInfo.getDynamicObject(key);
    }

    public DynamicObject getRowInfo(String entry, int row) {
        if (row < 0 || row >= getModel().getEntryRowCount(entry)) {
            return null;
        }
        return getModel().getEntryRowEntity(entry, row);
    }

    public int getCurrentRowIndex(String entry) {
        return getModel().getDataEntityType().findProp(entry) == null ? -1 : getModel().getEntryCurrentRowIndex(entry);
    }

    public int getRowIndex(PropertyChangedArgs e) {
        return e.getChangeSet()[0].getRowIndex();
    }

    public Date getDateFieldValue(String key) {
        return DynamicObject.toDate(getModel().getValue(key));
    }

    public Object getParameter(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }

    private String status() {
        String cached = getPageCache().get("operationStatus");
        return cached != null ? cached : getView().getFormShowParameter().getStatus().toString();
    }

    public boolean isView() {
        return OperationStatus.VIEW.toString().equals(status());
    }

    public boolean isEdit() {
        return OperationStatus.EDIT.toString().equals(status());
    }

    public boolean isAddNew() {
        return OperationStatus.ADDNEW.toString().equals(status());
    }

    public void addF7Listener(BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            BasedataEdit edit = getControl(key);
            edit.addBeforeF7SelectListener(listener);
        }
    }

    public void addRowClickListener(RowClickEventListener listener, String... entryKeys) {
        for (String key : entryKeys) {
            CardEntry entry = getControl(key);
            entry.addRowClickListener(listener);
        }
    }

    public void addTabSelectListener(TabSelectListener listener, String... keys) {
        for (String key : keys) {
            Tab tab = getControl(key);
            tab.addTabSelectListener(listener);
        }
    }
}
