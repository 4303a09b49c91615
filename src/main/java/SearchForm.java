/*
 * Text box for a name prefix within one Index. Search stores the typed text in the static prefix,
 * so the next SearchForm opens with it. It then opens an IndexList filtered by the lower-cased
 * text, with this box as the parent. Any other command returns to the parent.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class SearchForm extends TextBox implements CommandListener {
    BrowserCanvas canvas;
    Index index;
    Displayable parent;
    static String prefix = "";

    static final int MAX_LENGTH = 32;

    SearchForm(BrowserCanvas canvas, Index index, Displayable parent) {
		super(Locale.current.getResource("Search prefix"), prefix, MAX_LENGTH, TextField.ANY);
	    this.canvas = canvas;
	    this.index = index;
	    this.parent = parent;
        addCommand(MobilsNavi.SEARCH_CMD);
        addCommand(MobilsNavi.BACK_CMD);
        setCommandListener(this);
        Display.getDisplay(canvas.browser).setCurrent(this);
	}
	
    public void commandAction(Command c, Displayable s) {
        if (c == MobilsNavi.SEARCH_CMD) {
            prefix = getString();
            new IndexList(canvas, index, prefix.toLowerCase(), this);
        } else {
            Display.getDisplay(canvas.browser).setCurrent(parent);
        }
	}
}
