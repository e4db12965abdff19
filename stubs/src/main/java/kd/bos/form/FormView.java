// Stand-in of the form platform (host), written for this project.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.FlexEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.OpenForm;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.DataStore;

/**
 * An open form: its model, plug-ins and controls, and what a person would see of it
 * (notifications, the pending confirm, visibility, forms shown, closed).
 */
public class FormView implements IFormView, FormDataModel.Listener {

    /** Every view opened since the last reset, oldest first. */
    private static final List<FormView> OPENED = new ArrayList<>();

    private final String formId;
    private final JSONObject meta;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final FormDataModel model;
    private final List<AbstractMobFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final String pageId = UUID.randomUUID().toString();
    private final Map<String, String> cache = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final Map<String, Boolean> mustInput = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private Object[] confirm;
    private Object[] f7;
    private Object returnData;
    private boolean closed;

    private final IPageCache pageCache = new IPageCache() {
        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };

    private FormView(FormShowParameter parameter, FormView parent) {
        this.formId = parameter.getFormId();
        this.parameter = parameter;
        this.parent = parent;
        this.meta = EntityMetadataCache.getMeta(formId);
        this.model = meta == null ? null : new FormDataModel(EntityMetadataCache.getDataEntityType(formId), this);
    }

    public static synchronized void reset() {
        OPENED.clear();
    }

    public static List<FormView> opened() {
        return OPENED;
    }

    /** Opens a form: model from metadata, plug-ins, then the open events. A form with no metadata opens bare. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view = new FormView(parameter, parent);
        OPENED.add(view);
        if (parent != null) {
            parent.children.add(view);
        }
        if (view.meta == null) {
            return view;
        }
        Object names = view.meta.get("plugin");
        List<Object> classes = names instanceof JSONArray ? (JSONArray) names : names == null ? List.of() : List.of(names);
        for (Object name : classes) {
            try {
                AbstractMobFormPlugin plugin = (AbstractMobFormPlugin) Class.forName(name.toString())
                        .getDeclaredConstructor().newInstance();
                plugin.setView(view);
                view.plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name, e);
            }
        }
        JSONObject defaults = view.meta.getJSONObject("defaults");
        if (defaults != null) {
            view.model.beginInit();
            defaults.forEach((key, value) -> view.model.setValue(key, "@today".equals(value) ? new java.util.Date() : value));
            view.model.endInit();
        }
        EventObject e = new EventObject(view);
        view.plugins.forEach(p -> p.registerListener(e));
        view.plugins.forEach(p -> p.afterCreateNewData(e));
        view.plugins.forEach(p -> p.beforeBindData(e));
        view.plugins.forEach(p -> p.afterBindData(e));
        return view;
    }

    public static FormView open(String formId, kd.bos.bill.OperationStatus status, Map<String, Object> params) {
        FormShowParameter p = new MobileFormShowParameter();
        p.setFormId(formId);
        p.setStatus(status);
        p.setCustomParams(params);
        return open(p, null);
    }

    public JSONObject getMeta() {
        return meta;
    }

    public List<AbstractMobFormPlugin> getPlugins() {
        return plugins;
    }

    /** Whether the key names a field, control or operation of this form. */
    public boolean hasKey(String key) {
        if (meta == null) {
            return false;
        }
        if (key.startsWith("$$")) {
            key = key.substring(2, key.contains("__") ? key.indexOf("__") : key.length());
        }
        return model.getDataEntityType().findProp(key) != null || has("controls", key) || has("operations", key)
                || has("buttons", key);
    }

    private boolean has(String section, String key) {
        JSONObject s = meta.getJSONObject(section);
        return s != null && s.containsKey(key);
    }

    // ---- IFormView

    @Override
    public String getEntityId() {
        return formId;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public Control getControl(String key) {
        return controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        JSONObject specs = meta == null ? null : meta.getJSONObject("controls");
        String spec = specs == null ? null : specs.getString(key);
        Control control;
        String kind = spec == null ? "" : spec.split(":")[0];
        switch (kind) {
            case "Button": control = new Button(); break;
            case "Label": control = new Label(); break;
            case "Tab":
                control = new Tab();
                if (spec.contains(":")) {
                    // "Tab:page1,page2,…": the first page is current until another is selected
                    ((Tab) control).selectTab(spec.substring(spec.indexOf(':') + 1).split(",")[0]);
                }
                break;
            case "CardEntry": control = new CardEntry(); break;
            case "MobileSearch": control = new MobileSearch(); break;
            case "BasedataEdit": control = new BasedataEdit(); break;
            case "BillList":
                BillList list = new BillList();
                list.setEntity(spec.substring(spec.indexOf(':') + 1));
                control = list;
                break;
            case "FlexEdit":
                FlexEdit flex = new FlexEdit();
                flex.setFlexModel(new FormDataModel(DataStore.type(spec.substring(spec.indexOf(':') + 1)),
                        new FormDataModel.Listener() {
                            public void propertyChanged(PropertyChangedArgs e) { }
                            public void afterAddRow(AfterAddRowEventArgs e) { }
                            public void beforeDeleteRow(BeforeDeleteRowEventArgs e) { }
                            public void afterDeleteRow(AfterDeleteRowEventArgs e) { }
                        }));
                control = flex;
                break;
            default:
                DynamicObjectType.Prop p = model == null ? null : model.getDataEntityType().findProp(key);
                control = p == null ? new Control() : "ref".equals(p.kind) ? new BasedataEdit()
                        : "entry".equals(p.kind) ? new CardEntry() : new FieldEdit();
        }
        control.bind(this, key);
        return control;
    }

    @Override
    public void showForm(FormShowParameter p) {
        p.setParentFormId(formId);
        String target = p.getOpenStyle().getTargetKey();
        if (p.getOpenStyle().getShowType() == ShowType.InContainer && target != null) {
            for (FormView child : children) {
                if (!child.closed && target.equals(child.parameter.getOpenStyle().getTargetKey())) {
                    child.closed = true;
                }
            }
        }
        shownForms.add(p);
        open(p, this);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        // Only the operation specs close, newentry, deleteentry and openform act in this stub; any
        // other key, or one the metadata does not list, does nothing and reports success. On the
        // platform, invokeOperation runs the operation configured on the form, such as a save with
        // its validations.
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        String spec = ops == null || ops.getString(operateKey) == null ? "donothing" : ops.getString(operateKey);
        FormOperate source = spec.startsWith("openform:") ? new OpenForm(operateKey) : new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
        for (AbstractMobFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        String[] parts = spec.split(":");
        switch (parts[0]) {
            case "close":
                close();
                break;
            case "newentry":
                model.createNewEntryRow(parts[1]);
                break;
            case "deleteentry":
                int[] rows = ((CardEntry) getControl(parts[1])).getSelectRows();
                if (rows.length == 0) {
                    rows = new int[] { model.getEntryCurrentRowIndex(parts[1]) };
                }
                model.deleteEntryRows(parts[1], rows);
                break;
            case "openform":
                FormShowParameter p = new MobileFormShowParameter();
                p.setFormId(parts[1]);
                if (parts.length > 2) {
                    p.getOpenStyle().setShowType(ShowType.InContainer);
                    p.getOpenStyle().setTargetKey(parts[2]);
                }
                showForm(p);
                break;
            default:
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(source, operateKey, result);
        for (AbstractMobFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        return result;
    }

    @Override
    public void showTipNotification(String message) {
        // In this stub, notifications are only appended to this view's list for later reading,
        // whereas the platform shows them to the user on the client.
        notifications.add("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        notifications.add("message: " + message);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        notifications.add("operation result: " + result);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue) {
        // This stub ignores detail, types and buttonCaptions, which the platform's message box
        // uses. It keeps a single pending confirm, so a second call before answer replaces the
        // first.
        confirm = new Object[] { message, options, listener, customValue };
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            // In this stub, visibility is only recorded per key in the map; the platform also
            // changes what the client displays.
            this.visible.put(key, visible);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            this.enable.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            this.enable.put(key + "#" + row, enable);
        }
    }

    /**
     * Empty in this stub, whereas the platform's updateView refreshes the named field or control
     * on the client.
     */
    @Override
    public void updateView(String key) {
    }

    /**
     * Empty in this stub, whereas the platform sends the given view's pending actions, such as
     * changes made to a parent form from a child, to the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null && parent != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    // ---- what a person sees

    public boolean isClosed() {
        return closed;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public String getConfirmMessage() {
        return confirm == null ? null : (String) confirm[0];
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    public Map<String, Boolean> getEnable() {
        return enable;
    }

    public Map<String, Boolean> getMustInput() {
        return mustInput;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public FormView getLastChild() {
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    public Object getReturnData() {
        return returnData;
    }

    // ---- what a person does

    /** A click on a control: beforeClick (may cancel), its bound operation, then click. */
    public void click(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        JSONObject buttons = meta == null ? null : meta.getJSONObject("buttons");
        if (buttons != null && buttons.getString(key) != null) {
            invokeOperation(buttons.getString(key));
        }
        for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
            l.click(new EventObject(control));
        }
    }

    /** Answers the pending confirm and calls back the plug-in that asked. */
    public void answer(MessageBoxResult result) {
        if (confirm == null) {
            throw new IllegalStateException("no confirm is pending");
        }
        Object[] c = confirm;
        confirm = null;
        ConfirmCallBackListener listener = (ConfirmCallBackListener) c[2];
        if (listener != null) {
            // the OK button of an OK/Cancel box reports Yes, as on the platform
            MessageBoxResult reported = result == MessageBoxResult.OK && c[1] == MessageBoxOptions.OKCancel ? MessageBoxResult.Yes : result;
            listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), reported, (String) c[3]));
        }
    }

    /** A person edits a field; "$$flex__sub" keys edit a sub-field of the flex editor "flex". */
    public void setValue(String key, Object value, int row) {
        if (key.startsWith("$$")) {
            String flexKey = key.substring(2, key.indexOf("__"));
            FlexEdit flex = (FlexEdit) getControl(flexKey);
            // the editor shows the field's current combination (the row's on an entry) before a sub-field changes
            Object current = row < 0 ? model.getValue(flexKey) : model.getValue(flexKey, row);
            for (String sub : flex.getFlexModel().getDataEntityType().props().keySet()) {
                if (!"id".equals(sub)) {
                    flex.getFlexModel().setValue(sub, current instanceof DynamicObject ? ((DynamicObject) current).get(sub) : null);
                }
            }
            Object old = flex.getFlexModel().getValue(key.substring(key.indexOf("__") + 2));
            flex.getFlexModel().setValue(key.substring(key.indexOf("__") + 2), value);
            IDataEntityProperty prop = () -> key;
            propertyChanged(new PropertyChangedArgs(prop, new ChangeData[] { new ChangeData(row, null, old,
                    flex.getFlexModel().getValue(key.substring(key.indexOf("__") + 2))) }));
            return;
        }
        if (row < 0) {
            model.setValue(key, value);
        } else {
            model.setValue(key, value, row);
        }
    }

    /** Starts the F7 of a reference field: beforeF7Select, then the candidates; null when cancelled. */
    public List<DynamicObject> f7(String key, int row) {
        DynamicObjectType.Prop p = model.getDataEntityType().findProp(key);
        if (row < 0) {
            String entry = model.entryOf(key);
            row = entry == null ? -1 : model.getEntryCurrentRowIndex(entry);
        }
        BasedataEdit edit = (BasedataEdit) getControl(key);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, row);
        for (BeforeF7SelectListener l : edit.getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            f7 = null;
            return null;
        }
        List<DynamicObject> candidates = DataStore.find(p.target, e.getCustomQFilters().toArray(new kd.bos.orm.query.QFilter[0]));
        f7 = new Object[] { key, row, candidates };
        return candidates;
    }

    /** Picks a candidate of the last F7 by pk: the value is set, then the picker's selection comes back to the plug-ins under the field's key. */
    @SuppressWarnings("unchecked")
    public void pick(long pk) {
        if (f7 == null) {
            throw new IllegalStateException("no F7 is open");
        }
        boolean offered = ((List<DynamicObject>) f7[2]).stream().anyMatch(o -> DynamicObject.toLong(o.getPkValue()) == pk);
        if (!offered) {
            throw new IllegalArgumentException(pk + " is not offered by the F7");
        }
        Object[] pending = f7;
        f7 = null;
        DynamicObject picked = DataStore.get(model.getDataEntityType().findProp((String) pending[0]).target, pk);
        setValue((String) pending[0], pk, (Integer) pending[1]);
        ListSelectedRowCollection selection = new ListSelectedRowCollection();
        selection.add(new ListSelectedRow(pk, picked.containsProperty("number") ? picked.getString("number") : "", picked.getString("billstatus")));
        ClosedCallBackEvent e = new ClosedCallBackEvent(getControl((String) pending[0]), (String) pending[0], selection);
        for (AbstractMobFormPlugin p : plugins) {
            p.closedCallBack(e);
        }
    }

    /** A click on an entry row: it becomes current and row-click listeners hear of it. */
    public void rowClick(String entry, int row) {
        model.setEntryCurrentRowIndex(entry, row);
        CardEntry card = (CardEntry) getControl(entry);
        for (RowClickEventListener l : card.getRowClickListeners()) {
            l.entryRowClick(new RowClickEvent(card, row));
        }
    }

    public void selectTab(String key, String tabKey) {
        Tab tab = (Tab) getControl(key);
        tab.selectTab(tabKey);
        for (TabSelectListener l : tab.getTabSelectListeners()) {
            l.tabSelected(new TabSelectEvent(tab, tabKey));
        }
    }

    public void search(String key, String text) {
        MobileSearch search = (MobileSearch) getControl(key);
        search.setText(text);
        for (MobileSearchTextChangeListener l : search.getListeners()) {
            l.click(new MobileSearchTextChangeEvent(search, text));
        }
    }

    public void listRowClick(String key, int row) {
        BillList list = (BillList) getControl(key);
        list.setCurrentRow(row);
        for (ListRowClickListener l : list.getListRowClickListeners()) {
            l.listRowClick(new ListRowClickEvent(list, row));
        }
    }

    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        for (AbstractMobFormPlugin p : plugins) {
            p.customEvent(e);
        }
    }

    // ---- model events to the plug-ins

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        for (AbstractMobFormPlugin p : plugins) {
            p.propertyChanged(e);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        for (AbstractMobFormPlugin p : plugins) {
            p.afterAddRow(e);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        for (AbstractMobFormPlugin p : plugins) {
            p.beforeDeleteRow(e);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        for (AbstractMobFormPlugin p : plugins) {
            p.afterDeleteRow(e);
        }
    }

    @Override
    public String toString() {
        return formId + (closed ? " (closed)" : "");
    }
}
