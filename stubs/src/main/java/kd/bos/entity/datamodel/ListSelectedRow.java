/*
 * Stand-in of one selected list row: primary key, name and bill number.
 */
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;
    private final String name;
    private final String billNo;

    public ListSelectedRow(Object primaryKeyValue, String name, String billNo) {
        this.primaryKeyValue = primaryKeyValue;
        this.name = name;
        this.billNo = billNo;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getName() {
        return name;
    }

    public String getBillNo() {
        return billNo;
    }
}
