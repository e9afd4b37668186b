/*
 * Writes business bills into "my bills" (dhc_mybilllist). For each bill id it loads the bill and
 * inserts its my-bill row, or updates the row with the same billid and billaccessed, from the
 * accessed bill's field mapping (the dhc_billmapping rows whose billnumber is the accessed bill's
 * number). A MAPPING row copies a field of the bill (basedata as its id); a BILL_SUBJECT row
 * builds the subject text from the dhc_billsubject rows (pretext, the value of the field named by
 * mark, posttext, rows joined by "_"); a MAPPINGAVALUE row picks the reimburse status whose comma
 * list of status items holds the bill's status. The row also gets its bill id, accessed bill,
 * layout, entity, bill kind, status name and creator; a new row starts evaluation (evaluatestatus
 * INIT_STATE) when the evaluation parameter is on. The rows are saved together once every bill has
 * converted: a bill that cannot be converted raises KDException with the reason and saves none.
 */
package kd.fi.dhc.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.dhc.constant.EntityField;
import kd.fi.dhc.enums.DataSynTypeEnum;
import kd.fi.dhc.enums.EvaluateStatusEnum;
import kd.fi.dhc.enums.MappingTypeEnum;
import kd.fi.dhc.formplugin.MyBillListPlugin;

/**
 * 单据数据同步执行器
 */
public class DataSynchronizationExecutor {

    private static final String MY_BILL = "dhc_mybilllist";
    private static final String BILL_STATUS = "billstatus";
    private static final String SPLIT_CHAR = "_";

    private final Object billAccessedId;
    private final String entityNumber;
    private final String objectType;
    private final Set<Object> billIds;
    private final DataSynTypeEnum synType;

    public DataSynchronizationExecutor(Object billAccessedId, String entityNumber, String objectType, Set<Object> billIds,
                                       DataSynTypeEnum synType, String isvisualized) {
        this.billAccessedId = billAccessedId;
        this.entityNumber = entityNumber;
        this.objectType = objectType;
        this.billIds = billIds;
        this.synType = synType;
    }

    public void execute() {
        if (synType != DataSynTypeEnum.SYN_DATA) {
            return;
        }
        DynamicObject billAccessed = BusinessDataServiceHelper.loadSingle(billAccessedId, "dhc_billaccessed");
        DynamicObjectCollection mappings = QueryServiceHelper.query("dhc_billmapping",
                EntityField.buildSelectField("number", "mappingtype", "mappingnumber"),
                new QFilter[] {new QFilter("billnumber", "=", billAccessed.getString("number"))});
        DynamicObject billKind = QueryServiceHelper.queryOne("dhc_billclassification", "id",
                new QFilter[] {new QFilter("entryentity.billaccessed", "=", billAccessed.getPkValue())});
        boolean enableEvaluate = MyBillListPlugin.getEnableEvaluateParam();
        List<DynamicObject> myBills = new ArrayList<>(billIds.size());
        for (Object billId : billIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityNumber);
            if (bill == null) {
                throw new KDException(BosErrorCode.systemError, String.format("%s %s does not exist", objectType, billId));
            }
            DynamicObject myBill = BusinessDataServiceHelper.loadSingle(MY_BILL, new QFilter[] {
                    new QFilter("billid", "=", billId), new QFilter("billaccessed", "=", billAccessed.getPkValue())});
            if (myBill == null) {
                myBill = BusinessDataServiceHelper.newDynamicObject(MY_BILL);
                if (enableEvaluate) {
                    myBill.set("evaluatestatus", EvaluateStatusEnum.INIT_STATE.getStatus());
                }
            }
            try {
                convert(bill, myBill, mappings);
            } catch (RuntimeException e) {
                throw new KDException(e, BosErrorCode.systemError, String.format("%s %s: %s", objectType, billId, e.getMessage()));
            }
            myBill.set("billid", billId);
            myBill.set("billaccessed", billAccessed);
            myBill.set("bill", billAccessed.get("accessedbill_id"));
            myBill.set("billnew", billAccessed.get("accessedbillnew_id"));
            myBill.set("billkind", billKind == null ? null : billKind.get("id"));
            if (bill.containsProperty("creator")) {
                myBill.set("creator", bill.get("creator_id"));
            }
            myBills.add(myBill);
        }
        SaveServiceHelper.save(myBills.toArray(new DynamicObject[0]));
    }

    private void convert(DynamicObject bill, DynamicObject myBill, DynamicObjectCollection mappings) {
        String statusField = null;
        for (DynamicObject mapping : mappings) {
            if (BILL_STATUS.equals(mapping.getString("number"))) {
                statusField = mapping.getString("mappingnumber");
            }
        }
        String status = StringUtils.isBlank(statusField) ? null : bill.getString(statusField);
        for (DynamicObject mapping : mappings) {
            String number = mapping.getString("number");
            String mappingNumber = mapping.getString("mappingnumber");
            if (StringUtils.isBlank(mappingNumber) || !myBill.containsProperty(number)) {
                continue;
            }
            String mappingType = mapping.getString("mappingtype");
            if (MappingTypeEnum.MAPPING.getValue().equals(mappingType)) {
                Object value = bill.get(mappingNumber);
                myBill.set(number, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            } else if (MappingTypeEnum.BILL_SUBJECT.getValue().equals(mappingType)) {
                myBill.set(number, buildSubject(bill, Long.valueOf(mappingNumber)));
            } else if (MappingTypeEnum.MAPPINGAVALUE.getValue().equals(mappingType)) {
                myBill.set(number, mapStatus(mappingNumber, status));
            }
        }
        myBill.set("billstatusext", statusName(statusField, status));
    }

    /**
     * 报账主题：各分录行 前缀文本 + 标记字段的值 + 后缀文本，以 "_" 连接
     */
    private String buildSubject(DynamicObject bill, Long subjectId) {
        DynamicObject subject = BusinessDataServiceHelper.loadSingle(subjectId, "dhc_billsubject");
        if (subject == null) {
            throw new IllegalStateException("subject " + subjectId + " does not exist");
        }
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : subject.getDynamicObjectCollection("entryentity")) {
            if (text.length() > 0) {
                text.append(SPLIT_CHAR);
            }
            text.append(row.getString("pretext"));
            if (StringUtils.isNotBlank(row.getString("mark"))) {
                Object value = bill.get(row.getString("mark"));
                text.append(value instanceof DynamicObject ? ((DynamicObject) value).getString("name") : value == null ? "" : value);
            }
            text.append(row.getString("posttext"));
        }
        return text.toString();
    }

    /**
     * 报账状态：映射 JSON 为 报账状态 -> 以逗号分隔的 "单据状态_名称"
     */
    @SuppressWarnings("unchecked")
    private String mapStatus(String mappingJson, String status) {
        Map<String, String> statusMapping = SerializationUtils.fromJsonString(mappingJson, Map.class);
        for (Map.Entry<String, String> entry : statusMapping.entrySet()) {
            for (String item : entry.getValue().split(",")) {
                if (item.split(SPLIT_CHAR)[0].equals(status)) {
                    return entry.getKey();
                }
            }
        }
        return "";
    }

    private String statusName(String statusField, String status) {
        Object statusProp = StringUtils.isBlank(statusField) ? null
                : EntityMetadataCache.getDataEntityType(entityNumber).getProperty(statusField);
        if (!(statusProp instanceof BillStatusProp)) {
            return "";
        }
        for (ValueMapItem item : ((BillStatusProp) statusProp).getComboItems()) {
            if (item.getValue().equals(status)) {
                return item.getName().getLocaleValue();
            }
        }
        return "";
    }
}
