/*
 * Its single constant, ENABLE, carries the stored code "1", which FieldMapHelper and
 * QuotaSchemeHelper match against enable fields.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 启用状态
 */
public enum EnableStatusEnum {

    /** 可用 */
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
