/*
 * Lists the entries of one Index whose lower-cased names start with a prefix, and routes the
 * user's choice. If nothing matches, the constructor shows an error alert that returns to the
 * parent and does not make the list current. Search opens a SearchForm on the same index. Select
 * All sends every match to the canvas. Selecting a row either descends into a sub-index (type 0)
 * or shows an InfoForm or the map position.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class IndexList extends List implements CommandListener {
    BrowserCanvas canvas;
    String prefix;
    Index index;
    Displayable parent;

    static final int MAX_LENGTH = 32;

    IndexList(BrowserCanvas canvas, Index index, String prefix, Displayable parent) {
		super(index.name, IMPLICIT);
	    this.canvas = canvas;
	    this.index = index;
	    this.prefix = prefix;
	    this.parent = parent;
		for (int i = 0; i < index.objects.length; i++) { 
			// The prefix must already be lower case: SearchForm lowers it, and the other callers
			// here pass an empty string, which matches every name.
			if (index.objects[i].name.toLowerCase().startsWith(prefix)) {
	            append(index.objects[i].name, null);
			}
		}
		if (size() == 0) { 
		    canvas.browser.error(Locale.current.getResource("No items"), parent);
		} else { 
            addCommand(MobilsNavi.SEARCH_CMD);
            addCommand(MobilsNavi.SELECT_CMD);
            addCommand(MobilsNavi.BACK_CMD);
            if (index.type == 1) { 
                addCommand(MobilsNavi.ALL_CMD);
            }
            setCommandListener(this);
            Display.getDisplay(canvas.browser).setCurrent(this);
		}
	}
	
    public void commandAction(Command c, Displayable s) {
        if (c == MobilsNavi.SEARCH_CMD) { 
            new SearchForm(canvas, index, this);
        } else if (c == MobilsNavi.ALL_CMD) { 
            // Sized by size(), which equals the number of matches because the same prefix test
            // filled the list.
            Location[] locations = new Location[size()];
            int n = 0;
		    for (int j = 0; j < index.objects.length; j++) { 
	            if (index.objects[j].name.toLowerCase().startsWith(prefix)) {
		            locations[n++] = index.objects[j];
	            }
            }
            canvas.setPositions(index, locations);
            Display.getDisplay(canvas.browser).setCurrent(canvas);
        } else if (c != MobilsNavi.BACK_CMD) { 
            int i = getSelectedIndex();
            if (i >= 0) { 
                // find the i-th object matching the prefix
                int j;
                // Skips non-matching objects and counts i down only on matches, so j stops at the
                // object shown in the selected row; e.g. names A, b, B with prefix "b" and row 1
                // leave j at 2.
                for (j = 0; !index.objects[j].name.toLowerCase().startsWith(prefix) || --i >= 0; j++); 
                if (index.type == 0) { 
                    new IndexList(canvas, (Index)index.objects[j], "", this);
                    return;
                } else { 
				    // An entry with neither info nor image goes straight to the map.
				    if (index.objects[j].info != null || index.objects[j].image != null) { 
                        new InfoForm(canvas, index, index.objects[j], this);
                        return;
                    } else {
                        canvas.setPositions(index, new Location[]{ index.objects[j] });
                        Display.getDisplay(canvas.browser).setCurrent(canvas);
                        return;
                    }
                }
            }
        } else { 
            Display.getDisplay(canvas.browser).setCurrent(parent);
        }
	}
}
