/*
 * Stand-in of the platform's metadata store: a form's id is its number, and its runtime metadata is
 * read from metadata/<number>.json.
 */
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.getDataEntityType(number) == null ? null : number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(id);
        return category == MetaCategory.Form ? new FormMetadata(type) : new EntityMetadata(type);
    }
}
