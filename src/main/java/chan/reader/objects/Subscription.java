/*
 * A subscribed thread, by board and number, with an exists flag.
 */
package chan.reader.objects;

public class Subscription {
	public String board;
	public Integer threadId;
	public boolean exists;
}
