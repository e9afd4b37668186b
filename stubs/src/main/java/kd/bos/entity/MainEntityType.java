/*
 * Stand-in of the platform's MainEntityType, read from metadata/<number>.json: the entity's fields
 * and entries, and, for the host, its storage (table, id type, bill-number property), operations,
 * registered plug-ins, report columns, extra controls and common filter columns.
 */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType extends EntityType {

    private final LocaleString displayName;
    private String table;
    private boolean stringPk;
    private String billNo;
    private String reportPlugin;
    private final Map<String, String> entryTables = new LinkedHashMap<>();
    private final List<Map<String, Object>> operations = new ArrayList<>();
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final Map<String, String> columns = new LinkedHashMap<>();
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final List<String> filterColumns = new ArrayList<>();

    public MainEntityType(String name, LocaleString displayName) {
        super(name);
        this.displayName = displayName;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public boolean isStringPk() {
        return stringPk;
    }

    public void setStringPk(boolean stringPk) {
        this.stringPk = stringPk;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getReportPlugin() {
        return reportPlugin;
    }

    public void setReportPlugin(String reportPlugin) {
        this.reportPlugin = reportPlugin;
    }

    public Map<String, String> getEntryTables() {
        return entryTables;
    }

    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    public Map<String, String> getColumns() {
        return columns;
    }

    public Map<String, String> getControls() {
        return controls;
    }

    public List<String> getFilterColumns() {
        return filterColumns;
    }
}
