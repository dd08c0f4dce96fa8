/*
 * A bilingual menu tree node that holds Arabic and English names, info and message texts, a parent
 * link and a fixed-size child array. allocateChildren must run before any addChild, because
 * addChild writes into that array at childCount.
 */
import javax.microedition.lcdui.List;

public final class MenuItem {
    public MenuItem parent;
    public MenuItem[] children;
    public int childCount;

    public String arabicName;
    public String englishName;
    
    public String arabicInfo;
    public String englishInfo;
    
    public String arabicMessage;
    public String englishMessage;

    public List list;

    private final Services902 owner;

    public MenuItem(Services902 service, String arabicName, String englishName,
                    String arabicInfo, String englishInfo,
                    String arabicMessage, String englishMessage) {
        owner                = service;
        childCount           = 0;
        this.arabicName      = arabicName;
        this.englishName     = englishName;
        this.arabicInfo      = arabicInfo;
        this.englishInfo     = englishInfo;
		this.arabicMessage   = arabicMessage;
		this.englishMessage  = englishMessage;
    } //constructor

	public final void addChild(MenuItem child) {
		// Writing at childCount throws once the array is full; for example, a fourth add to an
		// array of length 3 fails, and any add before allocation throws a NullPointerException.
		this.children[childCount] = child;
		childCount++;
	} //addChild

	public final MenuItem addChild(String arabicName, String englishName) {
		MenuItem child = new MenuItem(owner,
		                              arabicName,
		                              englishName,
		                              null,
		                              null,
		                              null,
		                              null);
		// The new child gets only its names; its info and message fields stay null until the
		// caller fills them in.
		child.parent = this;
		addChild(child);
		return child;
	} //addChild

	public final void allocateChildren(int n) {
		// Replaces any earlier array but leaves childCount unchanged.
		children = new MenuItem[n];
	} //allocateChildren

} //MenuItem
