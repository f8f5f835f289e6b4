/*
 * Runs a worker thread that sends queued request attribute lists to the server one at a time and
 * applies the replies to the screen, the contact list and static MigMessengerCanvas state. The
 * send methods only build an AttributeList with a numeric code and typed attributes, then enqueue
 * it. run() takes the oldest request and stamps a sequence number into its minor field. It
 * connects on demand through ensureConnected, sends the request and passes the replies to
 * handleResponses. A reply counts as the answer to the in-flight request when its minor matches or
 * is non-positive; such a reply sets responseReady and notifies, which ends run()'s TCP wait. The
 * user name and password live in a static array and are persisted in a record store.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Queued requests are only sent once start() has been called on this thread. The send methods do
 * not share the queue with run() unsafely, because enqueue locks pendingRequests.
 */
public final class ServerLink extends Thread {
	
	/**
	 * Requests that have not been sent yet, in FIFO order. Its own monitor guards it and is also
	 * the signal run() waits on.
	 */
	private Vector pendingRequests = new Vector();
	/**
	 * Created lazily by ensureConnected. Several paths set it to null after disconnecting, so the
	 * next request builds a fresh connection.
	 */
	private ServerConnection connection;
	private MigMessengerCanvas screen;
	private Main midlet;
	private ContactListView contactListView;
	private ContactList contactList;
	
	/**
	 * The request being sent or awaited. handleResponses reads it to interpret replies. It is null
	 * during an HTTP poll and after shutdown, so replies that need a matching request are ignored
	 * then.
	 */
	private AttributeList currentRequest = null;
	
	/**
	 * run() clears this before each send. handleResponses sets it when a reply concludes the
	 * request, and shutdown sets it too. After its TCP wait, run() checks it to decide whether to
	 * report a lost connection.
	 */
	private boolean responseReady = false;
	/**
	 * Turned on by a matching code 403 reply and off by 301 or by a failed code 200 request. While
	 * it is off, run() sends only queued requests and never polls.
	 */
	private boolean polling = false;
	/**
	 * Set by a matching 203 reply and cleared on 301 or a failed 200. onDisconnect drops the
	 * connection only while this is true.
	 */
	private boolean loggedIn = false;
	
	/**
	 * Slot 0 holds the user name and slot 1 the password. loadCredentials and saveCredentials
	 * replace the whole array rather than its slots.
	 */
	public static String[] credentials = new String[2];
	/**
	 * Name of the record store that holds one record with the two UTF strings.
	 */
	private static final String STORE_NAME = "SignIn";
    


	/**
	 * Only stores the collaborators; no connection is opened until run() sends the first request.
	 */
	public ServerLink(MigMessengerCanvas screen, Main midlet, ContactListView contactListView, ContactList contactList) {
		this.screen = screen;
		this.midlet = midlet;
		this.contactList = contactList;
		this.contactListView = contactListView;
	}

	/**
	 * Returns false only when a TCP connect fails in a branch that gives up. In that case run()
	 * throws and reports a connection error. The HTTP transport needs no socket here, only a
	 * ServerConnection object. One TCP path falls back to HTTP and still returns true.
	 */
	private boolean ensureConnected() 
	{
		// The same connection object is reused across requests until some path sets it to null.
		if (connection == null)
			connection = new ServerConnection(this);
		// Already-connected TCP sockets and every HTTP request skip the connect logic.
		if ((Main.connectionType == Main.TCP) && !connection.isConnected()) 
		{
			// On page 13 the current static HOST and PORT are tried as they stand, with no
			// fallback.
			if (MigMessengerCanvas.currentPage == 13) 
			{
				System.out.println("here");
				try 
				{
					connection.connect("socket://" + ServerConnection.HOST + ":" + ServerConnection.PORT);
				} 
				catch (Exception e) 
				{
					// The failed object is dropped, so the next call builds a new ServerConnection
					// instead of reusing it.
					connection.disconnect();
					connection = null;
                    return false;   
				}
			} 
			else 
			{
				// With no saved server setting 1, the built-in gateway is tried on port 25 first,
				// then on port 9119.
				if(MigMessengerCanvas.getServerSetting(1) == null)
				{
                    System.out.println("here1");
					try 
					{
						connection.connect("socket://gateway.messenger.example:25");
						// HOST and PORT are written only after connect returns, so they record the
						// address that actually worked. Case 3 of handleResponses later saves
						// these values as server settings.
						ServerConnection.HOST = "gateway.messenger.example";
						ServerConnection.PORT = "25";
					} 
					catch (Exception e1) 
					{
                         System.out.println("here2");
						connection.disconnect();
						// A new object is used for the second attempt rather than the one whose
						// connect failed.
						connection = new ServerConnection(this);
						try
						{
							connection.connect("socket://gateway.messenger.example:9119");
							ServerConnection.HOST = "gateway.messenger.example";
							ServerConnection.PORT = "9119";
						}
						catch(Exception e2)
						{
							// Both ports failed: fall back to HTTP
							connection.disconnect();
							// Switching the global transport to HTTP makes later calls skip the
							// TCP branch. The method still returns true with an unconnected
							// object, so this request goes out over HTTP.
							Main.connectionType = Main.HTTP;
							connection = new ServerConnection(this);
						}
						
					}
				}
				else
				{
					System.out.println("here3");
					try 
					{
						// Saved settings 1 and 2 supply the host and port. A failure here is not
						// retried on the built-in ports.
						connection.connect("socket://" + MigMessengerCanvas.getServerSetting(1) + ":" + MigMessengerCanvas.getServerSetting(2));
					}
					catch(Exception e)
					{
						connection.disconnect();
                        connection = null;
						return false;
					}
				}
			}
		}
		// Reached for HTTP, for an already-open socket, and after any successful connect or HTTP
		// fallback.
		return true;
	}

	/**
	 * Appends under the queue's lock and notifies. This wakes run() from its one-second wait, so
	 * the request goes out at once.
	 */
	private void enqueue(AttributeList l) 
	{
		synchronized (pendingRequests) 
		{
			pendingRequests.addElement(l);
			pendingRequests.notify();
		}
	}

	// Reads the saved user name and password; false if either is missing
	public static boolean loadCredentials() 
	{
		// The comment above describes the result. Any exception, including a missing store or
		// record, is swallowed and only turns the result to false.
		RecordStore rs = null;
		boolean valid = true;
		
		// A fresh array means that after a failed read both slots stay null, rather than keeping
		// values from before.
		credentials = new String[2];
		byte[] data = null;
		
		try 
		{
			// Passing false means the store is not created. A missing store throws and is treated
			// as "no credentials".
			rs = RecordStore.openRecordStore(STORE_NAME, false);
			// saveCredentials deletes the store before adding, so its single record is the first
			// one in a new store, which has id 1.
			data = rs.getRecord(1);
			DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
			// Reads in the order saveCredentials writes: user name first, then password.
			credentials[0] = input.readUTF();
			credentials[1] = input.readUTF();
			input.close();
		} 
		catch (Exception e) 
		{
			valid = false;
		} 
		finally 
		{
			MigMessengerCanvas.closeStore(rs);
		}
		// After an exception, one or both slots can still be null, and this check also reports
		// that case as invalid.
		if (credentials[0] == null || credentials[1] == null)
			valid = false;
		return valid;
	}
    
	// Keeps the user name and password in memory and saves them in the record store when it can be written
	private static void saveCredentials(String sid, String password) 
	{
		// The in-memory copy is updated first, so login and the handlers see the new values even
		// if persisting fails. Every storage exception below is ignored.
		credentials = new String[] { sid, password };
		RecordStore rs = null;
		try 
		{
			// Deleting first keeps exactly one record, which loadCredentials reads as id 1. The
			// exception thrown when no store exists yet is ignored.
			RecordStore.deleteRecordStore(STORE_NAME);
		} catch (RecordStoreException e) 
		{
		}
		try 
		{
			rs = RecordStore.openRecordStore(STORE_NAME, true);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(buffer);
			// Writes two UTF strings in a fixed order that loadCredentials must read back the same
			// way.
			output.writeUTF(sid);
			output.writeUTF(password);
			output.close();
			byte[] data = buffer.toByteArray();
			rs.addRecord(data, 0, data.length);
		} 
		catch (Exception e) 
		{
		} 
		finally 
		{
			MigMessengerCanvas.closeStore(rs);
		}
	}

	/**
	 * Generic request that carries one string in attribute 1 under any caller-given code.
	 */
	public final void sendRequest(short code, String value) 
	{
		AttributeList l = new AttributeList(code);
		l.addAttribute(new Attribute((short) 0x01, value));
		enqueue(l);
	}

	/**
	 * A success reply to code 904 resets screenState and moves to page 15.
	 */
	public final void sendForgotPassword(String mobile) 
	{
		AttributeList l = new AttributeList((short) 904);
		l.addAttribute(new Attribute((short) 0x02, mobile));
		enqueue(l);
	}

	/**
	 * Attribute 2 is byte 2 when blocking and byte 1 when unblocking.
	 */
	public final void sendBlockUser(String username, boolean block) 
	{
		AttributeList l = new AttributeList((short) 417);
		l.addAttribute(new Attribute((short) 0x01, username));
		l.addAttribute(new Attribute((short) 0x02, block ? (byte) 0x02 : (byte) 0x01));
		enqueue(l);
	}

	/**
	 * The room goes in attribute 1 and the user in attribute 2, the reverse of the parameter
	 * order.
	 */
	public final void sendKick(String username, String room) 
	{
		AttributeList l = new AttributeList((short) 706);
		l.addAttribute(new Attribute((short) 0x01, room));
		l.addAttribute(new Attribute((short) 0x02, username));
		enqueue(l);
	}

	/**
	 * With a known group chat id, code 752 carries that id. Otherwise code 751 carries the peer,
	 * and a matching 750 reply then converts the conversation into a group chat. The invitee is
	 * attribute 2 in both cases.
	 */
	public final void sendGroupChatInvite(String peer, String invitee, String groupChatId) 
	{
		AttributeList l = null;
		if (groupChatId != null) 
		{
			l = new AttributeList((short) 752);
			l.addAttribute(new Attribute((short) 0x1, groupChatId));
		}
		else
		{
			l = new AttributeList((short) 751);
			l.addAttribute(new Attribute((short) 0x1, peer));
		}
		l.addAttribute(new Attribute((short) 0x2, invitee));
		enqueue(l);

	}

	/**
	 * The credentials are saved before the request is queued, because the 201 challenge handler
	 * hashes credentials[1]. The casts in this and the other builders select different Attribute
	 * constructors. The handlers read values back with getByte, getInt or getString, so each
	 * attribute must keep the type its reader expects.
	 */
	public final void login(String username, String password) 
	{
		saveCredentials(username, password);
		AttributeList l = new AttributeList((short) 200);
		l.addAttribute(new Attribute((short) 0x01, (short) 1));
		l.addAttribute(new Attribute((short) 0x02, (byte) 1));
		// Main.version must be "major.minor" with digits on both sides of a dot; otherwise
		// substring or parseInt throws. The value is major*100+minor: "2.15" gives 215 and "1.5"
		// gives 105, which is then cast to short.
		int ver = (100 * Integer.parseInt(Main.version.substring(0, Main.version.indexOf(".")))) + (Integer.parseInt(Main.version.substring(Main.version.indexOf(".") + 1, Main.version.length())));
		l.addAttribute(new Attribute((short) 0x03, (short) ver));
		l.addAttribute(new Attribute((short) 0x05, username));
		l.addAttribute(new Attribute((short) 0x07, "J2MEv" + Main.version));
		String deviceName;
		try 
		{
			// Any exception is treated the same as a missing property, so "Unknown" is sent.
			deviceName = System.getProperty("microedition.platform");
		} 
		catch (Exception ex) 
		{
			deviceName = null;
		}
		l.addAttribute(new Attribute((short) 0x08, deviceName != null ? deviceName : "Unknown"));
		// Unlike the byte and short attributes above, this one uses the int constructor.
		l.addAttribute(new Attribute((short) 0x09, 1));
		
		enqueue(l);
	}

	/**
	 * In the matching code 6 reply, the topic read back from attribute 1 picks the help page.
	 * Topics 1 to 6, 16 and 17 open a panel; any other topic only completes the request.
	 */
	public final void sendHelpRequest(int topic) {
		AttributeList l = new AttributeList((short) 7);
		l.addAttribute(new Attribute((short) 1, topic));
		enqueue(l);
	}

	/**
	 * Sends a request with a code and no attributes. For example, the 203 handler sends 400 this
	 * way to start the contact download.
	 */
	public final void sendEmpty(short code) {
		AttributeList l = new AttributeList(code);
		enqueue(l);
	}

	/**
	 * On success, the 908 handler saves attribute 2, the new password, as the stored password.
	 */
	public final void sendPasswordChange(String oldPassword, String newPassword) {
		AttributeList l = new AttributeList((short) 908);
		l.addAttribute(new Attribute((short) 0x01, oldPassword));
		l.addAttribute(new Attribute((short) 0x02, newPassword));
		enqueue(l);
	}

	/**
	 * screen.pendingRequest must already hold the 906 reply, because each field is read from it.
	 * Only the non-null fields among attributes 1, 0x0C, 0x0F, 0x10, 0x12 and 0x13 are copied.
	 */
	public final void sendImDetails() 
	{
		AttributeList l = new AttributeList((short) 907);
		
		if (screen.pendingRequest.getString((short) 1) != null)
			l.addAttribute(new Attribute((short)0x01, screen.pendingRequest.getString((short) 1)));
		
		if (screen.pendingRequest.getString((short) 0x0C) != null)
			l.addAttribute(new Attribute((short)0x0C, screen.pendingRequest.getString((short) 0x0C)));
		
		if (screen.pendingRequest.getString((short) 0x0F) != null)
			l.addAttribute(new Attribute((short)0x0F, screen.pendingRequest.getString((short) 0x0F)));
		
		if (screen.pendingRequest.getString((short) 0x10) != null)
			l.addAttribute(new Attribute((short)0x10, screen.pendingRequest.getString((short) 0x10)));
		
		if (screen.pendingRequest.getString((short) 0x12) != null)
			l.addAttribute(new Attribute((short)0x12, screen.pendingRequest.getString((short) 0x12)));
		
		if (screen.pendingRequest.getString((short) 0x13) != null)
			l.addAttribute(new Attribute((short)0x13, screen.pendingRequest.getString((short) 0x13)));
		
		enqueue(l);
	}



	/**
	 * Only code 206 carries the state and show-offline bytes; other codes send just the network
	 * byte.
	 */
	public final void sendImSetting(short code, int network, int state, boolean showOffline) {
		AttributeList l = new AttributeList(code);
		l.addAttribute(new Attribute((short) 0x01, (byte) network));
		if (code == 206) {
			l.addAttribute(new Attribute((short) 0x02, (byte) state));
			l.addAttribute(new Attribute((short) 0x03, showOffline ? (byte) 0x01 : (byte) 0x00));
		}

		enqueue(l);
	}

	/**
	 * Clearing currentMenu lets 701 replies start a new room list. Passing page -1 omits the page
	 * attribute. The page is cast to byte, so a value of 200 is sent as -56. A non-null
	 * recentRooms makes 701 rows collect in screen.chatRooms, and the 702 handler then builds the
	 * full menu.
	 */
	public final void sendRoomRequest(String search, int page, String recentRooms) {
		screen.currentMenu = null;
		AttributeList l = new AttributeList((short) 700);
		if (search != null)
			l.addAttribute(new Attribute((short) 1, search));
		if (page != -1)
			l.addAttribute(new Attribute((short) 2, (byte) page));
		if (recentRooms != null)
			l.addAttribute(new Attribute((short) 3, recentRooms));
		enqueue(l);
	}

	/**
	 * Null strings and groupId -1 are left out. The share-mobile byte is sent only together with
	 * attribute 12. A matching 402 reply inserts the new contact and completes the request.
	 */
	public final void sendContactAdd(String displayName, String mobile, String mig33Username, String msnUsername, String yahooId, int groupId, boolean shareMobile) {
		AttributeList l = new AttributeList((short) 405);
		if (groupId != -1)
			l.addAttribute(new Attribute((short) 2, groupId));
		if (displayName != null)
			l.addAttribute(new Attribute((short) 3, displayName));
		if (mig33Username != null) {
			l.addAttribute(new Attribute((short) 12, mig33Username));
			l.addAttribute(new Attribute((short) 24, shareMobile ? (byte) 0x01 : (byte) 0x00));
		}
		if (msnUsername != null)
			l.addAttribute(new Attribute((short) 14, msnUsername));
		if (yahooId != null)
			l.addAttribute(new Attribute((short) 18, yahooId));
		if (mobile != null)
			l.addAttribute(new Attribute((short) 8, mobile));
		enqueue(l);
	}

	/**
	 * The contact id and groupId are always sent, even when groupId is -1. A matching 402 reply
	 * removes screen.selectedContact and inserts the updated entry.
	 */
	public final void sendContactUpdate(String displayName, String mobile, String mig33Username, String msnUsername, String yahooId, int id, int groupId) {
		AttributeList l = new AttributeList((short) 407);
		l.addAttribute(new Attribute((short) 1, id));
		if (displayName != null)
			l.addAttribute(new Attribute((short) 3, displayName));
		if (mobile != null)
			l.addAttribute(new Attribute((short) 8, mobile));
		if (mig33Username != null)
			l.addAttribute(new Attribute((short) 12, mig33Username));
		if (msnUsername != null)
			l.addAttribute(new Attribute((short) 14, msnUsername));
		if (yahooId != null)
			l.addAttribute(new Attribute((short) 18, yahooId));
		l.addAttribute(new Attribute((short) 2, groupId));
		enqueue(l);
	}

	/**
	 * The presence value is truncated to a byte; a matching success reply restores the warning
	 * menu's saved screen state.
	 */
	public final void sendPresence(int presence) 
	{
		AttributeList l = new AttributeList((short) 600);
		l.addAttribute(new Attribute((short) 1, (byte) presence));
		enqueue(l);
	}

	/**
	 * credentials[0] is sent as the account, so credentials should be loaded. For action 3, cvn
	 * and cents go through Integer.parseInt, and a non-numeric value throws in the caller before
	 * anything is queued. Actions 4 and 5 add one field each; any other action sends only the
	 * account and action.
	 */
	public final void sendRecharge(int action, String cardNumber, String expiry, String cents, String cvn, String cardName, String calling, String voucherNumber) 
	{
		AttributeList l = new AttributeList((short) 903);
		l.addAttribute(new Attribute((short) 0x01, credentials[0]));
		l.addAttribute(new Attribute((short) 0x02, (byte) action));
		if (action == 3) 
		{
			l.addAttribute(new Attribute((short) 0x04, cardNumber));
			l.addAttribute(new Attribute((short) 0x05, Integer.parseInt(cvn)));
			l.addAttribute(new Attribute((short) 0x06, expiry));
			l.addAttribute(new Attribute((short) 0x07, cardName));
			l.addAttribute(new Attribute((short) 0x0A, Integer.parseInt(cents)));
		} 
		else if (action == 4) 
		{
			l.addAttribute(new Attribute((short) 0x08, calling));
		} 
		else if (action == 5) 
		{
			l.addAttribute(new Attribute((short) 0x09, voucherNumber));
		}
		enqueue(l);
	}

	// Answers the server's login challenge with a hash of the challenge and the lower-cased password
	private void sendLoginHash(String password, String challenge) {
		AttributeList l = new AttributeList((short) 202);
		// String.hashCode is fixed by the Java specification. For example, challenge "a" with
		// password "B" gives "ab".hashCode() = 97*31+98 = 3105. The hash request is queued behind
		// the login request, so it is sent after the 201 reply has concluded that request.
		l.addAttribute(new Attribute((short) 0x01, (challenge + password.toLowerCase()).hashCode()));
		enqueue(l);
	}

	public final void sendInviteFriend(String mobile, String name) {
		AttributeList l = new AttributeList((short) 900);
		l.addAttribute(new Attribute((short) 0x01, mobile));
		l.addAttribute(new Attribute((short) 0x02, name));
		enqueue(l);
	}

	/**
	 * The step goes as a byte. A success reply with step 1 opens a confirm dialog showing the
	 * server text; any other step shows a success panel.
	 */
	public final void sendTransferCredit(String recipient, int cents, int step) 
	{
		AttributeList l = new AttributeList((short) 909);
		l.addAttribute(new Attribute((short) 0x01, recipient));
		l.addAttribute(new Attribute((short) 0x02, cents));
		l.addAttribute(new Attribute((short) 0x03, ((byte) step)));
		enqueue(l);
	}



	/**
	 * Kind 2 sends ownNumber as the sender; any other kind sends the user name. A contactId of -1
	 * is left out. In an error reply, a present contact id routes the error to that contact's
	 * conversation.
	 */
	public final void sendMessageToUser(short kind, String recipient, int contactId, String text) 
	{
		AttributeList l = new AttributeList((short) 500);
		l.addAttribute(new Attribute((short) 0x01, ((byte) kind)));
		l.addAttribute(new Attribute((short) 0x02, kind == 2 ? MigMessengerCanvas.ownNumber : credentials[0]));
		l.addAttribute(new Attribute((short) 0x03, ((byte) 1)));
		l.addAttribute(new Attribute((short) 0x04, recipient));
		if (contactId != -1)
			l.addAttribute(new Attribute((short) 0x05, contactId));
		l.addAttribute(new Attribute((short) 0x06, ((short) 1)));
		l.addAttribute(new Attribute((short) 0x08, text));
		enqueue(l);
	}

	/**
	 * The type byte becomes attribute 3. In an error reply, a type above 1 sends the error to the
	 * conversation named by attribute 4 (the room).
	 */
	public final void sendChatMessage(short kind, String room, String message, int type) {
		AttributeList l = new AttributeList((short) 500);
		l.addAttribute(new Attribute((short) 0x01, ((byte) kind)));
		l.addAttribute(new Attribute((short) 0x02, credentials[0]));
		l.addAttribute(new Attribute((short) 0x03, ((byte) type)));
		l.addAttribute(new Attribute((short) 0x04, room));
		l.addAttribute(new Attribute((short) 0x06, ((short) 1)));
		l.addAttribute(new Attribute((short) 0x08, message));
		enqueue(l);
	}

	/**
	 * The user name and password must stay in attributes 2 and 3, because the code 100 success
	 * handler saves those two as the credentials.
	 */
	public final void sendRegistration(String username, String password, String mobile) 
	{
		AttributeList l = new AttributeList((short) 100);
		l.addAttribute(new Attribute((short) 0x01, ((byte) 1)));
		l.addAttribute(new Attribute((short) 0x02, username));
		l.addAttribute(new Attribute((short) 0x03, password));
		l.addAttribute(new Attribute((short) 0x04, mobile));
		enqueue(l);
	}

	/**
	 * Generic request with a single int in attribute 1.
	 */
	public final void sendNumericValue(short code, int value) 
	{
		AttributeList l = new AttributeList(code);
		l.addAttribute(new Attribute((short) 0x01, value));
		enqueue(l);
	}

	/**
	 * A matching 401 reply inserts the new group, returns to page 10 and completes the request.
	 */
	public final void sendAddGroup(String name) 
	{
		AttributeList l = new AttributeList((short) 408);
		l.addAttribute(new Attribute((short) 0x02, name));
		enqueue(l);
	}

	/**
	 * On success, the group name is taken from attribute 2 of this request, not from the reply.
	 */
	public final void sendRenameGroup(String name, int groupId) 
	{
		AttributeList l = new AttributeList((short) 410);
		l.addAttribute(new Attribute((short) 0x01, groupId));
		l.addAttribute(new Attribute((short) 0x02, name));
		enqueue(l);
	}

	/**
	 * On success, the group id in attribute 2 is written into the selected contact's field 54
	 * before the contact is reinserted.
	 */
	public final void sendMoveContact(int contactId, int groupId) 
	{
		AttributeList l = new AttributeList((short) 411);
		l.addAttribute(new Attribute((short) 1, contactId));
		l.addAttribute(new Attribute((short) 2, groupId));
		enqueue(l);
	}

	/**
	 * Answered by a 416 reply that lists the blocked names.
	 */
	public final void sendBlockedUsersRequest() 
	{
		AttributeList l = new AttributeList((short) 415);
		l.addAttribute(new Attribute((short) 1, ((byte) 2)));
		enqueue(l);
	}

	/**
	 * On success, the 413 handlers remove element 0 of screen.requests. They assume the accepted
	 * request is the oldest one added by case 412.
	 */
	public final void sendAcceptRequest(String username, boolean addToContactList, boolean shareMobile, int groupId) 
	{
		AttributeList l = new AttributeList((short) 413);
		l.addAttribute(new Attribute((short) 1, username));
		l.addAttribute(new Attribute((short) 2, (byte) (addToContactList ? 1 : 0)));
		l.addAttribute(new Attribute((short) 3, groupId));
		l.addAttribute(new Attribute((short) 4, (byte) (shareMobile ? 1 : 0)));
		enqueue(l);
	}

	/**
	 * In a success reply, ask byte 1 stores origin and destination for a follow-up and opens a
	 * confirm dialog.
	 */
	public final void sendCall(String origin, String destination, int ask) 
	{
		AttributeList l = new AttributeList((short) 800);
		l.addAttribute(new Attribute((short) 0x01, origin));
		l.addAttribute(new Attribute((short) 0x02, destination));
		l.addAttribute(new Attribute((short) 0x04, (byte) ask));
		enqueue(l);
	}

	/**
	 * Uses the same monitor as run()'s TCP wait: notify wakes it with responseReady already true,
	 * so no lost-connection reply is made. Clearing currentRequest stops later replies from being
	 * treated as answers.
	 */
	public final synchronized void shutdown() {
		responseReady = true;
		notify();
		currentRequest = null;
	}

	// Handles the server's replies to the current request
	public final synchronized void handleResponses(AttributeList[] responses) throws Exception {
		// currentRequest is copied once, so every reply in this batch is judged against the same
		// request. The method shares its monitor with run(), whose wait releases the monitor while
		// it waits.
		AttributeList l = currentRequest;
		// A code 300 request makes the midlet exit before any reply is looked at.
		if (l != null && l.code == 300) {
			midlet.exit();
			return;
		}
		// Each reply is dispatched by its own code. The minor check used by most cases accepts a
		// reply whose minor equals the request's or is zero or negative: a request with minor 7
		// accepts 7, 0 or -1, but not 8.
		if (responses != null) {
			for (int ri = 0; ri < responses.length; ri++) {
				switch (responses[ri].code) {
				// Code 0 is an error reply; run() also builds it from exceptions. It has no minor
				// check and acts only while a request is in flight. Attribute 2 carries the
				// message.
				case 0:
					if (l != null) {
						screen.warningMenu.stop();
						switch (l.code) {
						case 200:
							// A failed 200 request ends the session: polling stops, and the
							// transport type is restored from the saved setting for the next
							// attempt.
							polling = false;
							if (connection != null) {
								connection.disconnect();
								connection = null;
								Main.connectionType = MigMessengerCanvas.getTransportType();
							}
							screen.showPanel(responses[ri].getString((short) 2),MigMessengerCanvas.pendingAction, "Error", screen.warningMenu.returnState, MigMessengerCanvas.currentPage, 21);
							loggedIn = false;
							break;
						case 300:
							midlet.exit();
							break;
						case 500:
							// For a failed message request, kind bytes 1 and 4 show the error
							// inside a conversation, and kind 2 shows a panel. Other kinds show
							// nothing but still complete the request.
							switch (l.getByte((short) 1).byteValue()) {
							case 1:
							case 4:
								// A contact id routes the error to that contact. A type byte above
								// 1 routes it to the conversation named by attribute 4. Otherwise
								// it goes by recipient.
								if (l.getInt((short) 5) != null)
									contactList.receiveMessage(2, l.getInt((short) 5).intValue(),
											responses[ri].getString((short) 2), l.getByte((short) 1).byteValue(),
											l.getString((short) 4).toString(), "Error", 1, null);
								else if (l.getByte((short) 3) != null && l.getByte((short) 3).byteValue() > 1)
									contactList.receiveMessage(2, -1, responses[ri].getString((short) 2),
											l.getByte((short) 1).byteValue(), null, "Error", l.getByte((short) 3).byteValue(),
											l.getString((short) 4));
								else
									contactList.receiveMessage(2, -1, responses[ri].getString((short) 2),
											l.getByte((short) 1).byteValue(), l.getString((short) 4).toString(), "Error",
											1, null);
								break;
							case 2:
								screen.showPanel(responses[ri].getString((short) 2), MigMessengerCanvas.pendingAction, "Error",
										screen.warningMenu.returnState, MigMessengerCanvas.currentPage, 21);
								break;
							}
							break;
						default:
							screen.showPanel(responses[ri].getString((short) 2), MigMessengerCanvas.pendingAction, "Error",
									screen.warningMenu.returnState, MigMessengerCanvas.currentPage, 21);
						}
						// Any error reply concludes the in-flight request.
						responseReady = true;
						notify();
					}
					break;
				case 1:
					// Code 1 is a success reply; the handling depends on which request code it
					// concludes.
					if (l != null && (responses[ri].minor == l.minor || responses[ri].minor <= 0)) {
						screen.warningMenu.stop();
						switch (l.code) {
						case 100:
							// Registration stores the user name and password it sent as the new
							// credentials.
							saveCredentials(l.getString((short) 2), l.getString((short) 3));
							screen.showPanel(responses[ri].getString((short) 1), 16,
									"Success", 0, 15, 20);
							break;
						case 204:
							MigMessengerCanvas.activated = true;
							screen.showPanel(responses[ri].getString((short) 1), 18,
									"Success", 0, 10, 20);
							break;
						case 205:
							screen.screenState = 0;
							MigMessengerCanvas.setPage(41);
							MigMessengerCanvas.ownNumber = l.getString((short) 1);
							break;
						case 206:
							// When setting up with inviteState 1 and the first network, it moves
							// on to the second network and returns early, without changing page.
							if (screen.inviteState == 1 && screen.networkType == 1) {
								screen.msnEnabled = true;
								screen.networkType = 2;
								screen.connectNetwork();
								break;
							}
							MigMessengerCanvas.setPage(10);
							screen.screenState = 0;
							if (screen.networkType == 1) {
								screen.msnEnabled = true;
								break;
							}
							screen.yahooEnabled = true;
							break;
						case 302:
							MigMessengerCanvas.setPage(10);
							screen.screenState = 24;
							screen.showImMenu(screen.networkType);
							break;
						case 405:
							screen.screenState = 0;
							MigMessengerCanvas.setPage(10);
							break;
						case 406:
						case 409:
						case 410:
						case 413:
						case 414:
							// Each of these codes updates the list in its own way, then returns to
							// page 10.
							if (l.code == 406)
								contactListView.removeItem(new Target(screen.selectedContact));
							else if (l.code == 409)
								contactListView.removeItem(new Target(screen.selectedGroup));
							else if (l.code == 410)
								contactListView.renameGroup(l.getString((short) 2));
							else if (l.code == 413 || l.code == 414) {
								// Case 412 adds to screen.requests under the same lock. Here the
								// oldest entry is removed.
								synchronized (screen.requests) {
									screen.requests.removeElementAt(0);
								}
							}
							MigMessengerCanvas.setPage(10);
							screen.screenState = 0;
							break;
						case 411:
							contactListView.removeItem(new Target(screen.selectedContact));
							// Field 54 is set to the new group id as a string before reinsertion,
							// so insertItem sees the updated value.
							screen.selectedContact.setField(54, "" + l.getInt((short) 2));
							contactListView.insertItem(new Target(screen.selectedContact), true, false);
							screen.screenState = 0;
							break;
						case 417:
						case 703:
						case 705:
						case 706:
						case 752:
							screen.screenState = 0;
							// Codes 417, 706 and 752 only reset screenState. Codes 703 and 705
							// also go to page 10 unless it or page 6 is showing, and record
							// attribute 1 as a frequent recipient.
							if (l.code != 703 && l.code != 705)
								break;
							if (MigMessengerCanvas.currentPage != 10 && MigMessengerCanvas.currentPage != 6)
								MigMessengerCanvas.setPage(10);
							MigMessengerCanvas.addFrequentRecipient(l.getString((short) 1));
							break;
						case 500:
							if (l.getByte((short) 1).byteValue() == 2)
								screen.screenState = 0;
							break;
						case 600:
							MigMessengerCanvas.setPage(10);
							screen.screenState = screen.warningMenu.returnState;
							break;
						case 704:
						case 753:
							screen.screenState = 0;
							contactList.removeSelected();
							break;
						case 800:
							// Ask byte 1 means the server wants confirmation: origin and
							// destination are stashed, pendingAction becomes 29 and a confirm
							// dialog shows the reply text.
							if (l.getByte((short) 4).byteValue() == 1) {
								MigMessengerCanvas.pendingText = l.getString((short) 1);
								MigMessengerCanvas.callbackNumber = l.getString((short) 2);
								MigMessengerCanvas.pendingAction = 29;
								screen.confirmMenu = new ScrollList(screen, 22,
										"Confirm", 0);
								screen.confirmMenu.wrapText(responses[ri].getString((short) 1));
								screen.screenState = 22;
								break;
							}
							screen.showPanel(responses[ri].getString((short) 1), 16,
									"Success", 0, 10, 20);
							break;
						case 900:
							screen.showPanel(responses[ri].getString((short) 1), 16,
									"Success", 0, 10, 20);
							break;
						case 903:
							screen.showPanel(responses[ri].getString((short) 1), 44,
									"Success", 0, 10, 20);
							break;
						case 904:
							screen.screenState = 0;
							MigMessengerCanvas.setPage(15);
							break;
						case 907:
							// inviteState 1 marks the linked networks and goes to page 7. State 3
							// unlinks the network being edited. Any other state marks links from
							// attributes 15 and 18 and returns to page 10.
							if (screen.inviteState == 1) {
								if (l.getString((short) 15) != null)
									MigMessengerCanvas.msnLinked = true;
								if (l.getString((short) 18) != null)
									MigMessengerCanvas.yahooLinked = true;
								MigMessengerCanvas.setPage(7);
								screen.screenState = 0;
								break;
							}
							if (screen.inviteState == 3) {
								if (screen.networkType == 1)
									MigMessengerCanvas.msnLinked = false;
								if (screen.networkType == 2)
									MigMessengerCanvas.yahooLinked = false;
								screen.showImMenu(screen.networkType);
								break;
							}
							if (l.getString((short) 15) != null)
								MigMessengerCanvas.msnLinked = true;
							if (l.getString((short) 18) != null)
								MigMessengerCanvas.yahooLinked = true;
							MigMessengerCanvas.setPage(10);
							screen.showImMenu(screen.networkType);
							break;
						case 908:
							screen.showPanel("Your password has been changed.", 34,
									"Success", 26, 10,
									20);
							// Keeps the stored user name and replaces the password with the new
							// one from the request.
							saveCredentials(credentials[0], l.getString((short) 2));
							break;
						case 909:
							// Step 1 asks for confirmation; any other step reports success with
							// pendingAction 26.
							if (l.getByte((short) 3).byteValue() == 1) {
								screen.confirmMenu = new ScrollList(screen, 22, "Confirm", 0);
								screen.confirmMenu.wrapText(responses[ri].getString((short) 1));
								screen.screenState = 22;
								break;
							}
							MigMessengerCanvas.pendingAction = 26;
							screen.showPanel(responses[ri].getString((short) 1), 26, "Success", 0,
									10, 20);
							break;
						}
						// Any matching success concludes the request, including codes that have no
						// case above.
						responseReady = true;
						notify();
					}
					break;
				case 3:
					// On pages 42 or 13, a matching reply confirms that the current transport,
					// host and port work. They are saved, the screen moves to page 15 if a user
					// name is held or page 16 if not, and the connection is dropped.
					if (l != null && (responses[ri].minor == l.minor || responses[ri].minor <= 0)) {
						if (MigMessengerCanvas.currentPage == 42
								|| MigMessengerCanvas.currentPage == 13) {
							screen.warningMenu.stop();
							screen.screenState = 0;
							MigMessengerCanvas.saveTransportType(Main.connectionType);
							MigMessengerCanvas.saveServerSetting(1, ServerConnection.HOST);
							MigMessengerCanvas.saveServerSetting(2, ServerConnection.PORT);
							if (credentials[0] != null)
								MigMessengerCanvas.setPage(15);
							else
								MigMessengerCanvas.setPage(16);
							connection.disconnect();
                            connection = null;							
						}
						responseReady = true;
						notify();
					}
					break;
				case 5:
					// An informational text is stored; the in-flight request is left open.
					MigMessengerCanvas.infoMessage = responses[ri].getString((short) 2);
					break;
				case 6:
					if (l != null && (responses[ri].minor == l.minor || responses[ri].minor <= 0)) {
						screen.warningMenu.stop();
						// The help topic from the request picks the panel title and page; for
						// example, topic 16 opens "Send Money Help?" on page 37. currentPage is
						// assigned directly here, not through setPage.
						if (l.getInt((short) 1).intValue() == 1) {
							screen.requestPanel = new FormPanel(screen, "Search room Help", 35,responses[ri].getString((short) 1));
							MigMessengerCanvas.currentPage = 35;
						} else if (l.getInt((short) 1).intValue() == 2) {
							screen.requestPanel = new FormPanel(screen, "Create Room Help?", 12,responses[ri].getString((short) 1));
							MigMessengerCanvas.currentPage = 12;
						} else if (l.getInt((short) 1).intValue() == 3) {
							screen.requestPanel = new FormPanel(screen, "Credit Card Help?", 26,responses[ri].getString((short) 1));
							MigMessengerCanvas.currentPage = 26;
						} else if (l.getInt((short) 1).intValue() == 4) {
							screen.requestPanel = new FormPanel(screen, "Make Call Help?", 18,responses[ri].getString((short) 1));
							MigMessengerCanvas.currentPage = 18;
						} else if (l.getInt((short) 1).intValue() == 5) {
							screen.requestPanel = new FormPanel(screen, "Registration Help?", 32,responses[ri].getString((short) 1));
							MigMessengerCanvas.currentPage = 32;
						} else if (l.getInt((short) 1).intValue() == 6) {
							screen.requestPanel = new FormPanel(screen, "Voucher/Prepaid Card Help?",28, responses[ri].getString((short) 1));
							MigMessengerCanvas.currentPage = 28;
						} else if (l.getInt((short) 1).intValue() == 16) {
							screen.requestPanel = new FormPanel(screen, "Send Money Help?", 37,responses[ri].getString((short) 1));
							MigMessengerCanvas.currentPage = 37;
						} else if (l.getInt((short) 1).intValue() == 17) {
							screen.requestPanel = new FormPanel(screen, "Transfer credit Help?",39, responses[ri].getString((short) 1));
							MigMessengerCanvas.currentPage = 39;
						}

						screen.screenState = 0;
						responseReady = true;
						notify();
					}
					break;
				case 201:
					if (l != null && (responses[ri].minor == l.minor || responses[ri].minor <= 0)) {
						// The login challenge reply. Attribute 2 becomes the path used by the
						// connection, and attribute 1 is the challenge that is hashed with the
						// stored password. Concluding the 200 request lets the queued 202 go out
						// next.
						ServerConnection.path = responses[ri].getString((short) 2);
						screen.warningMenu.setText("Logging in...");
						sendLoginHash(credentials[1], responses[ri].getString((short) 1));
						responseReady = true;
						notify();
					}
					break;
				case 203:
					if (l != null && (responses[ri].minor == l.minor || responses[ri].minor <= 0)) {
						// Bytes 2, 6 and 8 must be present, because byteValue is called on them.
						// Queuing 400 continues the login sequence 200, 201, 202, 203, 400, and
						// the matching 403 reply at the end turns polling on.
						loggedIn = true;
						MigMessengerCanvas.ownNumber = responses[ri].getString((short) 1);
						MigMessengerCanvas.activated = (responses[ri].getByte((short) 2).byteValue() != 0);
						MigMessengerCanvas.msnLinked = (responses[ri].getByte((short) 6).byteValue() != 0);
						MigMessengerCanvas.yahooLinked = (responses[ri].getByte((short) 8).byteValue() != 0);
						MigMessengerCanvas.currency = responses[ri].getString((short) 11);
						MigMessengerCanvas.lastError = responses[ri].getString((short) 12);
						MigMessengerCanvas.amountLabel = "Amount (" + MigMessengerCanvas.currency + ")";
						if (responses[ri].getString((short) 3) != null)
							MigMessengerCanvas.announcement = responses[ri].getString((short) 3);
						screen.warningMenu.setText("Downloading data from server...");
						sendEmpty((short) 400);
						responseReady = true;
						notify();
					}
					break;
				case 207:
					// Unsolicited network status. When turning on, byte 1 equal to 2 enables
					// msnEnabled and any other value enables yahooEnabled. When turning off, only
					// the enabled network whose byte is 2 or 4 gets a new error menu and is set
					// offline. The text is then put on screen.errorMenu as it stands.
					if (responses[ri].getByte((short) 2).byteValue() == 1) // ON
					{
						if (responses[ri].getByte((short) 1).byteValue() == 2)
							screen.msnEnabled = true;
						else
							screen.yahooEnabled = true;
					} else {
						if (screen.msnEnabled && responses[ri].getByte((short) 1).byteValue() == 2) {
							screen.errorMenu = new ScrollList(screen, 21,"MSN Connection", 0);
							contactListView.setNetworkOffline(1);
							screen.msnEnabled = false;
						} else if (screen.yahooEnabled && responses[ri].getByte((short) 1).byteValue() == 4) {
							screen.errorMenu = new ScrollList(screen, 21,"Yahoo! Connection", 0);
							contactListView.setNetworkOffline(2);
							screen.yahooEnabled = false;
						}
						screen.errorMenu.setText(responses[ri].getString((short) 3));
						screen.screenState = 21;
					}
					break;
				case 301:
					// Ends the session, whether the server sent it or run() made it after a TCP
					// timeout. It has no minor check, so it works even with no request in flight.
					// setCurrent brings the canvas back to the front.
					polling = false;
					screen.warningMenu.stop();
					if (connection != null) {
						connection.disconnect();
						connection = null;
						Main.connectionType = MigMessengerCanvas.getTransportType();
					}
					loggedIn = false;
					screen.showPanel(responses[ri].getString((short) 1), MigMessengerCanvas.pendingAction,
							"Error", -1, MigMessengerCanvas.currentPage, 21);
					screen.display.setCurrent(screen);
					responseReady = true;
					notify();
					break;
				case 401: {
					// A group row. A matching reply to 408 adds the new group and completes the
					// request. Other matching rows, as during the contact download, are inserted
					// only if that group id is not already listed. Unmatched rows are inserted
					// with the first flag set to true.
					if (l != null && (responses[ri].minor == l.minor || responses[ri].minor <= 0)) {
						ContactEntry entry = new ContactEntry(responses[ri].getString((short) 2),
								responses[ri].getInt((short) 1), false, 0);
						if (l != null && l.code == 408) {
							MigMessengerCanvas.setPage(10);
							screen.screenState = 0;
							screen.warningMenu.stop();
							contactListView.insertItem(new Target(entry), true, false);
							responseReady = true;
							notify();
						} else if (contactListView.findGroupIndex(entry.id) == -1)
							contactListView.insertItem(new Target(entry), false, false);
					} else {
						ContactEntry entry = new ContactEntry(responses[ri].getString((short) 2),
								responses[ri].getInt((short) 1), false, 0);
						contactListView.insertItem(new Target(entry), true, false);
					}
					break;
				}
				case 402: {
					// Field 69 is taken from the first network present, in order 12, 14, 18. For
					// example, a contact with only attributes 14 and 18 gets field 69 from
					// msnPresence. Missing bytes 15 and 19 default to 99.
					boolean style = false;
					ListItem entry = new ListItem(null, 99, -1, 0);
					entry.setField(53, "" + responses[ri].getInt((short) 1).intValue());
					if (responses[ri].getInt((short) 2) != null)
						entry.setField(54, "" + responses[ri].getInt((short) 2).intValue());
					if (responses[ri].getString((short) 3) != null)
						entry.setField(4, responses[ri].getString((short) 3));
					if (responses[ri].getString((short) 8) != null)
						entry.setField(1, responses[ri].getString((short) 8));
					if (responses[ri].getString((short) 12) != null) {
						entry.setField(57, responses[ri].getString((short) 12));
						entry.setField(58, "" + responses[ri].getByte((short) 13).byteValue());
						entry.setField(69, "" + entry.mig33Presence);
						style = true;
					}
					if (responses[ri].getString((short) 14) != null) {
						entry.setField(59, responses[ri].getString((short) 14));
						entry.setField(60,
								"" + (responses[ri].getByte((short) 15) != null ? responses[ri].getByte((short) 15).byteValue() : 99));
						if (!style) {
							entry.setField(69, "" + entry.msnPresence);
							style = true;
						}
					}
					if (responses[ri].getString((short) 18) != null) {
						entry.setField(75, responses[ri].getString((short) 18));
						entry.setField(76, "" + (responses[ri].getByte((short) 19) != null ? responses[ri].getByte((short) 19).byteValue() : 99));
						if (!style)
							entry.setField(69, "" + entry.yahooPresence);
					}
					// A matching reply to 405, 407 or 413 inserts the contact and completes the
					// request. Any other contact row replaces an existing entry with the same id
					// (attribute 1), so a repeated row does not create a duplicate.
					if (l != null && (responses[ri].minor == l.minor || responses[ri].minor <= 0) && (l.code == 405 || l.code == 407 || l.code == 413)) {
						if (l.code == 407)
							contactListView.removeItem(new Target(screen.selectedContact));
						if (l.code == 413) {
							synchronized (screen.requests) {
								screen.requests.removeElementAt(0);
							}
						}
						contactListView.insertItem(new Target(entry), true, false);
						MigMessengerCanvas.setPage(10);
						screen.warningMenu.stop();
						screen.screenState = 0;
						responseReady = true;
						notify();
					} else {
						int index = contactListView.findContactIndex(responses[ri].getInt((short) 1).intValue());
						if (index != -1)
							contactListView.removeItem(ContactListView.getItem(index));
						contactListView.insertItem(new Target(entry), false, false);
					}
					break;
				}
				case 403:
					// End of the contact download. If the saved transport is TCP but the session
					// runs over HTTP after ensureConnected's fallback, an info panel explains
					// this. When no transport is saved (-1), the one in use is saved. Polling
					// starts here.
					if (l != null && (responses[ri].minor == l.minor || responses[ri].minor <= 0)) {
						screen.warningMenu.stop();
						screen.screenState = 0;
						contactListView.setTopIndex(0);
						int connectionType = MigMessengerCanvas.getTransportType();
						if (connectionType == Main.TCP && Main.connectionType == Main.HTTP)
							screen.showPanel("Your current connection is connected through HTTP instead of TCP.",
									20, "Info", 0, MigMessengerCanvas.currentPage,
									20);
						else
							screen.afterAnnouncement(0);
						if (connectionType == -1)
							MigMessengerCanvas.saveTransportType(Main.connectionType);
						polling = true;
						responseReady = true;
						notify();
					}
					break;
				case 404:
					// Status update for contact id attribute 1; missing bytes 2, 3 and 5 are
					// passed as -1.
					contactListView.updateStatus(responses[ri].getInt((short) 1).intValue(),
							responses[ri].getByte((short) 2) != null ? (int) responses[ri].getByte((short) 2).byteValue() : -1,
							responses[ri].getByte((short) 3) != null ? (int) responses[ri].getByte((short) 3).byteValue() : -1,
							responses[ri].getByte((short) 5) != null ? (int) responses[ri].getByte((short) 5).byteValue() : -1);
					break;
				case 412:
					// Incoming requests queue at the end, while 413 and 414 remove from the front,
					// so they are handled oldest first.
					synchronized (screen.requests) {
						screen.requests.addElement(responses[ri].getString((short) 1));
					}
					break;
				case 416:
					screen.warningMenu.stop();
					screen.currentMenu = new ScrollList(screen, 34, "Blocked Users", 29);
					// Attribute 2 holds names, each ending in ';': "ann;bob;" gives "ann" and
					// "bob". A name without its ';' makes indexOf return -1, and substring then
					// throws. An empty list shows a panel instead of the menu.
					for (int i = 0; responses[ri].getString((short) 2) != null
							&& (i < responses[ri].getString((short) 2).length());) {
						int end = responses[ri].getString((short) 2).indexOf(";", i);
						screen.currentMenu.addItem(-1, responses[ri].getString((short) 2).substring(i, end), (byte) 1,
								null, -1);
						i = end + 1;
					}
					if (screen.currentMenu.getCount() == 0)
						screen.showPanel("Your block list is empty.", MigMessengerCanvas.pendingAction, "Error",
								3, MigMessengerCanvas.currentPage, 21);
					else
						screen.screenState = 34;
					responseReady = true;
					notify();
					break;
				case 500:
					// Incoming message. Type byte 3 of 2 or 3 passes attribute 4 as the
					// conversation, with no contact id. Other types pass contact id attribute 5,
					// or -1 when it is missing, and use attribute 2 for two arguments.
					if (responses[ri].getByte((short) 3).byteValue() == 3
							|| responses[ri].getByte((short) 3).byteValue() == 2)
						contactList.receiveMessage(1, -1, responses[ri].getString((short) 8),
								responses[ri].getByte((short) 1).byteValue(), null,
								responses[ri].getString((short) 2), responses[ri].getByte((short) 3).byteValue(),
								responses[ri].getString((short) 4));
					else
						contactList.receiveMessage(1,
								responses[ri].getInt((short) 5) != null ? responses[ri].getInt((short) 5).intValue()
										: -1,
								responses[ri].getString((short) 8),
								responses[ri].getByte((short) 1).byteValue(),
								responses[ri].getString((short) 2),
								responses[ri].getString((short) 2),
								responses[ri].getByte((short) 3).byteValue(), null);
					break;
				case 701:
					if (l != null && (responses[ri].minor == l.minor || responses[ri].minor <= 0)) {
						// When recentRooms was requested, rows are buffered in screen.chatRooms
						// until 702. Otherwise each row goes straight onto a mode 7 menu, made new
						// if needed, labelled "(attr4/attr3)"; for example, 5 and 20 give
						// "(5/20)".
						if (l.code == 700 && l.getString((short) 3) != null)
							screen.chatRooms.addElement(responses[ri]);
						else {
							if (screen.currentMenu == null || screen.currentMenu.mode != 7)
								screen.currentMenu = new ScrollList(screen, 7,"Chat Rooms", 0);
							screen.currentMenu.addItem(2,responses[ri].getString((short) 1), (byte) 1, "(" + responses[ri].getInt((short) 4) + "/" + responses[ri].getInt((short) 3) + ")", -1);
						}
					}
					break;
				case 702:
					if (l != null && (responses[ri].minor == l.minor || responses[ri].minor <= 0)) {
						screen.warningMenu.stop();
						// For the recent-rooms request, the buffered rows are turned into a menu,
						// then a separator if there were any rows, then the three fixed action
						// items.
						if (l.code == 700 && l.getString((short) 3) != null) 
						{
							screen.currentMenu = new ScrollList(screen,7, "Chat Rooms",10);
							for (int i = 0; i < screen.chatRooms.size(); i++) 
							{
								AttributeList info = (AttributeList) screen.chatRooms.elementAt(i);
								screen.currentMenu.addItem(2, info.getString((short) 1),
										(byte) 1,
										"(" + info.getInt((short) 4) + "/" + info.getInt((short) 3) + ")", -1);
							}
							if (screen.chatRooms.size() > 0)
								screen.currentMenu.addItem(-1, null, (byte) 1, null, -1);
							screen.currentMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
							screen.currentMenu.addItem(-1, "Search", (byte) 1, null, 2);
							screen.currentMenu.addItem(-1, "Create Room", (byte) 1, null, 3);
						} 
						else 
						{
							// An empty page shows a panel and returns at once. Any replies after
							// this one in the array are not processed, so repaint and completion
							// happen here.
							if (screen.currentMenu == null || screen.currentMenu.getCount() == 0) 
							{
								screen.showPanel("No chat rooms found.", MigMessengerCanvas.pendingAction, "Error", 7, MigMessengerCanvas.currentPage, 21);
								screen.repaint();
								responseReady = true;
								notify();
								return;
							}
							// With chatRoomPage 2 and a page count of 5 in byte 1, the title reads
							// "Chat Rooms (2/5)", and both Next and Previous are added after a
							// separator.
							screen.currentMenu.title = "Chat Rooms (" + screen.chatRoomPage + "/"+ responses[ri].getByte((short) 1).byteValue() + ")";
							if (screen.chatRoomPage < responses[ri].getByte((short) 1).byteValue()|| screen.chatRoomPage > 1)
								screen.currentMenu.addItem(-1, null, (byte) 1, null, -1);
							if (screen.chatRoomPage < responses[ri].getByte((short) 1).byteValue())
								screen.currentMenu.addItem(-1, "Next", (byte) 1, null, 4);
							if (screen.chatRoomPage > 1)
								screen.currentMenu.addItem(-1, "Previous", screen.chatRoomPage == 1 ? (byte) 2 : (byte) 1, null, 5);
						}
						MigMessengerCanvas.setPage(10);
						screen.screenState = 7;
						// An optional attribute 2 text is shown as an info panel over the room
						// list.
						if (responses[ri].getString((short) 2) != null)
							screen.showPanel(responses[ri].getString((short) 2),
									43, "Info",
									screen.screenState, MigMessengerCanvas.currentPage,
									20);
						responseReady = true;
						notify();
					}
					break;
				case 708:
				case 755:
					screen.warningMenu.stop();
					int indexBegin = 0;
					// pendingAction 39 to 42 picks which user-list menu is built. Any other value
					// leaves screen.currentMenu and screenState unchanged.
					if (MigMessengerCanvas.pendingAction == 39) {
						screen.currentMenu = new ScrollList(screen,30, "Kick User",0);
						screen.screenState = 30;
					} else if (MigMessengerCanvas.pendingAction == 40) {
						screen.currentMenu = new ScrollList(screen,33, "List Users",0);
						screen.screenState = 33;
					} else if (MigMessengerCanvas.pendingAction == 41) {
						screen.currentMenu = new ScrollList(screen,31, "Private Chat", 0);
						screen.screenState = 31;
					} else if (MigMessengerCanvas.pendingAction == 42) {
						screen.currentMenu = new ScrollList(screen,35, "Add to Contact List",
								0);
						screen.screenState = 35;
					}
					// The user list is ';'-terminated; the own name is left out of the add-contact list
					while (responses[ri].getString((short) 2) != null
							&& indexBegin < responses[ri].getString((short) 2).length()) {
						// For example, with "me;ann;" and credentials[0] "me", the add-contact
						// menu (state 35) gets only "ann", while the other menus also list "me".
						int indexEnd = responses[ri].getString((short) 2).indexOf(";", indexBegin);
						if (!responses[ri].getString((short) 2).substring(indexBegin, indexEnd).equals(
								credentials[0])) {
							screen.currentMenu.addItem(-1, responses[ri].getString((short) 2).substring(
									indexBegin, indexEnd), (byte) 1, null, -1);
						} else if (screen.screenState != 35)
							screen.currentMenu.addItem(-1, responses[ri].getString((short) 2).substring(
									indexBegin, indexEnd), (byte) 1, null, -1);
						indexBegin = indexEnd + 1;
					}
					if (screen.screenState == 35
							&& screen.currentMenu.getCount() == 0)
						screen.showPanel("The chat room is empty.", MigMessengerCanvas.pendingAction, "Error",
								0, MigMessengerCanvas.currentPage, 21);
					else if (screen.screenState == 31) {
						// The private chat menu starts with an entry for typing a name, followed
						// by a separator.
						screen.currentMenu.insertItem(-1, 0, "Enter Username", (byte) 1);
						screen.currentMenu.insertItem(-1, 1, null, (byte) 1);
					}
					responseReady = true;
					notify();
					break;
				case 750:
					// A matching reply to 751 converts the conversation and completes the request.
					// Any other 750 converts using attribute 2 and leaves the request open.
					if (l != null && l.code == 751 && (responses[ri].minor == l.minor || responses[ri].minor <= 0)) {
						screen.warningMenu.stop();
						contactList.convertToGroupChat(responses[ri].getString((short) 1), null);
						responseReady = true;
						notify();
					} else {
						contactList.convertToGroupChat(responses[ri].getString((short) 1), responses[ri]
								.getString((short) 2));
					}
					screen.screenState = 0;
					break;
				case 902:
					if (l != null && (responses[ri].minor == l.minor || responses[ri].minor <= 0)) {
						screen.warningMenu.stop();
						// The balance text is kept in a static field and also shown on page 20.
						MigMessengerCanvas.balance = responses[ri].getString((short) 1);
						screen.currentPanel = new FormPanel(screen, "My Balance", 20,responses[ri].getString((short) 1));
						MigMessengerCanvas.setPage(20);
						screen.screenState = 0;
						responseReady = true;
						notify();
					}
					break;
				case 906:
					if (l != null && (responses[ri].minor == l.minor || responses[ri].minor <= 0)) {
						// The reply is kept as screen.pendingRequest for sendImDetails. A setup
						// panel is filled only when both id fields for the current network are
						// present.
						screen.pendingRequest = responses[ri];
						if (screen.networkType == 1) {
							if (responses[ri].getString((short) 15) != null
									&& responses[ri].getString((short) 16) != null) {
								screen.currentPanel = new FormPanel(screen, "MSN Setup",
										22, "MSN");
								screen.currentPanel.setValues(responses[ri].getString((short) 15), responses[ri]
										.getString((short) 16));
							}
						} else if (screen.networkType == 2) {
							if (responses[ri].getString((short) 18) != null
									&& responses[ri].getString((short) 19) != null) {
								screen.currentPanel = new FormPanel(screen, "Yahoo! Setup",
										22, "Yahoo!");
								screen.currentPanel.setValues(responses[ri].getString((short) 18), responses[ri]
										.getString((short) 19));
							}
						}
						MigMessengerCanvas.setPage(22);
						screen.screenState = 0;
						responseReady = true;
						notify();
					}
					break;
				}

			}
		} 
		else 
		{
			// A null reply array with a request in flight shows a connection error. responseReady
			// is not set here.
			if (l != null) {
				screen.warningMenu.stop();
				screen.showPanel(
						"Connection Error. Please go to http://wap.messenger.example to resolve the problem Unexpected response.",
						MigMessengerCanvas.pendingAction, "Error",
						screen.warningMenu.returnState, MigMessengerCanvas.currentPage,
						21);
			}
		}

		// One repaint covers every reply in the batch.
		screen.repaint();
	}

	/**
	 * The message is appended straight after the fixed text. The connection is dropped and the
	 * transport restored only while logged in; otherwise only the panel is shown.
	 */
	public final void onDisconnect(String message) {
		screen.showPanel("Unexpected disconnection. Please reconnect." + message,
                         MigMessengerCanvas.pendingAction, "Error", -1, MigMessengerCanvas.currentPage,
				21);
		if (loggedIn) {
			if (connection != null) {
				connection.disconnect();
				connection = null;
				Main.connectionType = MigMessengerCanvas.getTransportType();
			}
			loggedIn = false;
		}
		screen.repaint();
	}

	public void run() {
		// Starting at 0 lets the first idle check pass as soon as polling is on. The minor is
		// requestCount % 32767 + 1, so count 0 gives minor 1 and count 41 gives 42.
		long lastRequest = 0;
		short requestCount = 0;
		while (true) {
			synchronized (pendingRequests) {
				// Queued requests always take priority over polling.
				if (!pendingRequests.isEmpty()) {
					currentRequest = (AttributeList) pendingRequests.firstElement();
					currentRequest.minor = (short) (requestCount % 32767 + 1);
					pendingRequests.removeElementAt(0);
				} 
                else if (polling && (System.currentTimeMillis() - lastRequest) > (Main.connectionType == Main.HTTP ? 5000: 60000)) 
				{
					// Idle: poll over HTTP, or send a keep-alive over TCP
					if (Main.connectionType == Main.HTTP)
						currentRequest = null;
					else if (Main.connectionType == Main.TCP) 
					{
						currentRequest = new AttributeList((short) 2);
						currentRequest.minor = (short) (requestCount % 32767 + 1);
					}
				}
                else 
				{
					try {
						// The timed wait re-checks the poll timer every second even when nothing
						// notifies.
						pendingRequests.wait(1000);
					} catch (Exception e) {
						// ignore
					}
					continue;
				}
			}
			responseReady = false;
			try 
			{
				// A failed connect becomes an exception that the catch below turns into a code 0
				// error reply.
				if (!ensureConnected())
					throw new Exception("Connection Error. Please go to http://wap.messenger.example to resolve the problem");
				// Locks the same monitor as handleResponses and shutdown. wait releases it, so
				// those methods can run while this thread waits.
				synchronized (this) 
				{
					AttributeList[] responses = connection.sendRequest(currentRequest);
					lastRequest = System.currentTimeMillis();
					// A null TCP result means the answer comes later through handleResponses. The
					// wait is 90 s for the 400 contact download and 60 s for anything else.
					if (Main.connectionType == Main.TCP && responses == null) 
					{
						try 
						{
							wait((currentRequest.code == 400) ? 90000
									: 60000);
						} catch (Exception e) {
							// ignore
						}
						// If nothing concluded the request in time, a 301 reply is made that ends
						// the session; its message ends with the request code, such as
						// "...reconnect.400".
						if (!responseReady) 
						{
							AttributeList reply = new AttributeList((short) 301);
							reply.addAttribute(new Attribute((short) 1, "Connection to server is lost. Please reconnect."+currentRequest.code));
							try 
							{
								handleResponses(new AttributeList[] { reply });
							} 
							catch (Exception e) 
							{
								onDisconnect(e.toString());
							}
						}
					} 
					else {
						try {
							// HTTP replies, and TCP replies returned directly, are handled on this
							// thread.
							handleResponses(responses);
						} catch (Exception e) {
							onDisconnect(e.toString());
						}
					}
				}
			} 
			catch (Exception e) 
			{
				// Any failure is turned into a code 0 reply with the message in attribute 2. Case
				// 0 shows it only when a request is in flight, so a failed HTTP poll stays silent.
				AttributeList reply = new AttributeList((short) 0);
				reply.addAttribute(new Attribute((short) 2, e.getMessage()));
				try 
				{
					handleResponses(new AttributeList[] { reply });
				} 
				catch (Exception ex) 
				{
					onDisconnect(e.toString());
				}
			}
			// The count rises even after a failure, so every attempt gets a new minor.
			requestCount++;
		}
	}
}
