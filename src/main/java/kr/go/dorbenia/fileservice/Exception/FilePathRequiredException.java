/*
 * Checked exception carrying a caller-given message; serialVersionUID pins its serialized form.
 */
package kr.go.dorbenia.fileservice.Exception;

public class FilePathRequiredException extends Exception {
    private static final long serialVersionUID = 1L;
	public FilePathRequiredException(String msg) {
        super(msg);
    }

}
