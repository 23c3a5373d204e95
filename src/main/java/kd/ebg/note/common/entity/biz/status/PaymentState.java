/*
 * States of a note detail. The ids rise in the order a detail passes through them, so callers may
 * take SUBMITED..UNKNOWN as a range.
 */
package kd.ebg.note.common.entity.biz.status;

import java.util.Arrays;

public enum PaymentState {
    INITIAL(0, "INITIAL", "初始化"),
    PACKAGED(1, "PACKAGED", "已组包"),
    SUBMITTING(2, "SUBMITTING", "提交中"),
    SUBMITED(3, "SUBMITED", "已提交"),
    UNKNOWN(4, "UNKNOWN", "未知"),
    SUCCESS(5, "SUCCESS", "成功"),
    FAIL(6, "FAIL", "失败");

    private final int id;
    private final String enName;
    private final String cnName;

    PaymentState(int id, String enName, String cnName) {
        this.id = id;
        this.enName = enName;
        this.cnName = cnName;
    }

    public int getId() {
        return id;
    }

    public String getEnName() {
        return enName;
    }

    public String getCnName() {
        return cnName;
    }

    /**
     * The state with that id, or null.
     */
    public static PaymentState getEnumById(int id) {
        return Arrays.stream(values()).filter(state -> state.id == id).findFirst().orElse(null);
    }
}
