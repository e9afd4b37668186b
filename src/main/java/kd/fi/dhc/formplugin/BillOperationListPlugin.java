/*
 * Runs on a list of operation records and cleans up after those records are deleted. Before a
 * Delete runs, it collects the bound bill numbers of the selected rows and stores them
 * comma-joined in the page cache. After a successful Delete, it reads that cache entry back. It
 * then removes each bill's data-synchronization rule set and deletes matching `dhc_billdatainit`
 * rows. The cache entry is the only state the two hooks share, so the before hook must run first
 * on the same page.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.OpBizRuleSetServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.dhc.enums.OperationRuleEnum;

public class BillOperationListPlugin extends AbstractFormPlugin {
    private static final String CACHE_DELETE_DATA = "deleteData";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Delete){
            ListSelectedRowCollection rows = ((IListView)this.getView()).getSelectedRows();
            List<Long> ids = new ArrayList<>();
            for (ListSelectedRow row  : rows ) {
                // Assumes the list's primary keys are `Long` values, which the cast unboxes.
                long id = (long) row.getPrimaryKeyValue();
                ids.add(id);
            }
            QFilter idFilter = new QFilter("id", "in", ids);
            DynamicObjectCollection entityNumberList = QueryServiceHelper
                    .query("dhc_operation", "bindbill.number", new QFilter[] { idFilter });
            // When the query returns no rows, the cache entry is left unwritten.
            if(entityNumberList != null && entityNumberList.size() >0){
                // Blank bound numbers are dropped before joining. For example, rows with "A", ""
                // and "B" are stored as "A,B".
                List<String> collect = entityNumberList.stream().filter(p -> StringUtils.isNotBlank(p.getString("bindbill.number"))).map(p -> p.getString("bindbill.number")).collect(Collectors.toList());

                this.getPageCache().put(CACHE_DELETE_DATA,StringUtils.join(collect, ","));
            }

        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        // Cleanup runs only when the delete succeeded, so a failed delete keeps its rules and
        // records.
        if (source instanceof Delete && args.getOperationResult().isSuccess()){
            deleteOpBizRule();
            deleteDataInitRecord();
        }
    }

    /**
     * @Description: 当删除单据时，删除对应集成平台中的映射规则
     */
    private void deleteOpBizRule(){
        String entityNumber = this.getPageCache().get(CACHE_DELETE_DATA);
        List<String> entityNumberList = transformStringToList(entityNumber);
        for (String number  : entityNumberList ) {
            OpBizRuleSetServiceHelper.deleteOpBizRuleSet(number, OperationRuleEnum.Data_Synchronization.getValue());
        }
        // The helper's cache is cleared once, after every rule set has been removed.
        OpBizRuleSetServiceHelper.clearCache();

    }

    /**
     * @Description: 删除单据操作记录
     */
    private void deleteDataInitRecord(){
        // Reads the same cache entry as `deleteOpBizRule`; neither method removes it, so their
        // order in `afterDoOperation` does not matter.
        String entityNumber = this.getPageCache().get(CACHE_DELETE_DATA);
        QFilter numberFilter = new QFilter("bill.number", "in", transformStringToList(entityNumber));
        DeleteServiceHelper.delete("dhc_billdatainit", new QFilter[] { numberFilter });
    }
    private List<String> transformStringToList(String str){
        List<String> res = new ArrayList<>(16);
        //缓存中无绑定单据时返回空列表
        if (str == null) {
            return res;
        }
        // Each piece is trimmed, so "A, B" yields "A" and "B".
        String[] split = str.split(",");
        for (String s: split) {
            res.add(s.trim());
        }
        return res;
    }
}
