/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.stub.form.ListColumn;
import kd.bos.stub.meta.EntityMeta;
import kd.bos.stub.meta.FieldMeta;

/** The grid of a list (key "billlistap"). */
public class BillList extends Control {
    private List<IListColumn> columns;

    private IListView listView() {
        return (IListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return listView().getSelectedRows();
    }

    public String getBillFormId() {
        return listView().getBillFormId();
    }

    public ListFilterParameter getQueryFilterParameter() {
        return ((ListShowParameter) view.getFormShowParameter()).getListFilterParameter();
    }

    /** The columns of the list: the bill's header fields (a reference as its number and name). */
    public List<IListColumn> getShowListColumns() {
        if (columns == null) {
            columns = new ArrayList<>();
            EntityMeta meta = EntityMeta.get(getBillFormId());
            if (meta != null) {
                for (FieldMeta field : meta.getFields().values()) {
                    if ("entry".equals(field.getType())) {
                        continue;
                    }
                    if ("ref".equals(field.getType())) {
                        columns.add(new ListColumn(field.getName() + ".number"));
                        columns.add(new ListColumn(field.getName() + ".name"));
                    } else {
                        columns.add(new ListColumn(field.getName()));
                    }
                }
            }
        }
        return columns;
    }

    /** All rows the list shows. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (Object pk : ((kd.bos.mvc.list.ListView) view).getRows()) {
            all.add(new kd.bos.entity.datamodel.ListSelectedRow(pk));
        }
        return all;
    }

    public List<IListColumn> getListFieldsControlColumns() {
        return getShowListColumns();
    }

    public void refresh() {
        listView().refresh();
    }
}
