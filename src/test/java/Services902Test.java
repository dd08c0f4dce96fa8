import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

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

	@Test
	public void startShowsLanguageList() throws Exception {
		List list = start();
		assertEquals("902", list.getTitle());
		assertEquals(2, list.size());
		assertEquals("عربي", list.getString(0));
		assertEquals("English", list.getString(1));
	} //startShowsLanguageList

} //Services902Test
