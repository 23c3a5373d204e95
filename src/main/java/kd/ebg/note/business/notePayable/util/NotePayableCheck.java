/*
 * Stops a payable-note request whose detail business numbers already exist in the note_payable
 * store for the same sub-business type. checkBizNO collects every matching stored number across
 * all details, and check turns a non-empty result into a duplicate exception. Neither method
 * writes anything; the request passes only when no stored row matches.
 */
package kd.ebg.note.business.notePayable.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.collect.CollectionUtil;
import kd.ebg.note.common.entity.biz.notepayable.NotePayableDetail;
import kd.ebg.note.common.entity.biz.notepayable.NotePayableRequest;

public class NotePayableCheck {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(NotePayableCheck.class);

    /**
     * Builds the numbers into groups of at most 200 and runs one query per group. Hits from all
     * groups go into one list before any exception is raised, so the message names every
     * duplicate.
     */
    public static void checkBizNO(NotePayableRequest request) {
        logger.info("检查付款单据业务号是否重复");
        List<NotePayableDetail> details = request.getBody().getDetails();
        List<String> detailBizNoList = new ArrayList<>(1);
        List<String> checkRepeatBizNoList = new ArrayList<>(1);
        // The group count is the ceiling of total / 200. For total 450 this gives 3 groups
        // covering 0-200, 200-400 and 400-450. For an empty detail list it gives 0, so nothing is
        // queried and check passes.
        int total = details.size();
        int groupSize = 200;
        int groupNum;
        if (total % groupSize == 0) {
            groupNum = total / groupSize;
        } else {
            groupNum = total / groupSize + 1;
        }

        // query in groups to keep the "in" clause bounded
        for(int i = 0; i < groupNum; ++i) {
            int start = i * groupSize;
            int end = (i + 1) * groupSize;
            if (end > total) {
                end = total;
            }

            // The list is reused for each group. Without the clear, each query would also carry
            // all earlier groups' numbers.
            detailBizNoList.clear();

            for(int j = start; j < end; ++j) {
                detailBizNoList.add(details.get(j).getDetailBizNo());
            }
            // Only stored rows with bak_bank_status '1', one of this group's numbers and the
            // request's sub-business type count as duplicates.
            QFilter filter = QFilter.of("bak_bank_status ='1'", new Object[0]);
            filter.and(new QFilter("detail_biz_no", "in", detailBizNoList));
            filter.and(new QFilter("sub_biz_type", "=", request.getHeader().getSubBizType()));

            DynamicObjectCollection collection = QueryServiceHelper.query("note_payable", "detail_biz_no", filter.toArray());
            if (CollectionUtil.isNotEmpty(collection)) {
                for (DynamicObject dynamicObject : collection) {
                    // A number stored in several matching rows is added once per row, so it can
                    // appear more than once in the message.
                    checkRepeatBizNoList.add(dynamicObject.getString("detail_biz_no"));
                }
            }
        }
        check(checkRepeatBizNoList);
    }

    /**
     * Joins the numbers with commas, for example [A1, B2] becomes "A1,B2", and throws a duplicate
     * exception with the localized message. An empty list returns normally.
     */
    public static void check(List<String> checkRepeatBizNoList) {
        if (CollectionUtil.isNotEmpty(checkRepeatBizNoList)) {
            StringBuilder sb = new StringBuilder();

            for(int k = 0; k < checkRepeatBizNoList.size(); ++k) {
                sb.append(checkRepeatBizNoList.get(k));
                if (k < checkRepeatBizNoList.size() - 1) {
                    sb.append(',');
                }
            }
            String detailBizNo = sb.toString();
            throw EBExceiptionUtil.duplicateException(String.format(ResManager.loadKDString("应付票据请求疑似重复被拦截，已存在完成或在途的业务号[%s]。",
                    "NotePayableCheck_1", "ebg-note-business", new Object[0]), detailBizNo));

        }
    }
}
