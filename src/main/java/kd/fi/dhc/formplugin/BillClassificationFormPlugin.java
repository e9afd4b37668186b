/*
 * When the entry field billaccessed changes, copies the chosen record's accessedbillnew_id and
 * accessedbill_id into billnew and bill on the same row, or clears both when it is emptied.
 */
package kd.fi.dhc.formplugin;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * 单据分类定义表单插件
 *
 */
public class BillClassificationFormPlugin extends AbstractBillPlugIn {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if("billaccessed".equalsIgnoreCase(propName)){
            DynamicObject newValue=StringUtils.isBlank(e.getChangeSet()[0].getNewValue())?null:(DynamicObject)e.getChangeSet()[0].getNewValue();
            if(newValue!=null){
                // The row index from the change set keeps the copy on the edited entry row, not
                // the first one.
                this.getModel().setValue("billnew",newValue.get("accessedbillnew_id"),e.getChangeSet()[0].getRowIndex());
                this.getModel().setValue("bill",newValue.get("accessedbill_id"),e.getChangeSet()[0].getRowIndex());
            }else{
                this.getModel().setValue("billnew",null,e.getChangeSet()[0].getRowIndex());
                this.getModel().setValue("bill",null,e.getChangeSet()[0].getRowIndex());
            }
        }
    }
}
