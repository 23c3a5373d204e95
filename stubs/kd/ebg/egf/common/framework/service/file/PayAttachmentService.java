/*
 * Stand-in for the gateway framework's attachment service: a bean that keeps in memory and logs
 * what it saves; no file is downloaded.
 */
package kd.ebg.egf.common.framework.service.file;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.file.PayAttachment;

public class PayAttachmentService {
    private final EBGLogger logger = EBGLogger.getInstance().getLogger(PayAttachmentService.class);
    private final List<PayAttachment> saved = new CopyOnWriteArrayList<>();

    public void saveAttachments(List<PayAttachment> attachments) {
        attachments.forEach(attachment -> logger.info("保存附件：{}", attachment));
        saved.addAll(attachments);
    }

    public List<PayAttachment> getSaved() {
        return saved;
    }
}
