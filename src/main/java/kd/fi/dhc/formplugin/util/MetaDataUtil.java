/*
 * Lists an entity's operations as combo items: the operation's name as caption, its key as value.
 */
package kd.fi.dhc.formplugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.field.ComboItem;

/**
 * 元数据工具
 */
public class MetaDataUtil {

    public static List<ComboItem> getEntityOperationList(String entityNumber) {
        List<ComboItem> operations = new ArrayList<>();
        for (Map<String, Object> operation : EntityMetadataCache.getDataEntityOperate(entityNumber)) {
            operations.add(new ComboItem(new LocaleString((String) operation.get("name")), (String) operation.get("key")));
        }
        return operations;
    }
}
