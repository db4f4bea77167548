/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.bos.stub.print.PrintPipeline;
import kd.bos.stub.form.FormMeta;
import kd.bos.stub.form.FormView;
import kd.bos.stub.form.Operations;
import kd.bos.stub.meta.EntityMeta;
import kd.bos.stub.meta.FieldMeta;

/** The view of a list ("bos_list" of a bill form): its rows, selection and focus. */
public class ListView extends FormView implements IListView {
    private final List<QFilter> filters = new ArrayList<>();
    private final List<Object> rows = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private Object focusPk;

    public ListView(kd.bos.form.FormShowParameter parameter) {
        super(parameter, parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId()
                : parameter.getFormId());
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getSelectedRow() != null) {
            Object pk = ((ListShowParameter) parameter).getSelectedRow();
            selected.add(new ListSelectedRow(pk));
            focusPk = pk;
        }
    }

    @Override
    protected boolean isList() {
        return true;
    }

    @Override
    protected List<String> pluginClassNames() {
        return FormMeta.plugins(metaId, "list");
    }

    /** Filter panel, setFilter, then the rows. */
    @Override
    protected void beforeBind() {
        List<FilterColumn> columns = filterColumns();
        FilterContainerInitArgs init = new FilterContainerInitArgs(this, columns);
        fireList(p -> p.filterContainerInit(init));
        SetFilterEvent setFilter = new SetFilterEvent(this);
        fireList(p -> p.setFilter(setFilter));
        filters.clear();
        if (getFormShowParameter() instanceof ListShowParameter) {
            ListFilterParameter lfp = ((ListShowParameter) getFormShowParameter()).getListFilterParameter();
            if (lfp != null) {
                if (lfp.getFilter() != null) {
                    filters.add(lfp.getFilter());
                }
                filters.addAll(lfp.getQFilters());
            }
        }
        for (QFilter f : setFilter.getCustomQFilters()) {
            if (f != null) {
                filters.add(f);
            }
        }
        if (setFilter.getMainOrgQFilter() != null) {
            filters.add(setFilter.getMainOrgQFilter());
        }
        loadRows();
    }

    private void fireList(java.util.function.Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** Common filter columns for the header's combo and reference fields. */
    private List<FilterColumn> filterColumns() {
        List<FilterColumn> columns = new ArrayList<>();
        if (entity == null) {
            return columns;
        }
        for (FieldMeta field : entity.getFields().values()) {
            if ("combo".equals(field.getType())) {
                CommonFilterColumn c = new CommonFilterColumn(field.getName());
                for (java.util.Map.Entry<String, String> item : field.getItems().entrySet()) {
                    c.getComboItems().add(new ComboItem(new LocaleString(item.getValue()), item.getKey()));
                }
                columns.add(c);
            } else if ("ref".equals(field.getType()) && EntityMeta.get(field.getRefEntity()) != null) {
                CommonFilterColumn c = new CommonFilterColumn(field.getName() + ".id");
                for (DynamicObject ref : Store.query(field.getRefEntity())) {
                    c.getComboItems().add(new ComboItem(new LocaleString(ref.getString("name")),
                            String.valueOf(ref.getPkValue())));
                }
                columns.add(c);
            }
        }
        return columns;
    }

    /** Reloads the rows with the list's filters; selection keeps only rows still listed. */
    public void loadRows() {
        rows.clear();
        if (entity != null) {
            // Every matching row is read here at once, with no paging, unlike the platform's
            // lists, which fetch their rows a page at a time.
            for (DynamicObject obj : Store.query(entity.getId(), filters.toArray(new QFilter[0]))) {
                rows.add(obj.getPkValue());
            }
        }
        selected.removeIf(r -> !contains(r.getPrimaryKeyValue()));
        if (focusPk != null && !contains(focusPk)) {
            focusPk = null;
        }
    }

    private boolean contains(Object pk) {
        for (Object row : rows) {
            if (String.valueOf(row).equals(String.valueOf(pk))) {
                return true;
            }
        }
        return false;
    }

    /** Stand-in: the primary keys of the listed rows. */
    public List<Object> getRows() {
        return new ArrayList<>(rows);
    }

    /** Stand-in: selects rows by primary key (the first gets the focus). */
    public void selectRows(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(new ListSelectedRow(pk));
        }
        focusPk = pks.length > 0 ? pks[0] : null;
    }

    /** Stand-in: focuses a row by primary key. */
    public void setFocusRow(Object pk) {
        focusPk = pk;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        if (focusPk != null) {
            return new ListSelectedRow(focusPk);
        }
        return selected.isEmpty() ? null : selected.get(0);
    }

    @Override
    public Object getFocusRowPkId() {
        return focusPk;
    }

    @Override
    public String getBillFormId() {
        return metaId;
    }

    @Override
    public void refresh() {
        loadRows();
    }

    @Override
    public void updateView() {
        loadRows();
    }

    @Override
    protected ListSelectedRowCollection selectedForOperation() {
        return getSelectedRows();
    }

    /** The work of an operation kind on the selected rows. */
    @Override
    protected OperationResult execute(String opKey, String kind, JSONObject def) {
        switch (kind) {
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "delete":
                if (selected.isEmpty()) {
                    showTipNotification("请选择要执行的数据。");
                    OperationResult none = new OperationResult();
                    none.setSuccess(false);
                    return none;
                }
                List<DynamicObject> objs = new ArrayList<>();
                for (ListSelectedRow row : selected) {
                    DynamicObject obj = Store.get(getEntityId(), row.getPrimaryKeyValue());
                    if (obj != null) {
                        objs.add(obj);
                    }
                }
                OperationResult result = Operations.run(opKey, def, getEntityId(), metaId,
                        objs.toArray(new DynamicObject[0]));
                loadRows();
                return result;
            case "refresh":
                loadRows();
                return new OperationResult();
            case "printpreview":
                List<Object> pks = new ArrayList<>();
                for (ListSelectedRow row : selected) {
                    pks.add(row.getPrimaryKeyValue());
                }
                openUrl(PrintPipeline.preview(getPageId(), getEntityId(), pks));
                return new OperationResult();
            case "close":
                close();
                return new OperationResult();
            default:
                return new OperationResult();
        }
    }
}
