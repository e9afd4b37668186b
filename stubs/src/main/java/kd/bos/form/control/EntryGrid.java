/*
 * Stand-in of an entry grid; selecting rows also moves the entry's current row.
 */
package kd.bos.form.control;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;

public class EntryGrid extends AbstractGrid {

    public IDataModel getModel() {
        return getView().getModel();
    }

    public int[] getSelectRows() {
        return getEntryState().getSelectedRows();
    }

    public void selectRows(int[] rows, int focusRow) {
        getEntryState().setSelectedRows(rows);
        if (rows.length > 0) {
            ((AbstractFormDataModel) getModel()).setEntryCurrentRowIndex(getKey(), rows[focusRow]);
        }
    }

    public void selectRows(int row, boolean clearOthers) {
        selectRows(new int[] {row}, 0);
    }
}
