/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.stub.form.FormMeta;
import kd.bos.stub.form.FormRuntime;
import kd.bos.stub.form.FormView;

/**
 * The driver the tests and the example use; it plays the user. Every action runs as one request: a
 * KDBizException from a plug-in ends it (the message is recorded as an error on the view raising it),
 * then started countdowns end (the client's next round trip).
 * <p>Static: {@code reset()} (store and views), {@code seed(entity, k, v, ...)}, {@code load(entity, pk)},
 * {@code query(entity, filters...)}, {@code login(userId, orgId)}, {@code open(formId)},
 * {@code open(formId, status, pk, params)}, {@code openList(billFormId, filter, params)},
 * {@code find(formId)} (latest open view of a form or list), {@code runTask(className, params)}.
 * <p>{@link View} (a handle on an open view): {@code get(key)}, {@code get(key, row)}, {@code set(key, value)},
 * {@code set(key, row, value)}, {@code addRow(entry)}, {@code rowCount(entry)}, {@code rows()} (list pks),
 * {@code selectRows(pks...)}, {@code focusRow(pk)}, {@code selectEntryRows(entry, rows...)},
 * {@code focusEntryRow(entry, row)}, {@code clickEntryRow(entry, row)}, {@code click(key)} (button, label,
 * field button or toolbar item; then the operation "buttons" binds), {@code clickTreeNode(tree, nodeId)},
 * {@code expandTreeNode(tree, nodeId)}, {@code clickTab(tab, page)}, {@code clickHyperlink(field, pk)} (list),
 * {@code clickEntryHyperlink(entry, field, row)}, {@code search(key, text)}, {@code operate(opKey)},
 * {@code answer(yes)} (latest confirm), {@code close()}, {@code tips()}, {@code errors()}, {@code successes()},
 * {@code messages()}, {@code confirms()}, {@code urls()}, {@code recorded(kind)}, {@code visible(key)},
 * {@code enabled(key)}, {@code enabled(key, row)}, {@code opened()}, {@code child(formId)},
 * {@code control(key)}, {@code cache()}, {@code returnData()}, {@code isOpen()}, {@code model()}, {@code view()}.
 */
public final class Driver {
    public static void reset() {
        Store.reset();
        FormRuntime.reset();
    }

    public static DynamicObject seed(String entity, Object... keyValuePairs) {
        return Store.seed(entity, keyValuePairs);
    }

    public static DynamicObject load(String entity, Object pk) {
        return Store.get(entity, pk);
    }

    public static DynamicObject[] query(String entity, QFilter... filters) {
        return Store.query(entity, filters);
    }

    public static void login(long userId, long orgId) {
        RequestContext.set(userId, orgId);
    }

    public static View open(String formId) {
        return open(formId, OperationStatus.ADDNEW, null, null);
    }

    /** Opens a form (a bill with a pk is loaded). Null when preOpenForm cancels or a plug-in error ends the open. */
    public static View open(String formId, OperationStatus status, Object pk, Map<String, Object> params) {
        FormShowParameter p = pk == null ? new FormShowParameter() : new BillShowParameter();
        if (pk != null) {
            ((BillShowParameter) p).setPkId(pk);
        }
        p.setFormId(formId);
        p.setStatus(status);
        p.setCustomParams(params);
        return wrap(act(() -> FormRuntime.show(p, null)));
    }

    /** Opens the list of a bill form with an optional filter. */
    public static View openList(String billFormId, QFilter filter, Map<String, Object> params) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        p.setListFilterParameter(new ListFilterParameter(filter));
        p.setCustomParams(params);
        return wrap(act(() -> FormRuntime.show(p, null)));
    }

    /** The latest open view of a form id (a list: its bill form id), or null. */
    public static View find(String formId) {
        List<FormView> all = FormRuntime.views();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (formId.equals(all.get(i).getMetaId()) || formId.equals(all.get(i).getFormShowParameter().getFormId())) {
                return new View(all.get(i));
            }
        }
        return null;
    }

    /** Runs a scheduled task by class name as the logged-in user. */
    public static void runTask(String className, Map<String, Object> params) throws Exception {
        AbstractTask task = (AbstractTask) Class.forName(className).getDeclaredConstructor().newInstance();
        task.execute(RequestContext.get(), params);
    }

    private static View wrap(FormView view) {
        return view == null ? null : new View(view);
    }

    /** One request: a plug-in's business error ends it; then the client's round trip. */
    private static <T> T act(Supplier<T> action) {
        T result = null;
        try {
            result = action.get();
        } catch (FormRuntime.Aborted e) {
            // the error is recorded on the view
        }
        FormRuntime.flush();
        return result;
    }

    private static void run(Runnable action) {
        act(() -> {
            action.run();
            return null;
        });
    }

    /** A handle on an open view. */
    public static final class View {
        private final FormView view;

        View(FormView view) {
            this.view = view;
        }

        public FormView view() {
            return view;
        }

        public String pageId() {
            return view.getPageId();
        }

        public String formId() {
            return view.getMetaId();
        }

        public boolean isOpen() {
            return !view.isClosed() && FormRuntime.get(view.getPageId()) == view;
        }

        public IDataModel model() {
            return view.getModel();
        }

        public IPageCache cache() {
            return view.getPageCache();
        }

        public <T extends Control> T control(String key) {
            return view.getControl(key);
        }

        public Object returnData() {
            return view.getReturnData();
        }

        public Object get(String key) {
            return view.getModel().getValue(key);
        }

        public Object get(String key, int row) {
            return view.getModel().getValue(key, row);
        }

        public View set(String key, Object value) {
            run(() -> view.getModel().setValue(key, value));
            return this;
        }

        /** Sets an entry field of a row (the row becomes the entry's current row). */
        public View set(String key, int row, Object value) {
            String entry = FormMeta.entryOf(view.getEntity(), key);
            if (entry != null) {
                view.getModel().setEntryCurrentRowIndex(entry, row);
            }
            run(() -> view.getModel().setValue(key, value, row));
            return this;
        }

        public int addRow(String entry) {
            return view.getModel().createNewEntryRow(entry);
        }

        public int rowCount(String entry) {
            return view.getModel().getEntryRowCount(entry);
        }

        /** The primary keys of a list's rows. */
        public List<Object> rows() {
            return ((ListView) view).getRows();
        }

        public View selectRows(Object... pks) {
            ((ListView) view).selectRows(pks);
            return this;
        }

        public View focusRow(Object pk) {
            ((ListView) view).setFocusRow(pk);
            return this;
        }

        public View selectEntryRows(String entry, int... rows) {
            ((EntryGrid) view.getControl(entry)).selectRows(rows);
            return this;
        }

        public View focusEntryRow(String entry, int row) {
            view.getModel().setEntryCurrentRowIndex(entry, row);
            return this;
        }

        /** Clicks an entry row (a card): it is selected and entryRowClick is fired. */
        public View clickEntryRow(String entry, int row) {
            EntryGrid grid = view.getControl(entry);
            grid.selectRows(new int[] {row});
            RowClickEvent evt = new RowClickEvent(grid, row);
            run(() -> {
                for (RowClickEventListener l : new ArrayList<>(grid.getRowClickListeners())) {
                    FormRuntime.call(view, () -> l.entryRowClick(evt));
                }
            });
            return this;
        }

        /** Clicks a button, label, field button or toolbar item, then runs the operation it is bound to (unless beforeClick cancels). */
        public View click(String key) {
            run(() -> {
                String op = FormMeta.buttonOperation(view.getMetaId(), key);
                Toolbar toolbar = view.toolbarOf(key);
                Control control = view.getControl(key);
                if (toolbar != null || control == null) {
                    itemClick(toolbar, key);
                } else {
                    BeforeClickEvent before = new BeforeClickEvent(control);
                    for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
                        FormRuntime.call(view, () -> l.beforeClick(before));
                    }
                    if (before.isCancel()) {
                        return;
                    }
                    EventObject evt = new EventObject(control);
                    for (ClickListener l : new ArrayList<>(control.getClickListeners())) {
                        FormRuntime.call(view, () -> l.click(evt));
                    }
                }
                if (op != null) {
                    view.invokeOperation(op);
                }
            });
            return this;
        }

        /** itemClick to the toolbar's listeners, and to every plug-in of a list (or when no toolbar lists the item). */
        private void itemClick(Toolbar toolbar, String itemKey) {
            List<ItemClickListener> listeners = new ArrayList<>();
            if (toolbar != null) {
                listeners.addAll(toolbar.getItemClickListeners());
            }
            if (toolbar == null || view instanceof ListView) {
                for (IFormPlugin p : view.getPlugins()) {
                    if (p instanceof ItemClickListener && !listeners.contains(p)) {
                        listeners.add((ItemClickListener) p);
                    }
                }
            }
            ItemClickEvent evt = new ItemClickEvent(toolbar != null ? toolbar : view, itemKey);
            for (ItemClickListener l : listeners) {
                FormRuntime.call(view, () -> l.itemClick(evt));
            }
        }

        public View clickTreeNode(String treeKey, String nodeId) {
            TreeView tree = view.getControl(treeKey);
            TreeNode node = tree.findNode(nodeId);
            run(() -> tree.treeNodeClick(node == null ? null : node.getParentid(), nodeId));
            return this;
        }

        public View expandTreeNode(String treeKey, String nodeId) {
            TreeView tree = view.getControl(treeKey);
            run(() -> tree.expand(nodeId));
            return this;
        }

        public View clickTab(String tabKey, String pageKey) {
            Tab tab = view.getControl(tabKey);
            run(() -> tab.activeTab(pageKey));
            return this;
        }

        /** Clicks a link cell of a list row: the row gets the focus; unless cancelled the bill opens. */
        public View clickHyperlink(String fieldName, Object pk) {
            ListView list = (ListView) view;
            list.setFocusRow(pk);
            HyperLinkClickArgs args = new HyperLinkClickArgs(view.getControl("billlistap"), fieldName);
            run(() -> {
                for (IFormPlugin p : new ArrayList<>(view.getPlugins())) {
                    if (p instanceof AbstractListPlugin) {
                        FormRuntime.call(view, () -> ((AbstractListPlugin) p).billListHyperLinkClick(args));
                    }
                }
                if (!args.isCancel()) {
                    BillShowParameter bill = new BillShowParameter();
                    bill.setFormId(list.getBillFormId());
                    bill.setPkId(pk);
                    bill.setStatus(OperationStatus.VIEW);
                    view.showForm(bill);
                }
            });
            return this;
        }

        public View clickEntryHyperlink(String entry, String fieldName, int row) {
            EntryGrid grid = view.getControl(entry);
            HyperLinkClickEvent evt = new HyperLinkClickEvent(grid, fieldName, row);
            run(() -> {
                for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperClickListeners())) {
                    FormRuntime.call(view, () -> l.hyperLinkClick(evt));
                }
            });
            return this;
        }

        /** Types text into a search box and presses Enter. */
        public View search(String searchKey, String text) {
            Search search = view.getControl(searchKey);
            SearchEnterEvent evt = new SearchEnterEvent(search, text);
            run(() -> {
                for (SearchEnterListener l : new ArrayList<>(search.getEnterListeners())) {
                    FormRuntime.call(view, () -> l.search(evt));
                }
            });
            return this;
        }

        /** Runs an operation; null when a plug-in's business error ended it. */
        public OperationResult operate(String opKey) {
            return act(() -> view.invokeOperation(opKey));
        }

        /** Answers the latest confirm: yes is the confirming button (Yes, 6). */
        public View answer(boolean yes) {
            run(() -> view.answerConfirm(yes));
            return this;
        }

        public View close() {
            run(view::close);
            return this;
        }

        public List<String> recorded(String kind) {
            return view.recorded(kind);
        }

        public List<String> tips() {
            return view.recorded("tip");
        }

        public List<String> errors() {
            return view.recorded("error");
        }

        public List<String> successes() {
            return view.recorded("success");
        }

        public List<String> messages() {
            return view.recorded("message");
        }

        public List<String> confirms() {
            return view.recorded("confirm");
        }

        public List<String> urls() {
            return view.recorded("url");
        }

        public boolean visible(String key) {
            return view.isVisible(key);
        }

        public boolean enabled(String key) {
            return view.isEnabled(key, -1);
        }

        public boolean enabled(String key, int row) {
            return view.isEnabled(key, row);
        }

        /** The views this view opened (closed ones too), oldest first. */
        public List<View> opened() {
            List<View> result = new ArrayList<>();
            for (FormView v : view.getOpenedViews()) {
                result.add(new View(v));
            }
            return result;
        }

        /** The latest view this view opened of a form id (a list: its bill form id), or null. */
        public View child(String formId) {
            List<FormView> all = view.getOpenedViews();
            for (int i = all.size() - 1; i >= 0; i--) {
                FormView v = all.get(i);
                if (formId.equals(v.getMetaId()) || formId.equals(v.getFormShowParameter().getFormId())) {
                    return new View(v);
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return view.toString();
        }
    }
}
