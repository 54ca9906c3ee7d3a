/*
 * Stand-in for the sibling module's string utilities.
 */
package kd.swc.hsbp.common.util;

import java.util.Objects;

public class SWCStringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean equals(String first, String second) {
        return Objects.equals(first, second);
    }
}
