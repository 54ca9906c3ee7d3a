/*
 * Stand-in for the host platform's metadata cache: the entity types of the operation metadata file
 * and of the stand-in store; null for a name that neither knows.
 */
package kd.bos.entity;

import standin.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.findType(entityName);
    }
}
