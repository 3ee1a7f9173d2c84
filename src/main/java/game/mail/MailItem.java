/*
 * Plain record of one mail; status 0 unread, 1 read, 2 saved.
 */
package game.mail;

public final class MailItem {
	public String mailId;
	public String title;
	public String content;
	public String senderName;
	public Long senderId;
	public int status;

}
