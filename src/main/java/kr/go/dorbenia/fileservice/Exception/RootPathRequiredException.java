/*
 * Checked exception; the constructor stores msg as the message getMessage returns.
 */
package kr.go.dorbenia.fileservice.Exception;

public class RootPathRequiredException extends Exception {
    private static final long serialVersionUID = 1L;
	public RootPathRequiredException(String msg) {
        super(msg);
    }

}
