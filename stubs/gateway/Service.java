/*
 * STAND-IN: the state and request handling of the stand-in gateway server.
 * The real gateway cannot be had; this one keeps accounts, contact lists, rooms
 * and group chats in memory and answers the requests that unnamed.ServerLink sends.
 * What stands behind the real gateway (the SMS side, call-back calls) only prints
 * on the console what it would have sent. Billing answers unpaid.
 */
package gateway;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import unnamed.Attribute;
import unnamed.AttributeList;

public final class Service {

	public static final class Account {
		public String username, password, mobile, activationCode, msnUser, msnPassword, yahooUser, yahooPassword;
		public boolean activated, msnOn, yahooOn;
		public int balance, presence = 1;
		public final List<Group> groups = new ArrayList<Group>();
		public final List<Contact> contacts = new ArrayList<Contact>();
		public final List<String> blocked = new ArrayList<String>();
		public final List<String> requests = new ArrayList<String>();
		public final Map<String, Boolean> sharesWith = new TreeMap<String, Boolean>();
		final List<Session> sessions = new ArrayList<Session>();
	}

	public static final class Group {
		public int id;
		public String name;
	}

	public static final class Contact {
		public int id, group;
		public String display, mobile, user, msn, yahoo;
	}

	static final class Room {
		String name, owner;
		final List<String> members = new ArrayList<String>();
	}

	// A client connection: one TCP socket, or one HTTP session path
	public static class Session {
		Account account;
		String user, challenge, path;
		final Vector<AttributeList> queue = new Vector<AttributeList>();

		// TCP sessions write pushes at once; HTTP sessions keep them for the next poll
		void push(AttributeList p) {
			queue.addElement(p);
		}

		void close() {
		}
	}

	static final int ROOM_CAPACITY = 25, ROOMS_PER_PAGE = 5;

	public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, Room> rooms = new TreeMap<String, Room>(String.CASE_INSENSITIVE_ORDER);
	final Map<String, List<String>> groupChats = new TreeMap<String, List<String>>();
	public String announcement;
	private int nextId = 1;
	private final Random random = new Random();

	public static AttributeList packet(int code, int minor, Object... tagsAndValues) {
		AttributeList p = new AttributeList((short) code);
		p.minor = (short) minor;
		for (int i = 0; i < tagsAndValues.length; i += 2) {
			short tag = ((Integer) tagsAndValues[i]).shortValue();
			Object v = tagsAndValues[i + 1];
			if (v instanceof String)
				p.addAttribute(new Attribute(tag, (String) v));
			else if (v instanceof Byte)
				p.addAttribute(new Attribute(tag, ((Byte) v).byteValue()));
			else if (v instanceof Integer)
				p.addAttribute(new Attribute(tag, ((Integer) v).intValue()));
		}
		return p;
	}

	static AttributeList error(AttributeList req, String text) {
		return packet(0, req.minor, 2, text);
	}

	static AttributeList done(AttributeList req, String text) {
		return text == null ? packet(1, req.minor) : packet(1, req.minor, 1, text);
	}

	private static byte b(int v) {
		return (byte) v;
	}

	// What the SMS and call-back side would have sent
	public final List<String> outbox = new Vector<String>();

	void console(String line) {
		outbox.add(line);
		System.out.println("[gateway] " + line);
	}

	public synchronized Account account(String username) {
		return username == null ? null : accounts.get(username.toLowerCase());
	}

	// Billing stand-in: only a test's own call sets a balance
	public synchronized void setBalance(String username, int cents) {
		account(username).balance = cents;
	}

	public static boolean online(Account a) {
		return a != null && !a.sessions.isEmpty();
	}

	private static int presence(Account a) {
		return online(a) ? a.presence : 99;
	}

	private Account imAccount(int network, String name) {
		for (Account a : accounts.values())
			if (name != null && name.equalsIgnoreCase(network == 4 ? a.msnUser : a.yahooUser))
				return a;
		return null;
	}

	private static void pushAll(Account a, AttributeList p) {
		if (a != null)
			for (Session s : new ArrayList<Session>(a.sessions))
				s.push(p);
	}

	private static Contact contact(Account owner, int id) {
		for (Contact c : owner.contacts)
			if (c.id == id)
				return c;
		return null;
	}

	private static Contact contactByUser(Account owner, String user) {
		for (Contact c : owner.contacts)
			if (user != null && user.equalsIgnoreCase(c.user))
				return c;
		return null;
	}

	private static Group group(Account owner, int id) {
		for (Group g : owner.groups)
			if (g.id == id)
				return g;
		return null;
	}

	private Group addGroup(Account a, String name) {
		Group g = new Group();
		g.id = nextId++;
		g.name = name;
		a.groups.add(g);
		return g;
	}

	private AttributeList record(Contact c, int minor) {
		AttributeList p = packet(402, minor, 1, c.id, 2, c.group, 3, c.display);
		if (c.mobile != null)
			p.addAttribute(new Attribute((short) 8, c.mobile));
		if (c.user != null) {
			p.addAttribute(new Attribute((short) 12, c.user));
			p.addAttribute(new Attribute((short) 13, b(presence(account(c.user)))));
		}
		if (c.msn != null) {
			Account a = imAccount(4, c.msn);
			p.addAttribute(new Attribute((short) 14, c.msn));
			p.addAttribute(new Attribute((short) 15, b(a != null && a.msnOn ? presence(a) : 99)));
		}
		if (c.yahoo != null) {
			Account a = imAccount(6, c.yahoo);
			p.addAttribute(new Attribute((short) 18, c.yahoo));
			p.addAttribute(new Attribute((short) 19, b(a != null && a.yahooOn ? presence(a) : 99)));
		}
		return p;
	}

	// Tells everyone who has this account in their list (by mig33, MSN or Yahoo! name) its presence
	private void presenceChanged(Account a) {
		for (Account viewer : accounts.values()) {
			if (!online(viewer))
				continue;
			for (Contact c : viewer.contacts) {
				AttributeList p = packet(404, 0, 1, c.id);
				if (a.username.equalsIgnoreCase(c.user))
					p.addAttribute(new Attribute((short) 2, b(presence(a))));
				if (c.msn != null && c.msn.equalsIgnoreCase(a.msnUser))
					p.addAttribute(new Attribute((short) 3, b(a.msnOn ? presence(a) : 99)));
				if (c.yahoo != null && c.yahoo.equalsIgnoreCase(a.yahooUser))
					p.addAttribute(new Attribute((short) 5, b(a.yahooOn ? presence(a) : 99)));
				if (p.attributes.size() > 1)
					pushAll(viewer, p);
			}
		}
	}

	public synchronized void disconnected(Session s) {
		Account a = s.account;
		s.account = null;
		if (a != null && a.sessions.remove(s) && a.sessions.isEmpty()) {
			a.msnOn = a.yahooOn = false;
			for (Room r : rooms.values())
				leave(r.members, r.name, 3, a.username, " has left");
			presenceChanged(a);
		}
	}

	private void notice(String user, String chat, int type, String text) {
		pushAll(account(user), packet(500, 0, 1, b(1), 2, chat, 3, b(type), 4, chat, 8, text));
	}

	private void broadcast(List<String> members, String from, AttributeList p) {
		for (String m : members)
			if (!m.equalsIgnoreCase(from) && !account(m).blocked.contains(from))
				pushAll(account(m), p);
	}

	private void leave(List<String> members, String chat, int type, String user, String why) {
		if (members.remove(user))
			for (String m : members)
				notice(m, chat, type, user + why);
	}

	private static String names(List<String> members) {
		StringBuffer b = new StringBuffer();
		for (String m : members)
			b.append(m).append(';');
		return b.toString();
	}

	private String code() {
		return String.valueOf(1000 + random.nextInt(9000));
	}

	private static String money(int cents) {
		return "AUD$" + cents / 100 + "." + (cents % 100 < 10 ? "0" : "") + cents % 100;
	}

	public synchronized List<AttributeList> handle(Session s, AttributeList req) {
		List<AttributeList> out = new ArrayList<AttributeList>();
		Account me = s.account;
		int code = req.code;
		if (me == null && code != 2 && code != 7 && code != 100 && code != 200 && code != 202 && code != 903 && code != 904) {
			out.add(error(req, "Please log in first."));
			return out;
		}
		switch (code) {
		case 2:
			out.add(packet(3, req.minor));
			break;
		case 7: {
			int topic = req.getInt((short) 1).intValue();
			String[] help = { null, "Enter a word of the room's name to find the rooms that have it.",
					"Enter a name for your new chat room. Other users can then find and join it.",
					"Enter your card's details and choose an amount. The payment is made over a secure connection.",
					"Enter the number to call and your own number: we call you back and connect the call.",
					"Choose a username and a password and enter your mobile number: an activation code is sent to it.",
					"Enter the number printed on your voucher or prepaid card." };
			String text = topic < help.length ? help[topic]
					: topic == 16 ? "Send money to our account by bank transfer, quoting your username."
					: topic == 17 ? "Enter the recipient's username and the amount to transfer from your balance." : null;
			out.add(text == null ? error(req, "No help on this topic.") : packet(6, req.minor, 1, text));
			break;
		}
		case 100: {
			String user = req.getString((short) 2), password = req.getString((short) 3), mobile = req.getString((short) 4);
			if (user == null || password == null || mobile == null || user.length() == 0) {
				out.add(error(req, "Username, password and mobile number are required."));
			} else if (account(user) != null) {
				out.add(error(req, "The username " + user + " is already taken."));
			} else {
				Account a = new Account();
				a.username = user.toLowerCase();
				a.password = password;
				a.mobile = mobile;
				a.activationCode = code();
				addGroup(a, "Friends");
				accounts.put(a.username, a);
				console("SMS to " + mobile + ": your activation code is " + a.activationCode);
				out.add(done(req, "Registration successful. Your activation code has been sent to " + mobile + "."));
			}
			break;
		}
		case 200: {
			Account a = account(req.getString((short) 5));
			if (a == null) {
				out.add(error(req, "Incorrect username or password."));
				break;
			}
			s.user = a.username;
			s.challenge = Integer.toHexString(random.nextInt());
			out.add(packet(201, req.minor, 1, s.challenge, 2, s.path != null ? s.path : "s"));
			break;
		}
		case 202: {
			Account a = account(s.user);
			Integer hash = req.getInt((short) 1);
			if (a == null || s.challenge == null || hash == null
					|| hash.intValue() != (s.challenge + a.password.toLowerCase()).hashCode()) {
				out.add(error(req, "Incorrect username or password."));
				break;
			}
			for (Session old : new ArrayList<Session>(a.sessions)) {
				a.sessions.remove(old);
				old.account = null;
				old.push(packet(301, 0, 1, "You have logged in from another device."));
				old.close();
			}
			s.account = a;
			a.sessions.add(s);
			a.presence = 1;
			AttributeList p = packet(203, req.minor, 1, a.mobile, 2, b(a.activated ? 1 : 0), 6, b(a.msnUser != null ? 1 : 0), 8,
					b(a.yahooUser != null ? 1 : 0), 11, "AUD$", 12, "Welcome " + a.username);
			if (announcement != null)
				p.addAttribute(new Attribute((short) 3, announcement));
			out.add(p);
			presenceChanged(a);
			break;
		}
		case 204:
			if (me.activationCode.equals(req.getString((short) 1))) {
				me.activated = true;
				out.add(done(req, "Your account is now activated."));
			} else {
				out.add(error(req, "The activation code is not valid."));
			}
			break;
		case 205:
			me.mobile = req.getString((short) 1);
			console("SMS to " + me.mobile + ": your activation code is " + me.activationCode);
			out.add(done(req, "The activation code has been sent to " + me.mobile + "."));
			break;
		case 206:
		case 302: {
			int network = req.getByte((short) 1).intValue();
			String name = network == 2 ? "MSN" : "Yahoo!";
			boolean was = network == 2 ? me.msnOn : me.yahooOn;
			if (code == 206 && (network == 2 ? me.msnUser : me.yahooUser) == null) {
				out.add(error(req, "Please set up your " + name + " login first."));
				break;
			}
			if (network == 2)
				me.msnOn = code == 206;
			else
				me.yahooOn = code == 206;
			out.add(done(req, null));
			if (code == 206 || was)
				out.add(packet(207, 0, 1, b(network), 2, b(code == 206 ? 1 : 0), 3,
						code == 206 ? "Signed in to " + name + "." : "Signed out of " + name + "."));
			presenceChanged(me);
			break;
		}
		case 300:
			out.add(done(req, null));
			disconnected(s);
			break;
		case 400:
			for (Group g : me.groups)
				out.add(packet(401, req.minor, 1, g.id, 2, g.name));
			for (Contact c : me.contacts)
				out.add(record(c, req.minor));
			out.add(packet(403, req.minor));
			for (String r : me.requests)
				out.add(packet(412, 0, 1, r));
			break;
		case 405: {
			Integer g = req.getInt((short) 2);
			Contact c = new Contact();
			c.group = g != null && group(me, g.intValue()) != null ? g.intValue() : me.groups.get(0).id;
			c.mobile = req.getString((short) 8);
			c.user = req.getString((short) 12);
			c.msn = req.getString((short) 14);
			c.yahoo = req.getString((short) 18);
			c.display = req.getString((short) 3);
			Account other = account(c.user);
			if (c.user != null) {
				c.user = c.user.toLowerCase();
				if (other == null || other == me) {
					out.add(error(req, "The user " + c.user + " does not exist."));
					break;
				}
				if (contactByUser(me, c.user) != null) {
					out.add(error(req, c.user + " is already in your contact list."));
					break;
				}
				me.sharesWith.put(other.username, Boolean.valueOf(req.getByte((short) 24) != null && req.getByte((short) 24).byteValue() == 1));
			}
			if (c.display == null)
				c.display = c.user != null ? c.user : c.msn != null ? c.msn : c.yahoo != null ? c.yahoo : c.mobile;
			if (c.display == null) {
				out.add(error(req, "Please enter the contact's details."));
				break;
			}
			c.id = nextId++;
			me.contacts.add(c);
			out.add(record(c, req.minor));
			if (other != null && !other.blocked.contains(me.username) && !other.requests.contains(me.username)) {
				other.requests.add(me.username);
				pushAll(other, packet(412, 0, 1, me.username));
			}
			break;
		}
		case 406: {
			Contact c = contact(me, req.getInt((short) 1).intValue());
			if (c == null)
				out.add(error(req, "The contact does not exist."));
			else {
				me.contacts.remove(c);
				out.add(done(req, null));
			}
			break;
		}
		case 407:
		case 411: {
			Contact c = contact(me, req.getInt((short) 1).intValue());
			Integer g = req.getInt((short) 2);
			if (c == null || g == null || group(me, g.intValue()) == null) {
				out.add(error(req, "The contact or group does not exist."));
				break;
			}
			c.group = g.intValue();
			if (code == 411) {
				out.add(done(req, null));
				break;
			}
			c.display = req.getString((short) 3) != null ? req.getString((short) 3) : c.display;
			c.mobile = req.getString((short) 8);
			c.user = req.getString((short) 12) != null ? req.getString((short) 12).toLowerCase() : null;
			c.msn = req.getString((short) 14);
			c.yahoo = req.getString((short) 18);
			out.add(record(c, req.minor));
			break;
		}
		case 408: {
			Group g = addGroup(me, req.getString((short) 2));
			out.add(packet(401, req.minor, 1, g.id, 2, g.name));
			break;
		}
		case 409:
		case 410: {
			Group g = group(me, req.getInt((short) 1).intValue());
			if (g == null) {
				out.add(error(req, "The group does not exist."));
				break;
			}
			if (code == 410) {
				g.name = req.getString((short) 2);
			} else {
				for (Contact c : me.contacts)
					if (c.group == g.id) {
						g = null;
						break;
					}
				if (g == null || me.groups.size() < 2) {
					out.add(error(req, g == null ? "Group must be empty." : "You must have at least one group."));
					break;
				}
				me.groups.remove(g);
			}
			out.add(done(req, null));
			break;
		}
		case 413:
		case 414: {
			Account other = account(req.getString((short) 1));
			me.requests.remove(req.getString((short) 1));
			if (other == null) {
				out.add(error(req, "The user does not exist."));
				break;
			}
			if (code == 414 || req.getByte((short) 2).byteValue() != 1) {
				out.add(done(req, null));
			} else {
				Contact c = contactByUser(me, other.username);
				if (c == null) {
					c = new Contact();
					c.id = nextId++;
					c.user = c.display = other.username;
					me.contacts.add(c);
				}
				Integer g = req.getInt((short) 3);
				c.group = g != null && group(me, g.intValue()) != null ? g.intValue() : me.groups.get(0).id;
				if (Boolean.TRUE.equals(other.sharesWith.get(me.username)))
					c.mobile = other.mobile;
				out.add(record(c, req.minor));
			}
			if (code == 413) {
				Contact mine = contactByUser(other, me.username);
				if (mine != null && req.getByte((short) 4) != null && req.getByte((short) 4).byteValue() == 1) {
					mine.mobile = me.mobile;
					pushAll(other, record(mine, 0));
				}
				pushAll(other, packet(5, 0, 2, me.username + " has accepted your contact request."));
			}
			break;
		}
		case 415:
			out.add(packet(416, req.minor, 2, names(me.blocked)));
			break;
		case 417: {
			String user = req.getString((short) 1).toLowerCase();
			me.blocked.remove(user);
			if (req.getByte((short) 2).byteValue() == 2)
				me.blocked.add(user);
			out.add(done(req, null));
			break;
		}
		case 500:
			message(s, req, out);
			break;
		case 600:
			me.presence = req.getByte((short) 1).intValue();
			out.add(done(req, null));
			presenceChanged(me);
			break;
		case 700: {
			String search = req.getString((short) 1), recent = req.getString((short) 3);
			List<Room> found = new ArrayList<Room>();
			for (Room r : rooms.values())
				if (recent != null ? (recent + ";").toLowerCase().indexOf(";" + r.name.toLowerCase() + ";") >= 0
						: search == null || r.name.toLowerCase().indexOf(search.toLowerCase()) >= 0)
					found.add(r);
			int pages = recent != null ? 1 : Math.max(1, (found.size() + ROOMS_PER_PAGE - 1) / ROOMS_PER_PAGE);
			int page = req.getByte((short) 2) != null ? Math.min(pages, Math.max(1, req.getByte((short) 2).intValue())) : 1;
			for (int i = recent != null ? 0 : (page - 1) * ROOMS_PER_PAGE; i < found.size() && (recent != null || i < page * ROOMS_PER_PAGE); i++)
				out.add(packet(701, req.minor, 1, found.get(i).name, 3, ROOM_CAPACITY, 4, found.get(i).members.size()));
			out.add(packet(702, req.minor, 1, b(pages)));
			break;
		}
		case 703:
		case 705: {
			String name = req.getString((short) 1);
			Room r = rooms.get(name);
			if (code == 705) {
				if (r != null) {
					out.add(error(req, "The room " + name + " already exists."));
				} else {
					r = new Room();
					r.name = name;
					r.owner = me.username;
					rooms.put(name, r);
					out.add(done(req, null));
				}
			} else if (r == null) {
				out.add(error(req, "The room " + name + " does not exist."));
			} else if (!r.members.contains(me.username) && r.members.size() >= ROOM_CAPACITY) {
				out.add(error(req, "The room " + r.name + " is full."));
			} else {
				if (!r.members.contains(me.username)) {
					for (String m : r.members)
						notice(m, r.name, 3, me.username + " has entered");
					r.members.add(me.username);
				}
				out.add(packet(500, 0, 1, b(1), 2, r.name, 3, b(3), 4, r.name, 8, "Welcome to " + r.name));
				out.add(done(req, null));
			}
			break;
		}
		case 704: {
			Room r = rooms.get(req.getString((short) 1));
			if (r != null)
				leave(r.members, r.name, 3, me.username, " has left");
			out.add(done(req, null));
			break;
		}
		case 706: {
			Room r = rooms.get(req.getString((short) 1));
			String user = req.getString((short) 2);
			if (r == null || !r.members.contains(me.username) || !r.members.contains(user)) {
				out.add(error(req, user + " is not in this room."));
				break;
			}
			notice(user, r.name, 3, "You have been kicked by " + me.username);
			leave(r.members, r.name, 3, user, " has been kicked by " + me.username);
			out.add(done(req, null));
			break;
		}
		case 707:
		case 754: {
			List<String> members = code == 707 ? (rooms.get(req.getString((short) 1)) != null ? rooms.get(req.getString((short) 1)).members : null)
					: groupChats.get(req.getString((short) 1));
			out.add(members == null ? error(req, "The chat does not exist.") : packet(code + 1, req.minor, 2, names(members)));
			break;
		}
		case 751:
		case 752: {
			String id = code == 751 ? "Group Chat " + nextId++ : req.getString((short) 1);
			Account invitee = account(req.getString((short) 2));
			List<String> members = code == 751 ? new ArrayList<String>() : groupChats.get(id);
			if (!online(invitee) || members == null) {
				out.add(error(req, req.getString((short) 2) + " is not online."));
				break;
			}
			if (code == 751) {
				String peer = req.getString((short) 1).toLowerCase();
				members.add(me.username);
				members.add(peer);
				groupChats.put(id, members);
				pushAll(account(peer), packet(750, 0, 1, id, 2, me.username));
				out.add(packet(750, req.minor, 1, id));
			} else {
				out.add(done(req, null));
			}
			for (String m : members)
				notice(m, id, 2, invitee.username + " has joined");
			members.add(invitee.username);
			notice(invitee.username, id, 2, me.username + " has invited you to a group chat with " + names(members));
			break;
		}
		case 753: {
			List<String> members = groupChats.get(req.getString((short) 1));
			if (members != null)
				leave(members, req.getString((short) 1), 2, me.username, " has left");
			out.add(done(req, null));
			break;
		}
		case 800:
			if (!me.activated) {
				out.add(error(req, "You need to activate your account first."));
			} else if (req.getByte((short) 4).byteValue() == 1) {
				out.add(done(req, "Call " + req.getString((short) 2) + " from " + req.getString((short) 1) + "? We will call you back to connect it."));
			} else {
				console("CALL back " + req.getString((short) 1) + " and connect it to " + req.getString((short) 2));
				out.add(done(req, "We are calling you back at " + req.getString((short) 1) + "."));
			}
			break;
		case 900:
			console("SMS to " + req.getString((short) 1) + ": " + req.getString((short) 2) + " (" + me.username + ") invites you to Mig Messenger.");
			out.add(done(req, "Your invitation has been sent to " + req.getString((short) 1) + "."));
			break;
		case 901:
			out.add(packet(902, req.minor, 1, "Your balance is " + money(me.balance) + "."));
			break;
		case 903:
			out.add(error(req, req.getByte((short) 2).byteValue() == 3 ? "Your card payment was declined." : "The voucher number is not valid."));
			break;
		case 904: {
			String mobile = req.getString((short) 2);
			Account a = null;
			for (Account x : accounts.values())
				if (x.mobile.equals(mobile))
					a = x;
			if (a == null) {
				out.add(error(req, "No account has the mobile number " + mobile + "."));
			} else {
				console("SMS to " + mobile + ": your username is " + a.username + " and your password is " + a.password);
				out.add(done(req, "Your password has been sent to " + mobile + "."));
			}
			break;
		}
		case 905: {
			AttributeList p = packet(906, req.minor, 1, me.username);
			if (me.msnUser != null) {
				p.addAttribute(new Attribute((short) 15, me.msnUser));
				p.addAttribute(new Attribute((short) 16, me.msnPassword));
			}
			if (me.yahooUser != null) {
				p.addAttribute(new Attribute((short) 18, me.yahooUser));
				p.addAttribute(new Attribute((short) 19, me.yahooPassword));
			}
			out.add(p);
			break;
		}
		case 907:
			if (req.getString((short) 15) != null) {
				boolean remove = req.getString((short) 15).length() == 0;
				me.msnUser = remove ? null : req.getString((short) 15);
				me.msnPassword = remove ? null : req.getString((short) 16);
				me.msnOn &= !remove;
			}
			if (req.getString((short) 18) != null) {
				boolean remove = req.getString((short) 18).length() == 0;
				me.yahooUser = remove ? null : req.getString((short) 18);
				me.yahooPassword = remove ? null : req.getString((short) 19);
				me.yahooOn &= !remove;
			}
			out.add(done(req, null));
			break;
		case 908:
			if (!me.password.equals(req.getString((short) 1))) {
				out.add(error(req, "Your password is not correct."));
			} else {
				me.password = req.getString((short) 2);
				out.add(done(req, null));
			}
			break;
		case 909: {
			Account to = account(req.getString((short) 1));
			int cents = req.getInt((short) 2).intValue();
			if (to == null || to == me) {
				out.add(error(req, "The user " + req.getString((short) 1) + " does not exist."));
			} else if (cents <= 0 || cents > me.balance) {
				out.add(error(req, "Your balance of " + money(me.balance) + " is too low to transfer " + money(cents) + "."));
			} else if (req.getByte((short) 3).byteValue() == 1) {
				out.add(done(req, "Transfer " + money(cents) + " to " + to.username + "?"));
			} else {
				me.balance -= cents;
				to.balance += cents;
				out.add(done(req, money(cents) + " has been transferred to " + to.username + "."));
			}
			break;
		}
		default:
			out.add(error(req, "Unknown request " + code + "."));
		}
		return out;
	}

	private void message(Session s, AttributeList req, List<AttributeList> out) {
		Account me = s.account;
		int kind = req.getByte((short) 1).intValue(), type = req.getByte((short) 3).intValue();
		String to = req.getString((short) 4), text = req.getString((short) 8);
		if (kind == 2) {
			if (!me.activated) {
				out.add(error(req, "You need to activate your account first."));
				return;
			}
			console("SMS from " + me.mobile + " to " + to + ": " + text);
			out.add(done(req, null));
			return;
		}
		if (type == 2 || type == 3) {
			List<String> members = type == 3 ? (rooms.get(to) != null ? rooms.get(to).members : null) : groupChats.get(to);
			if (members == null || !members.contains(me.username)) {
				out.add(error(req, "You are not in this chat."));
				return;
			}
			broadcast(members, me.username, packet(500, 0, 1, b(kind), 2, me.username, 3, b(type), 4, to, 8, text));
			out.add(done(req, null));
			return;
		}
		Account r = kind == 1 ? account(to) : imAccount(kind, to);
		String from = kind == 1 ? me.username : kind == 4 ? me.msnUser : me.yahooUser;
		if (!online(r) || kind == 4 && !r.msnOn || kind == 6 && !r.yahooOn) {
			out.add(error(req, to + " is not online."));
			return;
		}
		if (!r.blocked.contains(me.username)) {
			AttributeList p = packet(500, 0, 1, b(kind), 2, from, 3, b(1), 4, to, 8, text);
			for (Contact c : r.contacts)
				if (kind == 1 ? from.equalsIgnoreCase(c.user) : from.equalsIgnoreCase(kind == 4 ? c.msn : c.yahoo))
					p.addAttribute(new Attribute((short) 5, c.id));
			pushAll(r, p);
		}
		out.add(done(req, null));
	}
}
