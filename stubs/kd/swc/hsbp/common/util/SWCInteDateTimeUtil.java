/*
 * Stand-in for the sibling module's date-time utilities: a time as text in the system time zone
 * that the internationalisation service gives.
 */
package kd.swc.hsbp.common.util;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;

public class SWCInteDateTimeUtil {

    public static String formatTimeWithSystemZone(Date time) {
        String zone = ServiceFactory.getService(IInteService.class).getSysTimezone().getString("number");
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of(zone)).format(time.toInstant());
    }
}
