/*
 * Stand-in of a report column.
 */
package kd.bos.entity.report;

public abstract class AbstractReportColumn {

    public abstract String getFieldKey();
}
