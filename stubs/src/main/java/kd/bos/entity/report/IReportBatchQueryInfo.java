/*
 * Stand-in of a report's batch settings and the rows of the batch being queried.
 */
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.Row;

public interface IReportBatchQueryInfo {

    void setCountPerBatch(int countPerBatch);

    void setMaxRowCountCached(int maxRowCountCached);

    List<Row> getCurrentBatchRows();
}
