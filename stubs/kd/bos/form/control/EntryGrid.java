/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

/** The grid of an entry; its key is the entry's key. */
public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Selects rows; the first one becomes the entry's current row. */
    public void selectRows(int[] rows) {
        this.selectRows = rows == null ? new int[0] : rows;
        if (this.selectRows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(key, this.selectRows[0]);
        }
    }

    public EntryData getEntryData() {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(key);
        return new EntryData(rows == null ? new DynamicObject[0] : rows.toArray(new DynamicObject[0]));
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addOnce(hyperListeners, listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperListeners;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        addOnce(rowClickListeners, listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }
}
