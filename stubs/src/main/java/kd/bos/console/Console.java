// Stand-in of the form platform (host), written for this project: the console client that plays the mobile client.
package kd.bos.console;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.orm.DataStore;

/** Reads one command a line (see README) and prints what a person would see. */
public class Console {

    private final PrintStream out;
    private final Map<FormView, Integer> seenNotes = new HashMap<>();
    private final Map<FormView, Integer> seenForms = new HashMap<>();
    private final List<FormView> seenClosed = new ArrayList<>();

    public Console(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Console console = new Console(out);
        if (args.length > 0) {
            console.run("load " + args[0]);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                console.run(line);
            } catch (KDBizException e) {
                out.println("  error: " + e.getMessage());
                console.report();
            } catch (RuntimeException e) {
                out.println("  !! " + e);
            }
        }
    }

    /** The newest open view that has the key (any newest open view when key is null). */
    private FormView view(String key) {
        List<FormView> views = FormView.opened();
        for (int i = views.size() - 1; i >= 0; i--) {
            FormView v = views.get(i);
            if (!v.isClosed() && (key == null ? v.getMeta() != null : v.hasKey(key))) {
                return v;
            }
        }
        throw new IllegalStateException(key == null ? "no form is open" : "no open form has " + key);
    }

    public void run(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1].trim() : "";
        String[] a = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (w[0]) {
            case "load":
                DataStore.loadFile(rest);
                out.println("  loaded " + rest);
                break;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(a[0]));
                if (a.length > 2 && "agent".equals(a[1])) {
                    RequestContext.get().setUserAgent(rest.substring(rest.indexOf("agent") + 6));
                }
                break;
            case "open":
                FormShowParameter p = new MobileFormShowParameter();
                p.setFormId(a[0]);
                String parent = null;
                for (int i = 1; i < a.length; i++) {
                    String[] kv = a[i].split("=", 2);
                    if ("status".equals(kv[0])) {
                        p.setStatus(OperationStatus.valueOf(kv[1]));
                    } else if ("parent".equals(kv[0])) {
                        parent = kv[1];
                    } else {
                        // "123L" passes a Long (a pk parameter), anything else the text
                        p.setCustomParam(kv[0], kv[1].matches("-?\\d+L") ? (Object) Long.valueOf(kv[1].substring(0, kv[1].length() - 1)) : kv[1]);
                    }
                }
                FormView parentView = parent == null ? null : openView(parent);
                if (parentView != null) {
                    if (!parentView.getPlugins().isEmpty()) {
                        p.setCloseCallBack(new kd.bos.form.CloseCallBack(parentView.getPlugins().get(0), a[0]));
                    }
                    parentView.showForm(p);
                } else {
                    FormView.open(p, null);
                }
                break;
            case "click":
                view(a[0]).click(a[0]);
                break;
            case "op":
                view(a[0]).invokeOperation(a[0]);
                break;
            case "set":
                String value = a.length > 1 ? a[1] : null;
                view(a[0]).setValue(a[0], "null".equals(value) ? null : value, a.length > 2 ? Integer.parseInt(a[2]) : -1);
                break;
            case "f7":
                List<DynamicObject> candidates = view(a[0]).f7(a[0], a.length > 1 ? Integer.parseInt(a[1]) : -1);
                if (candidates != null) {
                    for (DynamicObject c : candidates) {
                        out.println("  candidate " + c.getPkValue() + " " + label(c));
                    }
                    if (candidates.isEmpty()) {
                        out.println("  (no candidates)");
                    }
                } else {
                    out.println("  F7 cancelled");
                }
                break;
            case "pick":
                pickOn(Long.parseLong(a[0]));
                break;
            case "row":
                view(a[0]).rowClick(a[0], Integer.parseInt(a[1]));
                break;
            case "confirm":
                confirmView().answer(MessageBoxResult.valueOf(a[0]));
                break;
            case "return":
                FormView child = newestOpen();
                child.returnDataToParent(returnData(JSON.parse(rest)));
                child.close();
                break;
            case "tab":
                view(a[0]).selectTab(a[0], a[1]);
                break;
            case "search":
                view(a[0]).search(a[0], a.length > 1 ? rest.substring(rest.indexOf(' ') + 1) : "");
                break;
            case "listrow":
                view(a[0]).listRowClick(a[0], Integer.parseInt(a[1]));
                break;
            case "tick":
                int[] rows = new int[a.length - 1];
                for (int i = 1; i < a.length; i++) {
                    rows[i - 1] = Integer.parseInt(a[i]);
                }
                Control ticked = view(a[0]).getControl(a[0]);
                if (ticked instanceof CardEntry) {
                    ((CardEntry) ticked).selectRows(rows, rows[0]);
                } else {
                    ((BillList) ticked).selectRows(rows);
                }
                break;
            case "event":
                String[] e = rest.split("\\s+", 3);
                view(e[0]).customEvent(e[0], e[1], e.length > 2 ? e[2] : "");
                break;
            case "show":
                show(view(null));
                break;
            case "store":
                for (DynamicObject obj : DataStore.all(a[0])) {
                    out.println("  " + JSON.toJSONString(obj.toMap()));
                }
                break;
            default:
                throw new IllegalArgumentException("unknown command " + w[0]);
        }
        report();
    }

    /** The newest open view of the form, else the form opened anew. */
    private FormView openView(String formId) {
        List<FormView> views = FormView.opened();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (!views.get(i).isClosed() && formId.equals(views.get(i).getEntityId())) {
                return views.get(i);
            }
        }
        FormShowParameter p = new MobileFormShowParameter();
        p.setFormId(formId);
        return FormView.open(p, null);
    }

    /** A list of values comes back as Object[] (whole numbers as Long), an object as a HashMap (printed as JSON), a list of objects as it is. */
    private static Object returnData(Object json) {
        if (json instanceof JSONArray && ((JSONArray) json).stream().noneMatch(o -> o instanceof Map)) {
            return ((JSONArray) json).stream().map(o -> o instanceof Integer ? Long.valueOf((Integer) o) : o).toArray();
        }
        if (json instanceof Map) {
            return new HashMap<Object, Object>((Map<?, ?>) json) {
                @Override
                public String toString() {
                    return JSON.toJSONString(this);
                }
            };
        }
        return json;
    }

    private FormView newestOpen() {
        List<FormView> views = FormView.opened();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (!views.get(i).isClosed()) {
                return views.get(i);
            }
        }
        throw new IllegalStateException("no form is open");
    }

    private FormView confirmView() {
        List<FormView> views = FormView.opened();
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i).getConfirmMessage() != null) {
                return views.get(i);
            }
        }
        throw new IllegalStateException("no confirm is pending");
    }

    private void pickOn(long pk) {
        List<FormView> views = FormView.opened();
        for (int i = views.size() - 1; i >= 0; i--) {
            try {
                views.get(i).pick(pk);
                return;
            } catch (IllegalStateException notThis) {
                // no F7 open on this view
            }
        }
        throw new IllegalStateException("no F7 is open");
    }

    private static String label(DynamicObject obj) {
        for (String key : new String[] { "number", "billno", "name" }) {
            if (obj.containsProperty(key) && !obj.getString(key).isEmpty()) {
                return obj.getString(key) + (key.equals("name") || !obj.containsProperty("name") ? "" : " " + obj.getString("name"));
            }
        }
        return "";
    }

    /** Prints what appeared since the last command: notifications, confirms, forms shown, forms closed. */
    private void report() {
        for (FormView v : new ArrayList<>(FormView.opened())) {
            List<String> notes = v.getNotifications();
            for (int i = seenNotes.getOrDefault(v, 0); i < notes.size(); i++) {
                out.println("  [" + v.getEntityId() + "] " + notes.get(i));
            }
            seenNotes.put(v, notes.size());
            List<FormShowParameter> forms = v.getShownForms();
            for (int i = seenForms.getOrDefault(v, 0); i < forms.size(); i++) {
                out.println("  [" + v.getEntityId() + "] shows form " + forms.get(i));
            }
            seenForms.put(v, forms.size());
            if (v.isClosed() && !seenClosed.contains(v)) {
                seenClosed.add(v);
                out.println("  [" + v.getEntityId() + "] closed" + (v.getReturnData() == null ? "" : ", returned " + JSON.toJSONString(v.getReturnData())));
            }
            if (v.getConfirmMessage() != null) {
                out.println("  [" + v.getEntityId() + "] confirm: " + v.getConfirmMessage());
            }
        }
    }

    private void show(FormView v) {
        out.println("  form " + v.getEntityId() + " status=" + v.getFormShowParameter().getStatus());
        DynamicObject data = v.getModel().getDataEntity();
        printObject("  ", data);
        if (!v.getVisible().isEmpty()) {
            out.println("  visible " + v.getVisible());
        }
        if (!v.getEnable().isEmpty()) {
            out.println("  enabled " + v.getEnable());
        }
        if (!v.getMustInput().isEmpty()) {
            out.println("  must input " + v.getMustInput());
        }
        if (v.getMeta().getJSONObject("controls") != null) {
            for (String key : v.getMeta().getJSONObject("controls").keySet()) {
                Control c = v.getControl(key);
                if (c.describe() != null) {
                    out.println("  control " + key + ": " + c.describe());
                }
            }
        }
    }

    private void printObject(String indent, DynamicObject obj) {
        StringBuilder line = new StringBuilder(indent);
        List<String> entries = new ArrayList<>();
        for (Map.Entry<String, DynamicObjectType.Prop> e : obj.getDynamicObjectType().props().entrySet()) {
            DynamicObjectType.Prop p = e.getValue();
            if ("entry".equals(p.kind)) {
                entries.add(p.name);
                continue;
            }
            Object value = obj.get(p.name);
            if ("ref".equals(p.kind)) {
                value = value == null ? null : ((DynamicObject) value).getPkValue() + (label((DynamicObject) value).isEmpty() ? "" : "(" + label((DynamicObject) value) + ")");
            } else if ("mulref".equals(p.kind)) {
                continue;
            }
            line.append(p.name).append('=').append(value instanceof java.util.Date
                    ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) : value).append("; ");
        }
        out.println(line);
        for (String entry : entries) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry);
            out.println(indent + entry + ": " + rows.size() + " row(s)");
            for (DynamicObject row : rows) {
                printObject(indent + "  ", row);
            }
        }
    }
}
