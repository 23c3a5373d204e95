/*
 * Stand-in for the gateway framework's string helper.
 */
package kd.ebg.egf.common.utils.string;

public class StrUtil {

    public static boolean isNotBlank(String s) {
        return s != null && !s.isBlank();
    }
}
