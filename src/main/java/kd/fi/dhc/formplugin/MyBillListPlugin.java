/*
 * Adds behaviour to the "dhc_mybilllist" list: it limits rows to those where the current user is
 * applicant or creator, runs row actions (trace, view image, view workflow chart, evaluate), and
 * fills extra display columns for each page of data. The filter-container handlers keep the combo
 * items of the "billaccessed.id" common filter in step with a "billkind.id" selection. They carry
 * that state between requests in the page-cache keys "allbill", "l5bill", "billkind" and
 * "isoverclick". filterContainerInit caches a status-label map under "billStatusExtMap", and the
 * custom data provider set in beforeCreateListDataProvider reads it each time a page is fetched.
 * Per page, that provider adds next-auditor text and status names, fills in a missing
 * billaccessed, and drops rows whose billaccessed is disabled.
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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.image.ImageServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.api.BizProcessStatus;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.enums.EvaluateStatusEnum;
import kd.fi.dhc.enums.ReimburseStatusEnum;
import kd.fi.dhc.helper.BillQueryServiceHelper;
import kd.fi.dhc.helper.SscImageServiceHelper;
import kd.fi.dhc.service.FieldMapService;
import kd.fi.dhc.service.impl.FieldMapServiceImpl;
import kd.fi.dhc.util.BillShowParameterUtil;
import kd.fi.dhc.util.FormValidationUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 我的单据列表插件
 */
public class MyBillListPlugin extends AbstractListPlugin {

    /**
     * 常用条件列表
     */
    private List<FilterColumn> commonFilterColumnList = new ArrayList<>();

    private FieldMapService service = new FieldMapServiceImpl();

    /**
     * 业务类别Id
     */
    private static final String CK_BILLKIND = "billkind";

    /**
     * Shared static logger, used by the validation, data-provider and row-update code so that
     * their failures are logged rather than thrown.
     */
    private static Log log = LogFactory.getLog(MyBillListPlugin.class);

    /**
     * Chooses a branch by operation key. Each branch first checks the selection with
     * FormValidationUtil and cancels the operation if that check fails. Only the first selected
     * row is ever used.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IFormView view = this.getView();
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The selection is read once from the "billlistap" list control, before branching, so
        // every branch sees the same row set.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        // For the trace operations only the selection check is done here; when it passes, the
        // operation goes on with its normal handling.
        if ("doctrackup".equals(operateKey) || "doctrackdown".equals(operateKey)) {
            if (FormValidationUtil.isSelectRowsInvalid(getView(), selectedRows, false)) {
                args.setCancel(true);
                return;
            }
            // 单据跟踪
        } else if ("donothing-viewimage".equals(operateKey)) {
            // 查看影像
            if (FormValidationUtil.isSelectRowsInvalid(getView(), selectedRows, false)) {
                args.setCancel(true);
                return;
            }
            // The cast requires the list entity's primary key to be a Long.
            long id = (Long) selectedRows.get(0).getPrimaryKeyValue();
            // 先查找影像平台的单据ID
            String selectField = EntityField.buildSelectField("id", "billid", "bill.number", "billnew.id");
            // Reads the list record again to get billid, the id of the underlying business bill,
            // and billnew.id, which is later passed as the bill type.
            DynamicObject dyo = QueryServiceHelper.queryOne("dhc_mybilllist", selectField,
                    new QFilter[] { new QFilter("id", "=", id) });
            // A missing record shows a tip and returns without cancelling the operation. The later
            // failure paths in this method do the same.
            if (dyo == null) {
                // 无法获取单据ID
                view.showTipNotification(
                        ResManager.loadKDString("\u67e5\u770b\u5f71\u50cf\u5931\u8d25\uff0c\u65e0\u6cd5\u83b7\u53d6\u5355\u636eID\u3002", "MyBillListPlugin_6", "fi-dhc-formplugin"));
                return;
            }
            String billId = dyo.getString("billid");
            String billType = dyo.getString("billnew.id");
            // The lookup ImageInfo carries only the bill id. A null result means no image is
            // registered, so the user is told to upload one first.
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setBillId(billId);
            ImageInfo imageInfoInside = ImageServiceHelper.getImageInfoInside(imageInfo);
            if (imageInfoInside == null) {
                // 无影像
                view.showTipNotification(
                        ResManager.loadKDString("\u5355\u636e\u65e0\u5f71\u50cf\uff0c\u8bf7\u5148\u4e0a\u4f20\u5f71\u50cf\u3002", "MyBillListPlugin_7", "fi-dhc-formplugin"));
                return;
            }
            String imageNumber = imageInfoInside.getImageNo();
            // Opens the image viewer with the image number plus the bill id and type read above.
            SscImageServiceHelper.viewphoto(imageNumber, billId, billType, getView());

        } else if ("donothing-viewflow".equals(operateKey)) {
            // 查看流程
            if (FormValidationUtil.isSelectRowsInvalid(getView(), selectedRows, false)) {
                args.setCancel(true);
                return;
            }
            // Same lookup pattern as the image branch, but here billnew.number supplies the entity
            // number the workflow chart needs.
            long id = (Long) selectedRows.get(0).getPrimaryKeyValue();
            // 先查找单据ID
            DynamicObject dyo = QueryServiceHelper.queryOne("dhc_mybilllist",
                    EntityField.buildSelectField("id", "billid", "billnew.number"),
                    new QFilter[] { new QFilter("id", "=", id) });
            if (dyo == null) {
                // 无法获取单据ID
                view.showTipNotification(
                        ResManager.loadKDString("\u67e5\u770b\u6d41\u7a0b\u56fe\u5931\u8d25\uff0c\u65e0\u6cd5\u83b7\u53d6\u5355\u636eID\u3002", "MyBillListPlugin_0", "fi-dhc-formplugin"));
                return;
            }
            String billId = dyo.getString("billid");
            // Any exception from the chart call is treated as "bill is not in a process". A tip is
            // shown instead of letting the error reach the user.
            try {
                String entityNumber = dyo.getString("billnew.number");
                WorkflowServiceHelper.viewFlowchartWithEntityNumber(getView().getPageId(), entityNumber, billId);
            } catch (Exception e) {
                view.showTipNotification(
                        ResManager.loadKDString("\u5355\u636e\u4e0d\u5728\u6d41\u7a0b\u4e2d\uff0c\u65e0\u6cd5\u67e5\u770b\u6d41\u7a0b\u56fe\u3002", "MyBillListPlugin_10", "fi-dhc-formplugin"));
                return;
            }

        } else if ("evaluate".equals(operateKey)) {
            // 评价
            if (FormValidationUtil.isSelectRowsInvalid(getView(), selectedRows, false)) {
                args.setCancel(true);
                return;
            }
            // Loads only the four fields that preValidate and showInteraction read. Any other
            // field of this row is not available to them.
            DynamicObject row = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(),
                "dhc_mybilllist", "billid,billaccessed.name,evaluatestatus,reimbursestatus");
            // The evaluation drawer opens only when every precondition passes; the operation
            // itself is not cancelled on either outcome.
            if (preValidate(row)) {
                showInteraction(row, selectedRows.get(0).getBillNo());
            }
        }
    }

    /**
     * 前置校验
     *
     * @param row
     */
    private boolean preValidate(DynamicObject row) {
        // 是否开启逐单满意度参数
        boolean enableEvaluateParam = getEnableEvaluateParam();
        // The parameter is checked first, so no row data is read when evaluation is switched off.
        if (!enableEvaluateParam) {
            getView().showTipNotification(
                ResManager.loadKDString("\u672a\u5f00\u542f\u9010\u5355\u6ee1\u610f\u5ea6\u53c2\u6570\uff0c\u65e0\u6cd5\u8bc4\u4ef7\u3002", "MyBillListPlugin_16", "fi-dhc-formplugin"));
            return false;
        }
        // 评价状态为空，提示开启参数之前的单据不能评价。
        String evaluateStatus = row.getString("evaluatestatus");
        // An empty status is rejected before the INIT_STATE comparison, so that comparison never
        // sees a blank value.
        if (kd.bos.util.StringUtils.isEmpty(evaluateStatus)) {
            getView().showTipNotification(
                ResManager.loadKDString("\u5f00\u542f\u9010\u5355\u6ee1\u610f\u5ea6\u53c2\u6570\u4e4b\u524d\u7684\u5355\u636e\u4e0d\u80fd\u8bc4\u4ef7\u3002", "MyBillListPlugin_18", "fi-dhc-formplugin"));
            return false;
        }
        // 初始状态的单据不能评价
        if (EvaluateStatusEnum.INIT_STATE.getStatus().equals(evaluateStatus)) {
            // 共享单据中存在
            QFilter qFilter = new QFilter("billid", "=", row.getLong("billid"));
            // It starts as false, so a query failure is logged and handled exactly like "no
            // evaluation data", showing the not-shared tip.
            boolean exists = false;
            try {
                exists = QueryServiceHelper.exists("som_evaluating_data", new QFilter[] { qFilter });
            } catch (Exception e) {
                log.error("query exists som_evaluating_data Exception:", e);
            }
            if (!exists) {
                getView()
                    .showTipNotification(ResManager.loadKDString("\u5355\u636e\u672a\u8fdb\u5171\u4eab\uff0c\u4e0d\u80fd\u8bc4\u4ef7\u3002", "MyBillListPlugin_14",
                        "fi-dhc-formplugin"));
                return false;
            }
            // 校验单据是否报账完成
            String reimburseStatus = row.getString("reimbursestatus");
            // The enum value is turned into a string to compare it with the stored reimbursestatus
            // text. Any other value, including null, fails this check.
            if (!String.valueOf(ReimburseStatusEnum.HAVE_BEEN_REIMBURSED.getValue()).equals(reimburseStatus)) {
                getView().showTipNotification(
                    ResManager.loadKDString("\u5355\u636e\u672a\u62a5\u8d26\u5b8c\u6210\uff0c\u4e0d\u80fd\u8bc4\u4ef7\u3002", "MyBillListPlugin_15", "fi-dhc-formplugin"));
                return false;
            }
            getView()
                .showTipNotification(ResManager.loadKDString("\u975e\u5f85\u8bc4\u4ef7\u72b6\u6001\uff0c\u4e0d\u80fd\u8bc4\u4ef7\u3002", "MyBillListPlugin_19", "fi-dhc-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 获取是否启用逐单满意度参数
     *
     * @return boolean
     */
    public static boolean getEnableEvaluateParam() {
        // Finds the root node of org view "12" and uses its id as the org for the parameter
        // lookup. When no root or id is returned, orgId stays 0.
        OrgTreeParam orgTreeParam = new OrgTreeParam();
        orgTreeParam.setOrgViewNumber("12");

        Map<String, Object> rootinfomap = OrgUnitServiceHelper.getTreeRootNodeMapById(orgTreeParam);

        long orgId = 0;

        if (rootinfomap != null && rootinfomap.get("id") != null) {
            orgId = (Long) rootinfomap.get("id");
        }

        // The parameter is scoped by the application id, view "12", the root org and 0L as the
        // last argument.
        AppParam param = new AppParam("83bfebc8000020ac", "12", orgId, 0L);
        // 读取是否启用逐单满意度参数
        Object paramValue = SystemParamServiceHelper.loadAppParameterFromCache(param, "enableevaluate");
        // 未配置参数时视为未启用
        return ObjectUtils.isEmpty(paramValue) ? false : (Boolean) paramValue;
    }

    /**
     * 高级交互页面
     *
     * @param row 对象
     * @param billNo 单据编号
     */
    private void showInteraction(DynamicObject row, String billNo) {
        // Passes bill id, bill type name, bill number and evaluate status to the
        // "som_evaluate_sidebar" form as custom parameters. The form opens as a 600px page drawer
        // floating at the right centre.
        Map<String, Object> paramMap = new HashMap<>(4);
        long billId = row.getLong("billid");
        String billTypeName = row.getString("billaccessed.name");
        paramMap.put("billId", billId);
        paramMap.put("billTypeName", billTypeName);
        paramMap.put("billNo", billNo);
        paramMap.put("evaluateStatus", row.getString("evaluatestatus"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("som_evaluate_sidebar");
        parameter.getOpenStyle().setPlaceholder(false);
        parameter.getOpenStyle().setShowType(ShowType.PageDrawer);
        parameter.getOpenStyle().setFloatingDirection(FloatingDirection.RightCenter);
        StyleCss css = new StyleCss();
        css.setWidth("600px");
        parameter.getOpenStyle().setInlineStyleCss(css);
        parameter.setCustomParams(paramMap);
        // 设置返回值
        parameter.setCloseCallBack(new CloseCallBack(this, "toEvaluate"));
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Reacts only to the evaluation drawer closing with non-null return data. The cast
        // requires that data to be a String, and only "success" triggers the notice and refresh.
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if ("toEvaluate".equals(actionId) && returnData != null) {
            String opResult = (String) returnData;
            if ("success".equals(opResult)) {
                // 评价成功后悬浮层提示
                getView().showSuccessNotification(
                    ResManager.loadKDString("\u63d0\u4ea4\u6210\u529f\u3002", "MyBillListPlugin_17", "ssc-task-formplugin"));
                // 刷新list
                getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 过滤器初始化
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Keeps a reference to the container's common filter columns. The search-click handlers
        // later change their combo items through this list.
        this.commonFilterColumnList = args.getCommonFilterColumns();
        // 默认加载为单据大类
        if (!isOverClick()) {
            for (FilterColumn column : this.commonFilterColumnList) {
                CommonFilterColumn commonColumn = (CommonFilterColumn) column;
                if (StringUtils.equals(commonColumn.getFieldName(), "billaccessed.id")) {
                    this.iniL5Filter(commonColumn);
                    String cacheValue = SerializationUtils.toJsonString(commonColumn.getComboItems());
                    this.getPageCache().put("allbill", cacheValue);
                    this.getPageCache().put("l5bill", cacheValue);
                    column.setDefaultValue("");
                }
            }
        }
        // Runs on every container init, whether or not the column was rebuilt, so the status-name
        // map is always cached before data loads.
        this.configInit(this);
    }

    /**
     * 配置信息初始化
     *
     * @param abstractFormPlugin
     */
    public void configInit(AbstractFormPlugin abstractFormPlugin) {
        // Builds a map from "billType_statusKey" to status name and stores it as JSON in the page
        // cache of the plugin that is passed in, which need not be this one.
        Map<String, Map<String, String>> tempMap = this.getMappingFieldKeysMap();

        // getMappingFieldKeysMap always puts a "billstatus" entry, so statusMap is never null
        // here, though it may be empty.
        Map<String, String> statusMap = tempMap.get("billstatus");

        Map<String, String> billStatusExtMap = this.getBillStatusExt(statusMap);

        abstractFormPlugin.getPageCache().put("billStatusExtMap",
            SerializationUtils.toJsonString(billStatusExtMap));

    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // Once a filter column sets its filter, the cached billkind selection is cleared. The next
        // billaccessed F7 then sees a blank value and lists the types of all classifications.
        String billKindJson = this.getPageCache().get(CK_BILLKIND);
        if (StringUtils.isNotBlank(billKindJson)) {
            // 选择后置空，重走一遍单据大类设置条件逻辑。
            this.getPageCache().put(CK_BILLKIND, "");
        }
        super.filterColumnSetFilter(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String key = args.getFieldName();
        // Applies to any F7 field whose name contains "billaccessed.". It limits the choices to
        // bill types listed in dhc_billclassification entries, and to enabled ones only.
        if (StringUtils.isNotBlank(key) && StringUtils.contains(key, "billaccessed.")) {
            String selectedField = "entryentity.billaccessed.id";
            String billKindJson = this.getPageCache().get(CK_BILLKIND);
            List<QFilter> qFilter = new ArrayList<>(1);
            // With a cached selection such as "[101,102]", only classifications 101 and 102 are
            // queried. Without one, every classification's entries are read.
            if (StringUtils.isNotBlank(billKindJson)) {
                // 单据选中了某些业务类型。
                List idList = SerializationUtils.fromJsonString(billKindJson, List.class);
                if (!idList.isEmpty()) {
                    qFilter.add(new QFilter("id", "in", idList));
                }
            }
            DynamicObjectCollection collections =
                QueryServiceHelper.query("dhc_billclassification", selectedField,
                    qFilter.toArray(new QFilter[0]));
            // Collects the entry bill-type ids as they come. Duplicates across classifications are
            // kept, which an "in" filter tolerates.
            List<Long> billIdList = new ArrayList<>(10);
            for (DynamicObject dyo : collections) {
                billIdList.add(dyo.getLong("entryentity.billaccessed.id"));
            }
            List<QFilter> qFilters = args.getQfilters();
            qFilters.add(new QFilter("id", "in", billIdList));
            qFilters.add(new QFilter("enable", "=", "1"));
            // Hides the "show disabled" checkbox so the enable = "1" condition cannot be bypassed
            // from the F7 dialog.
            args.addCustomParam("showDisabledCheckbox", "false");
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        // Handles three cases. Fast-filter values restore the narrowed "l5bill" items and stop. A
        // current common filter is handled below. No common filter, meaning a query scheme was
        // clicked, restores the full "allbill" list.
        CommonFilterColumn l5column = getL5CommonFilterColumn(this.commonFilterColumnList);
        List<Map<String, List<Object>>> fastFilterValue =
            args.getSearchClickEvent().getFastFilterValues();
        if (null != fastFilterValue
            && fastFilterValue.size() > 0 && null != l5column) {
            this.rebuildL5FilterFromCache(l5column);
            return;
        }
        Map<String, List<Object>> commonFilters =
            args.getCurrentCommonFilter();
        if (null != commonFilters) {
            // The flag is set before the empty-value check, so after any common-filter click
            // filterContainerInit no longer rebuilds the billaccessed column.
            this.getPageCache().put("isoverclick", "true");
            List<Object> fieldName = commonFilters.get("FieldName");
            List<Object> value = commonFilters.get("Value");
            if (null == fieldName
                || fieldName.size() <= 0 || null == value
                || value.size() <= 0) {
                return;
            }
            // Only the first field name of the current common filter is considered.
            String currentFieldName = (String) fieldName.get(0);
            if (StringUtils.equals(currentFieldName, "billkind.id")) {
                List<Long> longId = new ArrayList<>(3);
                // Each value is turned into a Long, skipping blank strings and the literal "null".
                // For example, values "5", "" and "7" give [5, 7], while a non-numeric value
                // throws NumberFormatException.
                for (Object obj : value) {
                    String objTmp = obj + "";
                    if (StringUtils.isNotBlank(obj.toString())
                        && !StringUtils.equals("null", objTmp)) {
                        longId.add(Long.valueOf(objTmp));
                    }
                }
                // Selected kinds narrow the bill-type column and are cached for the F7 handler. An
                // empty selection restores the full list and clears the cache.
                if (!longId.isEmpty()) {
                    rebuildCommonFilter(longId, this.commonFilterColumnList);
                    this.getPageCache().put(CK_BILLKIND, SerializationUtils.toJsonString(longId));
                } else {
                    rebuildCommonFilter(null, this.commonFilterColumnList);
                    this.getPageCache().put(CK_BILLKIND, "");
                }
                // Clears the value of the "bill.id" custom filter in this same search event.
                this.focusCommonFilter(args);
            } else if (null != l5column) {
                this.rebuildL5FilterFromCache(l5column);
            }
        } else {
            // 说明点击了查询方案,根据记录重新还原
            if (null != l5column) {
                this.rebuildL5FilterReturnFromSchemeSearch(l5column);
            }
        }
    }

    // 从缓存还原全部单据大类选项
    private void rebuildL5FilterReturnFromSchemeSearch(
        CommonFilterColumn l5column) {
        // Restores every bill type cached at init. It does nothing if that cache was never written
        // or the column is absent.
        if (null != this.getPageCache().get("allbill") && null != l5column) {
            List<ComboItem> l5ComboItem = SerializationUtils.fromJsonStringToList(
                this.getPageCache().get("allbill"), ComboItem.class);
            l5column.setComboItems(l5ComboItem);
        }
    }

    private void rebuildL5FilterFromCache(CommonFilterColumn l5column) {
        // Restores the narrowed item set from the last billkind selection, which is the "allbill"
        // copy when nothing was narrowed.
        if (null != this.getPageCache().get("l5bill") && null != l5column) {
            List<ComboItem> l5ComboItem = SerializationUtils.fromJsonStringToList(
                this.getPageCache().get("l5bill"), ComboItem.class);
            l5column.setComboItems(l5ComboItem);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 个人相关条件
        RequestContext requestContext = RequestContext.get();
        // The user id in the request context is parsed as a Long, and a non-numeric id throws
        // NumberFormatException.
        Long currentUserId = Long.valueOf(requestContext.getUserId());
        // This applicant-or-creator condition is added as a custom filter, so it is combined with
        // whatever the user filtered on and cannot be removed from the UI.
        QFilter currentPerson = new QFilter("applicant", "=", currentUserId);
        currentPerson.or(new QFilter("creator", "=", currentUserId));
        e.addCustomQFilter(currentPerson);

        // 特殊字段处理
        List<QFilter> qFilters = e.getQFilters();
        // Walks the current filters by index and hands each "billaccessed.id" filter object itself
        // to BillQueryServiceHelper, so any change the helper makes applies to this query.
        for (int i = 0; i < qFilters.size(); i++) {
            String property = qFilters.get(i).getProperty();
            if ("billaccessed.id".equals(property)) {
                // 单据大类过滤器
                BillQueryServiceHelper.setFilterByBillAccessedId(qFilters.get(i));
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Default hyperlink handling is cancelled for every column. Only the "billno" column then
        // opens the source bill.
        args.setCancel(true);
        // 获取列表当前点击列字段
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (StringUtils.equals(fieldName, "billno")) {
            BillList billList = (BillList) this.getControl("billlistap");
            // Uses the row whose link was clicked, not the checked selection.
            ListSelectedRow selectRow = billList.getCurrentSelectedRowInfo();
            // 获取对象Id
            Long selectId = (Long) selectRow.getPrimaryKeyValue();
            this.showBillForm(selectId);
        }
    }

    /**
     * 根据我的单据记录反查对应单据表单
     *
     * @param selectDataId
     */
    private void showBillForm(Long selectDataId) {
        // A missing list record, or a blank bill.number or billid, shows the "deleted" tip.
        // Otherwise the source bill opens in EDIT status, and if BillShowParameterUtil returns
        // null nothing opens.
        DynamicObject billData = this.getSelectBillData(selectDataId);
        if (null == billData) {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("\u4f60\u9009\u62e9\u7684\u6570\u636e\u5df2\u5220\u9664\u3002", "MyBillListPlugin_5", "fi-dhc-formplugin"));
            return;
        }
        String formId = billData.getString("bill.number");
        String billId = billData.getString("billid");
        if (StringUtils.isNotBlank(formId) && StringUtils.isNotBlank(billId)) {
            BillShowParameter parameter =
                BillShowParameterUtil.getBusBillShowParamter(formId, billId);
            if (null != parameter) {
                parameter.setStatus(OperationStatus.EDIT);
                this.getView().showForm(parameter);
            }
        } else {
            this.getView()
                .showTipNotification(
                    ResManager.loadKDString("\u4f60\u9009\u62e9\u7684\u6570\u636e\u5df2\u5220\u9664\u3002", "MyBillListPlugin_5", "fi-dhc-formplugin"));
        }
    }

    /**
     * 根据我的全单表记录取单据数据
     *
     * @param selectDataId 选择的数据Id
     */
    private DynamicObject getSelectBillData(Long selectDataId) {
        // queryOne returns one matching row or null. showBillForm reads only billid and
        // bill.number from it.
        return QueryServiceHelper.queryOne("dhc_mybilllist",
            "billid,billaccessed.accessedbillnew.id,billaccessed.accessedbill.number, bill.number",
            new QFilter[] { new QFilter("id", "=", selectDataId) });
    }

    private void rebuildCommonFilter(List<Long> billkind,
        List<FilterColumn> filterColumnList) {
        // A blank billkind restores the full "allbill" items and copies them into "l5bill". Any
        // other list narrows the column to the bill types of those kinds.
        CommonFilterColumn l5column =
            this.getL5CommonFilterColumn(filterColumnList);
        if (null != l5column) {
            if (StringUtils.isBlank(billkind)) {
                List<ComboItem> l5ComboItem = SerializationUtils.fromJsonStringToList(
                    this.getPageCache().get("allbill"), ComboItem.class);
                l5column.setComboItems(l5ComboItem);
                this.getPageCache().put("l5bill", SerializationUtils.toJsonString(l5column.getComboItems()));
            } else {
                rebuildL5Filter(l5column, billkind);
            }
        }
    }

    private void iniL5Filter(CommonFilterColumn l5column) {
        // A null filter array means only the "enabled" condition applies, so every enabled
        // classified bill type is listed.
        this.setL5ColumnItems(l5column, null);
    }

    private void rebuildL5Filter(CommonFilterColumn l5column,
        List<Long> billkind) {
        QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", billkind) };
        // An empty kind list leaves the column items and the "l5bill" cache unchanged.
        if (!billkind.isEmpty()) {
            this.setL5ColumnItems(l5column, qFilters);
            this.getPageCache().put("l5bill",
                SerializationUtils.toJsonString(l5column.getComboItems()));
        }
    }

    /**
     * Adds the "enabled entry" condition to a copy of the caller's filters, leaving the caller's
     * array untouched. It then makes one ComboItem per distinct bill-type id, in query order,
     * using the id as both item id and value. For example, entry rows (11,A), (12,B), (11,A) give
     * two items: 11 "A" and 12 "B".
     */
    private void setL5ColumnItems(CommonFilterColumn l5column,
        QFilter[] qfilters) {
        String selectedField =
            "entryentity.billaccessed.id,entryentity.billaccessed.name,entryentity.billaccessed.number";
        QFilter qFilter = new QFilter("entryentity.billaccessed.enable", "=", "1");
        if (qfilters != null) {
            List<QFilter> collect = Arrays.stream(qfilters).collect(Collectors.toList());
            collect.add(qFilter);
            qfilters = collect.toArray(new QFilter[0]);
        } else {
            qfilters = new QFilter[] { qFilter };
        }
        DynamicObjectCollection collections = QueryServiceHelper.query("dhc_billclassification",
            selectedField, qfilters);
        List<ComboItem> l5ComboItem = new ArrayList<>();
        List<String> billTypeIds = new ArrayList<>();
        for (DynamicObject dyo : collections) {
            String billTypeId = dyo.getString("entryentity.billaccessed.id");
            String billName = dyo.getString("entryentity.billaccessed.name");
            if (StringUtils.isNotBlank(billTypeId) && !billTypeIds.contains(billTypeId)) {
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
     * Returns the last column whose field is "billaccessed.id", or null when there is none. The
     * cast requires every common filter column to be a CommonFilterColumn.
     */
    private CommonFilterColumn getL5CommonFilterColumn(List<FilterColumn> filterColumnList) {
        CommonFilterColumn l5column = null;
        for (FilterColumn column : filterColumnList) {
            CommonFilterColumn commonColumn = (CommonFilterColumn) column;
            if (StringUtils.equals(commonColumn.getFieldName(), "billaccessed.id")) {
                l5column = commonColumn;
            }
        }
        return l5column;
    }

    /**
     * 聚焦当前常用过滤器上
     * 
     * @param args 请求参数
     */
    @SuppressWarnings("unchecked")
    private void focusCommonFilter(
        FilterContainerSearchClickArgs args) {
        // Changes the event's filter maps in place, setting the "Value" of each custom filter
        // whose first FieldName is "bill.id" to a single empty string.
        Map<String, List<Map<String, List<Object>>>> filterValues =
            args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFilterList =
            filterValues.get("customfilter");
        for (Map<String, List<Object>> filter : customFilterList) {
            List<Object> fieldNames = filter.get("FieldName");
            if (null != fieldNames && !fieldNames.isEmpty()) {
                String fieldName = fieldNames.get(0).toString();
                if (StringUtils.equals("bill.id", fieldName)) {
                    filter.replace("Value", Collections.singletonList(""));
                }
            }
        }
    }

    private boolean isOverClick() {
        // True only after filterContainerSearchClick has stored "true" under "isoverclick"; that
        // value is never reset in this class.
        return StringUtils.equals(this.getPageCache().get("isoverclick"), "true");
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // The plugin is captured so that setBillStatusAndSubject can read this page's cached
        // status map from inside the anonymous provider.
        AbstractFormPlugin abstractFormPlugin = this;
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int offset, int limit) {
                // Gets the page from the default provider, then adds display values to those same
                // row objects before returning them.
                DynamicObjectCollection collection = super.getData(offset, limit);
                Map<String, String> billInfoMap = new HashMap<>(22);
                collection.forEach(v -> {
                    // String.valueOf turns a null billid into "null", which is not blank. The map
                    // keys are the distinct bill ids of the page and are used for a single
                    // workflow lookup.
                    String billId = String.valueOf(v.get("billid"));

                    if (StringUtils.isNotBlank(billId) && v.containsProperty("billaccessed")) {
                        billInfoMap.put(String.valueOf(v.get("billid")),
                            String.valueOf(v.get("billaccessed.accessedbillnew.number")));
                    }
                });

                if (!billInfoMap.isEmpty()) {
                    // Both enrichments share one try block, so a workflow failure also skips the
                    // status names for that page; the error is only logged.
                    try {
                        List<String> pkId = new ArrayList<>(billInfoMap.keySet());
                        MyBillListPlugin.this.setNextAuditor(collection, pkId);
                        MyBillListPlugin.this.setBillStatusAndSubject(collection, abstractFormPlugin);
                    } catch (Exception e) {
                        log.error("ErWorkFlowFlexListForOtherPlugin >>>>> \u8bbe\u7f6e\u5ba1\u6279\u4eba\u65f6\u51fa\u73b0\u5f02\u5e38", e);
                    }
                }
                // These steps run for every page, even one with no bill ids. Filling billaccessed
                // first means rows that get a value here are also checked against disabled types.
                MyBillListPlugin.this.setBillAccessed(collection);
                // 过滤已禁用的单据大类
                MyBillListPlugin.this.removeDisableAccessed(collection);
                return collection;
            }
        });
    }

    private Map<String, String> getBillStatusExt(Map<String, String> statusMap) {
        // For each mapped bill type it reads the status items of the status field from entity
        // metadata. For example, type "X" with status key "A" named "Saved" gives "X_A" ->
        // "Saved"; types without usable metadata are skipped.
        Map<String, String> result = new HashMap<>(128);

        for (Map.Entry<String, String> statusKey : statusMap.entrySet()) {
            List<BillStatusProp.StatusItemPro> billAllStatusItems =
                this.getBillAllStatusItems(statusKey.getKey(), statusKey.getValue());

            if (CollectionUtils.isEmpty(billAllStatusItems)) {
                continue;
            }
            for (BillStatusProp.StatusItemPro statusItemPro : billAllStatusItems) {
                // 单据类型_状态值 -> 状态名称
                result.put(statusKey.getKey() + "_" + statusItemPro.getStatusKey(),
                    statusItemPro.getStatusName().getLocaleValue());
            }
        }

        return result;
    }

    /**
     * Mapping numbers to load from dhc_billmapping. It is public, static and mutable, and holds
     * only "billstatus" here.
     */
    public static final HashSet<String> MAPPING_FIELDS = new HashSet<>(1);

    static {
        // 单据状态
        MAPPING_FIELDS.add("billstatus");
    }

    /**
     * 单据配置
     *
     * @return Map<String, Map<String, String>>
     */
    private Map<String, Map<String, String>> getMappingFieldKeysMap() {
        // For each "billstatus" mapping row, maps billnumber to the status field name
        // (mappingnumber) and skips rows with an empty mappingnumber. If a bill number appears
        // twice, the later row wins.
        Map<String, Map<String, String>> result = new HashMap<>(1);

        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("number", "in", MAPPING_FIELDS);

        DynamicObjectCollection query = QueryServiceHelper.query("dhc_billmapping",
            "number,billnumber,mappingnumber", filters);

        Map<String, String> statusMap = new HashMap<>(16);

        if (!query.isEmpty()) {
            for (DynamicObject value : query) {
                String number = value.getString("number");

                if (number.equals("billstatus")) {
                    String billNumber = value.getString("billnumber");
                    String mappingNumber = value.getString("mappingnumber");
                    if (StringUtils.isNotEmpty(mappingNumber)) {
                        statusMap.put(billNumber, mappingNumber);
                    }
                }
            }
        }

        result.put("billstatus", statusMap);

        return result;
    }

    /**
     * 返回单据实体状态值
     *
     * @param billType 单据类型
     * @param paramNumber 表单状态字段
     * @return List<StatusItemPro>
     */
    private List<BillStatusProp.StatusItemPro> getBillAllStatusItems(String billType,
        String paramNumber) {
        // Returns null when the entity cannot be resolved, the field is missing, or the field is
        // not a BillStatusProp. getBillStatusExt skips any type that returns null.
        String entityNumber = getEntityNumber(billType);
        if (StringUtils.isEmpty(entityNumber)) {
            return null;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (dataEntityType == null) {
            return null;
        }

        DynamicProperty billStatusPropDynamicProperty =
            dataEntityType.getProperty(paramNumber);
        if (billStatusPropDynamicProperty == null) {
            return null;
        } else if (!(billStatusPropDynamicProperty instanceof BillStatusProp)) {
            return null;
        } else {
            BillStatusProp billStatusProp = (BillStatusProp) billStatusPropDynamicProperty;
            return billStatusProp.getStatusItems();
        }
    }

    /**
     * 获取实体number
     *
     * @param billType 单据类型
     * @return 实体number
     */
    private String getEntityNumber(String billType) {
        // Turns a dhc_billaccessed number into the number of its accessed entity, using the first
        // row if several match. When no such record exists, the input itself is used as the entity
        // number.
        QFilter qFilter = new QFilter("number", "=", billType);
        DynamicObjectCollection query = QueryServiceHelper.query("dhc_billaccessed",
            "accessedbillnew.number", new QFilter[] { qFilter });
        if (query.size() > 0) {
            return query.get(0).getString("accessedbillnew.number");
        }
        return billType;
    }

    /**
     * 获取下一审批人等信息
     *
     * @param collection 动态对象
     * @param pkId 单据ID
     */
    private void setNextAuditor(DynamicObjectCollection collection, List<String> pkId) {
        // Writes the next-auditor text into "currentdealer" on every row, using "" when a bill has
        // no process entry. A failure to set the field is logged for each row and does not stop
        // the loop.
        Map<String, String> auditorsNameMap = this.getNextAuditor(pkId);

        collection.forEach(v -> {
            String pkIdTemp = String.valueOf(v.get("billid"));
            try {
                v.set("currentdealer",
                    auditorsNameMap.get(pkIdTemp) == null ? "" : auditorsNameMap.get(pkIdTemp));
            } catch (Exception e) {
                log.error("\u4e0b\u4e00\u6b65\u5ba1\u6279\u4eba\u5b57\u6bb5\u5728\u5217\u8868\u4e2d\u4e0d\u5b58\u5728", e);
            }

        });
    }

    /**
     * 查看下一审批人等信息
     *
     * @param pkIds 单据ID
     * @return Map<String, String>
     */
    private Map<String, String> getNextAuditor(List<String> pkIds) {
        // Builds "node / participant" for each process status and drops the participant part when
        // it is blank. The text is cut to 26 characters, and when a bill has several statuses the
        // last one overwrites the earlier ones. For example, node "Approve" and participant "Team
        // A" give "Approve / Team A".
        Map<String, String> nodeMap = new HashMap<>(20);
        String[] ids = new String[pkIds.size()];
        pkIds.toArray(ids);
        Map<String, List<BizProcessStatus>> allPro = WorkflowServiceHelper.getBizProcessStatus(ids);
        for (Map.Entry<String, List<BizProcessStatus>> entry : allPro.entrySet()) {
            String pkid = entry.getKey();
            List<BizProcessStatus> node = allPro.get(pkid);
            node.forEach(e -> {
                String nodeStr = e.getCurrentNodeName();
                String auditor = e.getParticipantName();
                if (auditor != null && !"".equals(auditor.trim())) {
                    nodeStr += " / " + auditor;
                }
                if (nodeStr.length() > 26) {
                    nodeStr = nodeStr.substring(0, 26);
                }
                nodeMap.put(pkid, nodeStr);
            });
        }

        return nodeMap;
    }

    /**
     * Reads the cached status map and labels each row. For MyBillListReformRptPlugin it reads
     * "billtypeno" and overwrites "billstatus"; for MyBillListPlugin it reads billnew.number and
     * writes "billstatusext". The report type is tested first.
     */
    public void setBillStatusAndSubject(DynamicObjectCollection collection,
        AbstractFormPlugin abstractFormPlugin) {
        String billStatusExtMapString = abstractFormPlugin.getPageCache().get("billStatusExtMap");
        if (StringUtils.isEmpty(billStatusExtMapString)) {
            return;
        }
        Map<String, String> billStatusExtMap =
            SerializationUtils.fromJsonString(billStatusExtMapString, Map.class);
        collection.forEach(v -> {
            try {
                String billnewNumber = "";
                if (abstractFormPlugin instanceof MyBillListReformRptPlugin) {
                    billnewNumber = (String) v.get("billtypeno");
                } else if (abstractFormPlugin instanceof MyBillListPlugin) {
                    DynamicObject billnew = (DynamicObject) v.get("billnew");
                    billnewNumber = billnew.getString("number");
                }
                // 单据状态
                String billstatus = v.getString("billstatus");
                // Rows that lack a type number or a status are skipped; the return only ends this
                // row's lambda call.
                if (!StringUtils.isNotEmpty(billnewNumber)
                    || !StringUtils.isNotEmpty(billstatus)) {
                    return;
                }

                // A key that is not in the map gives null, so the target field is set to null for
                // that row.
                String billStatusName = billStatusExtMap.get(billnewNumber + "_" + billstatus);

                if (abstractFormPlugin instanceof MyBillListReformRptPlugin) {
                    // 单据状态
                    v.set("billstatus", billStatusName);
                } else if (abstractFormPlugin instanceof MyBillListPlugin) {
                    // 单据状态
                    v.set("billstatusext", billStatusName);
                }
            } catch (Exception e) {
                log.error("MyBillListPlugin setBillStatusAndSubject Exception=", e);
            }
        });
    }

    /**
     * 获取单据受理信息
     *
     * @param collection 单据集合
     */
    private void setBillAccessed(DynamicObjectCollection collection) {
        // Picks rows whose billaccessed is absent, null or has primary key 0, and maps each row id
        // to the primary key of its "bill" as a string.
        Map<Long, String> map = new HashMap<>();
        collection.forEach(v -> {
            if (!v.containsProperty("billaccessed")
                || (v.containsProperty("billaccessed") && (v.get("billaccessed") == null
                    || (v.get("billaccessed") != null && v.getDynamicObject("billaccessed") != null
                        && v.getDynamicObject("billaccessed").getPkValue().equals(0L))))) {
                map.put(v.getLong("id"),
                    v.containsProperty("bill") ? v.getDynamicObject("bill").getPkValue().toString()
                        : null);
            }
        });

        if (map.size() > 0) {
            // Loads, in one query, the accessed-bill records for all collected bills. Each picked
            // row is then given the first record whose accessedbill.id text equals its bill key,
            // and rows with no match keep their old value.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("dhc_billaccessed",
                "id,number,name, accessedbill.id",
                new QFilter[] { new QFilter("accessedbill", "in", new ArrayList<>(map.values())) });

            collection.forEach(v -> {
                if (map.containsKey(v.getLong("id"))) {
                    String bill = map.get(v.getLong("id"));
                    List<DynamicObject> dynamicObjectList = Arrays.stream(dynamicObjects)
                        .filter(p -> bill.equals(p.getString("accessedbill.id")))
                        .collect(Collectors.toList());
                    if (dynamicObjectList.size() > 0) {
                        v.set("billaccessed", dynamicObjectList.get(0));
                    }
                }
            });
        }
    }

    /**
     * 过滤已禁用单据大类
     *
     * @param collection 单据集合
     */
    private void removeDisableAccessed(DynamicObjectCollection collection) {
        // Loads the ids of all disabled dhc_billaccessed records on every page fetch. Rows
        // pointing to one of them are removed after paging, so a page can return fewer rows than
        // the limit.
        Set<Long> set = new HashSet<>(1);
        List<DynamicObject> list = new ArrayList<>(1);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("dhc_billaccessed", "id",
            new QFilter[] { new QFilter("enable", "=", "0") });
        for (DynamicObject accessed : dynamicObjects) {
            set.add(accessed.getLong("id"));
        }
        if (set.size() > 0) {
            for (DynamicObject data : collection) {
                if (data.containsProperty("billaccessed")) {
                    if (set.contains(data.get("billaccessed.id"))) {
                        list.add(data);
                    }
                }
            }
        }
        if (null != list && list.size() > 0) {
            collection.removeAll(list);
        }
    }
}
