/*
 * Shows details for one Location: its info text, or, when that is null, a localized "Category: "
 * line built from the index name, followed by the location's image if it has one. The form becomes
 * current on construction. Map passes just this location to the canvas through setPositions and
 * shows the canvas; Back returns to the parent.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

public class InfoForm extends Form implements CommandListener {
    BrowserCanvas canvas;
    Index index;
    Location loc;
    Displayable parent;

    InfoForm(BrowserCanvas canvas, Index index, Location loc, Displayable parent) {
	    super(loc.name);
	    this.canvas = canvas;
	    this.index  = index;
	    this.loc    = loc;
	    this.parent = parent;
        append((loc.info != null) 
			   ? loc.info 
			   : Locale.current.getResource("Category") + ": " + Locale.current.getResource(index.name));
        if (loc.image != null) {
			try { 
                Image image = Image.createImage(loc.image);
                append(new ImageItem(null, image, Item.LAYOUT_DEFAULT, null));      
			} catch (IOException x) { 
			    x.printStackTrace();
			}
        }
        addCommand(MobilsNavi.MAP_CMD);
        addCommand(MobilsNavi.BACK_CMD);
        setCommandListener(this);
        Display.getDisplay(canvas.browser).setCurrent(this);
	}

    public void commandAction(Command c, Displayable s) {
        if (c == MobilsNavi.BACK_CMD) {
            Display.getDisplay(canvas.browser).setCurrent(parent);
        } else if (c == MobilsNavi.MAP_CMD) {
            canvas.setPositions(index, new Location[]{ loc });
            Display.getDisplay(canvas.browser).setCurrent(canvas);
        }
	}
}
