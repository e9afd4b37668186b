/*
 * Stand-in of a report grid's rows.
 */
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {

    DynamicObject getRowData(int row);
}
