/*
 * Drives the phone client over HTTP as jack through one-to-one chats, chat rooms, group chats,
 * SMS, calls and invitations. setUp makes kate, mona and nick mutual contacts of jack by sending
 * request 405 both ways, and these peers stay open for the jobs to push to and read from. The jobs
 * run in name order and share the tabs and screens that earlier jobs leave. Peers send and await
 * messages by number, and the phone side is checked through chatText, menus, forms and the
 * gateway's outbox.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Jobs 9, 16, 17, 19, 20 and 21 over HTTP: chats, chat rooms, group chat, SMS, calls and invitations.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
	static Peer kate, mona, nick;

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		Peer jack = new Peer("jack", "pw", true);
		kate = new Peer("kate", "pw", true);
		mona = new Peer("mona", "pw", true);
		nick = new Peer("nick", "pw", true);
		// Each pair sends 405 both ways. The three requests aimed at jack show as page 8 after
		// login, and the loop below rejects them.
		for (Peer p : new Peer[] { kate, mona, nick }) {
			jack.request(405, 12, p.user);
			p.request(405, 12, "jack");
		}
		jack.close();
		// Marks jack activated on the gateway directly, so that the login reaches the request
		// pages instead of activation page 41.
		gateway.service.account("jack").activated = true;
		button("HTTP");
		waitForPage(16);
		login("jack", "pw");
		for (int i = 0; i < 3; i++) {
			waitForPage(8);
			button("Reject");
		}
		waitForPage(10);
	}

	@Test
	public void job09Chat() throws Exception {
		select("kate");
		menu("Chat");
		waitForPage(6);
		write("hello :)");
		// push(500) returns the message kate receives, whose field 8 holds the text. chatText ends
		// each line with a bar.
		assertEquals("hello :)", kate.push(500).getString((short) 8));
		assertEquals("jack: hello :)|", chatText());
		kate.request(500, 1, (byte) 1, 2, "kate", 3, (byte) 1, 4, "jack", 8, "hi jack");
		waitForChat("kate: hi jack");

		Peer olga = new Peer("olga", "pw", true);
		// olga's message opens a second tab. The selection stays on tab 0, and the new tab is
		// marked unseen until RIGHT moves to it.
		olga.request(500, 1, (byte) 1, 2, "olga", 3, (byte) 1, 4, "jack", 8, "who is this?");
		waitFor("the new tab", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return canvas.blinkEnabled;
			}
		});
		assertEquals(0, canvas.contactList.selected);
		assertTrue(canvas.contactList.getItem(1).unseen);
		key(Canvas.RIGHT);
		assertEquals(1, canvas.contactList.selected);
		assertFalse(canvas.contactList.getItem(1).unseen);
		assertEquals("olga: who is this?|", chatText());
		olga.close();
		// olga has closed, so the reply must come back as a not-online notice in her tab.
		write("I am jack");
		waitForChat("olga: olga is not online.");
		press("menu");
		choose("Close Chat");
		waitForPage(6);

		for (int i = 0; i < 12; i++)
			kate.request(500, 1, (byte) 1, 2, "kate", 3, (byte) 1, 4, "jack", 8, "line " + i);
		waitForChat("kate: line 11");
		// Reads the private firstLine by reflection. Two UP presses are expected to lower it by
		// only one, and two DOWN presses return it to the bottom.
		Field first = ChatView.class.getDeclaredField("firstLine");
		first.setAccessible(true);
		ChatView tab = canvas.contactList.getItem(0);
		int bottom = first.getInt(tab);
		key(Canvas.UP);
		key(Canvas.UP);
		assertEquals(bottom - 1, first.getInt(tab));
		key(Canvas.DOWN);
		key(Canvas.DOWN);
		assertEquals(bottom, first.getInt(tab));
		key(Canvas.LEFT);
		waitForPage(10);
	}

	@Test
	public void job16ChatRooms() throws Exception {
		// nick creates five rooms. With Sydney added later, the listing spans two pages, with
		// Sydney first on page 2.
		for (int i = 1; i <= 5; i++)
			nick.request(705, 1, "Room " + i);
		keyCode(Canvas.KEY_NUM1);
		menu("Join Chat Rooms");
		waitForState(7);
		// The room menu opens with its cursor on More Rooms.
		assertEquals("More Rooms", menu().getText(menu().cursor));
		choose("Create Room");
		waitForPage(11);
		fill("Room Name", "Sydney");
		button("Create");
		waitForPage(10);

		menu("Join Chat Rooms");
		waitForState(7);
		choose("More Rooms");
		waitForState(7);
		assertEquals("Chat Rooms (1/2)", menu().title);
		assertEquals("Room 1", menu().getText(0));
		choose("Next");
		waitForState(7);
		assertEquals("Chat Rooms (2/2)", menu().title);
		assertEquals("Sydney", menu().getText(0));
		choose("Previous");
		waitForState(7);
		assertEquals("Chat Rooms (1/2)", menu().title);
		press("back");
		choose("Search");
		waitForPage(34);
		// The search for "syd" is expected to return Sydney.
		fill("Room Name", "syd");
		button("Search");
		waitForState(7);
		assertEquals("Sydney", menu().getText(0));
		choose("Sydney");
		waitForPage(6);
		assertEquals("Sydney", canvas.contactList.getItem(canvas.contactList.selected).room);
		waitForChat("Sydney: Welcome to Sydney");

		kate.request(703, 1, "Sydney");
		// Clears kate's earlier pushes, so the next push(500) is the room message sent after this.
		kate.pushes.clear();
		waitForChat("Sydney: kate has entered");
		write("hi room");
		assertEquals("hi room", kate.push(500).getString((short) 8));
		kate.request(500, 1, (byte) 1, 2, "kate", 3, (byte) 3, 4, "Sydney", 8, "hi jack");
		waitForChat("kate: hi jack");

		press("menu");
		choose("List Users");
		waitForState(33);
		assertEquals("jack kate", menu().getText(0) + " " + menu().getText(1));
		press("back");
		choose("Kick User");
		waitForState(30);
		choose("kate");
		// Kicking kate returns to screen state 0, and her own push carries the kick notice.
		waitForState(0);
		assertEquals("You have been kicked by jack", kate.push(500).getString((short) 8));
		waitForChat("Sydney: kate has been kicked by jack");
		press("menu");
		choose("Private Chat");
		waitForState(31);
		choose("Enter Username");
		type("kate");
		waitForPage(6);
		assertEquals("kate", canvas.contactList.getItem(canvas.contactList.selected).getUser());
		key(Canvas.RIGHT);
		press("menu");
		choose("Leave Room");
		// Leaving the room closes its tab, and the selection falls back to tab 0, kate's private
		// chat.
		waitFor("the room tab to close", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return canvas.screenState == 0 && canvas.contactList.selected == 0;
			}
		});
		assertEquals("kate", canvas.contactList.getItem(0).getUser());
	}

	@Test
	public void job17GroupChat() throws Exception {
		select("kate");
		menu("Chat");
		waitForPage(6);
		press("menu");
		choose("Invite User");
		waitForState(32);
		// Inviting mona into kate's chat turns the tab into a group chat of type 2, whose room
		// field holds the id that later messages carry in field 4.
		choose("mona");
		waitFor("the group chat", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return canvas.contactList.getItem(canvas.contactList.selected).type == 2;
			}
		});
		String id = canvas.contactList.getItem(canvas.contactList.selected).room;
		assertEquals("jack", kate.push(750).getString((short) 2));
		assertEquals(id, mona.push(500).getString((short) 4));
		write("hello group");
		assertEquals(id, kate.hears("hello group").getString((short) 4));
		assertEquals(id, mona.hears("hello group").getString((short) 4));
		mona.request(500, 1, (byte) 1, 2, "mona", 3, (byte) 2, 4, id, 8, "hi all");
		waitForChat("mona: hi all");

		press("menu");
		choose("Invite User");
		waitForState(32);
		choose("nick");
		waitForState(0);
		assertTrue(nick.push(500).getString((short) 8).startsWith("jack has invited you to a group chat"));
		press("menu");
		choose("Add to Contact List");
		waitForState(35);
		// Add to Contact List offers every member of the group. Choosing one opens page 4 with the
		// name filled in.
		assertEquals("kate mona nick", menu().getText(0) + " " + menu().getText(1) + " " + menu().getText(2));
		choose("mona");
		waitForPage(4);
		assertEquals("mona", form().getValue(0));
		press("back");
		waitForPage(6);
		// After kate and mona leave with 753, only nick remains to offer.
		kate.request(753, 1, id);
		mona.request(753, 1, id);
		press("menu");
		choose("Add to Contact List");
		waitForState(35);
		assertEquals(1, menu().getCount());
		assertEquals("nick", menu().getText(0));
		press("back");
		choose("Close Chat");
		// Closing the group chat leaves no tab, so the selection becomes -1, and nick is told that
		// jack left.
		waitFor("the group chat to close", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return canvas.screenState == 0 && canvas.contactList.selected == -1;
			}
		});
		nick.hears("jack has left");
	}

	@Test
	public void job19SendSms() throws Exception {
		select("Friends");
		menu("Send SMS");
		// The first type call is the message and the second is the number. The outbox entry names
		// jack's mobile as the sender.
		type("See you at 8");
		type("0400999000");
		waitForPage(10);
		assertEquals("SMS from " + gateway.service.account("jack").mobile + " to 0400999000: See you at 8",
				gateway.service.outbox.get(gateway.service.outbox.size() - 1));
	}

	@Test
	public void job20MakeCall() throws Exception {
		select("kate");
		menu("Make Call");
		waitForPage(17);
		// On page 17 the origin number field at index 1 starts as the phone's own number.
		assertEquals(MigMessengerCanvas.ownNumber, form().getValue(1));
		fill("Destination Number", "0400222333");
		button("Call");
		waitForState(22);
		assertTrue(panelText(canvas.confirmMenu).startsWith("Call 0400222333 from "));
		press("continue");
		waitForState(20);
		press("continue");
		assertEquals("CALL back " + MigMessengerCanvas.ownNumber + " and connect it to 0400222333",
				gateway.service.outbox.get(gateway.service.outbox.size() - 1));
	}

	@Test
	public void job21InviteFriend() throws Exception {
		select("Friends");
		menu("Invite Friend");
		waitForPage(23);
		fill("Mobile Number", "0400444555");
		button("Invite");
		// Inviting without a name must fail with an error. After the name is filled in, the
		// invitation SMS reaches the outbox.
		waitForState(21);
		assertEquals("Your name is required.", panelText(canvas.errorMenu));
		press("back");
		fill("Your name", "Jack");
		button("Invite");
		waitForState(20);
		assertEquals("Your invitation has been sent to 0400444555.", panelText(canvas.infoMenu));
		assertEquals("SMS to 0400444555: Jack (jack) invites you to Mig Messenger.", gateway.service.outbox.get(gateway.service.outbox.size() - 1));
	}
}
