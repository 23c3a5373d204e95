/*
 * One file of a note detail: its URL, type, and isFile ("0" for an entry that is not a file).
 */
package kd.ebg.note.common.entity.biz.file;

import lombok.Data;

@Data
public class FileList {
    private String fileUrl;
    private String fileType;
    private String isFile;
}
