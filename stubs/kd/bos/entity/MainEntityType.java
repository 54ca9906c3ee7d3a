/*
 * Stand-in for the host platform's entity metadata: name, extend name and display name, as
 * the operation metadata file (hpdi-operations.json) declares them.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String extendName;

    private final LocaleString displayName;

    public MainEntityType(String name, String extendName, String displayName) {
        super(name);
        this.extendName = extendName;
        this.displayName = new LocaleString(displayName);
    }

    public String getExtendName() {
        return extendName;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
