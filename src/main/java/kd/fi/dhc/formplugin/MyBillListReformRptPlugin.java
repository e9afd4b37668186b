/*
 * Drives a bill list report: it wires toolbar and grid events, opens images, flowcharts and bills
 * for the selected row, and fills each loaded row with extra display data. The bill type filter
 * (billtype1) is filled from enabled accessed bills in dhc_billclassification. It is narrowed when
 * a bill kind filter is searched and restored from page cache entries "allbill" (full list) and
 * "l5bill" (current list). filterContainerInit must run first, since it seeds those entries and
 * sets the "isoverclick" flag. Scheme searches write a mode flag and the matched bill ids to the
 * "fi-dhc" distributed cache under keys of the current user. processRowData adds current dealer,
 * status, subject, accessed bill and configured custom fields to every row.
 */
package kd.fi.dhc.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.BizProcessStatus;
import kd.fi.dhc.config.meta.CustomizedField;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.enums.RequestBillTypeEnum;
import kd.fi.dhc.helper.BillQueryServiceHelper;
import kd.fi.dhc.helper.SscImageServiceHelper;
import kd.fi.dhc.service.FieldMapService;
import kd.fi.dhc.service.impl.FieldMapServiceImpl;
import kd.fi.dhc.util.BillShowParameterUtil;
import kd.fi.dhc.util.FormValidationUtil;

/**
 * 我的单据重构版 BillRptPlugin
 * 单据配置的单据列表重构：在该功能中实现
 *
 */
public class MyBillListReformRptPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    /**
     * Filter columns captured in filterContainerInit and searched later for the billtype1 column;
     * while it is still the initial empty list, getL5CommonFilterColumn returns null and the
     * search handlers leave the bill type list alone.
     */
    private List<FilterColumn> commonFilterColumnList = new ArrayList<>(10);

    /**
     * Page cache key for the value of the first bill type item at init, or null when the list had
     * no items.
     */
    private static final String CK_BILLTYPE ="billtype";
    /**
     * Page cache key for the JSON list of bill kind ids last searched, or an empty string once the
     * bill kind filter is cleared; read by the bill type F7 filter.
     */
    private static final String CK_BILLKIND = "billkind";
    /**
     * Key in the "fi-dhc" distributed cache, followed by the current user's id: set to "true" by a
     * scheme search and to "false" at init or by a common filter search.
     */
    private static final String DISCK_ISSCHEMA = "disschema";
    /**
     * Key in the "fi-dhc" distributed cache, followed by the current user's id, holding the JSON
     * set of bill ids matched by the user's last scheme search, or an empty string when none
     * matched.
     */
    private static final String DISCK_PKIDLIST = "dispkidlist";

    private static Log log = LogFactory.getLog(MyBillListReformRptPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        addItemClickListeners("toolbarap");
        AbstractGrid grid = this.getControl("reportlistap");
        grid.addHyperClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // For the two doc track operations only, the selected row count is checked through
        // FormValidationUtil and the operation is cancelled when that check reports it invalid.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        IDataModel model = this.getModel();
        model.getEntryEntity("reportlistap");
        if("doctrackup".equals(formOperate.getOperateKey())
            || "doctrackdown".equals(formOperate.getOperateKey())){
            int size = getSelectRowCount();
            if(FormValidationUtil.isSelectRowsInvalid((this.getView()), size, false)){
                args.setCancel(true);
            }
        }
    }

    /**
     * Counts the indices in the grid's "selRows" state; gives 0 when the entry is missing or not a
     * List.
     */
    private int getSelectRowCount(){
        ReportList reportList = (ReportList)this.getView().getControl("reportlistap");
        Map<String, Object> state = reportList.getEntryState().getState();
        Object rowIndex = state.get("selRows");
        if(rowIndex instanceof List) {
            List<Object> rowIndexList = (List<Object>)rowIndex;
            return rowIndexList.size();
        }
        return 0;
    }

    /**
     * Turns each Integer index in "selRows" into that row's data from the report model. Entries of
     * other types are skipped, so the list can be shorter than getSelectRowCount.
     */
    private List<DynamicObject> getSelectRows(){
        List<DynamicObject> selectedRows= new ArrayList<>(1);
        ReportList reportList = (ReportList)this.getView().getControl("reportlistap");
        Map<String, Object> state = reportList.getEntryState().getState();
        Object rowIndex = state.get("selRows");
        if(rowIndex instanceof List) {
            List<Object> rowIndexList = (List<Object>)rowIndex;
            IReportListModel reportModel = reportList.getReportModel();
            for(Object indexTmp : rowIndexList){
                if(indexTmp instanceof Integer){
                    Integer index = (Integer)indexTmp;
                    DynamicObject selectedRow = reportModel.getRowData(index);
                    selectedRows.add(selectedRow);
                }
            }
        }
        return selectedRows;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Both branches run only for a successful operation and re-check the selection before
        // reading the first selected row.
        super.afterDoOperation(e);
        if("viewimage".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()){
            int size = getSelectRowCount();
            if(FormValidationUtil.isSelectRowsInvalid((this.getView()), size, false)){
                return;
            }
            List<DynamicObject> selectedRows = getSelectRows();
            // Only the first selected row is used; its id is the dhc_mybilllist primary key used
            // in the query below.
            long id = selectedRows.get(0).getLong("id");
            String selectField = EntityField.buildSelectField("id", "billid", "bill.number", "billnew.id");
            DynamicObject dyo = QueryServiceHelper.queryOne("dhc_mybilllist", selectField, new QFilter[] {
                    new QFilter("id", "=", id)
            });
            // No row comes back when the list entry no longer exists, so a tip is shown instead of
            // opening the viewer.
            if(dyo == null){
                this.getView().showTipNotification(ResManager.loadKDString("查看影像失败，无法获取单据ID。", "MyBillListPlugin_6", "fi-dhc-formplugin", new Object[0]));
                return;
            }

            String billId = dyo.getString("billid");
            String billType = dyo.getString("billnew.id");
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setBillId(billId);
            // A null result means no image is registered for this bill id, and the user is asked
            // to upload one first.
            ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
            if(imageInfoInside == null){
                this.getView().showTipNotification(ResManager.loadKDString("单据无影像，请先上传影像。", "MyBillListPlugin_7", "fi-dhc-formplugin", new Object[0]));
                return;
            }
            String imageNumber = imageInfoInside.getImageNo();
            // The image is opened with its image number, the source bill id and the billnew id as
            // the bill type.
            SscImageServiceHelper.viewphoto(imageNumber, billId, billType, this.getView());
        }else if("viewflowchart".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()){
            int size = getSelectRowCount();
            if(FormValidationUtil.isSelectRowsInvalid((this.getView()), size, false)){
                return;
            }
            List<DynamicObject> selectedRows = getSelectRows();
            long id = selectedRows.get(0).getLong("id");
            DynamicObject dyo = QueryServiceHelper.queryOne("dhc_mybilllist", EntityField.buildSelectField("id", "billid", "billnew.number"), new QFilter[] {
                    new QFilter("id", "=", id)
            });
            if(dyo == null){
                this.getView().showTipNotification(ResManager.loadKDString("查看流程图失败，无法获取单据ID。", "MyBillListPlugin_0", "fi-dhc-formplugin", new Object[0]));
                return;
            }
            String billId = dyo.getString("billid");
            // Any exception from the workflow call is shown as "bill not in a process" and not
            // rethrown.
            try {
                String entityNumber = dyo.getString("billnew.number");
                WorkflowServiceHelper.viewFlowchartWithEntityNumber(this.getView().getPageId(), entityNumber, billId);
            } catch (Exception ex) {
                this.getView().showTipNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图。", "MyBillListPlugin_10", "fi-dhc-formplugin", new Object[0]));
                return;
            }
        }
    }

    @Override
    protected void filterContainerInit(FilterContainerInitEvent args, ReportQueryParam queryParam) {
        // Setup runs only while "isoverclick" is not "true". The flag is set at the end of this
        // block and by every common filter search, so later filter container inits leave the
        // filter state alone.
        super.filterContainerInit(args, queryParam);
        commonFilterColumnList = args.getCommonFilterColumns();
        if(!this.isOverClick()){
            for(FilterColumn column : commonFilterColumnList){
                CommonFilterColumn commonColumn = (CommonFilterColumn)column;
                String columnName = commonColumn.getFieldName();
                // The billtype1 combo is loaded with every enabled accessed bill. The same JSON
                // goes to "allbill", the full list restored after bill kind changes and scheme
                // searches, and to "l5bill", the current list that narrowing later replaces.
                if(StringUtils.equals(columnName, "billtype1")){
                    this.iniL5Filter(commonColumn);
                    String cacheValue = SerializationUtils.toJsonString(commonColumn.getComboItems());
                    //暂存value
                    getPageCache().put("allbill", cacheValue);
                    getPageCache().put("l5bill", cacheValue);
                    String firstValue = null;
                    // Stays null when the combo has no items, so CK_BILLTYPE then holds null.
                    if(commonColumn.getComboItems().size() > 0){
                        firstValue = commonColumn.getComboItems().get(0).getValue();
                    }
                    // A blank default leaves no bill type preselected in the filter.
                    column.setDefaultValue("");
                    getPageCache().put(CK_BILLTYPE, firstValue);
                }else if(StringUtils.equals(columnName, "createtime")){
                    column.setDefaultValue("63");
                }
            }
            //标记过滤器已初始化
            this.getPageCache().put("isoverclick", "true");
            // A new page starts in common filter mode in the user's cache entry, before any scheme
            // search sets the flag to "true".
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fi-dhc");
            cache.put(DISCK_ISSCHEMA + RequestContext.get().getCurrUserId(), "false");

            // Further configuration is done by a MyBillListPlugin instance that works on this
            // plugin.
            MyBillListPlugin myBillListPlugin = new MyBillListPlugin();
            myBillListPlugin.configInit(this);
        }
    }
    @Override
    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider) {
        super.preProcessExportData(exportColumns, data, numberFormatProvider);
        ReportList billList= this.getView().getControl("reportlistap");
        ArrayList selRows = (ArrayList)billList.getEntryState().get("selRows");
        if(!data.isEmpty() && selRows.size() > 0){
            List<DynamicObject> filteredData = new ArrayList<>();
            for(DynamicObject dyo : data){
                int fseq = (int)dyo.get("fseq");
                // contains boxes fseq as an Integer, so it only matches Integer entries in the
                // selection list.
                if(selRows.contains(fseq)){
                    filteredData.add(dyo);
                }
            }
            if(!filteredData.isEmpty()){
                data.clear();
                data.addAll(filteredData);
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String key = args.getFieldName();
        //单据类型过滤
        if(key.contains("billtype")) {
            String selectedField = "entryentity.billaccessed.id";
            String billKindJson = getPageCache().get(CK_BILLKIND);
            List<QFilter> qFilter = new ArrayList<>(1);
            // With no bill kind JSON, or an empty list, all classifications are queried, so every
            // accessed bill is allowed.
            if(StringUtils.isNotBlank(billKindJson)) {
                List idList = SerializationUtils.fromJsonString(billKindJson, List.class);
                if (!idList.isEmpty()) {
                    qFilter.add(new QFilter("id", "in", idList));
                }
            }
            DynamicObjectCollection collections = QueryServiceHelper.query("dhc_billclassification", selectedField, qFilter.toArray(new QFilter[0]));
            List<Long> billIdList = new ArrayList<>(10);
            for (DynamicObject dyo : collections) {
                billIdList.add(dyo.getLong("entryentity.billaccessed.id"));
            }
            List<QFilter> qFilters = args.getQfilters();
            qFilters.add(new QFilter("id", "in", billIdList));
            qFilters.add(new QFilter("enable", "=", "1"));
            args.addCustomParam("showDisabledCheckbox", "false");
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fi-dhc");
        CommonFilterColumn l5column = this.getL5CommonFilterColumn(commonFilterColumnList);
        List<Map<String, List<Object>>> fastFilterValue = args.getSearchClickEvent().getFastFilterValues();
        //查询方案的二次过滤
        if (fastFilterValue != null && fastFilterValue.size() > 0 && l5column != null) {
            rebuildL5FilterFromCache(l5column);
        }
        //普通过滤条件的二次过滤
        Map<String, List<Object>> commonFilters = args.getCurrentCommonFilter();
        if (commonFilters != null) {
            // Any common filter search puts the user's cache entry back in common filter mode and
            // marks the filter as initialised.
            cache.put(DISCK_ISSCHEMA + RequestContext.get().getCurrUserId(), "false");
            this.getPageCache().put("isoverclick", "true");
            List<Object> fieldName = commonFilters.get("FieldName");
            List<Object> value = commonFilters.get("Value");

            // Only the first field name of the current common filter decides the branch.
            if (fieldName != null && fieldName.size() > 0 && value != null && value.size() > 0) {
                String currentFieldName = (String)fieldName.get(0);
                // Bill kind values are parsed into longs. Blank entries and nulls are skipped,
                // since obj + "" turns null into "null"; for example ["12", null] gives [12].
                // Non-empty ids narrow the bill type list and are stored for the F7 filter.
                // Otherwise the full list comes back and the stored ids are cleared.
                if(StringUtils.equals(currentFieldName,"billkind.id")){
                    List<Long> longId = new ArrayList<>(3);
                    for(Object obj: value){
                        String objTmp = obj + "";
                        if(StringUtils.isNotBlank(objTmp) && !StringUtils.equals("null", objTmp)){
                            longId.add(Long.valueOf(objTmp));
                        }
                    }
                    if(!longId.isEmpty()){
                        this.rebuildCommonFilter(longId,commonFilterColumnList);
                        getPageCache().put(CK_BILLKIND, SerializationUtils.toJsonString(longId));
                    }else {
                        this.rebuildCommonFilter(null,commonFilterColumnList);
                        getPageCache().put(CK_BILLKIND, "");
                    }
                    //普通聚焦，将单据类型过滤至全部
                    focusCommonFilter(args);
                }else{
                    // A search on any other common field keeps the current narrowed bill type
                    // list.
                    if(l5column != null){
                        rebuildL5FilterFromCache(l5column);
                    }
                }
            }
        }else{
            //是否查询方案切换
            if (l5column != null) {
                // A scheme search shows the full bill type list, sets the user's flag to "true"
                // and stores the matched bill ids, or an empty string when there are none.
                this.rebuildL5FilterReturnFromSchemeSearch(l5column);
                cache.put(DISCK_ISSCHEMA + RequestContext.get().getCurrUserId(), "true");
                Set<Long> pkidList = analyzeSchemeSearchTmp(args);
                if (!pkidList.isEmpty()) {
                    String pkidStr = SerializationUtils.toJsonString(pkidList);
                    cache.put(DISCK_PKIDLIST + RequestContext.get().getCurrUserId(), pkidStr);
                }else{
                    cache.put(DISCK_PKIDLIST + RequestContext.get().getCurrUserId(), "");
                }
            }
        }
    }

    /**
     * 解析查询方案临时表各字段filter
     */
    private Set<Long> analyzeSchemeSearchTmp(FilterContainerSearchClickArgs args){

        List<QFilter> comQFilterList = new ArrayList<>(4);
        List<Map<String, List<Object>>> filterMap = args.getSearchClickEvent().getFilterValues().get("schemefilter");
        for (Map<String, List<Object>> map: filterMap){
            String fieldName = (String) map.get("FieldName").get(0);
            QFilter qFilter = args.getSearchClickEvent().getQFilter(fieldName);
            qFilter =  analyzeComFilter(qFilter,fieldName);
            if (qFilter!= null) {
                comQFilterList.add(qFilter);
            }
        }
        // 查询方案临时表的 为空的字段添加
        List<QFilter> qFilters = args.getSearchClickEvent().getFilterParameter().getQFilters();
        for (QFilter qFilter:qFilters){
            // Only filters with an empty value are taken from the filter parameter; the others
            // come in through the scheme filter rows above.
            if (qFilter.getValue() instanceof QEmptyValue){
                String property = qFilter.getProperty();
                qFilter  = analyzeComFilter(qFilter,property);
                comQFilterList.add(qFilter);
            }
        }
        // 搜集符合条件的单据id
        return qryBillIdFromMyBill(comQFilterList);
    }

    /**
     * 我的单据查询字段与查询方案临时表字段
     */
    private QFilter analyzeComFilter(QFilter qFilter,String fieldName){
        if(StringUtils.isBlank(fieldName) || qFilter == null){
            return null;
        }
        String changeProperty ="";
        fieldName = qFilter.getProperty();
        if (StringUtils.equals("applicant", fieldName)){
            changeProperty ="applicant.name";
            qFilter.__setProperty(changeProperty);
            changeFilterProperty(qFilter, changeProperty);
        }else if (StringUtils.equals("company", fieldName)){
            changeProperty ="company.name";
            qFilter.__setProperty(changeProperty);
            changeFilterProperty(qFilter, changeProperty);
        }
        if(StringUtils.equals("billtype1.name", fieldName)){
            changeProperty ="billaccessed.name";
            qFilter.__setProperty(changeProperty);
            changeFilterProperty(qFilter, changeProperty);
            // Further changes to the bill type filter are made by BillQueryServiceHelper.
            BillQueryServiceHelper.setFilterByBillAccessedName(qFilter);
        }
        if(StringUtils.equals("billtype1.id", fieldName)){
            changeProperty ="billaccessed.id";
            qFilter.__setProperty(changeProperty);
            changeFilterProperty(qFilter, changeProperty);
            BillQueryServiceHelper.setFilterByBillAccessedId(qFilter);
        }
        return qFilter;
    }

    /**
     * 更新过滤条件字段名
     */
    private void changeFilterProperty(QFilter qFilter,String s) {
        List<QFilter.QFilterNest> innerQFilters =  qFilter.getNests(true);
        for(QFilter.QFilterNest inFilter : innerQFilters){
            inFilter.getFilter().__setProperty(s);
        }
    }

    /**
     * 在单据清单查询符合条件的单据id
     */
    private Set<Long> qryBillIdFromMyBill(List<QFilter> comFilterList){

        Set<Long> rtnSet = new HashSet<>(16);
        String selectField = "billid";
        DynamicObjectCollection dyoCollection = QueryServiceHelper.query("dhc_mybilllist", selectField, comFilterList.toArray(new QFilter[0]));
        for(DynamicObject dyo : dyoCollection){
            rtnSet.add(dyo.getLong("billid"));
        }
        return rtnSet;
    }

    /**
     * 查询方案钻取后返回清单
     */
    private void rebuildL5FilterReturnFromSchemeSearch(CommonFilterColumn l5column){
        if(getPageCache().get("allbill") != null){
            List<ComboItem> l5ComboItem = SerializationUtils.fromJsonStringToList(getPageCache().get("allbill"), ComboItem.class);
            l5column.setComboItems(l5ComboItem);
        }
    }

    /**
     * 钻取查询方案后，准备初始列表
     */
    private void rebuildL5FilterFromCache(CommonFilterColumn l5column){
        if(getPageCache().get("l5bill") != null){
            List<ComboItem> l5ComboItem = SerializationUtils.fromJsonStringToList(getPageCache().get("l5bill"), ComboItem.class);
            l5column.setComboItems(l5ComboItem);
        }
    }

    //重构普通过滤器L5层
    private void rebuildCommonFilter(List<Long> billkind, List<FilterColumn> filterColumnList){
        CommonFilterColumn l5column = this.getL5CommonFilterColumn(filterColumnList);
        if(l5column != null){
            if(StringUtils.isBlank(billkind)){
                List<ComboItem> l5ComboItem = SerializationUtils.fromJsonStringToList(getPageCache().get("allbill"), ComboItem.class);
                l5column.setComboItems(l5ComboItem);
                getPageCache().put("l5bill", SerializationUtils.toJsonString(l5column.getComboItems()));
            }else{
                this.rebuildL5Filter(l5column, billkind);
            }
        }
    }

    //暂存初始层filter对象
    private void iniL5Filter(CommonFilterColumn l5column){
        setL5ColumnItems(l5column, null);
    }

    //重构filter对象L5层
    private void rebuildL5Filter(CommonFilterColumn l5column, List<Long> billkind){
        QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", billkind) };
        setL5ColumnItems(l5column, qFilters);
        getPageCache().put("l5bill", SerializationUtils.toJsonString(l5column.getComboItems()));
    }

    /**
     * The enable condition on the accessed bill is always added to any caller filters. Items use
     * the accessed bill id as both id and value and its name as caption.
     */
    private void setL5ColumnItems(CommonFilterColumn l5column, QFilter[] qfilters){
        String selectedField = "entryentity.billaccessed.id,entryentity.billaccessed.name,entryentity.billaccessed.number";
        QFilter qFilter = new QFilter("entryentity.billaccessed.enable", "=", "1");
        if(qfilters != null){
            List<QFilter> collect = Arrays.stream(qfilters).collect(Collectors.toList());
            collect.add(qFilter);
            qfilters = collect.toArray(new QFilter[0]);
        }else{
            qfilters = new QFilter[]{ qFilter };
        }
        DynamicObjectCollection collections = QueryServiceHelper.query("dhc_billclassification", selectedField, qfilters);
        List<ComboItem> l5ComboItem = new ArrayList<>();
        //去重
        List<String> billTypeIds = new ArrayList<>();
        for (DynamicObject dyo:collections) {
            String billTypeId = dyo.getString("entryentity.billaccessed.id");
            String billName = dyo.getString("entryentity.billaccessed.name");
            // Duplicate ids, blank ids and "0" are skipped. For example, ids 5, 5, 0, 7 give items
            // 5 and 7, in query order.
            if(StringUtils.isNotBlank(billTypeId) && !billTypeIds.contains(billTypeId) && !billTypeId.equals("0")){
                ComboItem item = new ComboItem();
                item.setId(billTypeId);
                item.setCaption(new LocaleString(billName));
                item.setValue(billTypeId);
                l5ComboItem.add(item);
                billTypeIds.add(billTypeId);
            }
        }
        l5column.setComboItems(l5ComboItem);
    }

    /**
     * Returns the last column whose field name is billtype1, or null when none is present or the
     * list is empty.
     */
    private CommonFilterColumn getL5CommonFilterColumn(List<FilterColumn> filterColumnList){
        CommonFilterColumn l5column = null;
        for(FilterColumn column : filterColumnList){
            CommonFilterColumn commonColumn = (CommonFilterColumn)column;
            if(StringUtils.equals(commonColumn.getFieldName(), "billtype1")){
                l5column = commonColumn;
            }
        }
        return l5column;
    }

    //聚焦普通查询
    private void focusCommonFilter(FilterContainerSearchClickArgs args) {
        //自定义过滤
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFilterList = filterValues.get("customfilter");
        for (Map<String, List<Object>> filter : customFilterList) {
            List<Object> fieldNames = filter.get("FieldName");
            if(fieldNames == null || fieldNames.isEmpty()){
                continue;
            }
            String fieldName = fieldNames.get(0).toString();
            if (StringUtils.equals("billtype1.id", fieldName)){
                filter.replace("Value", Collections.singletonList(""));
            }
        }
        //快速搜索过滤
        ReportQueryParam qryParam = this.getView().getQueryParam();
        List<FilterItemInfo> filterItemInfoList = qryParam.getFilter().getFilterItems();
        //移除单据类型过滤项
        filterItemInfoList.removeIf(f -> StringUtils.equals("billtype1.id",f.getPropName()));
    }

    //是否跳转过普通过滤
    private boolean isOverClick(){
        return StringUtils.equals(getPageCache().get("isoverclick"), "true");
    }



    /**
     * Looks up the list row and opens the business bill named by billaccessed.accessedbill.number
     * in edit status. A tip is shown when the row or either identifier is missing. If no show
     * parameter is built, nothing opens and no message is shown.
     */
    private void showBillForm(Long selectDataId){
        DynamicObject selectBillData = getSelectBillData(selectDataId);
        if(selectBillData == null){
            this.getView().showTipNotification(ResManager.loadKDString("你选择的数据已删除。", "MyBillListPlugin_5", "fi-dhc-formplugin", new Object[0]));
            return;
        }
        //后台显示单据页面
        String formId = selectBillData.getString("billaccessed.accessedbill.number");
        String billId = selectBillData.getString("billid");
        if(StringUtils.isNotBlank(formId) && StringUtils.isNotBlank(billId)){
            BillShowParameter parameter = BillShowParameterUtil.getBusBillShowParamter(formId,billId);
            if(parameter != null) {
                //编辑状态
                parameter.setStatus(OperationStatus.EDIT);
                this.getView().showForm(parameter);
            }
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("你选择的数据已删除。", "MyBillListPlugin_5", "fi-dhc-formplugin", new Object[0]));
        }

    }

    /**
     * Returns null when no dhc_mybilllist row has this id.
     */
    private DynamicObject getSelectBillData(Long selectDataId) {
        return QueryServiceHelper.queryOne("dhc_mybilllist", "billid,bill.number,billnew.name,billnew.id,billaccessed.accessedbill.number", new QFilter[] {
                new QFilter("id", "=", selectDataId)
        });
    }

    /**
     * Only clicks on the billnoshow column open a bill; the clicked row's id is the dhc_mybilllist
     * key.
     */
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();
        if (StringUtils.equals(fieldName,"billnoshow")){
            int index = args.getRowIndex();
            DynamicObject selectRow = ((ReportList)this.getControl("reportlistap")).getReportModel().getRowData(index);
            Long selectid = selectRow.getLong("id");
            showBillForm(selectid);
        }
    }

    /**
     * 处理数据行列表数据
     * @param gridPK 表格控件标识
     * @param rowData 行数据
     * @param queryParam 报表查询参数
     */
    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        // Builds a map from bill id to billtypeshownumber, skipping rows with a blank billid. A
        // repeated bill id keeps the last type read.
        super.processRowData(gridPK, rowData, queryParam);
        Map<String, String> billInfoMap = new HashMap<>(22);
        for(DynamicObject dyo : rowData){
            String billId = dyo.getString("billid");
            if(StringUtils.isNotBlank(billId)){
                String billType = dyo.getString("billtypeshownumber");
                billInfoMap.put(billId, billType);
            }
        }
        //当前处理人逻辑
        if(billInfoMap.size() > 0){
            List<String> billIdList = new ArrayList<>(billInfoMap.keySet());
            try {
                //处理当前处理人字段
                this.setNextAuditor(rowData, billIdList);
                Map<String, List<String>> reorgData = this.orgBillBaseBillType(billInfoMap);
                MyBillListPlugin myBillListPlugin = new MyBillListPlugin();
                myBillListPlugin.setBillStatusAndSubject(rowData, this);
                BillQueryServiceHelper.setBillAccessed(rowData);
                //动态显示字段
                this.showCustomizedField(rowData, reorgData);
            } catch (Exception e) {
                log.error("MyBillListReformRptPlugin.processRowData数据更新失败:" + e);
                this.getView().showMessage(ResManager.loadKDString("数据查询失败，请联系管理员查看系统日志。", "MyBillListPlugin_8", "fi-dhc-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 报表动态自定义字段（重构版）
     */
    private void showCustomizedField(DynamicObjectCollection rowData, Map<String, List<String>> reorgData){
        //单据id对应自定义字段容器
        Map<String, Map<String, Object>> custFieldValueMap = new HashMap<>(200);
        FieldMapService service = new FieldMapServiceImpl();
        List<CustomizedField> customizedColumnList = service.getAllCustomizedField();
        // Without any configured customized field there is nothing to add.
        if(customizedColumnList == null || customizedColumnList.size() == 0){
            return;
        }
        for(Map.Entry<String, List<String>> entry: reorgData.entrySet()){
            //单据类型
            String billType = entry.getKey();
            //该单据类型对应的单据id
            List<String> billIds = entry.getValue();
            // Bill ids are parsed as longs; a non-numeric id throws and ends in processRowData's
            // catch.
            List<Long> billIdList = transformIdList(billIds);
            //原始单据获取自定义字段
            List<String> customizedFieldList = service.getAllCusFieldByBillType(billType, customizedColumnList);
            String selectField = this.getCustomSelectField(customizedFieldList);
            // Bill types with no non-blank custom field names are skipped without a query.
            if(StringUtils.isBlank(selectField)){
                continue;
            }
            selectField = EntityField.buildSelectField("id", selectField);
            QFilter[] qryFilters = new QFilter[]{ new QFilter("id", "in", billIdList) };
            //所有主键查出所有字段
            DynamicObjectCollection queryData = QueryServiceHelper.query(billType, selectField, qryFilters);
            for(DynamicObject dyo : queryData){
                String billId = String.valueOf(dyo.get("id"));
                //自定义字段的真实名称的数量
                int size = customizedFieldList.size();
                Map<String, Object> childMap = new HashMap<>(size);
                // The row key comes from customizedColumnList at index i, and the source field from
                // customizedFieldList at the same index.
                for(int i=0; i< size; i++){
                    String custFieldId = customizedColumnList.get(i).getCustomizedFieldId();
                    //真实名称
                    String custField = customizedFieldList.get(i);
                    if(StringUtils.isBlank(custField) || StringUtils.isBlank(custFieldId)){
                        continue;
                    }
                    // requestbilltype values are turned into a display name through
                    // RequestBillTypeEnum, using both the stored value and the bill type.
                    if(custField.equals("requestbilltype")){
                        String custFieldValue = dyo.getString(custField);
                        childMap.put(custFieldId, RequestBillTypeEnum.getTypeByValAndBillType(custFieldValue, billType).getName());
                    }else {
                        Object custFieldValue = dyo.get(custField);
                        childMap.put(custFieldId, custFieldValue);
                    }
                }
                // Keyed by String.valueOf(id) so it matches the billid strings read from the rows
                // below.
                custFieldValueMap.put(billId, childMap);
            }
        }

        /*对原始单据填充DataModle数据*/
        for(DynamicObject dyo : rowData){
            String billId = dyo.getString("billid");
            if(StringUtils.isBlank(billId)){
                continue;
            }
            Map<String, Object> childMap = custFieldValueMap.get(billId);
            if(childMap != null){
                for(Map.Entry<String, Object> entry: childMap.entrySet()){
                    String custFieldId = entry.getKey();
                    Object custFieldValue = entry.getValue();
                    if(custFieldValue != null){
                        dyo.set(custFieldId, custFieldValue);
                    }
                }
            }
        }
    }

    /**
     * 获取用于查询的字段
     */
    private String getCustomSelectField(List<String> customizedFieldList){
        if(customizedFieldList == null || customizedFieldList.size() == 0){
            return null;
        }
        StringBuilder selectFieldBuilder = new StringBuilder();
        int size = customizedFieldList.size();
        for(int i=0; i< size; i++){
            //真实名称
            String cusField = customizedFieldList.get(i);
            if(StringUtils.isNotBlank(cusField)){
                selectFieldBuilder.append(cusField);
                if(i < size -1) {
                    selectFieldBuilder.append(',');
                }
            }
        }
        String selectField = selectFieldBuilder.toString();
        if(selectField.endsWith(",")){
            selectField = selectField.substring(0, selectField.length()-1);
        }
        return selectField;
    }

    /**
     * map<key:billId, value:billType> 重构为map<key:billType, value:List<billId>>
     */
    private Map<String, List<String>> orgBillBaseBillType(Map<String, String> billInfoMap){
        Map<String, List<String>> rtnData = new HashMap<>(200);
        for(Map.Entry<String, String> entry: billInfoMap.entrySet()){
            String billId = entry.getKey();
            String billType = entry.getValue();
            if(StringUtils.isBlank(billType)){
                continue;
            }
            List<String> billIdList = rtnData.get(billType);
            if(billIdList == null){
                billIdList = new ArrayList<>(1);
                billIdList.add(billId);
                rtnData.put(billType, billIdList);
            }else{
                billIdList.add(billId);
            }
        }
        return rtnData;
    }

    /**
     * 当前节点/下一节点审批人 字段数据更新
     */
    private void setNextAuditor(DynamicObjectCollection collection, List<String> pkId){
        Map<String, String> auditorsNameMap = this.getNextAuditor(pkId);
        collection.forEach(v->{
            String pkIdTemp = String.valueOf(v.get("billid"));
            try {
                v.set("currentdealer", auditorsNameMap.get(pkIdTemp) == null ? "" : auditorsNameMap.get(pkIdTemp));
            }catch (Exception e){
                log.error("下一步审批人字段在列表中不存在", e);
            }
        });
    }

    /**
     * 获取流程审核人 当前节点、审批人
     */
    private Map<String, String> getNextAuditor(List<String> pkIds){
        Map<String, String> nodeMap = new HashMap<>(20);
        String[] ids = new String[pkIds.size()];
        pkIds.toArray(ids);
        Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(ids);
        for(Map.Entry<String, List<BizProcessStatus>> entry: allPro.entrySet()){
            String pkid = entry.getKey();
            List<BizProcessStatus> node = allPro.get(pkid);
            node.forEach(e->{
                String nodeStr =  e.getCurrentNodeName();
                String auditor = e.getParticipantName();
                if(auditor != null && !"".equals(auditor.trim())){
                    nodeStr = nodeStr + " / " +auditor;
                }
                if(nodeStr.length() > 26 ){
                    nodeStr = nodeStr.substring(0, 26);
                }
                nodeMap.put(pkid, nodeStr);
            });
        }
        return nodeMap;
    }

    /**
     * Returns a new empty list for null or empty input; Long.valueOf throws on any id that is not
     * numeric.
     */
    private List<Long> transformIdList(List<String> ids){
        if(ids == null || ids.isEmpty()){
            return new ArrayList<>();
        }
        List<Long> idList = new ArrayList<>(ids.size());
        for(String id : ids){
            idList.add(Long.valueOf(id));
        }
        return idList;
    }
}
