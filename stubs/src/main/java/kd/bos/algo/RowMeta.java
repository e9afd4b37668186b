/*
 * Stand-in of a DataSet's columns.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class RowMeta {

    private final List<String> names = new ArrayList<>();

    public RowMeta(Field[] fields) {
        for (Field field : fields) {
            names.add(field.getName().toLowerCase());
        }
    }

    public List<String> getNames() {
        return names;
    }
}
