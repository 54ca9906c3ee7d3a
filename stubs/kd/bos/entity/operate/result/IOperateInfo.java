/*
 * Stand-in for the host platform's operation message of one row.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
