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

        private int countPerBatch = 1;
        private int maxRowCountCached;
        private List<Row> currentBatchRows = new ArrayList<>();

        @Override
        public void setCountPerBatch(int countPerBatch) {
            this.countPerBatch = countPerBatch;
        }

        public int getCountPerBatch() {
            return countPerBatch;
        }

        @Override
        public void setMaxRowCountCached(int maxRowCountCached) {
            this.maxRowCountCached = maxRowCountCached;
        }

        public int getMaxRowCountCached() {
            return maxRowCountCached;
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
