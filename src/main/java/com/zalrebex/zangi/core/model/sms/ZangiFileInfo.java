package com.zalrebex.zangi.core.model.sms;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The JSON info of a file message: file name without extension, size in bytes, extension
 * (fileType) and the local path.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZangiFileInfo {

    private String fileName;
    /**
     * Boxed, so a JSON reply without a size leaves it null rather than 0. Unboxing it unchecked
     * would throw.
     */
    private Long fileSize;
    private String fileType;
    private String filePath;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /** Name and extension, e.g. "report.pdf"; the bare name when there is no extension. */
    @JsonIgnore
    public String getFullFileName() {
        // An empty extension counts as none: "notes" with fileType "" gives "notes", not "notes.".
        return fileType == null || fileType.isEmpty() ? fileName : fileName + "." + fileType;
    }
}
