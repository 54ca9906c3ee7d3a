/*
 * Stand-in for the host platform's service factory: the internationalisation service, whose
 * system time zone is this machine's (the JVM's default zone).
 */
package kd.bos.service;

import java.time.ZoneId;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.inte.api.IInteService;

public class ServiceFactory {

    public static <T> T getService(Class<T> type) {
        if (type != IInteService.class) {
            throw new IllegalArgumentException("no stand-in for service " + type.getName());
        }
        IInteService service = () -> {
            DynamicObject timeZone = new DynamicObject(new DynamicObjectType("inte_timezone"));
            timeZone.set("number", ZoneId.systemDefault().getId());
            return timeZone;
        };
        return type.cast(service);
    }
}
