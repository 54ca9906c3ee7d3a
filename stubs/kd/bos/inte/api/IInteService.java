/*
 * Stand-in for the host platform's internationalisation service.
 */
package kd.bos.inte.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInteService {

    /** The system time zone, its id under "number". */
    DynamicObject getSysTimezone();
}
