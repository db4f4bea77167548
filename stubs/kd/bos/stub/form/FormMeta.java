/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.stub.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.form.control.CountDown;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.BillList;
import kd.bos.stub.meta.EntityMeta;
import kd.bos.stub.meta.FieldMeta;
import kd.bos.stub.meta.Metadata;

/** Reads a form's "plugins", "controls", "operations" and "buttons" from its metadata file. */
public final class FormMeta {
    /** Class names of a plug-in kind ("form", "list", "op") of an id; empty when none. */
    public static List<String> plugins(String id, String kind) {
        List<String> names = new ArrayList<>();
        JSONObject raw = id == null ? null : Metadata.raw(id);
        JSONObject plugins = raw == null ? null : raw.getJSONObject("plugins");
        JSONArray list = plugins == null ? null : plugins.getJSONArray(kind);
        if (list != null) {
            for (Object name : list) {
                names.add(String.valueOf(name));
            }
        }
        return names;
    }

    /** New instances of the named classes. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> instantiate(List<String> classNames) {
        List<T> result = new ArrayList<>();
        for (String name : classNames) {
            try {
                result.add((T) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + name, e);
            }
        }
        return result;
    }

    /** The definition of an operation key, or null when the id does not list it. */
    public static JSONObject operation(String id, String opKey) {
        JSONObject raw = id == null ? null : Metadata.raw(id);
        JSONObject ops = raw == null ? null : raw.getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(opKey);
    }

    /** The operation a button or toolbar item runs, or null. */
    public static String buttonOperation(String id, String key) {
        JSONObject raw = id == null ? null : Metadata.raw(id);
        JSONObject buttons = raw == null ? null : raw.getJSONObject("buttons");
        return buttons == null ? null : buttons.getString(key);
    }

    /** The layout entry of a control key, or null. */
    public static JSONObject control(String id, String key) {
        JSONObject raw = id == null ? null : Metadata.raw(id);
        JSONObject controls = raw == null ? null : raw.getJSONObject("controls");
        return controls == null ? null : controls.getJSONObject(key);
    }

    /** The key of the layout control listing a key among its items, or null. */
    public static String containerOf(String id, String itemKey) {
        JSONObject raw = id == null ? null : Metadata.raw(id);
        JSONObject controls = raw == null ? null : raw.getJSONObject("controls");
        if (controls == null) {
            return null;
        }
        for (Map.Entry<String, Object> e : controls.entrySet()) {
            JSONObject def = (JSONObject) e.getValue();
            JSONArray items = def.getJSONArray("items");
            if (items != null && items.contains(itemKey)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** A new control for a key: from the layout, as an item of a layout control, or as a field's editor. */
    public static Control createControl(String id, EntityMeta entity, String key, boolean list) {
        JSONObject def = control(id, key);
        Control control = null;
        if (def != null) {
            control = byType(def.getString("type"));
            JSONArray items = def.getJSONArray("items");
            if (items != null) {
                for (Object item : items) {
                    control.getItemKeys().add(String.valueOf(item));
                }
            }
        } else {
            String container = containerOf(id, key);
            if (container != null) {
                JSONObject parent = control(id, container);
                control = "Tab".equals(parent.getString("type")) ? new TabPage() : new Control();
            } else {
                FieldMeta field = field(entity, key);
                if (field != null) {
                    control = editorOf(field);
                } else if (list && "billlistap".equals(key)) {
                    control = new BillList();
                }
            }
        }
        if (control != null) {
            control.setKey(key);
        }
        return control;
    }

    /** The field of a key, in the header or in an entry. */
    public static FieldMeta field(EntityMeta entity, String key) {
        if (entity == null) {
            return null;
        }
        FieldMeta field = entity.getField(key);
        if (field != null) {
            return field;
        }
        for (FieldMeta f : entity.getFields().values()) {
            if ("entry".equals(f.getType()) && f.getEntry() != null && f.getEntry().getField(key) != null) {
                return f.getEntry().getField(key);
            }
        }
        return null;
    }

    /** The entry key a field belongs to, or null for a header field. */
    public static String entryOf(EntityMeta entity, String key) {
        if (entity == null || entity.getField(key) != null) {
            return null;
        }
        for (FieldMeta f : entity.getFields().values()) {
            if ("entry".equals(f.getType()) && f.getEntry() != null && f.getEntry().getField(key) != null) {
                return f.getName();
            }
        }
        return null;
    }

    private static Control editorOf(FieldMeta field) {
        switch (field.getType() == null ? "" : field.getType()) {
            case "entry":
                return new EntryGrid();
            case "ref":
            case "mulref":
                return new BasedataEdit();
            case "combo":
                return new ComboEdit();
            default:
                return new TextEdit();
        }
    }

    private static Control byType(String type) {
        switch (type == null ? "" : type) {
            case "Tab":
                return new Tab();
            case "TabPage":
                return new TabPage();
            case "Toolbar":
                return new Toolbar();
            case "Button":
                return new Button();
            case "Label":
                return new Label();
            case "Search":
                return new Search();
            case "TreeView":
                return new TreeView();
            case "EntryGrid":
                return new EntryGrid();
            case "CardEntry":
                return new CardEntry();
            case "BillList":
                return new BillList();
            case "ComboEdit":
                return new ComboEdit();
            case "TextEdit":
                return new TextEdit();
            case "BasedataEdit":
                return new BasedataEdit();
            case "Wizard":
                return new Wizard();
            case "CountDown":
                return new CountDown();
            default:
                return new Control();
        }
    }
}
