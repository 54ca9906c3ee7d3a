/*
 * Stand-in for the host platform's entry collection: the rows of an entry or multi-select field,
 * each knowing its owner as parent.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType itemType;

    private transient Object parent;

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    void setParent(Object parent) {
        this.parent = parent;
        forEach(row -> row.setParent(parent));
    }

    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        return super.add(row);
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
