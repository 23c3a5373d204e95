/*
 * Stand-in bank (bank version STUB_BANK): what the bank holds is the notes sent to it, kept in the
 * table stub_bank_note of the project's database, so that it lasts across runs. A sent note is
 * answered SUBMITED; a queried one SUCCESS when the bank holds it, FAIL when it does not.
 */
package kd.ebg.stubbank;

import java.time.LocalDateTime;
import java.util.List;

import kd.ebg.note.business.notePayable.util.QueryNotePayableUtil;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.model.NoteReceivableInfo;
import kd.ebg.note.common.utils.SpringContextUtil;

import org.springframework.jdbc.core.JdbcTemplate;

class StubBank {

    static void record(List<? extends NoteReceivableInfo> infos) {
        for (NoteReceivableInfo info : infos) {
            jdbc().update("merge into stub_bank_note key (bank_detail_seq_id) values (?, ?, ?, ?, ?)", info.getBankDetailSeqId(),
                    info.getBankBatchSeqId(), info.getSubBizType(), info.getAmount(), LocalDateTime.now());
            QueryNotePayableUtil.setPaymentState(info, PaymentState.SUBMITED, "0000", "已受理");
        }
    }

    static void answer(List<? extends NoteReceivableInfo> infos) {
        for (NoteReceivableInfo info : infos) {
            if (holds(info)) {
                QueryNotePayableUtil.setPaymentState(info, PaymentState.SUCCESS, "0000", "交易成功");
            } else {
                QueryNotePayableUtil.setPaymentState(info, PaymentState.FAIL, "银行无此票据", "9999", "银行无此票据");
            }
        }
    }

    private static boolean holds(NoteReceivableInfo info) {
        Integer count = jdbc().queryForObject("select count(*) from stub_bank_note where bank_detail_seq_id = ?", Integer.class,
                info.getBankDetailSeqId());
        return count != null && count > 0;
    }

    private static JdbcTemplate jdbc() {
        return SpringContextUtil.getBean(JdbcTemplate.class);
    }
}
