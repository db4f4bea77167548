/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/** An entry shown as cards. */
public class CardEntry extends EntryGrid {
    public void selectCard(int row) {
        selectRows(new int[] {row});
    }

    public void refreshData() {
    }
}
