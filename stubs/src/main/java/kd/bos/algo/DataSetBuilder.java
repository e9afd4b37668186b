/*
 * Stand-in of the platform's DataSetBuilder: appends rows of the given columns.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {

    private final RowMeta rowMeta;
    private final List<Row> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(new Row(rowMeta.getNames(), values.clone()));
        return this;
    }

    public DataSet build() {
        return new DataSet(rows);
    }
}
