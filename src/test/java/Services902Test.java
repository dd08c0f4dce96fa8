import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class Services902Test {

	private Services902 midlet;

	//starts 902 as the emulator does and waits for its first screen
	private List start() throws Exception {
		Object previous = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--usesystemclassloader", "Services902"});
		for (int lp = 0; lp < 100 && (MIDletBridge.getCurrentMIDlet() == previous
		                              || !(MIDletBridge.getCurrentMIDlet() instanceof Services902)); lp++) {
			Thread.sleep(20);
		} //for
		midlet = (Services902)MIDletBridge.getCurrentMIDlet();
		return (List)shownAfter(null);
	} //start

	//waits until the screen shows something other than old
	private Displayable shownAfter(Displayable old) throws Exception {
		for (int lp = 0; lp < 100; lp++) {
			Displayable current = Display.getDisplay(midlet).getCurrent();
			if (current != null && current != old) return current;
			Thread.sleep(20);
		} //for
		return Display.getDisplay(midlet).getCurrent();
	} //shownAfter

	//the centre key on item index of a list
	private Displayable choose(Displayable list, int index) throws Exception {
		((List)list).setSelectedIndex(index, true);
		midlet.commandAction(List.SELECT_COMMAND, list);
		return shownAfter(list);
	} //choose

	//a soft key
	private Displayable press(Displayable d, String label, int type) throws Exception {
		midlet.commandAction(new Command(label, type, 0), d);
		return shownAfter(d);
	} //press

	private static String labels(Displayable d) throws Exception {
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		String labels = "";
		for (Object c : (Vector<?>)getCommands.invoke(d)) labels += ((Command)c).getLabel() + " ";
		return labels.trim();
	} //labels

	private static String items(Displayable list) {
		String items = "";
		for (int lp = 0; lp < ((List)list).size(); lp++) items += ((List)list).getString(lp) + "|";
		return items;
	} //items

	private static String text(Displayable form) {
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
		Displayable root = choose(start(), 1);
		Displayable bill = choose(root, 1);
		assertEquals("Bill", bill.getTitle());
		assertEquals("Bill services", bill.getTicker().getString());
		assertEquals("Unpaid amount|Last bill|Bill via fax|", items(bill));
		assertEquals("Info OK Back", labels(bill));
		assertSame(root, press(bill, "Back", Command.BACK));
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
		midlet.commandAction(new Command("Exit", Command.EXIT, 0), root);
		for (int lp = 0; lp < 100 && MIDletBridge.getCurrentMIDlet() == midlet; lp++) {
			Thread.sleep(20);
		} //for
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	} //exitEndsMidlet

	@Test
	public void shippedMenuTreeKeepsTheRulesTheCodeRelyOn() throws Exception {
		start();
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
		assertEquals("1204", root.children[1].children[1].englishMessage);
	} //shippedMenuTreeKeepsTheRulesTheCodeRelyOn

	@Test
	public void stringsLoadWithBomAndCrlfAndFallBackToKeyNotFound() throws Exception {
		start();
		assertTrue(midlet.loadStrings("BomCrlf.txt"));
		assertEquals("one", midlet.getString("First"));
		assertEquals("two", midlet.getString("Second"));
		assertEquals("?", midlet.getString("NoSuchKey"));
	} //stringsLoadWithBomAndCrlfAndFallBackToKeyNotFound

} //Services902Test
