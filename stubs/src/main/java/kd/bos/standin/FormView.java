/*
 * Part of the platform stand-in: the view of one open form, list or report. It holds the form's
 * model, controls, plug-ins and page cache, raises the plug-ins' events in the platform's order,
 * offers the user's actions (set a field, click, run an operation, answer a confirm, close a
 * shown form, read a list page, run a report...) and records what it showed: notices ("tip: ",
 * "success: ", "error: ", "message: " and the text), confirms, shown forms, opened URLs, the data
 * returned to its parent and whether it closed.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class FormView implements IListView, IReportView {

    private static final Map<String, Supplier<Control>> CONTROL_TYPES = Map.of(
            "Button", Button::new, "Label", Label::new, "ProgressBar", ProgressBar::new, "TreeView", TreeView::new,
            "Search", Search::new, "Toolbar", Toolbar::new, "BillList", BillList::new, "ReportList", ReportList::new,
            "SplitContainer", SplitContainer::new, "EntryGrid", EntryGrid::new);

    private final String pageId = UUID.randomUUID().toString();
    private final FormShowParameter parameter;
    private final MainEntityType type;
    private final FormView parent;
    private final BillModel model;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> notices = new ArrayList<>();
    private final List<String[]> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<FormShowParameter, FormView> children = new HashMap<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final ReportQueryParam queryParam = new ReportQueryParam();
    private AbstractReportListDataPlugin reportPlugin;
    private List<AbstractReportColumn> reportColumns = new ArrayList<>();
    private DynamicObjectCollection reportRows = new DynamicObjectCollection();
    private Object returnData;
    private boolean closed;
    private int refreshCount;
    private PreOpenFormEventArgs preOpen;

    FormView(FormShowParameter parameter, MainEntityType type, FormView parent) {
        this.parameter = parameter;
        this.type = type;
        this.parent = parent;
        this.model = new BillModel(type);
        model.setChangeListener(args -> each(AbstractFormPlugin.class, p -> p.propertyChanged(args)));
        for (DynamicProperty property : type.getProperties()) {
            addFieldControl(property);
        }
        for (DynamicObjectType entryType : type.getEntryTypes().values()) {
            entryType.getProperties().forEach(this::addFieldControl);
        }
        type.getControls().forEach((key, kind) -> addControl(key, CONTROL_TYPES.get(kind).get()));
        for (String filterColumn : type.getFilterColumns()) {
            filterColumns.add(new CommonFilterColumn(filterColumn));
        }
    }

    private void addFieldControl(DynamicProperty property) {
        String fieldType = property.getFieldType();
        if ("id".equals(property.getName()) || "seq".equals(property.getName())) {
            return;
        }
        if ("entry".equals(fieldType)) {
            addControl(property.getName(), new EntryGrid());
        } else if (property instanceof BasedataProp) {
            BasedataEdit edit = new BasedataEdit();
            edit.setProperty((BasedataProp) property);
            addControl(property.getName(), edit);
        } else if ("combo".equals(fieldType) || "billstatus".equals(fieldType)) {
            addControl(property.getName(), new ComboEdit());
        } else {
            addControl(property.getName(), new TextEdit());
        }
    }

    void addControl(String key, Control control) {
        control.init(key, this);
        controls.put(key, control);
    }

    /** Opens the view: creates its plug-ins and raises the opening events in the platform's order. */
    void open(List<String> pluginClasses, String reportPluginClass, boolean list) {
        for (String pluginClass : pluginClasses) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) instantiate(pluginClass);
            plugin.setView(this);
            plugins.add(plugin);
        }
        if (reportPluginClass != null) {
            reportPlugin = (AbstractReportListDataPlugin) instantiate(reportPluginClass);
        }
        each(AbstractFormPlugin.class, AbstractFormPlugin::initialize);
        each(AbstractFormPlugin.class, p -> p.registerListener(new EventObject(this)));
        preOpen = new PreOpenFormEventArgs(this);
        each(AbstractFormPlugin.class, p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            return;
        }
        each(AbstractListPlugin.class, p -> p.filterContainerInit(new FilterContainerInitArgs(filterColumns)));
        each(AbstractReportFormPlugin.class, p -> p.initFilterContainer(new FilterContainerInitEvent(filterColumns), queryParam));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject stored = pk != null && type.getTable() != null && !list ? EntityStore.loadById(type.getName(), pk) : null;
        if (stored != null) {
            model.setDataEntity(stored);
            parameter.setStatus(OperationStatus.EDIT);
        } else {
            each(AbstractFormPlugin.class, p -> p.createNewData(new BizDataEventArgs()));
            each(AbstractFormPlugin.class, p -> p.afterCreateNewData(new EventObject(this)));
        }
        each(AbstractFormPlugin.class, p -> p.beforeBindData(new EventObject(this)));
        each(AbstractFormPlugin.class, p -> p.afterBindData(new EventObject(this)));
        model.setDataChanged(false);
    }

    private static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    private <T> void each(Class<T> kind, Consumer<T> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (kind.isInstance(plugin)) {
                event.accept(kind.cast(plugin));
            }
        }
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return FormHost.getView(pageId);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceType) {
        // Unlike the platform, where this proxy carries a plug-in's actions to the client, the
        // proxy returned here is a lambda that ignores every call. Any other service type gives
        // null.
        if (serviceType == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (key, method, args) -> { };
        }
        return null;
    }

    @Override
    public void showTipNotification(String message) {
        notices.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notices.add("success: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notices.add("error: " + message);
    }

    @Override
    public void showMessage(String message) {
        notices.add("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes messageType) {
        // The message type argument is ignored: every message, whatever its type, is recorded with
        // the same "message: " prefix. The detail follows the message after one space.
        notices.add("message: " + message + " " + detail);
    }

    @Override
    public void showErrMessage(String message, String detail) {
        notices.add("error: " + message + " " + detail);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // The options argument is ignored and no message box appears as it would on the platform.
        // The message and the listener's callback id are only recorded, and the plug-ins'
        // confirmCallBack runs only when answerConfirm is called.
        confirms.add(new String[] {message, listener.getCallBackId()});
    }

    /** Shows the form: a form with metadata opens for real as a child view, any other is recorded. */
    @Override
    public void showForm(FormShowParameter shown) {
        shown.setParentPageId(pageId);
        shown.setParentFormId(parameter.getFormId());
        shownForms.add(shown);
        MainEntityType shownType = EntityMetadataCache.getDataEntityType(shown.getFormId());
        if (shownType != null && !(shown instanceof ListShowParameter)) {
            children.put(shown, FormHost.open(shown, shownType, this, false));
        }
    }

    @Override
    public void openUrl(String url) {
        // On the platform this opens the address in the client. Here the URL is only appended to
        // openedUrls.
        openedUrls.add(url);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        each(AbstractFormPlugin.class, p -> p.beforeClosed(new BeforeClosedEvent(this)));
        closed = true;
        if (parameter.getCloseCallBack() != null) {
            AbstractFormPlugin opener = parameter.getCloseCallBack().getPlugin();
            opener.closedCallBack(new ClosedCallBackEvent(opener, parameter.getCloseCallBack().getActionId(), returnData));
        }
    }

    @Override
    public void sendFormAction(IFormView view) {
        ((FormView) view).refreshCount++;
    }

    @Override
    public void updateView(String key) {
        // Only a BillList control reacts, by refreshing itself. For any other key, such as a field
        // or a label, nothing happens, whereas the platform pushes that control's current state to
        // the client.
        if (controls.get(key) instanceof BillList) {
            ((BillList) controls.get(key)).refresh();
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            // The flag is only recorded per key for isEnabled. No control is locked or unlocked,
            // so a later click or setValue on a disabled key still runs.
            enabled.put(key, enable);
        }
    }

    @Override
    public void invokeOperation(String operationKey) {
        runOperation(operationKey);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        BillList billList = getControl("billlistap");
        return billList == null ? new ListSelectedRowCollection() : billList.getSelectedRows();
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    // ---- the user's actions ----

    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }

    public void setValue(String key, Object value, int row) {
        model.setValue(key, value, row);
    }

    /** Clicks a button, or the button of a field. */
    public void click(String key) {
        controls.get(key).click();
    }

    /** Clicks a toolbar item; false when a plug-in cancelled it. */
    public boolean clickItem(String toolbarKey, String itemKey) {
        return this.<Toolbar>getControl(toolbarKey).clickItem(itemKey);
    }

    /** Runs an operation; null when a plug-in cancelled it. */
    public OperationResult runOperation(String operationKey) {
        Map<String, Object> operation = null;
        for (Map<String, Object> candidate : type.getOperations()) {
            if (operationKey.equals(candidate.get("key"))) {
                operation = candidate;
            }
        }
        String operationType = operation == null ? operationKey : (String) operation.get("type");
        FormOperate operate = "save".equals(operationType) ? new Save()
                : "delete".equals(operationType) ? new Delete()
                : "donothing".equals(operationType) ? new Donothing() : new FormOperate();
        operate.setOperateKey(operationKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        each(AbstractFormPlugin.class, p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = new OperationResult(true, null);
        try {
            if ("save".equals(operationType)) {
                EntityStore.save(model.getDataEntity(true));
            } else if ("delete".equals(operationType)) {
                List<Object> pks = new ArrayList<>(List.of(getSelectedRows().getPrimaryKeyValues()));
                for (Object pk : pks) {
                    if (!EntityStore.exists(type.getName(), pk)) {
                        result = new OperationResult(false, "data " + pk + " does not exist");
                    }
                }
                if (result.isSuccess()) {
                    EntityStore.delete(type.getName(), pks);
                }
            } else if ("refresh".equals(operationType)) {
                refreshCount++;
            }
        } catch (RuntimeException e) {
            result = new OperationResult(false, e.getMessage());
        }
        OperationResult done = result;
        each(AbstractFormPlugin.class, p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operationKey, done)));
        if ("save".equals(operationType) && done.isSuccess()) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        return done;
    }

    /** Answers the last confirm shown. */
    public void answerConfirm(MessageBoxResult result) {
        String callBackId = confirms.get(confirms.size() - 1)[1];
        each(AbstractFormPlugin.class, p -> p.confirmCallBack(new MessageBoxClosedEvent(this, callBackId, result)));
    }

    /** Closes the last shown form of that id with the data it returns. */
    public void closeShownForm(String formId, Object data) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            FormShowParameter shown = shownForms.get(i);
            if (shown.getFormId().equals(formId)) {
                FormView child = children.get(shown);
                if (child != null) {
                    child.returnDataToParent(data);
                    child.close();
                } else if (shown.getCloseCallBack() != null) {
                    AbstractFormPlugin opener = shown.getCloseCallBack().getPlugin();
                    opener.closedCallBack(new ClosedCallBackEvent(opener, shown.getCloseCallBack().getActionId(), data));
                }
                return;
            }
        }
        throw new IllegalStateException("no shown form " + formId);
    }

    /** Selects entry rows in the entry's grid; the first becomes the current row. */
    public void selectEntryRows(String entryKey, int... rows) {
        this.<EntryGrid>getControl(entryKey).selectRows(rows, 0);
    }

    /** Deletes an entry row. */
    public void deleteEntryRow(String entryKey, int row) {
        model.deleteEntryRow(entryKey, row);
        each(AbstractFormPlugin.class, p -> p.afterDeleteRow(new AfterDeleteRowEventArgs()));
    }

    /** Ticks the progress bar. */
    public void tick(String progressBarKey) {
        this.<ProgressBar>getControl(progressBarKey).tick();
    }

    /** Clicks a tree node; false when a plug-in cancelled the click. */
    public boolean clickTreeNode(String treeKey, String parentId, String nodeId) {
        return this.<TreeView>getControl(treeKey).treeNodeClick(parentId, nodeId);
    }

    /** Types in a search box and presses Enter. */
    public void search(String searchKey, String text) {
        this.<Search>getControl(searchKey).search(text);
    }

    /** Opens the F7 of a basedata field: the rows it offers. */
    public List<DynamicObject> openF7(String key) {
        return this.<BasedataEdit>getControl(key).openF7();
    }

    /** Opens the F7 of a filter column: the event with the plug-ins' filters. */
    public BeforeFilterF7SelectEvent openFilterF7(String fieldName) {
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(fieldName);
        each(AbstractListPlugin.class, p -> p.filterContainerBeforeF7Select(event));
        each(AbstractReportFormPlugin.class, p -> p.filterContainerBeforeF7Select(event));
        return event;
    }

    /** Searches in the filter container. */
    public void searchFilter(FilterContainerSearchClickArgs args) {
        each(AbstractListPlugin.class, p -> p.filterContainerSearchClick(args));
        each(AbstractReportFormPlugin.class, p -> p.filterContainerSearchClick(args));
    }

    // ---- lists ----

    /** Selects list rows by primary key (the list's entity rows with their names and numbers). */
    public void selectRows(Object... pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            rows.add(listRow(pk));
        }
        this.<BillList>getControl("billlistap").setSelectedRows(rows);
    }

    private ListSelectedRow listRow(Object pk) {
        DynamicObject row = EntityStore.loadById(type.getName(), pk);
        String name = row != null && row.containsProperty("name") ? row.getString("name") : null;
        String billNo = row != null && type.getBillNo() != null ? row.getString(type.getBillNo()) : null;
        return new ListSelectedRow(pk, name, billNo);
    }

    public void focusRow(Object pk) {
        this.<BillList>getControl("billlistap").setFocusRowPkId(pk);
    }

    /** Clicks the hyperlink of a list row's field. */
    public void clickListHyperLink(String fieldName, Object pk) {
        BillList billList = getControl("billlistap");
        billList.setCurrentSelectedRowInfo(listRow(pk));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, fieldName, 0));
        each(AbstractListPlugin.class, p -> p.billListHyperLinkClick(args));
    }

    /** Reads one page of the list: setFilter, then the data provider the plug-ins leave. */
    public DynamicObjectCollection listPage(int start, int limit) {
        SetFilterEvent setFilter = new SetFilterEvent(new ArrayList<>());
        each(AbstractListPlugin.class, p -> p.setFilter(setFilter));
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs();
        each(AbstractListPlugin.class, p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        List<QFilter> filters = new ArrayList<>(setFilter.getQFilters());
        filters.addAll(setFilter.getCustomQFilters());
        provider.setQuery(type.getName(), filters);
        return provider.getData(start, limit);
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    // ---- reports ----

    /**
     * Runs the report query: queryBatchBy, then query once per batch row; each report row holds the
     * data set fields, the column keys (columns of the metadata and of getColumns) and fseq, its
     * index; then the form plug-ins' processRowData.
     */
    public DynamicObjectCollection runReport() throws Throwable {
        List<List<Row>> batches = new ArrayList<>();
        DataSet batchSet = reportPlugin.queryBatchBy(queryParam);
        if (batchSet == null) {
            batches.add(new ArrayList<>());
        } else {
            for (Row batch : batchSet) {
                batches.add(List.of(batch));
            }
        }
        List<Row> dataRows = new ArrayList<>();
        for (List<Row> batch : batches) {
            queryParam.byBatchInfo().setCurrentBatchRows(batch);
            for (Row row : reportPlugin.query(queryParam, null)) {
                dataRows.add(row);
            }
        }
        List<AbstractReportColumn> columns = new ArrayList<>();
        for (String key : type.getColumns().keySet()) {
            ReportColumn column = new ReportColumn();
            column.setFieldKey(key);
            column.setCaption(new LocaleString(key));
            columns.add(column);
        }
        reportColumns = reportPlugin.getColumns(columns);
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        for (Row row : dataRows.isEmpty() ? List.<Row>of() : List.of(dataRows.get(0))) {
            for (String name : row.getNames()) {
                rowType.addProperty(new DynamicProperty(name, "any", new LocaleString(name)));
            }
        }
        for (AbstractReportColumn column : reportColumns) {
            if (rowType.getProperty(column.getFieldKey()) == null) {
                rowType.addProperty(new DynamicProperty(column.getFieldKey(), "any", new LocaleString(column.getFieldKey())));
            }
        }
        rowType.addProperty(new DynamicProperty("fseq", "any", new LocaleString("fseq")));
        reportRows = new DynamicObjectCollection();
        for (Row row : dataRows) {
            DynamicObject reportRow = new DynamicObject(rowType);
            for (String name : row.getNames()) {
                reportRow.set(name, row.get(name));
            }
            type.getColumns().forEach((key, field) -> reportRow.set(key, row.get(field)));
            reportRow.set("fseq", reportRows.size());
            reportRows.add(reportRow);
        }
        each(AbstractReportFormPlugin.class, p -> p.processRowData("reportlistap", reportRows, queryParam));
        this.<ReportList>getControl("reportlistap").setRows(reportRows);
        return reportRows;
    }

    /** Selects report rows by index. */
    public void selectReportRows(int... rows) {
        this.<ReportList>getControl("reportlistap").getEntryState().setSelectedRows(rows);
    }

    /** Exports the report: the rows the plug-ins leave in the export data. */
    public DynamicObjectCollection export() {
        DynamicObjectCollection data = new DynamicObjectCollection(reportRows);
        each(AbstractReportFormPlugin.class, p -> p.preProcessExportData(reportColumns, data, new NumberFormatProvider()));
        return data;
    }

    public List<AbstractReportColumn> getReportColumns() {
        return reportColumns;
    }

    // ---- what the view showed ----

    public List<String> getNotices() {
        return notices;
    }

    /** Confirms shown: message and callback id. */
    public List<String[]> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The view of the last shown form of that id that opened for real, or null. */
    public FormView getChild(String formId) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            if (shownForms.get(i).getFormId().equals(formId)) {
                return children.get(shownForms.get(i));
            }
        }
        return null;
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** How often the view was refreshed (refresh operation, list refresh or a child's form action). */
    public int getRefreshCount() {
        BillList billList = getControl("billlistap");
        return refreshCount + (billList == null ? 0 : billList.getRefreshCount());
    }

    /** The preOpenForm event: whether the open was cancelled, with what message and notice form. */
    public PreOpenFormEventArgs getPreOpen() {
        return preOpen;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }
}
