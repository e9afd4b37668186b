/*
 * Custom fields are dhc_billmapping rows with cusattribute "C": tag "1" rows define them, tag "0"
 * rows map them for one bill to a source field.
 */
package kd.fi.dhc.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.dhc.config.meta.CustomizedField;
import kd.fi.dhc.formplugin.util.MappingCfgUtil;
import kd.fi.dhc.service.FieldMapService;

/**
 * 字段映射服务实现
 */
public class FieldMapServiceImpl implements FieldMapService {

    @Override
    public List<CustomizedField> getAllCustomizedField() {
        // Each header custom-field row becomes one CustomizedField of its number and name, in the
        // order MappingCfgUtil.getHeaderCusData returns the rows.
        List<CustomizedField> fields = new ArrayList<>();
        for (DynamicObject header : MappingCfgUtil.getHeaderCusData()) {
            fields.add(new CustomizedField(header.getString("number"), header.getString("name")));
        }
        return fields;
    }

    @Override
    public List<String> getAllCusFieldByBillType(String billType, List<CustomizedField> fields) {
        // The result has one entry per element of fields, in the same order, so callers pair them
        // by index; an unmapped field gives "".
        List<String> sourceFields = new ArrayList<>();
        List<DynamicObject> billRows = new ArrayList<>();
        // Rows of other bill types are dropped first; billType must not be null because equals is
        // called on it.
        for (DynamicObject row : MappingCfgUtil.getUnHeaderCusData()) {
            if (billType.equals(row.getString("billnumber"))) {
                billRows.add(row);
            }
        }
        for (CustomizedField field : fields) {
            String sourceField = "";
            // The loop has no break, so when two rows of the bill map the same field, the later
            // one wins: rows mapping to "amt" then "total" give "total".
            for (DynamicObject row : billRows) {
                if (field.getCustomizedFieldId().equals(row.getString("number"))) {
                    sourceField = row.getString("mappingnumber");
                }
            }
            sourceFields.add(sourceField);
        }
        return sourceFields;
    }
}
