/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.stub.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.stub.Store;
import kd.bos.stub.meta.EntityMeta;
import kd.bos.stub.meta.FieldMeta;

/**
 * A shown form: model, page cache, controls from the layout, plug-ins from the metadata. Records
 * what it shows (notifications, messages, URLs, visibility, enabled state) for the driver.
 */
public class FormView implements IFormView {
    protected final FormShowParameter parameter;
    /** The id whose metadata drives this view (a list: its bill form). */
    protected final String metaId;
    protected final EntityMeta entity;
    protected final DataModel model;
    protected final PageCache pageCache;
    protected final List<IFormPlugin> plugins = new ArrayList<>();
    final List<FormView> opened = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String[]> records = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<Object[]> confirms = new ArrayList<>();
    private Object returnData;
    private boolean closed;
    private LocaleString title;

    public FormView(FormShowParameter parameter) {
        this(parameter, parameter.getFormId());
    }

    protected FormView(FormShowParameter parameter, String metaId) {
        this.parameter = parameter;
        this.metaId = metaId;
        this.entity = EntityMeta.get(metaId);
        this.pageCache = new PageCache(parameter.getPageId());
        this.model = new DataModel(this, isList() ? null : entity);
    }

    protected boolean isList() {
        return false;
    }

    protected List<String> pluginClassNames() {
        return FormMeta.plugins(metaId, "form");
    }

    /** Runs the open events; false when preOpenForm cancels. */
    boolean open() {
        plugins.addAll(FormMeta.<IFormPlugin>instantiate(pluginClassNames()));
        for (IFormPlugin p : plugins) {
            p.setView(this);
        }
        fire(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            if (pre.getCancelMessage() != null) {
                record("error", pre.getCancelMessage());
            }
            return false;
        }
        fire(IFormPlugin::initialize);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject loaded = pk == null || entity == null ? null : Store.get(entity.getId(), pk);
        if (loaded != null) {
            model.setDataEntity(loaded);
        } else {
            if (pk != null) {
                record("error", "data not found: " + pk);
            }
            fire(p -> p.afterCreateNewData(new EventObject(model)));
        }
        beforeBind();
        fire(p -> p.beforeBindData(new EventObject(this)));
        fire(p -> p.afterBindData(new EventObject(this)));
        return true;
    }

    /** Stand-in hook before binding (a list sets its filter and loads its rows). */
    protected void beforeBind() {
    }

    /** Sends an event to every plug-in (a business error ends the request, recorded as an error). */
    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            FormRuntime.call(this, () -> event.accept(p));
        }
    }

    /** Stand-in: the plug-ins of this view. */
    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** Stand-in: records something the view shows ("tip", "error", "success", "message", "url", ...). */
    public void record(String kind, String text) {
        records.add(new String[] {kind, text});
    }

    /** Stand-in: the texts recorded of a kind, oldest first. */
    public List<String> recorded(String kind) {
        List<String> texts = new ArrayList<>();
        for (String[] r : records) {
            if (r[0].equals(kind)) {
                texts.add(r[1]);
            }
        }
        return texts;
    }

    /** Stand-in: the toolbar listing an item key, or null. */
    public Toolbar toolbarOf(String itemKey) {
        String container = FormMeta.containerOf(metaId, itemKey);
        Control control = container == null ? null : getControl(container);
        return control instanceof Toolbar ? (Toolbar) control : null;
    }

    public String getMetaId() {
        return metaId;
    }

    public EntityMeta getEntity() {
        return entity;
    }

    public boolean isClosed() {
        return closed;
    }

    void setClosed() {
        closed = true;
    }

    public Object getReturnData() {
        return returnData;
    }

    public LocaleString getFormTitle() {
        return title;
    }

    /** Visibility set by setVisible (true when never set). */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    /** Enabled state set by setEnable (true when never set); row -1 for the key itself. */
    public boolean isEnabled(String key, int row) {
        Boolean rowState = row < 0 ? null : enabled.get(key + "#" + row);
        return rowState != null ? rowState : enabled.getOrDefault(key, Boolean.TRUE);
    }

    /** The views this view opened (closed ones too), oldest first. */
    public List<FormView> getOpenedViews() {
        return new ArrayList<>(opened);
    }

    /** Stand-in: answers the latest confirm; yes is the confirming button (Yes, value 6). */
    public void answerConfirm(boolean yes) {
        if (confirms.isEmpty()) {
            throw new IllegalStateException("no confirm is waiting on " + metaId);
        }
        Object[] c = confirms.remove(confirms.size() - 1);
        MessageBoxOptions options = (MessageBoxOptions) c[0];
        ConfirmCallBackListener listener = (ConfirmCallBackListener) c[1];
        MessageBoxResult result = yes ? MessageBoxResult.Yes
                : options == MessageBoxOptions.OKCancel ? MessageBoxResult.Cancel : MessageBoxResult.No;
        MessageBoxClosedEvent evt = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        IFormPlugin plugin = listener.getPlugin();
        FormRuntime.call(plugin.getView(), () -> plugin.confirmCallBack(evt));
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entity == null ? metaId : entity.getId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = FormMeta.createControl(metaId, entity, key, isList());
            if (control != null) {
                control.setView(this);
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    @Override
    public IFormView getParentView() {
        return FormRuntime.get(parameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return FormRuntime.get(pageId);
    }

    @Override
    public void showForm(FormShowParameter showParameter) {
        // The new form is built here, and all its open events, from registerListener to
        // afterBindData, run before this call returns, inside the caller's request, whereas the
        // platform only asks the client to open the form and runs those events on later requests.
        FormRuntime.show(showParameter, this);
    }

    /** Runs an operation: beforeDoOperation (may cancel), the kind's work, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        JSONObject def = FormMeta.operation(metaId, operateKey);
        String kind = Operations.kindOf(operateKey, def);
        FormOperate operate = new FormOperate(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedForOperation());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            return cancelled;
        }
        OperationResult result = execute(operateKey, kind, def);
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            record("error", error.getMessage());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    protected ListSelectedRowCollection selectedForOperation() {
        return new ListSelectedRowCollection();
    }

    /** The work of an operation kind on this form's data. */
    protected OperationResult execute(String opKey, String kind, JSONObject def) {
        OperationResult result = new OperationResult();
        DynamicObject data = model.getDataEntity();
        switch (kind) {
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "delete":
                if (data == null) {
                    return result;
                }
                result = Operations.run(opKey, def, getEntityId(), metaId, new DynamicObject[] {data});
                if (result.isSuccess() && !"delete".equals(kind)) {
                    parameter.setStatus(OperationStatus.EDIT);
                }
                return result;
            case "refresh":
                Object pk = data == null ? null : data.getPkValue();
                DynamicObject loaded = pk == null ? null : Store.get(getEntityId(), pk);
                if (loaded != null) {
                    model.setDataEntity(loaded);
                }
                return result;
            case "newentry":
                model.createNewEntryRow(entryKey(def));
                return result;
            case "deleteentry":
                String entry = entryKey(def);
                Control grid = getControl(entry);
                int[] rows = grid instanceof EntryGrid ? ((EntryGrid) grid).getSelectRows() : new int[0];
                if (rows.length == 0) {
                    rows = new int[] {model.getEntryCurrentRowIndex(entry)};
                }
                java.util.Arrays.sort(rows);
                for (int i = rows.length - 1; i >= 0; i--) {
                    model.deleteEntryRow(entry, rows[i]);
                }
                if (grid instanceof EntryGrid) {
                    ((EntryGrid) grid).selectRows(new int[0]);
                }
                return result;
            case "close":
                close();
                return result;
            default:
                return result;
        }
    }

    /** The entry an entry operation works on: its "entry", else the first entry of the form. */
    private String entryKey(JSONObject def) {
        if (def != null && def.getString("entry") != null) {
            return def.getString("entry");
        }
        if (entity != null) {
            for (FieldMeta f : entity.getFields().values()) {
                if ("entry".equals(f.getType())) {
                    return f.getName();
                }
            }
        }
        return "entryentity";
    }

    /** beforeClosed (may cancel), then the opener's closedCallBack with the action id and return data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        FormRuntime.remove(getPageId());
        if (parameter.getCloseCallBack() != null && parameter.getCloseCallBack().getPlugin() != null) {
            IFormPlugin opener = parameter.getCloseCallBack().getPlugin();
            ClosedCallBackEvent evt = new ClosedCallBackEvent(this, parameter.getCloseCallBack().getActionId(),
                    returnData);
            FormRuntime.call(opener.getView(), () -> opener.closedCallBack(evt));
        }
    }

    @Override
    public void returnDataToParent(Object returnData) {
        this.returnData = returnData;
    }

    /**
     * Empty in this stub: the platform pushes the given view's pending client actions to the
     * client here, so a child view's changes made after it opened are not delivered by this call.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Empty in this stub, unlike the platform, which resends model values to the client; this stub
     * has no client, and the driver reads the model directly, so nothing is lost.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    /**
     * Visibility is only stored per key for isVisible; the platform hides or shows the control on
     * the client.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /**
     * Stored per key only; a row-specific state set by the overload below takes precedence in
     * isEnabled for that row, and the platform instead locks or unlocks the control on the client.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    @Override
    public void setFormTitle(LocaleString title) {
        this.title = title;
    }

    /**
     * URLs, notifications and messages are only appended to the records list under their kind,
     * unlike the platform, which displays them on the client; a driver checks them with recorded.
     */
    @Override
    public void openUrl(String url) {
        record("url", url);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success", message);
    }

    @Override
    public void showMessage(String message) {
        record("message", message);
    }

    @Override
    public void showOperationResult(OperationResult result, String title) {
        StringBuilder text = new StringBuilder(title == null ? "" : title);
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            text.append(text.length() > 0 ? "\n" : "").append(error.getMessage());
        }
        record("operationResult", text.toString());
    }

    /** Records the confirm; the driver answers it (answerConfirm). */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // The platform shows a dialog and calls the plug-in back when the user answers, but no
        // callback runs here until the driver calls answerConfirm, which takes the newest waiting
        // confirm first.
        record("confirm", message);
        confirms.add(new Object[] {options, listener});
    }

    @Override
    public String toString() {
        return metaId + "@" + getPageId();
    }
}
