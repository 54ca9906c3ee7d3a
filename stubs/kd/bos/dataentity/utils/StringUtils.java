/*
 * Stand-in for the host platform's string utilities.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
