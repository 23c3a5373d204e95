/*
 * Lets a note request in only when its context names a customer and carries a bank account.
 */
package kd.ebg.note.business.util;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.string.StrUtil;

public class AccessUtils {

    public static void checkQueryAllowed(EBContext context) {
        if (context == null || !StrUtil.isNotBlank(context.getCustomID()) || context.getAcnt() == null) {
            throw EBExceiptionUtil.preCheckException("access_denied", ResManager.loadKDString("请求上下文缺少客户或银行账号。",
                    "AccessUtils_0", "ebg-note-business", new Object[0]));
        }
    }
}
