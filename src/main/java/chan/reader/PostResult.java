/*
 * Outcome of a post or delete; errorMessage is meaningful only when success is false.
 */
package chan.reader;

public class PostResult {
	
	public boolean success = true;
	public String errorMessage;

}
