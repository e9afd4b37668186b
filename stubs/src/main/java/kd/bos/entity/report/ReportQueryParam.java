/*
 * Stand-in of a report query's parameters: its filter and its batch information.
 */
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;

public class ReportQueryParam {

    private final FilterInfo filter = new FilterInfo();
    private final BatchInfo batchInfo = new BatchInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public BatchInfo byBatchInfo() {
        return batchInfo;
    }

    public static class BatchInfo implements IReportBatchQueryInfo {

        private List<Row> currentBatchRows = new ArrayList<>();

        /** The host runs one query per batch row, whatever the count asked. */
        @Override
        public void setCountPerBatch(int countPerBatch) {
        }

        @Override
        public void setMaxRowCountCached(int maxRowCountCached) {
        }

        @Override
        public List<Row> getCurrentBatchRows() {
            return currentBatchRows;
        }

        public void setCurrentBatchRows(List<Row> currentBatchRows) {
            this.currentBatchRows = currentBatchRows;
        }
    }
}
