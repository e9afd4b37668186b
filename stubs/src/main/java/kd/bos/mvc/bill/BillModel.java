/*
 * Stand-in of a bill form's data model.
 */
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class BillModel extends AbstractFormDataModel {

    public BillModel(MainEntityType type) {
        super(type);
    }

    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }
}
