/*
 * Starts its own thread in the constructor, which polls every 100 ms until the given screen is
 * shown and then ends the MIDlet through the owner's notifyDestroyed.
 */
import javax.microedition.lcdui.Displayable;

public final class ExitWatcher implements Runnable {

	public Displayable displayable;
	private final Services902 owner;

	public ExitWatcher(Services902 service, Displayable displayable) {
		owner = service;
		this.displayable = displayable;
		new Thread(this).start();
	} //constructor

	public final void run() {
		try {
			Thread.sleep(100);
		} catch (Exception e) {
		} //try
		while (!displayable.isShown()) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			} //try
		} //while
		owner.notifyDestroyed();
	} //run

} //ExitWatcher
