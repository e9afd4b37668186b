/*
 * Shows the custom menus of the app's metadata as a two-level tree and loads the field-mapping
 * rows (dhc_billmapping) of the form bound to the clicked leaf menu into an entry grid. The user
 * fills each row's mapped field through modal pop-up forms and saves the rows back. Because each
 * server round trip starts fresh, state is kept in the page cache: app id and name, the serialized
 * tree, current and pending node, the menu-to-form map, leftover search hits, the per-bill
 * billstatus mapping and subject data. Startup runs getCurrentAppId, then renderMenuTree, then
 * configInit, then showMenuListSub. A tree click that would drop unsaved edits is finished in
 * confirmCallBack. Pop-up results come back through closedCallBack, and saving validates in
 * buildMappingConfiguration before writing in one new transaction.
 */
package kd.fi.dhc.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.enums.MappingTypeEnum;
import kd.fi.dhc.formplugin.util.AppMenuUtil;
import kd.fi.dhc.formplugin.util.MappingCfgUtil;
import kd.fi.dhc.util.DynamicObjectSerializeUtil;

/**
 * 主数据 => 单据映射字段
 */
public class BillMappingMenuTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {

    /**
     * Receives the error when no app id is found, the save failure in saveMappingConfiguration,
     * and an info dump of every grid row before each save attempt.
     */
    private final Log log = LogFactory.getLog(BillMappingMenuTreePlugin.class);

    /**
     * Passed as the id to loadAppMetadataById in getCurrentAppId; the number of the loaded app
     * element is then used to find the business-app record.
     */
    private static final String APP_NUMBER = "dhc";
    /**
     * Same entity name that getCurrentAppId queries as a literal.
     */
    private static final String BOS_DEV_PORTAL_BIZ_APP = "bos_devportal_bizapp";
    private static final String MENU_TREE = "menutreeview";
    private static final String MENU_ENTRY = "entryentity";
    private static final String TOOL_BAR = "toolbarap";
    private static final String SEARCH_AP = "searchap";
    private static final String FIELD_CHECKBOX = "checkboxfield";
    /**
     * Holds the search hits not yet visited, as a JSON list of TreeNode; it is set to an empty
     * string once every hit has been shown.
     */
    private static final String CACHE_SEARCH_NODES = "searchNodes";

    private static final String BTN_CONFIG = "btnconfig";
    private static final String BTN_REFRESH = "btnrefresh";
    private static final String BTN_SAVE = "btnsave";
    private static final String BTN_CLEAR = "btnclear";
    private static final String BTN_CLOSE = "btnclose";
    private static final String BTN_SYN = "btnsyn";
    /**
     * Suffix that marks a top-level menu as custom; a menu whose number is exactly this suffix is
     * not taken.
     */
    private static final String CUSTOMIZED_MENU_FLAG = "#customized";

    private static final String CACHE_APP_ID = "appId";
    private static final String CACHE_APP_NAME = "appName";
    private static final String CACHE_ROOT = "root";
    private static final String CACHE_NODE_LEVEL = "nodeLevel";
    /**
     * JSON list of the ids of the first-level custom menus found by getBillNodeList.
     */
    private static final String CACHE_CUST_NODEIDS = "customizedNodeIds";
    /**
     * Form number whose rows the grid shows now; read by the pop-ups and by the save in
     * confirmCallBack.
     */
    private static final String CACHE_CHECKED_FORM_NUMBER = "checkedFormNumber";
    private static final String CACHE_CHECKED_FORM_NAME = "checkedFormName";

    private static final String CALL_BACK_PAGE_PROPTREE = "callBackPageProptree";
    private static final String CALL_BACK_PAGE_MAPPING_CONFIG = "callBackPageMappingConfig";
    private static final String CALL_BACK_PAGE_BILL_SUBJECT = "callBackPageBillSubject";
    private static final String CALL_BACK_TREENODE_CLICK = "callBackTreeNodeClick";
    private static final String CALL_BACK_PAGE_REIM_STATUS = "callBackPageReimburseStatus";

    /**
     * Despite the key name, this JSON map is keyed by menu id and holds the form number of each
     * second-level menu; the save button looks the form up here.
     */
    private static final String CACHE_FORM_NAME_MAP_FORM_NUMBER = "formNameToFormNumber";

    private static final String HEADER_TAG_Y = "1";
    private static final String T_DHC_BILLMAPPING = "t_dhc_billmapping";
    private static final String T_DHC_BILLMAPPING_L = "t_dhc_billmapping_l";

    /**
     * Name of the transaction that saveMappingConfiguration opens with requiresNew.
     */
    private static final String DHC_BILL_MAPPING_SAVE_TX = "fi/BillMappingMenuTreePlugin/saveMappingConfiguration";
    /**
     * Id and name of the node whose rows are in the grid; treeNodeClick compares against this id
     * to ignore repeated clicks on the same node.
     */
    private static final String CACHE_NODE_ID = "cacheNodeId";
    private static final String CACHE_NODE_NAME = "cacheNodeName";
    /**
     * Target node of a click that was held back by the unsaved-changes confirm; confirmCallBack
     * moves it into CACHE_NODE_ID when the switch goes ahead.
     */
    private static final String CACHE_TO_NODE_ID = "cacheToNodeId";
    private static final String CACHE_TO_NODE_NAME = "cacheToNodeName";

    /**
     * Serialized subject object returned by the subject form; saveMappingConfiguration saves it in
     * the same transaction as the mapping rows, and getTaskSubject hands it back when the form is
     * reopened.
     */
    private static final String CACHE_SUBJECT_DATA = "cacheSubjectData";

    /**
     * Written into cusattribute of each mapping row that synCDNConfig creates.
     */
    private static final String ATTRIBUTE_CUS = "C";
    /**
     * Text of the last search, so a repeated Enter with the same text walks on through the cached
     * hits instead of searching again.
     */
    private static final String CACHE_SEARCH_TEXT = "lastSearchText";
    /**
     * 初始化事件
     */
    @Override
    public void initialize() {
        // 初始化时，给映射主数据字段设置灰色不可用
        setColEditorProp();
    }


    /**
     * 注册事件
     * @param e 事件源
     */
    @Override
    public void registerListener(EventObject e) {
        // Routes toolbar clicks to beforeItemClick and itemClick, tree clicks to treeNodeClick,
        // the button of the mappingname cell to click, and Enter in the search box to search.
        super.registerListener(e);
        addItemClickListeners(TOOL_BAR);

        TreeView tree = this.getView().getControl(MENU_TREE);
        tree.addTreeNodeClickListener(this);

        // 映射主数据字段添加分录点击事件
        TextEdit billmapping = this.getView().getControl("mappingname");
        // The mappingname cell is filled only through this button's pop-ups, so it must be
        // registered for click to open them.
        billmapping.addButtonClickListener(this);

        Search search = this.getControl(SEARCH_AP);
        search.addEnterListener(this);
    }

    /**
     * 创建新对象
     *
     * @param e e 构造参数
     */
    @Override
    public void afterCreateNewData(EventObject e)
    {
        // Also caches the app id and name; null means no business-app record matched the app
        // number.
        String appId = getCurrentAppId();
        if (appId == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("查询应用ID出错，请联系管理员查看系统日志。", "BillMappingMenuTreePlugin_0",
                            "fi-dhc-formplugin", new Object[0]));
            log.error(" kd.fi.dhc.formplugin.BillMappingMenuTreePlugin.afterCreateNewData: 根据应用编码 [dhc] 查询应用ID出错，未查出数据！请检查数据是否存在或应用编码是否正确！");
            return;
        }
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(appId, false);
        // Returns the id of the node selected by default: the first child of the first custom
        // menu, or the root app id.
        String firstL5Node = renderMenuTree(metadata);
        // Must run before showMenuListSub: transformMappingNumber reads the statusMap entry that
        // configInit puts into the page cache.
        configInit(this);
        // If the returned id is the root app id, getSelectedNodeInfos finds no menu with it and
        // the grid is emptied.
        showMenuListSub(firstL5Node,metadata);
    }

    /**
     * Writes to the page cache of the plugin passed in, not to this one's, so any caller can
     * prepare the bill-number-to-billstatus-field map before rows are converted for display.
     */
    public void configInit(AbstractFormPlugin abstractFormPlugin) {
        //1 映射字段名称与编码
        Map<String, Map<String, String>> tempMap = getMappingFieldKeysMap();
        //2 各单据的单据状态映射字段
        Map<String, String> statusMap = tempMap.get("billstatus");
        //3 数据放入缓存
        abstractFormPlugin.getPageCache().put("statusMap", SerializationUtils.toJsonString(statusMap));
    }

    /**
     * 功能描述: 根据关键字查询节点
     *
     * @param evt 检索的结果集
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // Pressing Enter again with the same text steps through matches one per press. Example
        // with hits A, B, C: first Enter focuses A and caches [B, C]; the next focuses B and
        // caches [C]; the third focuses C and empties the cache; a fourth finds the cache blank,
        // searches again and starts over at A.
        String searchText = evt.getText();
        String cacheSearchNodes = getPageCache().get(CACHE_SEARCH_NODES);
        String cacheSearchText = getPageCache().get(CACHE_SEARCH_TEXT);
        List<TreeNode> nodes;

        /*
         * 1. 如果查询条件和上一次查询条件一致，则缓存结果起作用
         *  1.1. 有缓存结果拿缓存的，能避免多次查询语句出现，
         *  1.2. 遗留的缓存没处理过，查一下
         * 2. 如果查询条件和上一次不一致，应该重新查询
         */
        if (searchText.equals(cacheSearchText)) {
            if (StringUtils.isNotBlank(cacheSearchNodes)) {
                nodes = SerializationUtils.fromJsonStringToList(cacheSearchNodes, TreeNode.class);
            } else {
                nodes = getSearchNodes(searchText);
            }
        } else {
            // Different text from last time, so any leftover hits are dropped and the tree is
            // searched anew.
            nodes = getSearchNodes(searchText);
            //查询条件保存到缓存
            getPageCache().put(CACHE_SEARCH_TEXT, searchText);
        }

        if (nodes != null && nodes.size() > 0) {
            // 定位到查询结果节点
            TreeNode node = nodes.remove(0);
            String parentId = node.getParentid();
            TreeView tree = this.getView().getControl(MENU_TREE);
            // 定位到查询的结果集中
            tree.focusNode(node);
            tree.showNode(parentId);
            // Fires the tree click so treeNodeClick loads the grid for the hit, including the
            // unsaved-changes confirm.
            tree.treeNodeClick(parentId, node.getId());
            // 去除已访问的节点
            getPageCache().put(CACHE_SEARCH_NODES, SerializationUtils.toJsonString(nodes));
            // An empty list is stored as an empty string, so the next Enter with the same text
            // counts as having no cache and searches again.
            if (nodes.size() == 0) {
                getPageCache().put(CACHE_SEARCH_NODES,"");
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("未找到相关节点。","BillMappingMenuTreePlugin_1",
                    "fi-dhc-formplugin", new Object[0]));
        }
    }

    /**
     * 功能描述: 树节点事件
     *
     * @param evt 被点击的节点
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // 缓存中的节点id
        String cacheNodeId = getPageCache().get(CACHE_NODE_ID);
        // 当点击的节点非当前缓存中的节点时，触发事件
        String nodeId = evt.getNodeId().toString();
        // Clicks on the node that is already loaded are ignored, so the grid and its unsaved edits
        // stay as they are.
        if (!StringUtils.equals(cacheNodeId,nodeId)) {
            TreeView tree = this.getView().getControl(MENU_TREE);
            Map<String, Object> map = tree.getTreeState().getFocusNode();
            // The name is read from the tree's focus state because it is needed for the cache and
            // for the confirm text.
            String nodeName = (String) map.get("text");

            boolean dataChanged = this.getModel().getDataChanged();
            // With unsaved edits, the target is remembered and the click is cancelled;
            // confirmCallBack then either saves and switches or returns focus to the old node.
            if (dataChanged) {
                getPageCache().put(CACHE_TO_NODE_ID, nodeId);
                getPageCache().put(CACHE_TO_NODE_NAME, nodeName);
                // 数据改变，显示Confirm，是否保存
                this.getView().showConfirm(
                        String.format(ResManager.loadKDString("%s映射配置数据已改变，是否保存？",
                                "BillMappingMenuTreePlugin_6", "fi-dhc-formplugin", new Object[0]),
                                getPageCache().get(CACHE_NODE_NAME)),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALL_BACK_TREENODE_CLICK));
                evt.setCancel(true);
                return;
            }

            String appId = getCurrentAppId();
            // A node whose parent is the app root is a first-level custom menu, which has no form,
            // so the grid is just emptied. Clicks on deeper nodes, and on the root whose parent id
            // is empty, go to showMenuListSub.
            if (!StringUtils.equals(appId, (String) evt.getParentNodeId())) {
                AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
                showMenuListSub(nodeId, appMeta);
            } else {
                getModel().deleteEntryData(MENU_ENTRY);
            }

            getPageCache().put(CACHE_NODE_ID, nodeId);
            getPageCache().put(CACHE_NODE_NAME, nodeName);
            // The flag is cleared after the grid is refilled, or the next click could ask to save
            // rows the user never edited.
            getModel().setDataChanged(false);
        }
    }

    /**
     * 功能描述: 单元格点击事件
     *
     * @param evt 被点击的按钮
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        // Only the button of the mappingname column is handled; the row's mappingtype decides
        // which pop-up opens.
        if (StringUtils.equals("mappingname", key)) {
            int index = this.getModel().getEntryCurrentRowIndex(MENU_ENTRY);
            DynamicObject rowData = this.getModel().getEntryRowEntity("entryentity", index);

            // 判断该映射主数据字段，是否为真映射字段
            String mappingType = rowData.getString("mappingtype");
            if (StringUtils.equals(mappingType, MappingTypeEnum.MAPPING.getValue())) {
                // Opens the property tree of the form now shown; the choice comes back in
                // closedCallBack under CALL_BACK_PAGE_PROPTREE.
                getMappingField(getPageCache().get(CACHE_CHECKED_FORM_NUMBER));
            } else if (StringUtils.equals(mappingType, MappingTypeEnum.BILL_SUBJECT.getValue())) {
                getTaskSubject(getPageCache().get(CACHE_CHECKED_FORM_NAME),
                        getPageCache().get(CACHE_CHECKED_FORM_NUMBER), rowData);
            } else if (StringUtils.equals(mappingType, MappingTypeEnum.MAPPINGAVALUE.getValue())) {
                String formNumber = getPageCache().get(CACHE_CHECKED_FORM_NUMBER);

                // Reimburse-status choices depend on the field mapped to billstatus, so that row
                // is looked up first; if no billstatus row exists, nothing opens.
                List<DynamicObject> collect = this.getModel().getEntryEntity(MENU_ENTRY).stream().filter(s -> s.getString("number").equals("billstatus")).collect(Collectors.toList());
                if (collect.size() > 0){
                    String mappingNumber = collect.get(0).getString("mappingnumber");
                    if (StringUtils.isBlank(mappingNumber)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("在设置报账状态之前，请先配置单据状态的映射字段。",
                                        "BillMappingMenuTreePlugin_2", "fi-dhc-formplugin", new Object[0]));
                        return;
                    }
                    getReimburseStatus(formNumber, mappingNumber, rowData);
                }
            }
        }
    }

    /**
     * itemClickEvent事件
     *
     * @param evt item点击事件对象
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        // Clear acts only on the first selected row; a row with nothing mapped cancels the click
        // with no message.
        if (StringUtils.equals(key, BTN_CLEAR)) {
            AbstractGrid grid = (AbstractGrid) this.getControl(MENU_ENTRY);
            int[] selectRows = grid.getEntryState().getSelectedRows();
            if (selectRows.length <= 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先在右表中选中一行数据。",
                                "BillMappingMenuTreePlugin_7", "fi-dhc-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObject rowData = this.getModel().getEntryRowEntity(MENU_ENTRY, selectRows[0]);
            String mappingNumber = rowData.getString("mappingnumber");
            if (StringUtils.isBlank(mappingNumber)) {
                evt.setCancel(true);
                return;
            }
            // A single space is stored rather than an empty string. isBlank still treats it as
            // empty, so required-field checks catch it, and buildMappingConfiguration trims it to
            // empty before saving.
            rowData.set("mappingname", " ");
            rowData.set("mappingnumber", " ");
            // The values were set on the row entity directly, so the grid must be pushed to the
            // client to show them.
            this.getView().updateView(MENU_ENTRY);
        }
    }

    /**
     * 工具栏点击itemClickEvent
     *
     * @param evt 事件对象
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if (StringUtils.equals(BTN_CONFIG, key)) {
            showHeaderConfigForm();
        } else if (StringUtils.equals(BTN_REFRESH, key)) {
            // refreshCurrPage reloads only when the flag passed in is true, so a refresh with no
            // edits leaves the grid alone.
            refreshCurrPage(this.getModel().getDataChanged());
        } else if (StringUtils.equals(BTN_SAVE, key)) {
            TreeView treeView = this.getView().getControl(MENU_TREE);
            Map<String, Object> nodeInfo = treeView.getTreeState().getFocusNode();
            String menuId = "";
            // With no focused node, the cached current node id is used as the menu id.
            if (nodeInfo == null) {
                menuId = getPageCache().get(CACHE_NODE_ID);
            } else {
                menuId = (String)nodeInfo.get("id");
            }
            Map<String, String> map = SerializationUtils.fromJsonString(getPageCache().get(CACHE_FORM_NAME_MAP_FORM_NUMBER),
                    Map.class);
            // Only second-level menus are in this map; for a first-level menu billNumber is null
            // and no stored row matches it.
            String billNumber = map.get(menuId);

            DynamicObjectCollection collection = this.getModel().getEntryEntity(MENU_ENTRY);
            // On a validation or save failure, the tip or error is shown inside this call and the
            // edits stay marked as unsaved.
            if (buildMappingConfiguration(collection, billNumber)) {
                this.getModel().setDataChanged(false);
            }
        } else if (StringUtils.equals(BTN_SYN, key)) {
            synCDNConfig();
        }
    }

    /**
     * 关闭回调事件
     *
     * @param e e 窗体关闭事件参数类
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        IDataModel model = this.getModel();
        // Row index is read before branching; only the property-tree branch passes it to setValue.
        int index = model.getEntryCurrentRowIndex(MENU_ENTRY);
        if (CALL_BACK_PAGE_PROPTREE.equalsIgnoreCase(e.getActionId()) && e.getReturnData() != null) {
            @SuppressWarnings("unchecked")
            Map<String, String> ret = (Map<String, String>) e.getReturnData();
            // The property tree returns alias as the shown name and mark as the stored field key.
            model.setValue("mappingname", ret.get("alias"), index);
            model.setValue("mappingnumber", ret.get("mark"), index);
        } else if (CALL_BACK_PAGE_MAPPING_CONFIG.equalsIgnoreCase(e.getActionId()) && e.getReturnData() != null) {
            // Header configuration may have changed the rows, so the flag is forced on to make
            // refreshCurrPage reload the grid from the database.
            this.getModel().setDataChanged(true);
            refreshCurrPage(this.getModel().getDataChanged());
        } else if (CALL_BACK_PAGE_BILL_SUBJECT.equalsIgnoreCase(e.getActionId()) && e.getReturnData() != null) {
            @SuppressWarnings("unchecked")
            Map<String, String> ret = (Map<String, String>) e.getReturnData();
            model.setValue("mappingname", ret.get("number"));
            model.setValue("mappingnumber", ret.get("id"));

            // Subject data stays only in the page cache until the next successful save writes it.
            String subjectStr = ret.get("subjectData");
            getPageCache().put(CACHE_SUBJECT_DATA, subjectStr);
        } else if (CALL_BACK_PAGE_REIM_STATUS.equalsIgnoreCase(e.getActionId()) && e.getReturnData() != null) {
            @SuppressWarnings("unchecked")
            Map<String, String> ret = (Map<String, String>) e.getReturnData();
            String json = ret.get("mappingNumber");
            // The JSON is stored as mappingnumber, and its readable form, built by
            // parsingReimStatusJson, as mappingname.
            String name = parsingReimStatusJson(json);
            model.setValue("mappingname", name);
            model.setValue("mappingnumber", json);

        }
    }

    /**
     * 单据状态的映射字段改变时，清空报账状态的映射
     *
     * @param e 动态属性发生变化参数类
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        //字段标识
        String fieldKey = e.getProperty().getName();
        // Only the first change of the set is looked at.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if (fieldKey.equals("mappingnumber")){
            DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", rowIndex);
            // A new billstatus field makes the old reimburse-status mapping refer to values of the
            // previous field, so the reimbursestatus row is emptied and must be set again.
            if (entryRowEntity.getString("number").equals("billstatus")){
                int reimburseStatusIndex = getReimburseStatusIndex();
                if (reimburseStatusIndex != -1){
                    model.setValue("mappingname","",reimburseStatusIndex);
                    model.setValue("mappingnumber","",reimburseStatusIndex);
                }
            }
        }
    }

    /**
     * 保存映射事件
     *
     * @param event 消息框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Stays true when the callback is another one or the user did not answer Yes, so the
        // switch then goes ahead and the unsaved edits are dropped by the reload.
        boolean succeed = true;
        if (CALL_BACK_TREENODE_CLICK.equalsIgnoreCase(callBackId)
                && MessageBoxResult.Yes.equals(event.getResult())) {
            DynamicObjectCollection entryCollection = getModel().getEntryEntity(MENU_ENTRY);
            String billNumber = getPageCache().get(CACHE_CHECKED_FORM_NUMBER);
            try {
                // The rows are saved under the form cached as checked, which is the form of the
                // node being left.
                succeed = buildMappingConfiguration(entryCollection, billNumber);
            } catch (Exception e) {
                succeed = false;
            }
        }

        TreeView treeView = this.getView().getControl(MENU_TREE);
        TreeNode treeNode = new TreeNode();

        // On success or decline, the held-back target node is loaded and becomes the current node.
        if (succeed) {
            treeNode.setId(getPageCache().get(CACHE_TO_NODE_ID));
            treeView.focusNode(treeNode);

            String appId = getCurrentAppId();
            AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(appId, false);
            showMenuListSub(getPageCache().get(CACHE_TO_NODE_ID), metadata);
            getPageCache().put(CACHE_NODE_ID, getPageCache().get(CACHE_TO_NODE_ID));
            getPageCache().put(CACHE_NODE_NAME, getPageCache().get(CACHE_TO_NODE_NAME));
            getModel().setDataChanged(false);
        } else {

            // On failure the focus goes back to the node being left, and its edited rows stay in
            // the grid.
            treeNode.setId(getPageCache().get(CACHE_NODE_ID));
            treeView.focusNode(treeNode);
        }
    }

    /**
     * 获取当前应用注册ID
     *
     * @return 应用注册ID
     */
    private String getCurrentAppId() {
        // Runs a query every time it is called; callers use it for both the id and the side effect
        // of caching id and name.
        String appNumber = AppMetaServiceHelper.loadAppMetadataById(APP_NUMBER, true).getAppElement().getNumber();
        QFilter numberFilter = new QFilter("number", "=", appNumber);
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id, name",
                new QFilter[] { numberFilter });
        String appId = app == null ? null : app.getString("id");
        getPageCache().put(CACHE_APP_ID, appId);
        String appName = app == null ? null : app.getString("name");
        getPageCache().put(CACHE_APP_NAME, appName);
        return appId;
    }

    /**
     * 渲染树节点
     *
     * @param metadata 应用元数据
     * @return String
     */
    private String renderMenuTree(AppMetadata metadata) {
        String appId = metadata.getId();
        String appName = metadata.getName().getLocaleValue();
        // Root has an empty parent id and the app id as its id; treeNodeClick relies on that id to
        // recognise first-level nodes.
        TreeNode root = new TreeNode("", appId, appName);
        List<TreeNode> nodeList = getBillNodeList(metadata);
        root.addChildren(nodeList);
        // Kept so getSearchNodes can search without rebuilding the tree.
        getPageCache().put(CACHE_ROOT, SerializationUtils.toJsonString(root));
        TreeView tree = this.getView().getControl(MENU_TREE);
        tree.addNode(root);
        tree.showNode(appId);
        // 如果第一个一级节点有子节点，默认选中其第一个子节点
        // 如果没有一级节点，就选中root根节点
        TreeNode firstL5OfL4 = root;
        if (nodeList != null && nodeList.size() > 0) {
            TreeNode firstL4Node = nodeList.get(0);
            List<TreeNode> L5ListOfL4 = firstL4Node.getChildren();
            if (L5ListOfL4 != null && L5ListOfL4.size() > 0) {
                firstL5OfL4 =  L5ListOfL4.get(0);
                tree.showNode(firstL4Node.getId());
                tree.focusNode(firstL5OfL4);
            }
        }else {
            tree.focusNode(root);
        }
        getPageCache().put(CACHE_NODE_ID, firstL5OfL4.getId());
        getPageCache().put(CACHE_NODE_NAME, firstL5OfL4.getText());
        return firstL5OfL4.getId();
    }

    /**
     * 查询树节点，且将节点信息保存到缓存中
     *
     * @param appMeta 应用元数据
     * @return nodes
     */
    private List<TreeNode> getBillNodeList(AppMetadata appMeta) {
        String appId = getCurrentAppId();
        // Menus whose parent id is blank or in this array are treated as top-level.
        JSONArray appIds = AppMenuUtil.getAppIds(appId);
        List<AppMenuElement> menuElements = appMeta.getAppMenus();
        List<String> firMenuListId = new ArrayList<>(8);
        List<TreeNode> firMenuList = new ArrayList<>(8);
        for (AppMenuElement menuElement : menuElements) {
            String parentMenuId = menuElement.getParentId();
            if (StringUtils.isBlank(parentMenuId) || appIds.contains(parentMenuId)) {
                String menuNumber = menuElement.getNumber();
                // 以#customized结尾的菜单是自定义菜单
                if (menuNumber != null && menuNumber.endsWith(CUSTOMIZED_MENU_FLAG) &&
                        !CUSTOMIZED_MENU_FLAG.equalsIgnoreCase(menuNumber)) {
                    String menuId = menuElement.getId();
                    firMenuListId.add(menuId);
                    String menuName = (String) menuElement.getName().getDefaultItem();
                    TreeNode treeNode = new TreeNode(appId, menuId, menuName);
                    firMenuList.add(treeNode);
                }
            }
        }

        Map<String, Integer> nodeLevel = new HashMap<>(16);
        // Attaches second-level children to the nodes in firMenuList in place and fills nodeLevel
        // and the menu-to-form map.
        getMenuTreeNode(menuElements, firMenuList, nodeLevel);
        getPageCache().put(CACHE_CUST_NODEIDS, SerializationUtils.toJsonString(firMenuListId));
        getPageCache().put(CACHE_NODE_LEVEL, SerializationUtils.toJsonString(nodeLevel));

        return firMenuList;
    }

    private void showMenuListSub(String selectNodeId, AppMetadata appMeta) {

        Map<String, Object> selectedNodeInfos = getSelectedNodeInfos(selectNodeId, appMeta);

        if (!ObjectUtils.isEmpty(selectedNodeInfos)) {
            String formNumber = (String) selectedNodeInfos.get("formNumber");
            String formName = (String) selectedNodeInfos.get("formName");
            // Emptied before the query so a form with no stored rows shows an empty grid.
            getModel().deleteEntryData("entryentity");
            // 查询该表单的所有子单据体数据
            DynamicObjectCollection collection =
                    QueryServiceHelper.query("dhc_billmapping", EntityField.buildSelectField(new String[] {"name",
                                    "number", "mappingtype", "mappingname", "mappingnumber"}),
                    new QFilter[] {new QFilter("billnumber", "=", formNumber)}, "sequence");
            int csize = collection.size();
            // With no rows, CACHE_CHECKED_FORM_NUMBER and its name keep the values of the
            // previously shown form.
            if (csize == 0) {
                return;
            }
            IDataModel model = this.getModel();
            // Rows are created in one batch, then filled by position in query order between
            // beginInit and endInit, so loading a billstatus row does not empty the
            // reimburse-status row loaded before it.
            model.batchCreateNewEntryRow(MENU_ENTRY, csize);
            model.beginInit();
            int i = 0;
            for (DynamicObject dyo : collection) {
                String name = dyo.getString("name");
                String number = dyo.getString("number");
                String mappingType = dyo.getString("mappingtype");
                String mappingName = dyo.getString("mappingname");
                String mappingNumber = dyo.getString("mappingnumber");

                // For rows of type D with a stored number, the stored JSON is rewritten for the
                // current language, and the shown name is built from that rewritten JSON.
                if (mappingType.equals(MappingTypeEnum.MAPPINGAVALUE.getValue()) && StringUtils.isNotEmpty(mappingNumber)){
                    mappingNumber = showMappingNumber(mappingNumber,formNumber);
                    mappingName = showMappingName(mappingNumber,formNumber);
                }
                model.setValue("name", name, i);
                model.setValue("number", number, i);
                model.setValue("mappingtype", mappingType, i);
                model.setValue("mappingname", mappingName, i);
                model.setValue("mappingnumber", mappingNumber, i);
                i++;
            }
            model.endInit();
            this.getView().updateView(MENU_ENTRY);
            // Cache is updated only for a non-empty form number, so the pop-ups and save keep the
            // previous form otherwise.
            if (!formNumber.isEmpty()) {
                getPageCache().put(CACHE_CHECKED_FORM_NUMBER, formNumber);
                getPageCache().put(CACHE_CHECKED_FORM_NAME,formName);
            }
        }else {
            getModel().deleteEntryData(MENU_ENTRY);
        }
    }

    private void getMenuTreeNode(List<AppMenuElement> menuElements, List<TreeNode> parentMenuList, Map<String,
            Integer> nodeLevel) {

        // Menu id to form number, for second-level menus only.
        Map<String, String> map = new HashMap<>();
        for (AppMenuElement menuElement : menuElements) {
            String parentMenuId = menuElement.getParentId();
            for (TreeNode parentNode : parentMenuList) {
                String parentNodeId = parentNode.getId();
                // Only direct children of the given parents are attached, so the tree has two
                // levels; hidden menus with visible "false" are left out.
                if (parentNodeId.equals(parentMenuId) && !menuElement.getVisible().equals("false") ) {
                    String menuId = menuElement.getId();
                    String menuName = (String) menuElement.getName().getDefaultItem();
                    String menuNumber = menuElement.getFormNumber();
                    // A dhc_menubill menu carries its real form number under the form key of its
                    // parameter JSON; empty if the key is missing.
                    if ("dhc_menubill".equals(menuNumber)) {
                        Map<String, String> param =
                                SerializationUtils.fromJsonString(menuElement.getParameter(), Map.class);
                        menuNumber = param.getOrDefault("form", "");
                    }
                    TreeNode childNode = new TreeNode(parentMenuId, menuId, menuName, false);
                    map.put(menuId, menuNumber);
                    buildNode(parentNode, childNode);
                    // Children are level 2; the parents get level 1 after the loop, so a child id
                    // that equals a parent id ends up as 1.
                    nodeLevel.put(menuId, 2);
                }
            }
        }
        getPageCache().put(CACHE_FORM_NAME_MAP_FORM_NUMBER, SerializationUtils.toJsonString(map));
        for (TreeNode node: parentMenuList) {
            nodeLevel.put(node.getId(),1);
        }
    }

    private void buildNode(TreeNode parentNode, TreeNode childNode) {
        // Inserts at index equal to the current child count, which appends the child and keeps
        // menu order.
        int seq = 0;
        if (parentNode.getChildren() != null) {
            seq = parentNode.getChildren().size();
        }
        parentNode.addChild(seq, childNode);
    }

    private List<TreeNode> getSearchNodes(String searchText) {

        List<TreeNode> res = new ArrayList<>();
        // Works on the root cached by renderMenuTree, so hits reflect the tree as built at page
        // load.
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(CACHE_ROOT),
                TreeNode.class);
        List<TreeNode> firstNode = root.getChildren();

        for (TreeNode firNode : firstNode) {
            String firText = firNode.getText();
            // Case-sensitive substring match on first-level nodes and then their children.
            // Example: text "Expense" on a menu "Expense" with a child "Expense claim" gives both,
            // parent first.
            if (StringUtils.isNotEmpty(firText) && firText.contains(searchText)) {
                res.add(firNode);
            }

            List<TreeNode> secondNode = firNode.getChildren();
            if (secondNode == null || secondNode.size() == 0) {
                continue;
            }

            for (TreeNode secNode : secondNode) {
                String secText = secNode.getText();
                if (StringUtils.isNotEmpty(secText) && secText.contains(searchText)) {
                    res.add(secNode);
                }
            }
        }

        return res;
    }

    private Map<String, Object> getSelectedNodeInfos(String selectNodeId, AppMetadata appMeta) {
        List<AppMenuElement> menuElements = appMeta.getAppMenus();
        Map<String, Object> nodeInfo = new HashMap<>(8);
        // An id that is not a menu, such as the root app id, gives an empty map, and
        // showMenuListSub then empties the grid.
        AppMenuElement menuElement = menuElements.stream().filter(v -> selectNodeId.equals(v.getId())).findAny()
                .orElse(null);
        if (menuElement != null) {
            String formNumber =  menuElement.getFormNumber();
            String formName = menuElement.getName().getLocaleValue();
            // For dhc_menubill menus the form number comes from the parameter JSON, and the name
            // from the dhc_billaccessed record with that number, where one exists, rather than
            // from the menu.
            if ("dhc_menubill".equals(formNumber)) {
                Map<String, String> param = SerializationUtils.fromJsonString(menuElement.getParameter(), Map.class);
                formNumber = param.getOrDefault("form", "");
                DynamicObject billAccessed =
                        QueryServiceHelper.queryOne("dhc_billaccessed", "name", new QFilter[]{
                                new QFilter("number", "=", formNumber)});
                if (billAccessed != null) {
                    formName = billAccessed.getString("name");
                }
            }

            nodeInfo.put("formName", formName);
            nodeInfo.put("formNumber", formNumber);
        }

        return nodeInfo;
    }

    /**
     * 刷新当前页面
     */
    private void refreshCurrPage(boolean dataChanged) {
        String appId = getCurrentAppId();
        AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(appId, false);

        TreeView treeView = this.getView().getControl(MENU_TREE);
        Map<String, Object> nodeInfo = treeView.getTreeState().getFocusNode();
        // With nothing focused, nothing is reloaded.
        if (nodeInfo == null) {
            return;
        }
        String nodeId = (String) nodeInfo.get("id");
        Boolean isParent = (Boolean) nodeInfo.get("isParent");
        // Reload happens only for a non-parent node and when the caller passes true; itemClick
        // passes the dirty flag, while closedCallBack and synCDNConfig force true.
        if (StringUtils.isNotBlank(nodeId) && !isParent && dataChanged) {
            showMenuListSub(nodeId, metadata);
            getModel().setDataChanged(false);
        }
    }

    /**
     * 构建映射配置
     */
    private boolean buildMappingConfiguration(DynamicObjectCollection collection, String billNumber) {
        log.info("buildMappingConfiguration验证数据：" + collection.toString());
        // First pass checks required mappings in grid order and stops at the first missing one, so
        // nothing is written if any check fails.
        for (DynamicObject dyo : collection) {
            String number = dyo.getString("number");
            String name = dyo.getString("name");
            String mappingName = dyo.getString("mappingname");
            String mappingNumber = dyo.getString("mappingnumber");

            String showTipsAppend= "[" + name + "]";
            // company、billno、billsubject、reimbursestatus、billstatus、applicant、createtime, 不可为空
            if (StringUtils.equals(number, "company") && StringUtils.isBlank(mappingName)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s字段，单据字段及字段内容不可为空。",
                                "BillMappingMenuTreePlugin_10", "fi-dhc-formplugin", new Object[0]),
                                showTipsAppend));
                return false;
            }

            if (StringUtils.equals(number, "billno") && StringUtils.isBlank(mappingName)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s字段，单据字段及字段内容不可为空。",
                                "BillMappingMenuTreePlugin_10", "fi-dhc-formplugin", new Object[0]),
                                showTipsAppend));
                return false;
            }

            if (StringUtils.equals(number, "billsubject" ) &&
                    (StringUtils.isBlank(mappingName) || "0".equals(mappingNumber))) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s字段，单据字段及字段内容不可为空。",
                                "BillMappingMenuTreePlugin_10", "fi-dhc-formplugin", new Object[0]),
                                showTipsAppend));
                return false;
            }

            if (StringUtils.equals(number, "reimbursestatus") && StringUtils.isBlank(mappingName)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s字段，单据字段及字段内容不可为空。",
                                "BillMappingMenuTreePlugin_10", "fi-dhc-formplugin", new Object[0]),
                                showTipsAppend));
                return false;
            }

            if (StringUtils.equals(number, "billstatus") && StringUtils.isBlank(mappingName)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s字段，单据字段及字段内容不可为空。",
                                "BillMappingMenuTreePlugin_10", "fi-dhc-formplugin", new Object[0]),
                                showTipsAppend));
                return false;
            }

            if (StringUtils.equals(number, "applicant") && StringUtils.isBlank(mappingName)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s字段，单据字段及字段内容不可为空。",
                                "BillMappingMenuTreePlugin_10", "fi-dhc-formplugin", new Object[0]),
                                showTipsAppend));
                return false;
            }
            if (StringUtils.equals(number, "createtime") && StringUtils.isBlank(mappingName)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("%s字段，单据字段及字段内容不可为空。",
                                "BillMappingMenuTreePlugin_10", "fi-dhc-formplugin", new Object[0]),
                                showTipsAppend));
                return false;
            }
        }

        List<DynamicObject> saveData = new ArrayList<>(16);
        // Second pass loads the stored record for each row by field number plus bill number; only
        // mappingname and mappingnumber are changed, after trimming.
        for (DynamicObject dyn : collection) {
            String number = dyn.getString("number");
            String name = dyn.getString("name");
            String mappingName = dyn.getString("mappingname");
            String mappingNumber = dyn.getString("mappingnumber");
            QFilter qFilter1 = new QFilter("number", "=", number);
            QFilter qFilter2 = new QFilter("billnumber", "=", billNumber);
            DynamicObject modifyData = BusinessDataServiceHelper.loadSingle("dhc_billmapping",
                    EntityField.buildSelectField(new String[] {"id", "mappingname", "mappingnumber"}),
                    new QFilter[] {qFilter1, qFilter2});
            if (modifyData != null) {
                if (mappingName != null) {
                    modifyData.set("mappingname", mappingName.trim());
                }
                if (mappingNumber != null) {
                    modifyData.set("mappingnumber", mappingNumber.trim());
                }
                saveData.add(modifyData);
            } else {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("“%s”字段不存在，请检查列表字段设置，或刷新后重试。",
                                "BillMappingMenuTreePlugin_11", "fi-dhc-formplugin", new Object[0]),
                                name));
                return false;
            }
        }
        try {
            saveMappingConfiguration(saveData);
            return true;
        }catch (Exception e) {
            return false;
        }
    }

    /**
     * Input maps a reimburse-status value to a comma list of "key_label" items. Example
     * {"x":"a_Draft,b_Sent"} gives （label of x：Draft，Sent；）, with each label taken after the first
     * underscore. Every map key must be a value of the reimbursestatus combo of dhc_mybilllist,
     * and every item must contain an underscore, or the lookup or substring throws.
     */
    private String parsingReimStatusJson(String json) {
        Map<String, ILocaleString> statusNameMap =  getMyBillListStatusNameMap("dhc_mybilllist", "reimbursestatus");
        Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(json, Map.class);
        StringBuilder mappingName =  new  StringBuilder();
        Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
        mappingName.append('（');
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            mappingName.append(statusNameMap.get(key).getLocaleValue());
            mappingName.append('：');
            String value = entry.getValue();
            String[] valueSubs = value.split(",");

            for (int i = 0; i < valueSubs.length; i++) {
                String valueSub = valueSubs[i];
                String itemKey = valueSub.substring(0, valueSub.indexOf('_'));
                String itemLabel = valueSub.substring(itemKey.length() + 1);
                mappingName.append(itemLabel);
                if (i != valueSubs.length - 1){
                    mappingName.append('，');
                }
            }
            mappingName.append('；');
        }
        mappingName.append('）');
        return  mappingName.toString();
    }

    /**
     * 显示表头配置界面
     */
    private void showHeaderConfigForm() {
        Map<String, Object> para = new HashMap<>(16);
        //动态表单标识
        para.put("formId", "dhc_headerconfig");
        // Header configuration opens modal; on close, CALL_BACK_PAGE_MAPPING_CONFIG makes
        // closedCallBack reload the grid.
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        CloseCallBack closeCallBack = new CloseCallBack(this, CALL_BACK_PAGE_MAPPING_CONFIG);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 显示单据属性树，选择映射字段
     *
     * @param entryNumber 单据编码
     */
    private void getMappingField(String entryNumber) {
        Map<String, Object> para = new HashMap<>(16);
        para.put("formId", "dhc_proptree");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The pop-up's entityKey is the primary key of accessedbillnew on the dhc_billaccessed
        // record with this number; if no such record exists, the number itself is used.
        QFilter q1 = new QFilter("number", "=", entryNumber);
        DynamicObject accessedBill =BusinessDataServiceHelper.loadSingle("dhc_billaccessed",
                "accessedbillnew", new QFilter[] { q1});
        if (accessedBill != null) {
            showParameter.setCustomParam("entityKey", accessedBill.getDynamicObject("accessedbillnew").getPkValue().toString());
        } else {
            showParameter.setCustomParam("entityKey", entryNumber);
        }

        // Form name shown in the pop-up comes from the runtime metadata of the form with this
        // number.
        String id = MetadataDao.getIdByNumber(entryNumber, MetaCategory.Form);
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
        String localeValue = formMeta.getName().getLocaleValue();
        showParameter.setCustomParam("entityName", localeValue);

        CloseCallBack closeCallBack = new CloseCallBack(this, CALL_BACK_PAGE_PROPTREE);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开单据对象界面
     *
     * @param entryName 单据名称
     * @param entryNumber 单据编码
     * @param rowData 当前行数据
     */
    private void getTaskSubject(String entryName, String entryNumber, DynamicObject rowData) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("dhc_billsubject");

        // 当单元格里有值（单据对象PkId）时，以编辑状态打开该对象
        if (StringUtils.isNotBlank(rowData.get("mappingnumber"))) {
            Long billSubjectId = rowData.getLong("mappingnumber");
            if (billSubjectId != 0) {
                showParameter.setPkId(billSubjectId);
                showParameter.setStatus(OperationStatus.EDIT);

                String subjectStr = getPageCache().get(CACHE_SUBJECT_DATA);
                showParameter.setCustomParam(CACHE_SUBJECT_DATA, subjectStr);
            }
        }

        showParameter.setCustomParam("entryName", entryName);
        showParameter.setCustomParam("entryNumber", entryNumber);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALL_BACK_PAGE_BILL_SUBJECT);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取报账状态
     *
     * @param entryNumber 单据编码
     * @param billStatusMappingNumber 单据状态的映射字段
     * @param rowData 当前行数据
     */
    private void getReimburseStatus(String entryNumber, String billStatusMappingNumber, DynamicObject rowData) {
        // 当前行已配置的报账状态映射
        String mappingNumber = rowData.getString("mappingnumber");
        Map<String, Object> para = new HashMap<>(16);
        para.put("formId", "dhc_reimbursestatumapping");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The pop-up receives the billstatus field, the form number and this row's current mapping
        // JSON so it can show the existing choices.
        showParameter.setCustomParam("paramNumber", billStatusMappingNumber);
        showParameter.setCustomParam("entryNumber", entryNumber);
        showParameter.setCustomParam("mappingNumber", mappingNumber);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALL_BACK_PAGE_REIM_STATUS);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 保存映射配置
     *
     * @param saveData 待保存的映射数据
     */
    private void saveMappingConfiguration(List<DynamicObject> saveData) {
        // requiresNew gives the subject save and the mapping update their own transaction. The
        // inner catch marks rollback and rethrows, so the outer catch logs and notifies for both.
        try (TXHandle tx = TX.requiresNew(DHC_BILL_MAPPING_SAVE_TX)) {
            try {
                if (!CollectionUtils.isEmpty(saveData)) {
                    // 保存单据对象数据
                    String subjectStr = getPageCache().get(CACHE_SUBJECT_DATA);
                    // Subject is saved first, via the save operation, only when a subject was
                    // returned since the last page load.
                    if (StringUtils.isNotBlank(subjectStr)) {
                        DynamicObjectType dt = EntityMetadataCache.getDataEntityType("dhc_billsubject");
                        DynamicObject subjectDo = DynamicObjectSerializeUtil.deserializeAll(subjectStr, dt);
                        OperationServiceHelper.executeOperate("save", "dhc_billsubject",
                                new DynamicObject[] {subjectDo},
                                OperateOption.create());
                    }
                    SaveServiceHelper.update(saveData.toArray(new DynamicObject[0]));
                }
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        } catch (Exception ex) {
            log.error("保存映射配置异常。", ex);
            this.getView().showErrorNotification(
                    ResManager.loadKDString("保存映射配置异常。",
                            "BillMappingMenuTreePlugin_4", "fi-dhc-formplugin", new Object[0]));
            // Proxy-wrapped failures are unwrapped down to the invocation target so the message
            // shown in KDBizException is the underlying one.
            if (ex instanceof UndeclaredThrowableException) {
                UndeclaredThrowableException utException = (UndeclaredThrowableException) ex;
                if (utException.getUndeclaredThrowable() instanceof InvocationTargetException) {
                    InvocationTargetException invocationException =
                            (InvocationTargetException) utException.getUndeclaredThrowable();
                    throw new KDBizException(invocationException.getTargetException().getMessage());
                }
                throw new KDBizException(utException.getUndeclaredThrowable().getMessage());
            }
            throw ex;
        }
        // Reached only when no exception escaped the transaction.
        this.getView().showSuccessNotification(
                ResManager.loadKDString("保存映射配置成功。",
                        "BillMappingMenuTreePlugin_5", "fi-dhc-formplugin", new Object[0]));
    }

    /**
     * 同步基础档案的自定义字段
     *
     */
    private void synCDNConfig() {
        DynamicObjectCollection headerCusCollection = MappingCfgUtil.getHeaderCusData();
        DynamicObjectCollection unHeaderCusCollection = MappingCfgUtil.getUnHeaderCusData();
        DynamicObject[] billAccessed = BusinessDataServiceHelper.load("dhc_billaccessed", "id,number,name", null);
        if (CollectionUtils.isEmpty(headerCusCollection) || headerCusCollection == null) {
            return;
        }
        int headerCusSize = headerCusCollection.size();
        int unHeaderCusSize = unHeaderCusCollection.size();
        int billAccessedSize = billAccessed.length;
        // Counts are taken as consistent when each accessed bill has every custom header field.
        // Example: 3 header fields and 4 bills expect 12 per-bill rows; exactly 12 means nothing
        // is synced.
        if (headerCusSize * billAccessedSize == unHeaderCusSize) {
            // 每张接入单据都已有全部自定义字段
            this.getView().showTipNotification(
                    ResManager.loadKDString("自定义字段数据一致，无需同步。",
                            "BillMappingMenuTreePlugin_8", "fi-dhc-formplugin", new Object[0]));
            return;
        }
        List<DynamicObject> newDatas = new ArrayList<>(16);
        List<String> headerCusNums = headerCusCollection.stream().map(v -> v.getString("number"))
                .collect(Collectors.toList());
        for (DynamicObject dyo : billAccessed) {
            String number = dyo.getString("number");
            List<DynamicObject> unHeaderCusDyos = unHeaderCusCollection.stream()
                    .filter(v -> v.getString("billnumber").equals(number.trim())).collect(Collectors.toList());
            List<String> unHeaderCusNums =  unHeaderCusDyos.stream().map(v -> v.getString("number"))
                    .collect(Collectors.toList());
            // A bill that already has at least as many custom rows as there are header fields is
            // skipped.
            if (!CollectionUtils.isEmpty(unHeaderCusDyos) && unHeaderCusDyos.size() >= headerCusSize){
                continue;
            }

            // Copy of the header numbers per bill, so removing the ones this bill already has
            // leaves exactly the missing ones.
            List<String> headerCusNumsClone = (ArrayList<String>) ((ArrayList<String>)headerCusNums).clone();
            Iterator<String> iterator = headerCusNumsClone.iterator();
            while (iterator.hasNext()) {
                String next = iterator.next();
                if (unHeaderCusNums.contains(next)) {
                    iterator.remove();
                }
            }

            for (String cusNum : headerCusNumsClone) {
                DynamicObject newData = BusinessDataServiceHelper.newDynamicObject("dhc_billmapping");
                Optional<DynamicObject> optional = headerCusCollection.stream().filter(v -> v.getString("number")
                        .equals(cusNum)).findFirst();// 根据提供的谓词，返回此流的第一个元素; 如果流为空，则返回一个空的Optional
                // The number came from headerCusCollection itself, so a match is always present.
                DynamicObject cusData = optional.get();
                newData.set("name", cusData.getString("name"));
                newData.set("number", cusNum);
                newData.set("mappingtype", MappingTypeEnum.MAPPING.getValue());
                newData.set("cusattribute", ATTRIBUTE_CUS);
                newData.set("tag", "0");
                newData.set("bill", dyo.getPkValue());
                newData.set("billname", dyo.getString("name"));
                newData.set("billnumber", dyo.getString("number"));
                newData.set("createtime", new Date());
                newData.set("status", "A");
                newData.set("enable", "1");
                // New rows take name and sequence from the header definition and are linked to the
                // bill by key, name and number.
                newData.set("sequence", cusData.getInt("sequence"));
                newDatas.add(newData);
            }
        }
        if (!CollectionUtils.isEmpty(newDatas)) {
            SaveServiceHelper.save(newDatas.toArray(new DynamicObject[0]));
        }
        // 刷新当前列表
        this.refreshCurrPage(true);
        this.getView().showSuccessNotification(
                ResManager.loadKDString("自定义字段同步成功。",
                        "BillMappingMenuTreePlugin_9", "fi-dhc-formplugin", new Object[0]));
    }

    /**
     * 设置映射主数据字段为不可编辑状态
     */
    private void setColEditorProp() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Sent to the entry grid's client control for the mappingname column, so values arrive
        // only through the button pop-ups.
        proxy.invokeControlMethod(MENU_ENTRY, "setColEditorProp",
                new Object[] {"mappingname", "sx", Boolean.FALSE});
    }

    private int getReimburseStatusIndex() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(MENU_ENTRY);
        // Stays -1 when the grid has no reimbursestatus row, and propertyChanged then clears
        // nothing.
        int index = -1;
        for (int i=0;i<entryEntity.size();i++) {
            if (entryEntity.get(i).getString("number").equals("reimbursestatus")) {
                index = i;
                break;
            }
        }
        return index;
    }

    private String showMappingName(String source, String billNumber) {
        Lang lang = RequestContext.get().getLang();
        // Picks the entry whose key equals the request locale as text; if none matches, the stored
        // JSON is shown unchanged.
        LocaleString localeString = transformMappingName(source,billNumber);
        for (Map.Entry<String, String> localeEntry : localeString.entrySet()) {
            if(localeEntry.getKey().equals(lang.getLocale().toString())){
                return localeEntry.getValue();
            }
        }
        return  source;
    }

    private LocaleString transformMappingName(String source, String billNumber){
        LocaleString localeString = transformMappingNumber(source, billNumber);
        Map<String, String> map = new  HashMap<>(16);
        for (Map.Entry<String, String> localeEntry : localeString.entrySet()) {
            // Each language's JSON is turned into its readable form by parsingReimStatusJson.
            map.put(localeEntry.getKey(), parsingReimStatusJson(localeEntry.getValue()));
        }
        return LocaleString.fromMap(map);
    }

    private String showMappingNumber(String source, String billNumber){
        Lang lang = RequestContext.get().getLang();
        // Same locale choice as showMappingName, but returns the rewritten JSON instead of its
        // readable form.
        LocaleString localeString  = transformMappingNumber(source,billNumber);
        for (Map.Entry<String, String> localeEntry : localeString.entrySet()) {
            if(localeEntry.getKey().equals(lang.getLocale().toString())){
                return localeEntry.getValue();
            }
        }
        return  source;
    }
    private LocaleString transformMappingNumber(String source, String billNumber){
        if (StringUtils.isEmpty(source)){
            return null;
        }
        String statusMapString = getPageCache().get("statusMap");
        // statusMap comes from configInit and gives the field mapped to billstatus for this bill;
        // its status items supply key-to-localized-name pairs.
        Map<String, String> statusMap = (Map<String, String>) SerializationUtils.fromJsonString(statusMapString, Map.class);
        Map<String, String> usMap = (Map<String, String>) SerializationUtils.fromJsonString(source, Map.class);
        Map<String, ILocaleString> statusNameMap = getStatusNameMap(billNumber, statusMap.get(billNumber));
        Map<String, String> result = new HashMap<>();
        int flag = 0;
        // Only the first status entry is taken (flag breaks after one pass); its languages decide
        // which locales the result has.
        for (Map.Entry<String, ILocaleString> entry : statusNameMap.entrySet()) {
            //1,多语言
            ILocaleString localeString = entry.getValue();
            for (Map.Entry<String, String> localeEntry : localeString.entrySet()) {
                //2,字段初始值 key_value
                Map<String, String> usMapResult = new HashMap<>(16);
                AtomicInteger index = new AtomicInteger(0);
                for (Map.Entry<String, String> usMapEntry : usMap.entrySet()) {
                    //3,字段映射值 key,key,key
                    String[] split = StringUtils.split(usMapEntry.getValue(), ",");
                    if (split.length > 0) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (String s : split) {
                            for (Map.Entry<String, ILocaleString> innerEntry : statusNameMap.entrySet()) {
                                if (s.startsWith(innerEntry.getKey())) {
                                    stringBuilder.append(innerEntry.getKey()).append("_").append(innerEntry.getValue().get(localeEntry.getKey())).append(",");
                                }
                            }
                        }
                        // An entry with no matching item is dropped, and the kept entries are
                        // renumbered "0", "1", ... in HashMap iteration order, so the original
                        // keys are not kept.
                        if (stringBuilder.length() == 0) {
                            continue;
                        }
                        String substring = stringBuilder.substring(0, stringBuilder.length() - 1);
                        usMapResult.put(String.valueOf(index.get()), substring);
                        index.getAndIncrement();
                        result.put(localeEntry.getKey(), SerializationUtils.toJsonString(usMapResult));
                    }

                }

            }
            if (++flag== 1){
                break;
            }
        }
        return LocaleString.fromMap(result);
    }



    private Map<String, ILocaleString> getStatusNameMap(String billType, String paramNumber) {
        Map<String, ILocaleString> map = new HashMap<>(16);
        List<BillStatusProp.StatusItemPro> billAllStatusItems = getBillAllStatusItems(billType, paramNumber);
        // No status items, or no such field, gives an empty map.
        if(billAllStatusItems == null || billAllStatusItems.size() == 0){
            return map;
        }
        for (BillStatusProp.StatusItemPro statusItemPro : billAllStatusItems) {
            map.put(statusItemPro.getStatusKey(), statusItemPro.getStatusName());
        }

        return map;
    }

    /**
     * Combo value to localized name for the given field, used to name reimburse statuses.
     */
    private Map<String, ILocaleString> getMyBillListStatusNameMap(String billType, String paramNumber) {
        Map<String, ILocaleString> map = new HashMap<>(16);
        List<ValueMapItem> billAllStatusItems = getMyBillListAllStatusItems(billType, paramNumber);
        if(billAllStatusItems == null || billAllStatusItems.size() == 0){
            return map;
        }
        for (ValueMapItem statusItemPro : billAllStatusItems) {
            map.put(statusItemPro.getValue(), statusItemPro.getName());
        }

        return map;
    }

    private List<BillStatusProp.StatusItemPro> getBillAllStatusItems(String billType, String paramNumber) {

        String entityNumber = getEntityNumber(billType);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (dataEntityType == null) {
            return null;
        }
        DynamicProperty billStatusPropDynamicProperty = dataEntityType.getProperty(paramNumber);

        // Only a bill-status property yields items; any other property type gives null.
        if (billStatusPropDynamicProperty != null && billStatusPropDynamicProperty instanceof BillStatusProp) {
            BillStatusProp billStatusProp = (BillStatusProp) billStatusPropDynamicProperty;
            return billStatusProp.getStatusItems();
        }
        return null;
    }

    private List<ValueMapItem> getMyBillListAllStatusItems(String billType, String paramNumber) {

        String entityNumber = getEntityNumber(billType);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (dataEntityType == null) {
            return null;
        }
        DynamicProperty billStatusPropDynamicProperty = dataEntityType.getProperty(paramNumber);

        // Only a combo property yields items; any other property type gives null.
        if (billStatusPropDynamicProperty != null && billStatusPropDynamicProperty instanceof ComboProp) {
            ComboProp billStatusProp = (ComboProp) billStatusPropDynamicProperty;
            return billStatusProp.getComboItems();
        }
        return null;
    }

    private String getEntityNumber(String billType) {
        QFilter qFilter = new QFilter("number", "=", billType);
        // Resolves the entity actually behind the accessed bill; with no dhc_billaccessed record
        // the given number is used as the entity number.
        DynamicObjectCollection query = QueryServiceHelper.query("dhc_billaccessed", "accessedbillnew.number", new QFilter[]{qFilter});
        if (query.size() > 0) {
            return query.get(0).getString("accessedbillnew.number");
        }
        return billType;
    }



    /**
     * 单据状态的字段
     */
    public static final HashSet<String> MAPPING_FIELDS = new HashSet<String>(1);
    static {
        // Only billstatus mappings are loaded by getMappingFieldKeysMap.
        MAPPING_FIELDS.add("billstatus");
    }

    /**
     * 单据状态的字段名编码
     *
     */
    private Map<String, Map<String, String>> getMappingFieldKeysMap() {
        Map<String, Map<String, String>> result = new HashMap<>(1);
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("number", "in", MAPPING_FIELDS);
        // Reads the stored billstatus mapping of every bill. Rows with an empty mapping number are
        // skipped, and if one bill number has several rows, the last one read wins.
        DynamicObjectCollection query = QueryServiceHelper.query("dhc_billmapping", "number,billnumber,mappingnumber"
                , filters);
        Map<String, String> statusMap = new HashMap<>(16);
        if (!query.isEmpty()){
            for ( DynamicObject value : query) {
                String number = value.getString("number");
                if (number.equals("billstatus")){
                    String billNumber = value.getString("billnumber");
                    String mappingNumber = value.getString("mappingnumber");
                    if (StringUtils.isNotEmpty(mappingNumber)) {
                        statusMap.put(billNumber,mappingNumber);
                    }
                }
            }
        }

        //单据状态的字段名编码
        result.put("billstatus", statusMap);

        return result;
    }
}
