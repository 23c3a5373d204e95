/*
 * Works out which package key and implementation class should handle a receivable-note request,
 * based on its sub-business type. completeBusiImplInfo first stores the default package key. It
 * then calls the pair of hooks for that type. The package key is written only when non-empty, so
 * the default otherwise stays. The class name is written, or an error is thrown if it is empty.
 * Last, the class is created by reflection to record its default query class. Subclasses supply
 * the abstract hooks. Batch endorsement and nonnegotiable cancel return null by default, which
 * makes setImplClass throw unless a subclass overrides them.
 */
package kd.ebg.note.business.noteReceivable.atomic;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.note.common.model.NoteReceivableInfo;

public abstract class AbstractNoteReceivablePretreatImpl implements INoteReceivablePretreat {

    @Override
    public void completeBusiImplInfo(NoteReceivableInfo noteReceivableInfo) {
        //设置默认pakageKey
        noteReceivableInfo.setPackageKey(getDefautPackageKey(noteReceivableInfo));
        String subBizType = noteReceivableInfo.getSubBizType();
        String packageKey = "";
        String implClassName = "";
        // Each known sub-type picks its own package-key and class-name hooks. Any other value
        // falls through to the final else and throws before any type-specific data is written.
        if (subBizType.equals("note_discount")) {
            packageKey = getNoteDiscountPackageKey(noteReceivableInfo);
            implClassName = getNoteDiscountImplClass();
        } else if (subBizType.equals("note_endorse")) {
            packageKey = getNoteEndoresePackageKey(noteReceivableInfo);
            implClassName = getNoteEndoreseImplClass();
        } else if (subBizType.equals("note_endorse_batch")) {
            packageKey = getNoteEndorseBatchPackageKey(noteReceivableInfo);
            implClassName = getNoteEndorseBatchImplClass();
        } else if (subBizType.equals("note_signin")) {
            packageKey = getNoteSignInPackageKey(noteReceivableInfo);
            implClassName = getNoteSignInImplClass();
        } else if (subBizType.equals("pledge_note")) {
            packageKey = getPledgeNotePackageKey(noteReceivableInfo);
            implClassName = getPledgeNoteImplClass();
        } else if (subBizType.equals("present_payment")) {
            packageKey = getPresentPaymentPackageKey(noteReceivableInfo);
            implClassName = getPresentPaymentImplClass();
        } else if (subBizType.equals("remove_pledge")) {
            packageKey = getRemovePledgePackageKey(noteReceivableInfo);
            implClassName = getRemovePledgeImplClass();
        }  else if ("note_discountAmount".equals(subBizType)) {//票据贴现金额变更
            packageKey = getNoteDiscountAmountPackageKey(noteReceivableInfo);
            implClassName = getNoteDiscountAmountImplClass();
        } else if ("note_cancle".equals(subBizType)) {//电票撤票
            packageKey = getNoteCanclePackageKey(noteReceivableInfo);
            implClassName = getNoteCancleImplClass();
        } else if (subBizType.equals("nonnegotiable_cancle")) {
            // This type has no package-key hook and reuses the default. Its class hook returns
            // null unless overridden, so setImplClass then throws the generic not-found error.
            implClassName = getNonnegotiableImplClass();
            packageKey = getDefautPackageKey(noteReceivableInfo); //使用默认包名
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未找到%s业务的实现类型。", "AbstractNoteReceivablePretreatImpl_2", "ebg-note-business", new Object[0]),
                    subBizType));
        }
        // Order matters: setQueryImplClass reads the class name that setImplClass has just stored,
        // so it must run last.
        setPackageKey(noteReceivableInfo, packageKey);
        setImplClass(noteReceivableInfo, implClassName, subBizType);
        setQueryImplClass(noteReceivableInfo);

    }

    /**
     * The class must be a subclass of AbstractNoteReceivableImpl and be creatable through
     * newInstance. Any failure along the way is swallowed and leaves the query class name
     * unchanged: a missing class, a failed cast, a failed instantiation, or an error from
     * defaultQueryClass.
     */
    protected void setQueryImplClass(NoteReceivableInfo noteReceivableInfo) {
        try {
            Class<?> clazz = Class.forName(noteReceivableInfo.getImplClassName());
            AbstractNoteReceivableImpl abstractNoteReceivable = (AbstractNoteReceivableImpl) clazz
                .newInstance();
            noteReceivableInfo.setQueryImplClassName(abstractNoteReceivable.defaultQueryClass().getName());
        } catch (Exception ignore) {
            // 实现类无法实例化时不设置查询实现类
        }
    }

    /**
     * A null result means nonnegotiable cancel is reported as unsupported unless a subclass
     * overrides this.
     */
    protected String getNonnegotiableImplClass() {
        return null;
    }

    protected abstract String getDefautPackageKey(NoteReceivableInfo noteReceivableInfo);

    protected abstract String getNoteDiscountPackageKey(NoteReceivableInfo noteReceivableInfo);

    protected abstract String getNoteDiscountImplClass();

    protected abstract String getNoteEndoresePackageKey(NoteReceivableInfo noteReceivableInfo);

    protected abstract String getNoteEndoreseImplClass();

    /**
     * Null by default; with the class hook below also null, a note_endorse_batch request is
     * rejected with the batch-specific message.
     */
    protected String getNoteEndorseBatchPackageKey(NoteReceivableInfo noteReceivableInfo) {
        return null;
    }

    protected String getNoteEndorseBatchImplClass() {
        return null;
    }

    protected abstract String getNoteSignInPackageKey(NoteReceivableInfo noteReceivableInfo);

    protected abstract String getNoteSignInImplClass();

    protected abstract String getPledgeNotePackageKey(NoteReceivableInfo noteReceivableInfo);

    protected abstract String getPledgeNoteImplClass();

    protected abstract String getPresentPaymentPackageKey(NoteReceivableInfo noteReceivableInfo);

    protected abstract String getPresentPaymentImplClass();

    protected abstract String getRemovePledgePackageKey(NoteReceivableInfo noteReceivableInfo);

    protected abstract String getRemovePledgeImplClass();

    protected abstract String getNoteDiscountAmountPackageKey(NoteReceivableInfo noteReceivableInfo);

    protected abstract String getNoteDiscountAmountImplClass();


    protected abstract String getNoteCanclePackageKey(NoteReceivableInfo noteReceivableInfo);

    protected abstract String getNoteCancleImplClass();

    /**
     * Null or empty keys are ignored. For example, a hook returning "" leaves the default key set
     * at the start of completeBusiImplInfo.
     */
    protected void setPackageKey(NoteReceivableInfo noteReceivableInfo, String packageKey) {
        if (StringUtils.isEmpty(packageKey)) {
            return;
        }
        noteReceivableInfo.setPackageKey(packageKey);
    }

    /**
     * An empty class name always throws. Batch endorsement gets a message naming the drawer
     * account number and drawer bank; every other sub-type gets the generic not-found message with
     * the sub-type.
     */
    protected void setImplClass(NoteReceivableInfo noteReceivableInfo, String className, String subBizType) {
        if (StringUtils.isEmpty(className)) {
            if ("note_endorse_batch".equals(subBizType)) {
                throw EBExceiptionUtil.serviceException(String.format(
                    ResManager.loadKDString("当前【%1$s】所属【%2$s】暂不支持批量提交背书交易，请调整。", "AbstractNoteReceivablePretreatImpl_3", "ebg-note-business", new Object[0]),
                        noteReceivableInfo.getDrawerAccNo(), noteReceivableInfo.getDrawerBankName()));
            } else {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未找到%s业务的实现类型。", "AbstractNoteReceivablePretreatImpl_2", "ebg-note-business", new Object[0]),
                        subBizType));
            }
        }
        noteReceivableInfo.setImplClassName(className);
    }

    /**
     * 默认全部匹配，子类可重写该方法
     */
    @Override
    public boolean match(NoteReceivableInfo noteReceivableInfo) {
        return true;
    }
}
