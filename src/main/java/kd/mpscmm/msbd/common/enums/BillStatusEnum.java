/*
 * Its single constant, AUDIT, carries the stored bill-status code "C", which getValue returns.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {

    /** 已审核 */
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
