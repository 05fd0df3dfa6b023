/*
 * Checked exception whose single constructor hands its message to Exception.
 */
package kr.go.dorbenia.fileservice.Exception;

public class BucketNotExistsException extends Exception {
    private static final long serialVersionUID = 1L;
	public BucketNotExistsException(String str){
        super(str);
    }
}
