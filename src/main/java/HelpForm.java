/*
 * Displays a titled block of text with a Back command and makes itself current on construction;
 * any command returns the display to the parent screen passed in.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HelpForm extends Form implements CommandListener {
    MobilsNavi browser;
    Displayable parent;
	
	HelpForm(MobilsNavi browser, String title, String text, Displayable parent) {
        super(title);
	    this.browser = browser;
	    this.parent  = parent;
        append(text);
        addCommand(MobilsNavi.BACK_CMD);
        setCommandListener(this);
        Display.getDisplay(browser).setCurrent(this);
	}

    public void commandAction(Command c, Displayable s) {
        Display.getDisplay(browser).setCurrent(parent);
	}
}
