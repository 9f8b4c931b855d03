package kd.mpscmm.msbd.common.utils;

/**
 * 通用工具
 */
public class CommonUtils {

    /**
     * 是否为空
     *
     * @param obj 对象
     * @return boolean
     */
    public static boolean isNull(Object obj) {
        return obj == null;
    }
}
