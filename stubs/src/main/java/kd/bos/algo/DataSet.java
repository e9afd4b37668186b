/*
 * Stand-in of the platform's DataSet: rows held in memory, read once or copied.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows));
    }

    /** Counts the rows; a non-null value of the field is needed unless the field is blank. */
    public int count(String field, boolean distinct) {
        List<Object> seen = new ArrayList<>();
        for (Row row : rows) {
            Object value = row.get(field);
            if (value != null && (!distinct || !seen.contains(value))) {
                seen.add(value);
            }
        }
        return seen.size();
    }

    @Override
    public void close() {
    }
}
