/*
 * One detail of the answer to a note request: its ids, amount, status and the bank's answer.
 */
package kd.ebg.note.common.entity.biz;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.ebg.note.common.model.NoteReceivableInfo;

import lombok.Data;

import org.springframework.beans.BeanUtils;

@Data
public class NoteResponseDetail {
    private String detailSeqId;
    private String bankBatchSeqId;
    private String bankDetailSeqId;
    private BigDecimal amount;
    private Integer status;
    private String statusName;
    private String statusMsg;
    private String errorMsg;
    private String bankStatus;
    private String bankMsg;

    /**
     * One detail per info, in the same order; an empty list gives an empty list.
     */
    public static List<NoteResponseDetail> of(List<? extends NoteReceivableInfo> infos) {
        return infos.stream().map(info -> {
            NoteResponseDetail detail = new NoteResponseDetail();
            // Copies each property whose name and type match in both beans, such as status,
            // bankMsg and bankDetailSeqId; fields the detail lacks, like drawerAccNo, are not
            // carried.
            BeanUtils.copyProperties(info, detail);
            return detail;
        }).collect(Collectors.toList());
    }
}
