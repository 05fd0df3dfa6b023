/*
 * Holds the metadata of one stored file as it is returned by saveFiles, with every field set once
 * in the constructor and only read through getters. The tests show folderPath ending in "/",
 * fileType as the extension without its dot, and fileSize in bytes.
 */
package kr.go.dorbenia.fileservice;

/**
 * 저장된 파일 정보
 */
public class SavedFileInfo {
    private final String folderPath;
    /**
     * Stored name, which the tests expect to end in "_" plus the source name, as in "…_b.pdf", so
     * that repeated uploads get distinct names.
     */
    private final String savedFileName;
    private final String sourceFileName;
    private final String fileType;
    private final String contentType;
    private final long fileSize;

    public SavedFileInfo(String folderPath, String savedFileName, String sourceFileName, String fileType, String contentType, long fileSize) {
        this.folderPath = folderPath;
        this.savedFileName = savedFileName;
        this.sourceFileName = sourceFileName;
        this.fileType = fileType;
        this.contentType = contentType;
        this.fileSize = fileSize;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public String getSavedFileName() {
        return savedFileName;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public String getFileType() {
        return fileType;
    }

    public String getContentType() {
        return contentType;
    }

    public long getFileSize() {
        return fileSize;
    }
}
