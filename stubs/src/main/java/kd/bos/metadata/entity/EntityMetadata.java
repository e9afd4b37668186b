/*
 * Stand-in of an entity's design metadata, over its MainEntityType.
 */
package kd.bos.metadata.entity;

import kd.bos.entity.MainEntityType;

public class EntityMetadata {

    private final MainEntityType type;

    public EntityMetadata(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getType() {
        return type;
    }
}
