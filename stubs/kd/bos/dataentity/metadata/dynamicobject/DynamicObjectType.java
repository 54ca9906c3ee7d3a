/*
 * Stand-in for the host platform's data object type: its name (the entity, entry or field name).
 */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
