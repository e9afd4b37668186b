/*
 * Stand-in of a bill status property: a combo whose options are the bill's statuses.
 */
package kd.bos.entity.property;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class BillStatusProp extends ComboProp {

    public BillStatusProp(String name, LocaleString displayName, List<ValueMapItem> comboItems) {
        super(name, "billstatus", displayName, comboItems);
    }

    public List<StatusItemPro> getStatusItems() {
        return getComboItems().stream().map(StatusItemPro::new).collect(Collectors.toList());
    }

    public static class StatusItemPro {

        private final ValueMapItem item;

        StatusItemPro(ValueMapItem item) {
            this.item = item;
        }

        public String getStatusKey() {
            return item.getValue();
        }

        public LocaleString getStatusName() {
            return item.getName();
        }
    }
}
