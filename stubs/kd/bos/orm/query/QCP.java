/*
 * Stand-in for the host platform's compare types of a query filter.
 */
package kd.bos.orm.query;

public class QCP {

    public static final String in = "in";
}
