/*
 * Holds a success flag and a payload, both fixed at construction; CollaMsgVerifyBillHelper returns
 * task numbers or error text in it.
 */
package kd.swc.hpdi.common.entity;

/**
 * 协作处理结果
 *
 * @param <T> 结果数据类型
 */
public class CollaResultEntity<T> {

    private final boolean success;

    private final T data;

    public CollaResultEntity(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
