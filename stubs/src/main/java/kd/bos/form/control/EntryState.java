/*
 * Stand-in of a grid's client state: the selected row indexes under "selRows".
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntryState {

    private final Map<String, Object> state = new HashMap<>();

    public EntryState() {
        state.put("selRows", new ArrayList<Integer>());
    }

    public Map<String, Object> getState() {
        return state;
    }

    public Object get(String key) {
        return state.get(key);
    }

    @SuppressWarnings("unchecked")
    public int[] getSelectedRows() {
        return ((List<Integer>) state.get("selRows")).stream().mapToInt(Integer::intValue).toArray();
    }

    public void setSelectedRows(int[] rows) {
        List<Integer> selected = new ArrayList<>();
        for (int row : rows) {
            selected.add(row);
        }
        state.put("selRows", selected);
    }
}
