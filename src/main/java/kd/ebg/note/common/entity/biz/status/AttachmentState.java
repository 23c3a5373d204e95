/*
 * States of a note detail's attachment.
 */
package kd.ebg.note.common.entity.biz.status;

public enum AttachmentState {
    /**
     * The only constant; its id 0 equals the id of PaymentState.INITIAL.
     */
    INITIAL(0, "INITIAL", "初始化");

    /**
     * The number a state is stored and compared by; enName and cnName only name it in English and
     * Chinese.
     */
    private final int id;
    private final String enName;
    private final String cnName;

    AttachmentState(int id, String enName, String cnName) {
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
}
