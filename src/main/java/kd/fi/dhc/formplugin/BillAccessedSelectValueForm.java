/*
 * Runs a dialog that lists the options of one combo field of a given entity, pre-selects the ones
 * already stored, and hands the chosen options back to the opener. afterCreateNewData fills one
 * entry row per option and records which row indices to select in a list of its own. afterBindData
 * then selects those rows in the grid, because the grid exists only after binding. Clicking btnok
 * returns a map of ";"-joined "value" and "text" strings to the parent and closes.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;

public class BillAccessedSelectValueForm extends AbstractBillPlugIn{

    /**
     * Row indices carried from afterCreateNewData to afterBindData of this dialog.
     */
    private List<Integer> selectRowList=new ArrayList<>(8);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnok=(Button)this.getView().getControl("btnok");
        btnok.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String entityNumber=(String)this.getView().getFormShowParameter().getCustomParam("entityNumber");
        String field=(String)this.getView().getFormShowParameter().getCustomParam("field");
        String value=(String)this.getView().getFormShowParameter().getCustomParam("value");
        // The ";"-separated keys become a list with blank pieces dropped, e.g. "A;B;" gives [A,
        // B].
        List<String> valueList= Arrays.stream(value.split(";")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        Map<String, LocaleString> map=queryComboItem(entityNumber,field);
        if(map.size()>0){
            // All rows are created first, then filled in the map's iteration order, so the row
            // index and the option stay paired.
            getModel().batchCreateNewEntryRow("entryentity", map.size());
            DynamicObjectCollection entryentity=getModel().getEntryEntity("entryentity");
            Iterator<Map.Entry<String, LocaleString>> iterator=map.entrySet().iterator();
            int rowIndex=0;
            // Cleared just before refilling so only the indices of this filling are selected.
            selectRowList.clear();
            while(iterator.hasNext()){
                Map.Entry<String, LocaleString> next=iterator.next();
                entryentity.get(rowIndex).set("value",next.getKey());
                entryentity.get(rowIndex).set("text",next.getValue());
                // Exact string match of the option key against the stored keys.
                if(valueList.contains(next.getKey())){
                    //默认选中
                    selectRowList.add(rowIndex);
                }
                rowIndex++;
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //默认选中
        if(selectRowList.size()>0){
            EntryGrid entry=(EntryGrid)this.getControl("entryentity");
            int[] selectedRowIndex=new int[selectRowList.size()];
            for(int i=0;i<selectRowList.size();i++){
                selectedRowIndex[i]=selectRowList.get(i);
            }
            entry.selectRows(selectedRowIndex,0);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control=(Control)evt.getSource();
        String key=control.getKey();
        if("btnok".equals(key)){
            //点击了ok
            DynamicObjectCollection entryentity=getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            //获取分录中选中的行
            EntryGrid entryGrid = this.getControl("entryentity");
            // The grid's selected indices are positions in entryentity, in the order the grid
            // reports them.
            int[] selectRows=entryGrid.getSelectRows();
            StringBuilder valueList=new StringBuilder();
            StringBuilder textList=new StringBuilder();
            // Selecting rows with values "1" and "3" and texts "Open" and "Closed" returns "1;3;"
            // and "Open;Closed;"; no selection returns two empty strings.
            for(int i=0;i<selectRows.length;i++){
                DynamicObject dynamicObject=entryentity.get(selectRows[i]);
                valueList.append(dynamicObject.getString("value")).append(";");
                textList.append(dynamicObject.getString("text")).append(";");
            }
            Map<String,String> map=new HashMap<>(2);
            map.put("value",valueList.toString());
            map.put("text",textList.toString());
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    /**
     * 查找下拉项
     * @param entityNumber formNumber
     */
    private Map<String,LocaleString> queryComboItem(String entityNumber,String field){
        Map<String,LocaleString> result=new HashMap<>();
        MainEntityType dataEntityType= EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String,IDataEntityProperty> allFields=dataEntityType.getAllFields();
        Iterator<Map.Entry<String, IDataEntityProperty>> iterator=allFields.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, IDataEntityProperty> next=iterator.next();
            IDataEntityProperty value=next.getValue();
            if(value instanceof ComboProp && field.equals(value.getName())){
                List<ValueMapItem> comboItems=((ComboProp)value).getComboItems();
                for(ValueMapItem comboItem:comboItems){
                    result.put(comboItem.getValue(),comboItem.getName());
                }
            }
        }
        return result;
    }
}
