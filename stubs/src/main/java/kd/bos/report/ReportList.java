/*
 * Stand-in of a report grid: the rows of the last query.
 */
package kd.bos.report;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.AbstractGrid;

public class ReportList extends AbstractGrid {

    private DynamicObjectCollection rows = new DynamicObjectCollection();

    public void setRows(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public IReportListModel getReportModel() {
        return row -> rows.get(row);
    }
}
