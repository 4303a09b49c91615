/*
 * Shows the browser's indices by name and opens the one the user picks. The constructor appends
 * each index name in Vector order and makes the list current at once, so creating it is enough to
 * display it. Selecting a row opens an IndexList for the index at the same position, with an empty
 * prefix.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class GroupList extends List implements CommandListener {
    BrowserCanvas canvas;

    GroupList(BrowserCanvas canvas) {
		super(Locale.current.getResource("Index"), IMPLICIT);
	    this.canvas = canvas;
		Vector indices = canvas.browser.indices;
		int i, n = indices.size();
		for (i = 0; i < n; i++) { 
	        append(((Index)indices.elementAt(i)).name, null);			
		}
        addCommand(MobilsNavi.SELECT_CMD);
        addCommand(MobilsNavi.BACK_CMD);
        setCommandListener(this);
        Display.getDisplay(canvas.browser).setCurrent(this);
	}
	
    public void commandAction(Command c, Displayable s) {
        // Any command other than Back counts as a selection, including the implicit select of this
        // list.
        if (c != MobilsNavi.BACK_CMD) { 
            int i = getSelectedIndex();
            // getSelectedIndex gives -1 for an empty list, so that case falls through to the
            // canvas.
            if (i >= 0) { 
                new IndexList(canvas, (Index)canvas.browser.indices.elementAt(i), "", this);
                return;
            }
        }
        Display.getDisplay(canvas.browser).setCurrent(canvas);
	}
}
