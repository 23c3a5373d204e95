/*
 * String keys for note business types and for the individual note and remit operations. Only the
 * literal values are defined here, so any code that compares against stored or incoming keys
 * depends on these exact strings.
 */
package kd.ebg.note.business.notePayable.util;

public class NoteConstants {

    /**
     * The two business-type keys use camel case, while the operation keys below use lower case
     * with underscores.
     */
    public static final String NOTE_BIZTYPE_PAYABLE = "notePayable";
    public static final String NOTE_BIZTYPE_RECEIVABLE = "noteReceivable";

    //背书转让
    public static final String NOTE_ENDORSE_TYPE = "note_endorse";

    //批量背书转让
    public static final String NOTE_ENDORSE_BATCH_TYPE = "note_endorse_batch";

    //票据贴现
    public static final String NOTE_DISCOUNT_TYPE = "note_discount";
    //部分票据贴现
    public static final String NOTE_DISCOUNTAMOUNT_TYPE = "note_discountAmount";
    //票据签收
    public static final String NOTE_SIGNIN_TYPE = "note_signin";
    public static final String PRESENT_PAYMENT_TYPE = "present_payment";
    //票据质押
    public static final String PLEDGE_NOTE_TYPE = "pledge_note";
    //解除质押
    public static final String REMOVE_PLEDGE_TYPE = "remove_pledge";
    //票据撤销
    public static final String NOTE_REVOCATION_TYPE = "note_revocation";
    public static final String REMIT_REGISTER_TYPE = "remit_register";
    public static final String REMIT_REVOCATION_TYPE = "remit_revocation";
    //承兑签发
    public static final String REMIT_ACCEPT_TYPE = "remit_accept";
    public static final String REMIT_RECEIVE_TYPE = "remit_receive";
    public static final String NOTE_CANCLE_TYPE = "note_cancle";
    /**
     * The name says note payable, but the value starts with remit_ and is a different key from
     * note_cancle above.
     */
    public static final String NOTE_PAYABLE_CANCLE_TYPE = "remit_cancle";
    /**
     * These last four keys are bare words with no prefix.
     */
    public static final String NOTE_REPLY = "reply";
    public static final String NOTE_HOLD = "hold";
    public static final String NOTE_INFO = "info";
    public static final String NOTE_PREREGISTER = "preRegister";
}
