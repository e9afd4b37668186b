/*
 * Stand-in of a split container; it keeps which sides are collapsed.
 */
package kd.bos.form.control;

import java.util.EnumMap;
import java.util.Map;

public class SplitContainer extends Control {

    private final Map<SplitDirection, Boolean> collapsed = new EnumMap<>(SplitDirection.class);

    public void changeFlexStatus(SplitDirection direction, Boolean collapse) {
        collapsed.put(direction, collapse);
    }

    public Boolean isCollapsed(SplitDirection direction) {
        return collapsed.get(direction);
    }
}
