import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * MIDlet that walks a two-language menu tree read from MenuesDesign.txt and sends the chosen
 * entry's message as an SMS to DestinationNo.
 */
public class Services902  extends MIDlet 
	                      implements CommandListener, Runnable {
	                
	//stored constants
	public String       englishTitle = "902";
	public String       arabicTitle  = "902";
	//menu objects and variables
	private List     mainList;
	private MenuItem currentMenu;
	private Form     infoForm;
	public boolean   arabic;
	//check message menu
	public Hashtable strings = new Hashtable(40);
	public Form      checkForm;
	public String    messageText;
	//internal
	public Displayable previousDisplayable = null;
	public volatile boolean sending        = false;
	public Form        faxForm;
	public Alert       errorAlert;
	public MenuItem    rootMenu;
	public int         billViaFaxIndex;


	/**
	 * The locale file chosen later goes into the same table, so keys found in both files take the
	 * locale value. If Config.txt fails, construction stops here.
	 */
	public Services902() {
		//init strings
		if (!loadStrings("Config.txt")) {
			return;
		} //if
		//init main menu
		mainList = new List("902", List.IMPLICIT);
		mainList.append(getString("ArabicWord")/*0*/, null);
		mainList.append("English"     /*1*/, null);
		mainList.addCommand(new Command("OK",      Command.OK,   0 ));
		mainList.addCommand(new Command("Exit",    Command.EXIT, 0 ));
		mainList.setCommandListener(this);
		errorAlert = new Alert(null, "", null, AlertType.ERROR);
		errorAlert.setTimeout(Alert.FOREVER);
		// Position in the root menu whose list gets an extra last entry for a bill-by-fax request.
		billViaFaxIndex = Integer.parseInt(getString("BillViaFaxListIndex"));
	}

	public void startApp() {
		//set display
		Display.getDisplay(this).setCurrent(mainList);
		//build menu tree
		currentMenu = buildMenuTree();
		rootMenu    = currentMenu;
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {}

	public void commandAction(Command c, Displayable d) {
		if (sending) return; //if a message is being sent, disable menu use.
		if(c.getCommandType() == Command.EXIT) {
			notifyDestroyed();
			return;
		}
		if (d == mainList) {
			// Selecting in an IMPLICIT list fires List.SELECT_COMMAND, whose type is SCREEN, so it
			// counts like OK.
			if (c.getCommandType() == Command.OK || c.getCommandType() == Command.SCREEN) {
				// Index 0 is the Arabic entry appended first in the constructor.
				arabic = (mainList.getSelectedIndex() == 0);
				String localeFileName;
				if (mainList.getSelectedIndex() == 0) {
					localeFileName = "Locale_ar.txt";
				} else {
					localeFileName = "Locale_en.txt";
				} //if
				if (!loadStrings(localeFileName)) {
					mainList.setTitle("error in loading " + localeFileName);
					return;
				} //if
				infoForm = new Form(null);
				infoForm.append(new StringItem(null, null));
				infoForm.addCommand(new Command(getString("BackCmd"), Command.BACK, 0));
				infoForm.setCommandListener(this);
				// Builds the lists for the whole tree, so it must run before an entry is appended
				// to a child list.
				buildList(currentMenu);
				// This entry has no MenuItem and sits at index children.length. The size()-1 and
				// children.length checks below rely on that.
				rootMenu.children[billViaFaxIndex].list.append(
					getString("ReqBillViaFax"), null);
				Display.getDisplay(this).setCurrent(currentMenu.list);
			} //if
			return;
		} else
		if (d == checkForm) {
			if (c.getCommandType() == Command.BACK) {
				Display.getDisplay(this).setCurrent(currentMenu.list);
			} //if
			if (c.getCommandType() == Command.OK) {
				// OK here calls sendMessage again. The check form is now current, so that call
				// sends instead of reshowing the form.
				sendMessage(messageText);
			} //if
			return;
		} else
		if (d == faxForm) {
			if (c.getCommandType() == Command.BACK) {
				Display.getDisplay(this).setCurrent(currentMenu.list);
			} //if
			if (c.getCommandType() == Command.OK) {
				if (!isValidFaxNumber()) {
					errorAlert.setString(getString("InvalidFaxNo"));
					errorAlert.setTitle(faxForm.getTitle());
					Display.getDisplay(this).setCurrent(errorAlert, faxForm);
					return;
				} //if isValidFaxNumber
				sendMessage("1200 " + ((TextField)faxForm.get(0)).getString());
			}
			return;
		}
		// Handled first because the generic code below would index children with the fax entry's
		// position.
		if (currentMenu == rootMenu.children[billViaFaxIndex] &&
		    currentMenu.list.getSelectedIndex() == currentMenu.list.size() - 1 &&
		    (c.getCommandType() == Command.SCREEN || c.getCommandType() == Command.OK)) {
			Display.getDisplay(this).setCurrent(getFaxForm());
			return;
		} //if is the last item of the ReqBillViaFax menu (i.e., send via fax menu)
		if (c.getCommandType() == Command.HELP) {
			// About and Info are both HELP commands, told apart only by label.
			if (c.getLabel().equals(getString("AboutCmd"))) {
				//show about
				infoForm.setTitle(getString("AboutCmd"));
				((StringItem)infoForm.get(0)).setText(getString("About"));
				Display.getDisplay(this).setCurrent(infoForm);
			} else if (currentMenu.list.getSelectedIndex() < currentMenu.children.length) {
				MenuItem menuItem = currentMenu.children[currentMenu.list.getSelectedIndex()];
				String message;
				if (arabic) {
					message = menuItem.arabicInfo;
				} else {
					message = menuItem.englishInfo;
				} //if
				//show the info form only if there is information to display
				if (message.compareTo("") != 0) {
					infoForm.setTitle(currentMenu.list.getString(currentMenu.list.getSelectedIndex()));
					((StringItem)infoForm.get(0)).setText(message);
					Display.getDisplay(this).setCurrent(infoForm);
				} //if message == ""
			} //if c == about command
		} //if info command
		if (c.getCommandType() == Command.BACK) {
			if (d == infoForm) {
				//then the back button was to go back to the menu list, not to go back
				//to parent menu, as is the case after the menu list is displayed (see
				//the next else clause)
				Display.getDisplay(this).setCurrent(currentMenu.list);
			} else {
				currentMenu = currentMenu.parent;
				Display.getDisplay(this).setCurrent(currentMenu.list);
			} //if screen == info form
		}
		// A leaf list has only OK, but a selection in it still arrives as SCREEN. forceSend turns
		// that into a send.
		boolean forceSend = false;
		if (c.getCommandType() == Command.SCREEN) {
			// Only the first child is checked, so a menu's children must be either all submenus or
			// all leaves.
			if (currentMenu.children[0].children != null) { //if there are child menus
				currentMenu = currentMenu.children[currentMenu.list.getSelectedIndex()];
				Display.getDisplay(this).setCurrent(currentMenu.list);
				if (currentMenu.list.getTicker() != null) {
					currentMenu.list.getTicker().setString(currentMenu.list.getTicker().getString());
				} //if the menu has a ticker
			} else {
				forceSend = true;
			} //if currentMenu has children
		}
		if (c.getCommandType() == Command.OK || forceSend) {
			MenuItem menuItem = currentMenu.children[currentMenu.list.getSelectedIndex()];
			String message;
			if (arabic) {
				message = menuItem.arabicMessage;
			} else {
				message = menuItem.englishMessage;
			} //message
			sendMessage(message);
		} //if command == OK or a leaf item was selected
	} //commandAction

	/**
	 * Built once on first use, with labels from the strings loaded at that time.
	 */
	public final Form getCheckForm() {
		if (checkForm == null) {
			checkForm = new Form("Check Message");
			checkForm.addCommand(new Command(getString("OKCmd"), Command.OK, 0));
			checkForm.addCommand(new Command(getString("BackCmd"), Command.BACK, 0));
			checkForm.setCommandListener(this);
			checkForm.append(new StringItem("Message to be Sent: \n", null));
		} //if
		return checkForm;
	} //getCheckForm

	public final Form getFaxForm() {
		if (faxForm == null) {
			faxForm = new Form(getString("ReqBillViaFax"));
			faxForm.addCommand(new Command(getString("OKCmd"), Command.OK, 0));
			faxForm.addCommand(new Command(getString("BackCmd"), Command.BACK, 0));
			faxForm.setCommandListener(this);
			faxForm.append(new TextField(getString("EnterFaxNo"), "", 10, TextField.NUMERIC));
			faxForm.append(new StringItem(getString("Note"), getString("FaxNoNote")));
		} //if
		return faxForm;
	} //getFaxForm

	/**
	 * Accepts 10 digits when the number starts with 05, otherwise exactly 9. For example,
	 * 0512345678 and 012345678 both pass.
	 */
	public final boolean isValidFaxNumber() {
		boolean valid = false;
		String faxNumber;
		faxNumber = ((TextField)faxForm.get(0)).getString();
		if (faxNumber.startsWith("05")) {
			//should be 10 num
			if (faxNumber.length() == 10) valid = true;
		} else {
			if (faxNumber.length() == 9) {
				valid = true;
			} //if
		} //if number starts with 05
		return valid;
	} //isValidFaxNumber

	/**
	 * Recursively gives each item with children its own List; leaves get none. Lists of leaves get
	 * OK and lists of submenus get Select. The root gets Exit and About, the others Back.
	 * Non-empty info scrolls as a ticker.
	 */
	public final void buildList(MenuItem m) {
		if (m.children == null) return; //if current was a child menu (and not parent of child menu(s))
		List childrenList = new List("", List.IMPLICIT);
		String ticker;
		if (arabic) {
			ticker = m.arabicInfo;
		} else {
			ticker = m.englishInfo;
		} //if
		if (ticker != null && !ticker.equals("")) {
			childrenList.setTicker(new Ticker(ticker));
		} //if
		String title;
		if (m.parent == null) {
			if (arabic) {
				title = arabicTitle;
			} else {
				title = englishTitle;
			} //if
		} else { //if parent != null (i.e., !root)
			if (arabic) {
				title = m.arabicName;
			} else {
				title = m.englishName;
			} //if
		} //if
		childrenList.setTitle(title);
		m.list = childrenList; //save for later use
		childrenList.addCommand(new Command(getString("InfoCmd"), Command.HELP, 0));
		if (m.children[0].children == null) {
			childrenList.addCommand(new Command(getString("OKCmd"), Command.OK, 0));
		} else {
			childrenList.addCommand(new Command(getString("SelectCmd"), Command.SCREEN, 0));
		}
		if (m.parent == null) { //if root
			childrenList.addCommand(new Command(getString("ExitCmd"), Command.EXIT, 0));
		} else {
			childrenList.addCommand(new Command(getString("BackCmd"), Command.BACK, 0));
		} //if
		childrenList.setCommandListener(this);
		for (int lp = 0 ; lp < m.children.length; lp++) {
			if (arabic) {
				childrenList.append(m.children[lp].arabicName, null);
			} else {
				childrenList.append(m.children[lp].englishName, null);
			}
			buildList(m.children[lp]);
		}
		if (m.parent == null) {
			childrenList.addCommand(new Command(getString("AboutCmd"), Command.HELP, 0));
		} //if
	} //buildList

	/**
	 * Each item is six fields, each ending in ';': Arabic name, English name, Arabic info, English
	 * info, Arabic message, English message. '|' separates siblings, "{(n)" opens n child slots
	 * and '}' closes a level. Example: "{(2)A;a;;;m;M;|B;b;;;n;N;}" plus one trailing character
	 * gives the root two leaves.
	 */
	public final MenuItem buildMenuTree() {
		MenuItem rootMenu =
			new MenuItem(this, "Root", null, null, null, null, null);
		//now open menue file
		//read menu design from file
		String menuDesign = readResourceFile("MenuesDesign.txt", 10000);
		//traverse menuDesign ...
		MenuItem currentItem = null;
		MenuItem parentItem = rootMenu;
		int pos = 0;
		// Stops one character before the end, so exactly one character must follow the final '}'.
		while (pos != menuDesign.length() - 1) { //while traversing all file data
			boolean chk = true;
			//do normal text checkup
			while (chk) {
				switch (menuDesign.charAt(pos)) {
					case '|':
						pos++;
						chk = false;
						break;
					case '{':
						// currentItem is the item read last, so '{' must directly follow the item
						// whose children it opens. Before any item, it opens the root.
						if (currentItem != null) {
							parentItem = currentItem;
						} //if
						int indexOfPar = menuDesign.indexOf(')', pos+2);
						// The count sits between "{(" and ')'. It must cover the items that
						// follow, since addChild fills a fixed array.
						int n = Integer.valueOf(menuDesign.substring(pos+2, indexOfPar)).intValue();
						parentItem.allocateChildren(n);
						pos = indexOfPar + 1;
						chk = false;
						break;
					case '}':
						parentItem = parentItem.parent;
						pos++;
						// Stays in the check loop so that several '}' in a row each close a level.
						chk = true;
						if (pos == menuDesign.length() - 1) chk = false;
						break;
					default:
						chk = false;
						break;
				} //switch
			} //while chk
			if (pos == menuDesign.length() - 1) {
				break;
			} //if
			int separ1 = menuDesign.indexOf(';', pos);
			String arabicText = menuDesign.substring(pos, separ1);
			int separ2 = menuDesign.indexOf(';', separ1 + 1);
			String englishText = menuDesign.substring(separ1 + 1, separ2);
			currentItem = parentItem.addChild(arabicText, englishText);
			separ1 = menuDesign.indexOf(';', separ2 + 1);
			String arabicInfo = menuDesign.substring(separ2 + 1, separ1);
			currentItem.arabicInfo = arabicInfo;
			separ2 = menuDesign.indexOf(';', separ1 + 1);
			String englishInfo = menuDesign.substring(separ1 + 1, separ2);
			currentItem.englishInfo = englishInfo;
			separ1 = menuDesign.indexOf(';', separ2 + 1);
			String arabicMessage = menuDesign.substring(separ2 + 1, separ1);
			currentItem.arabicMessage = arabicMessage;
			separ2 = menuDesign.indexOf(';', separ1 + 1);
			String englishMessage = menuDesign.substring(separ1 + 1, separ2);
			currentItem.englishMessage = englishMessage;
			pos = separ2 + 1;
		} //while
		return rootMenu;
	} //buildMenuTree

	/**
	 * Reads key=value lines ending in LF or CRLF. Only the first '=' splits; later ones stay in
	 * the value. Keys hold up to 50 bytes and values up to 400. Longer ones, or a missing
	 * resource, return false, and lines already stored stay.
	 */
	public final boolean loadStrings(String f) {
		InputStream istrm = null;
		try {
			boolean storingKey = true;
			byte[] key   = new byte[50];
			byte[] value = new byte[400];
			int currentLetterOfKey = 0;
			int currentLetterOfVal = 0;
			istrm = getClass().getResourceAsStream(f);
			while (true) {
				int b = istrm.read();
				// End of input at the start of a line ends reading. A last line without a newline
				// is still stored below.
				if (currentLetterOfKey == 0 && b == -1) break;
				// Assumes CR is always followed by LF.
				if (b == 13) {
					//then this char is the \r and the char afterwards is the \n
					b = istrm.read();
					//now can continue ...
				} //if
				if (b == 10 || b == -1) {
					// Whole lines are decoded at once so multi-byte UTF-8 characters stay intact.
					String keyStr = new String(key, 0, currentLetterOfKey, "UTF-8");
					String valueStr = new String(value, 0, currentLetterOfVal, "UTF-8");
					//due to Unicode files containing a prefix with the value of 0xFEFF
					//(needed for marking file as Unicode), we need to remove FEFF from
					//the first key (i.e., first key will have an additional letter)
					int firstChar = keyStr.length() > 0 ? keyStr.charAt(0) : 0;
					if (firstChar == 0xFEFF) {
						keyStr = keyStr.substring(1);
					} //if
					strings.put(keyStr, valueStr);
					if (b == 10) {
						currentLetterOfKey = 0;
						currentLetterOfVal = 0;
						storingKey = true;
					} else break; //if '\n'
				} else
				if (storingKey) {
					if (b == '=') {
						storingKey = false;
					} else {
						key[currentLetterOfKey++] = (byte)b;
					} //if '='
				} else
				if (!storingKey) {
					value[currentLetterOfVal++] = (byte)b;
				} //if
			} //while
			istrm.close();
			return true;
		} catch (Exception e) {
			try {
				istrm.close();
			} catch (Exception e2) {
			} //try
			return false;
		} //try
	} //loadStrings

	/**
	 * Falls back to the KeyNotFound entry, or null if that entry is missing too.
	 */
	public final String getString(String text) {
		String val = (String)strings.get(text);
		if (val != null) {
			return val;
		} else {
			//if value was not found in text file, then return the "KeyNotFound" entry
			return (String)strings.get("KeyNotFound");
		} //if
	} //getString

	/**
	 * Reads at most maxFileSize - 1 bytes. A larger file or a missing resource returns the
	 * exception message in place of the content.
	 */
	public String readResourceFile(String resourceFileName, int maxFileSize) {
		InputStream istrm = null;
		try {
			istrm = this.getClass().getResourceAsStream(resourceFileName);
			byte[] buffer = new byte[maxFileSize];
			int index = 0;
			// A 0xFF byte casts to -1 and also ends reading. UTF-8 text never contains it.
			while ((buffer[index] = (byte)istrm.read()) != -1) {
				index++;
				if (index+1 > maxFileSize) {
					throw new Exception("Resource file size exeeds the the specified maxFilesSize=" + String.valueOf(maxFileSize));
				} //if
			} //while
			String data = new String(buffer, 0, index, "UTF-8");
			istrm.close();
			return data;
		} catch (Exception e) {
			try {
				istrm.close();
			} catch (Exception e2) {
			} //try
			return e.getMessage();
		} //try
	} //readResourceFile

	/**
	 * When ShowCheckMessageForm is 1, the text is first shown on the check form for confirmation.
	 * Otherwise, or when confirming from that form, it is sent on a new thread because sending
	 * blocks.
	 */
	public final void sendMessage(String messageText) {		
		boolean showCheckMessageForm =
			Integer.parseInt(getString("ShowCheckMessageForm")) == 1;
		this.messageText = messageText;
		if (Display.getDisplay(this).getCurrent() !=
		                                    getCheckForm() && showCheckMessageForm) {
			((StringItem)getCheckForm().get(0)).setText(messageText);
			Display.getDisplay(this).setCurrent(checkForm);
		} else {
			new Thread(this).start();
		} //if
	} //sendMessage

	public void run() {
		sendWithAlert(getString("DestinationNo"), messageText);
	} //run

	public final void sendWithAlert(String destinationNumber, String messageText) {

		// While set, commandAction ignores all commands.
		sending = true;
		// The screen shown after every alert, and the one ExitWatcher waits for.
		previousDisplayable = Display.getDisplay(this).getCurrent();
		Image img = null;
		try {
			img = Image.createImage("/message.png");
		} catch (Exception e) {
		} //try
		final Alert msgAlert = new Alert(getString("MsgIsSendingTitle"), " \n" + getString("MsgIsSending"), img, null);
		msgAlert.setTimeout(20000);
		try {
			msgAlert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
		} catch (Exception e) {
		} //try
		Display.getDisplay(this).setCurrent(msgAlert, previousDisplayable);
		//keeps the sending alert visible until sending is finished
		new Runnable() {
			public Alert shownAlert;
			public MIDlet midlet;
			{
				shownAlert = msgAlert;
				midlet = Services902.this;
				new Thread(this).start();
			}
			public final void run() {
				while (sending) {
					try {
						Thread.sleep(200);
					} catch (Exception e) {} //try
					// Checked under the same lock that clears sending, so the sending alert cannot
					// come back over the result alert.
					synchronized (midlet) {
						if (sending && !shownAlert.isShown()) {
							Display.getDisplay(midlet).setCurrent(shownAlert, previousDisplayable);
						} //if
					} //synchronized
				} //while
			} //run
		};
		Exception e = sendSms(destinationNumber, messageText);
		synchronized (this) {
			sending = false;
		} //synchronized
		if (e != null) {
			String alertString;
			int    alertTimeout;
			// A denied permission shows a short message. Other failures show the exception class
			// name until dismissed.
			if (e.getClass().getName().equals("java.lang.SecurityException")) {
				alertString  = getString("MsgSendingNotAllowed");
				alertTimeout = 2500;
			} else {
				alertString  = e.getClass().getName();
				alertTimeout = Alert.FOREVER;
			} //if got SecurityException on send
			Alert errorAlert = new Alert(getString("MsgSendingFailedTitle"), alertString,
				null, AlertType.ERROR);
			errorAlert.setTimeout(alertTimeout);
			Display.getDisplay(this).setCurrent(errorAlert, previousDisplayable);
		} else { //if no exception was raised (i.e., message sent)
			Alert confirmAlert =
				new Alert(getString("MsgSentConfirmTitle"), getString("MsgSentConfirm"),
				          null, AlertType.CONFIRMATION);
			// Value in milliseconds. 0 exits at once; otherwise the confirmation shows and
			// ExitWatcher exits once the previous screen returns.
			int timeout = Integer.parseInt(getString("MsgSentConfirmTimeout"));
			if (timeout < 0) //negative values keep the alert until it is dismissed
				timeout = Alert.FOREVER;
			if (timeout != 0) {
				confirmAlert.setTimeout(timeout);
				Display.getDisplay(this).setCurrent(confirmAlert, previousDisplayable);
				new ExitWatcher(this, previousDisplayable);
			} else {
				notifyDestroyed();
			} //if (timeout != 0) need to keep showing the alert.
		} //if exception was raised or not
	} //sendWithAlert

	/**
	 * Returns the failure instead of throwing; null means the message was sent.
	 */
	public final Exception sendSms(String destinationNumber, String messageText) {
		MessageConnection currentNumConn = null;
		try {
			String currentNumStr = "sms://" + destinationNumber;
			currentNumConn = (MessageConnection)Connector.open(currentNumStr);
			TextMessage msg = (TextMessage)currentNumConn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setPayloadText(messageText);
			//send
			currentNumConn.send(msg);
			currentNumConn.close();
			return null;
		} catch (Exception e) {
			try {
				currentNumConn.close();
			} catch (Exception e2) {
			} //try
			return e;
		} //try
	} //sendSms

} //Services902
