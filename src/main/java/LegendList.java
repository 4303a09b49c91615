/*
 * Builds a list of legend entries from newline-separated text, pairing entry i with the icon
 * resource /legend<i>.png. It becomes current on construction, and any command returns to the
 * parent.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class LegendList extends List implements CommandListener {
    MobilsNavi browser;
    Displayable parent;

    LegendList(MobilsNavi browser, String title, String text, Displayable parent) {
	    super(title, IMPLICIT);
	    this.browser = browser;
	    this.parent = parent;
        // Only pieces ended by '\n' are appended, so "a\nb" yields one entry, "a".
        for (int start = 0, end = 0, i = 0; (end = text.indexOf('\n', start)) >= 0; i++) { 
            Image image = null;
			try { 
                image = Image.createImage("/legend" + i + ".png");
            } catch (IOException x) { 
                System.err.println("No icon for legend item " + i);
			}
            append(text.substring(start, end), image);
            start = end+1;
        }
        addCommand(MobilsNavi.BACK_CMD);
        setCommandListener(this);
        Display.getDisplay(browser).setCurrent(this);
	}
	
    public void commandAction(Command c, Displayable s) {
        Display.getDisplay(browser).setCurrent(parent);
	}
}
