/*
 * Tests run the Services902 MIDlet headlessly in MicroEmulator and check its screens, menus,
 * string loading, fax-number rule and SMS sending. start launches it and redirects standard output
 * into printed, so the sms connection's "SMS to <number>: <text>" line can be read back. The
 * helpers choose and press call commandAction directly, and shownAfter or shownTitled poll the
 * display every 20 ms until the screen changes. Some tests set values in the MIDlet's strings
 * table or menu tree before acting. Each test calls start first, because midlet and every display
 * helper depend on it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class Services902Test {

	/**
	 * Set by start and used by every helper; it is null before start runs.
	 */
	private Services902 midlet;
	/**
	 * Filled with everything printed to System.out once start redirects it; sms searches it for
	 * the sent message.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	//starts 902 as the emulator does and waits for its first screen
	private List start() throws Exception {
		// Autoflush true makes each println reach the buffer at once, and UTF-8 keeps the Arabic
		// text intact.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		// Remembered so the loop waits for a newly started MIDlet rather than accepting one still
		// registered from an earlier test.
		Object previous = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--usesystemclassloader", "Services902"});
		// Polls at most 100 times, 20 ms apart, about 2 s in all, then carries on whatever the
		// bridge reports.
		for (int lp = 0; lp < 100 && (MIDletBridge.getCurrentMIDlet() == previous
		                              || !(MIDletBridge.getCurrentMIDlet() instanceof Services902)); lp++) {
			Thread.sleep(20);
		} //for
		midlet = (Services902)MIDletBridge.getCurrentMIDlet();
		// Passing null means that any non-null screen counts as the first one.
		return (List)shownAfter(null);
	} //start

	//waits until the screen shows something other than old
	private Displayable shownAfter(Displayable old) throws Exception {
		for (int lp = 0; lp < 100; lp++) {
			Displayable current = Display.getDisplay(midlet).getCurrent();
			if (current != null && current != old) return current;
			Thread.sleep(20);
		} //for
		// On timeout this returns the current screen, which may still be old; tests use assertSame
		// with it to prove that a key changed nothing.
		return Display.getDisplay(midlet).getCurrent();
	} //shownAfter

	//the centre key on item index of a list
	private Displayable choose(Displayable list, int index) throws Exception {
		((List)list).setSelectedIndex(index, true);
		// Selecting the index and then sending SELECT_COMMAND acts like the centre key on that
		// entry.
		midlet.commandAction(List.SELECT_COMMAND, list);
		return shownAfter(list);
	} //choose

	//a soft key
	private Displayable press(Displayable d, String label, int type) throws Exception {
		// Waiting is measured against the screen actually shown, which can differ from the d
		// passed in.
		Displayable old = Display.getDisplay(midlet).getCurrent();
		// A new Command with the same label and type is sent, not the instance on the screen, so
		// the MIDlet's handling of label and type is what is being tested.
		midlet.commandAction(new Command(label, type, 0), d);
		return shownAfter(old);
	} //press

	//waits until the screen shows something titled title
	private Displayable shownTitled(String title) throws Exception {
		// Gives up after about 2 s and returns the current screen anyway, so a wrong title shows
		// up as a failed cast or assert in the caller.
		for (int lp = 0; lp < 100 && !title.equals(Display.getDisplay(midlet).getCurrent().getTitle()); lp++) {
			Thread.sleep(20);
		} //for
		return Display.getDisplay(midlet).getCurrent();
	} //shownTitled

	//the line the SMS stand-in printed, waiting for it briefly
	private String sms() throws Exception {
		for (int lp = 0; lp < 100 && printed.toString("UTF-8").indexOf("SMS to") < 0; lp++) {
			Thread.sleep(20);
		} //for
		// Appending "SMS to\n" guarantees that both indexOf calls find a match, so substring
		// cannot throw; with nothing printed the result is just "SMS to". For "SMS to 902:
		// 1204\n", the slice is "SMS to 902: 1204", and trim drops any trailing \r.
		String out = printed.toString("UTF-8") + "SMS to\n";
		return out.substring(out.indexOf("SMS to"), out.indexOf('\n', out.indexOf("SMS to"))).trim();
	} //sms

	//waits up to tries * 20 ms for the MIDlet to end
	private boolean ended(int tries) throws Exception {
		for (int lp = 0; lp < tries && MIDletBridge.getCurrentMIDlet() == midlet; lp++) {
			Thread.sleep(20);
		} //for
		// True once the bridge no longer reports this MIDlet, checked again after the loop so a
		// timeout gives false.
		return MIDletBridge.getCurrentMIDlet() != midlet;
	} //ended

	private static String labels(Displayable d) throws Exception {
		// getCommands is not public on Displayable, so reflection with setAccessible reads the
		// commands the screen holds.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		String labels = "";
		// Labels are joined in the Vector's order with single spaces, for example "OK Exit".
		for (Object c : (Vector<?>)getCommands.invoke(d)) labels += ((Command)c).getLabel() + " ";
		return labels.trim();
	} //labels

	private static String items(Displayable list) {
		String items = "";
		// Each entry is followed by "|", so two entries give "a|b|" and an empty list gives "".
		for (int lp = 0; lp < ((List)list).size(); lp++) items += ((List)list).getString(lp) + "|";
		return items;
	} //items

	private static String text(Displayable form) {
		// Expects the form's first item to be a StringItem holding the message or info text.
		return ((StringItem)((Form)form).get(0)).getText();
	} //text

	@Test
	public void startShowsLanguageList() throws Exception {
		List list = start();
		assertEquals("902", list.getTitle());
		assertEquals("عربي|English|", items(list));
		assertEquals("OK Exit", labels(list));
	} //startShowsLanguageList

	@Test
	public void choosingArabicShowsRootMenusInArabic() throws Exception {
		Displayable root = choose(start(), 0);
		assertEquals("902", root.getTitle());
		assertEquals("الرصيد|الفاتورة|الخدمات|", items(root));
		assertEquals("معلومات اختيار خروج حول", labels(root));
	} //choosingArabicShowsRootMenusInArabic

	@Test
	public void selectEntersMenuAndBackReturns() throws Exception {
		List languages = start();
		// Clearing the English info of the third menu before English is chosen makes that menu's
		// list appear without a ticker, which the test checks at its end.
		midlet.rootMenu.children[2].englishInfo = ""; //a menu with no info has no ticker
		Displayable root = choose(languages, 1);
		Displayable bill = choose(root, 1);
		assertEquals("Bill", bill.getTitle());
		assertEquals("Bill services", bill.getTicker().getString());
		assertEquals("Unpaid amount|Last bill|Bill via fax|", items(bill));
		assertEquals("Info OK Back", labels(bill));
		// Back must return the very same root object, not a rebuilt list.
		assertSame(root, press(bill, "Back", Command.BACK));
		Displayable services = choose(root, 2);
		assertEquals("Services", services.getTitle());
		assertNull(services.getTicker());
	} //selectEntersMenuAndBackReturns

	@Test
	public void infoShowsRequestInfoOnlyWhereThereIsSome() throws Exception {
		Displayable bill = choose(choose(start(), 1), 1);
		((List)bill).setSelectedIndex(1, true);
		Displayable info = press(bill, "Info", Command.HELP);
		assertEquals("Last bill", info.getTitle());
		assertEquals("Summary of the last bill issued", text(info));
		assertSame(bill, press(info, "Back", Command.BACK));
		((List)bill).setSelectedIndex(0, true);
		// Unpaid amount has no info, so Info leaves the list shown; shownAfter waits its full time
		// and returns bill itself.
		assertSame(bill, press(bill, "Info", Command.HELP));
	} //infoShowsRequestInfoOnlyWhereThereIsSome

	@Test
	public void aboutShowsAboutText() throws Exception {
		Displayable about = press(choose(start(), 1), "About", Command.HELP);
		assertEquals("About", about.getTitle());
		assertTrue(text(about).startsWith("902 sends your service requests"));
	} //aboutShowsAboutText

	@Test
	public void exitEndsMidlet() throws Exception {
		Displayable root = choose(start(), 1);
		// Sent directly, because no new screen follows Exit.
		midlet.commandAction(new Command("Exit", Command.EXIT, 0), root);
		assertTrue(ended(100));
	} //exitEndsMidlet

	@Test
	public void shippedMenuTreeKeepsTheRulesTheCodeRelyOn() throws Exception {
		start();
		// A freshly built tree is checked, so changes made through rootMenu in other tests do not
		// affect it.
		MenuItem root = midlet.buildMenuTree();
		assertEquals(3, root.children.length);
		for (int lp = 0; lp < root.children.length; lp++) {
			MenuItem menu = root.children[lp];
			assertSame(root, menu.parent);
			assertTrue(menu.arabicInfo.length() > 0 && menu.englishInfo.length() > 0);
			assertEquals(menu.children.length, menu.childCount);
			for (int child = 0; child < menu.childCount; child++) {
				assertNull(menu.children[child].children);
				assertTrue(menu.children[child].englishMessage.length() > 0);
				assertTrue(menu.children[child].arabicMessage.length() > 0);
			} //for
		} //for
		assertEquals("Bill", root.children[midlet.billViaFaxIndex].englishName);
		// Leaves carry the request text; the second entry of Bill sends "1204".
		assertEquals("1204", root.children[1].children[1].englishMessage);
	} //shippedMenuTreeKeepsTheRulesTheCodeRelyOn

	@Test
	public void stringsLoadWithBomAndCrlfAndFallBackToKeyNotFound() throws Exception {
		start();
		// BomCrlf.txt starts with a byte-order mark and ends its lines with CRLF; a key it lacks
		// reads back as "?".
		assertTrue(midlet.loadStrings("BomCrlf.txt"));
		assertEquals("one", midlet.getString("First"));
		assertEquals("two", midlet.getString("Second"));
		assertEquals("?", midlet.getString("NoSuchKey"));
	} //stringsLoadWithBomAndCrlfAndFallBackToKeyNotFound

	@Test
	public void sendRequestAfterCheckFormThenEnds() throws Exception {
		Displayable bill = choose(choose(start(), 1), 1);
		Displayable check = choose(bill, 0);
		assertEquals("1202", text(check));
		assertSame(bill, press(check, "Back", Command.BACK));
		check = choose(bill, 1);
		assertEquals("1204", text(check));
		midlet.commandAction(new Command("OK", Command.OK, 0), check);
		assertEquals("SMS to 902: 1204", sms());
		assertEquals("Your request was sent; the reply will come by SMS.", ((Alert)shownTitled("Sent")).getString());
		// Up to 5 s is allowed, because the MIDlet ends only after the Sent alert.
		assertTrue(ended(250));
	} //sendRequestAfterCheckFormThenEnds

	@Test
	public void billByFaxRefusesInvalidNumberAndSends1200() throws Exception {
		Displayable bill = choose(choose(start(), 1), 1);
		// A zero confirm timeout lets the MIDlet end within the 2 s that ended(100) allows.
		midlet.strings.put("MsgSentConfirmTimeout", "0");
		((List)bill).setSelectedIndex(2, true);
		assertSame(bill, press(bill, "Info", Command.HELP));
		Form fax = (Form)press(bill, "OK", Command.OK);
		assertEquals("Bill via fax", fax.getTitle());
		((TextField)fax.get(0)).setString("12345678");
		// Eight digits are refused with an alert, and the number is not sent.
		assertEquals("Invalid fax number", ((Alert)press(fax, "OK", Command.OK)).getString());
		((TextField)fax.get(0)).setString("0512345678");
		Displayable check = press(fax, "OK", Command.OK);
		// A valid number leads to the check form with "1200 " followed by that number.
		assertEquals("1200 0512345678", text(check));
		midlet.commandAction(new Command("OK", Command.OK, 0), check);
		assertEquals("SMS to 902: 1200 0512345678", sms());
		assertTrue(ended(100));
	} //billByFaxRefusesInvalidNumberAndSends1200

	@Test
	public void failedSendShowsFailureAlertThatStays() throws Exception {
		Displayable check = choose(choose(choose(start(), 1), 1), 0);
		midlet.strings.put("DestinationNo", "");
		midlet.commandAction(new Command("OK", Command.OK, 0), check);
		Alert failed = (Alert)shownTitled("Sending failed");
		assertEquals("java.lang.IllegalArgumentException", failed.getString());
		assertEquals(Alert.FOREVER, failed.getTimeout());
		assertEquals(-1, printed.toString("UTF-8").indexOf("SMS to"));
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
	} //failedSendShowsFailureAlertThatStays

	@Test
	public void arabicRequestWithoutCheckFormAndZeroTimeoutIsSentAndEndsAtOnce() throws Exception {
		Displayable balance = choose(choose(start(), 0), 0);
		// With the check form off, OK on the request list sends at once; the command carries the
		// Arabic interface's label.
		midlet.strings.put("ShowCheckMessageForm", "0");
		midlet.strings.put("MsgSentConfirmTimeout", "0");
		((List)balance).setSelectedIndex(0, true);
		midlet.commandAction(new Command("موافق", Command.OK, 0), balance);
		assertEquals("SMS to 902: 1101", sms());
		// Only about 0.5 s is allowed, since the zero timeout should end the MIDlet at once.
		assertTrue(ended(25));
	} //arabicRequestWithoutCheckFormAndZeroTimeoutIsSentAndEndsAtOnce

	@Test
	public void faxNumberIsNineDigitsOrTenStartingWith05() throws Exception {
		choose(start(), 1);
		// isValidFaxNumber reads this field of the fax form.
		TextField number = (TextField)midlet.getFaxForm().get(0);
		// Cases: nine digits pass, ten digits starting with 05 pass, eight digits fail, and nine
		// digits starting with 05 fail.
		String[] numbers = {"123456789", "0512345678", "12345678", "051234567"};
		boolean[] valid  = {true,        true,         false,      false};
		for (int lp = 0; lp < numbers.length; lp++) {
			number.setString(numbers[lp]);
			// Passing the number as the message makes a failure name the number that broke the
			// rule.
			assertEquals(numbers[lp], valid[lp], midlet.isValidFaxNumber());
		} //for
	} //faxNumberIsNineDigitsOrTenStartingWith05

} //Services902Test
