/*
 * Stand-in for the gateway framework's string helper, over Guava.
 */
package kd.ebg.egf.common.utils.string;

import com.google.common.base.Strings;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return Strings.isNullOrEmpty(s);
    }
}
