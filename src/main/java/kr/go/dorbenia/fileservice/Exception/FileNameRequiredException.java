/*
 * Checked exception, so callers must catch or declare it; message passed through.
 */
package kr.go.dorbenia.fileservice.Exception;

public class FileNameRequiredException extends Exception {

    public FileNameRequiredException(String str) {
        super(str);
    }
}
