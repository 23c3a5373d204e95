/*
 * Static helpers for the note-receivable query flow. They reload one bank batch's records from the
 * database, decide whether a bank query can be skipped because every record has already succeeded
 * or failed, and copy each record's stored version onto the records about to be saved.
 * refreshVersionAndSave reuses queryByBankBatch for that reload, so both see the same filtered
 * set.
 */
package kd.ebg.note.business.noteReceivable.util;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.note.business.noteReceivable.bank.BankNoteReceivableRequest;
import kd.ebg.note.business.noteReceivable.bank.EBBankNoteReceivableResponse;
import kd.ebg.note.common.entity.biz.status.PaymentState;
import kd.ebg.note.common.framework.services.NoteReceivableInfoService;
import kd.ebg.note.common.model.NoteReceivableInfo;

public class NoteReceivableQueryHelper {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(NoteReceivableQueryHelper.class);


    /**
     * 从数据库重新查询（保证拿到最新版本）
     *
     * @param internalBatchSeqId 内部流水号
     * @param bankBatchSeqId     银行批次号
     * @return 最新的信息列表
     */
    public static List<NoteReceivableInfo> queryByBankBatch(String internalBatchSeqId, String bankBatchSeqId) {
        // Records are loaded by internal batch id and then narrowed to those whose bank batch id
        // equals the argument. The argument must be non-null, because equals is called on it.
        return NoteReceivableInfoService.getInstance()
                .selectByBatchSeqID(internalBatchSeqId)
                .stream()
                .filter(info -> bankBatchSeqId.equals(info.getBankBatchSeqId()))
                .collect(Collectors.toList());
    }

    /**
     * 如果所有状态均为终态，则跳过本次同步查询，直接组装返回。
     *
     * @param request         原始请求
     * @param checkList       待处理列表（用于终态判断）
     * @param batchSeqID      批次号
     * @return 如果需要跳过，返回非 null；否则返回 null 表示需要继续同步查询
     */
    public static EBBankNoteReceivableResponse checkTerminalAndSkip(BankNoteReceivableRequest request,
                                                                   List<NoteReceivableInfo> checkList,
                                                                   String batchSeqID) {
        // allMatch is true for an empty list, so an empty checkList also produces a skip response
        // that carries no records.
        boolean allTerminal = checkList.stream()
                .allMatch(info -> info.getStatus() == PaymentState.SUCCESS.getId()
                        || info.getStatus() == PaymentState.FAIL.getId());
        if (allTerminal) {
            logger.info("银行批次号[{}]已全部处于终态，跳过本次同步查询", batchSeqID);
            EBBankNoteReceivableResponse skip = new EBBankNoteReceivableResponse();
            skip.setHeader(request.getHeader());
            skip.setNoteReceivableInfos(checkList);
            skip.setBankBatchSeqID(batchSeqID);
            return skip;
        }
        return null;
    }


    /**
     * 重新从数据库读取最新版本号，再保存（保证乐观锁生效）
     *
     * @param toSave             待保存的信息列表
     * @param internalBatchSeqId 内部流水号
     * @param bankBatchSeqId     银行批次号
     * @return 保存后的信息列表
     */
    public static List<NoteReceivableInfo> refreshVersionAndSave(List<NoteReceivableInfo> toSave,
                                                                String internalBatchSeqId,
                                                                String bankBatchSeqId) {
        List<NoteReceivableInfo> freshFromDB = queryByBankBatch(internalBatchSeqId, bankBatchSeqId);
        if (freshFromDB != null && !freshFromDB.isEmpty()) {
            Map<String, NoteReceivableInfo> freshMap = freshFromDB.stream()
                    .collect(Collectors.toMap(NoteReceivableInfo::getDetailSeqId, i -> i, (a, b) -> a));
            toSave.forEach(bankResult -> {
                NoteReceivableInfo fresh = freshMap.get(bankResult.getDetailSeqId());
                // A record with no matching stored row keeps the version it already has.
                if (fresh != null) {
                    bankResult.setVersion(fresh.getVersion());
                }
            });
        }
        // The save runs even when nothing was reloaded, and the same list instance is returned.
        NoteReceivableInfoService.getInstance().save(toSave);
        return toSave;
    }
}
