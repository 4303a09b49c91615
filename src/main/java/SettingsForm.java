/*
 * Mirrors the shared Settings into four controls and writes them back on Save. The constructor
 * turns flag bits into checkbox rows, selects the current language and sets the cache gauge. Save
 * rebuilds the bit masks from the rows, updates the Settings object and persists it. If the locale
 * changed, the configuration is also reloaded; otherwise the display returns to the canvas.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public class SettingsForm extends Form implements CommandListener {
    BrowserCanvas canvas;
    ChoiceGroup choice;
    ChoiceGroup locale;
    ChoiceGroup search;
    Gauge cacheSize;
	boolean[] selected;
	boolean[] searchMask;

	SettingsForm(BrowserCanvas canvas) {
		super(Locale.current.getResource("Settings"));
	    this.canvas = canvas;
		int flags = canvas.browser.settings.flags;
		choice = new ChoiceGroup(Locale.current.getResource("Options"), ChoiceGroup.MULTIPLE, new String[] { 
				Locale.current.getResource("Fast Scroll"), 
					Locale.current.getResource("Auto zoom"), 
					Locale.current.getResource("Show names"), 
					Locale.current.getResource("Blinking") }, null);
		// The row order (fast scroll, auto zoom, show names, blinking) differs from the bit
		// values, where blinking is 4 and show names 8. commandAction reads the rows back in this
		// same order.
		selected = new boolean[] { 
				(flags & Settings.FAST_SCROLL) != 0,
					(flags & Settings.AUTO_ZOOM) != 0,
					(flags & Settings.SHOW_NAMES) != 0,
					(flags & Settings.BLINKING) != 0,
					};
        choice.setSelectedFlags(selected);
        locale = new ChoiceGroup(Locale.current.getResource("Locale"), ChoiceGroup.EXCLUSIVE, Locale.SUPPORTED_LANGUAGES, null);
        // Indices into SUPPORTED_LANGUAGES and SUPPORTED_LOCALES are used interchangeably, so both
        // arrays must list the languages in the same order. With no match, the initial selection
        // stays.
        for (int i = 0; i < Locale.SUPPORTED_LOCALES.length; i++) { 
            if (Locale.SUPPORTED_LOCALES[i].equals(Locale.current.getLanguage())) { 
                locale.setSelectedIndex(i, true);
                break;
            }
        }
        // The gauge holds cacheSize-1, so sizes 1..10 map to 0..9 and the default 4 shows as 3;
        // Save adds the 1 back.
        cacheSize = new Gauge("Cache size", true, Settings.MAX_CACHE_SIZE-1, canvas.browser.settings.cacheSize-1);
        search = new ChoiceGroup(Locale.current.getResource("Search in"), ChoiceGroup.MULTIPLE, new String[] { 
				Locale.current.getResource("POIs"),
				Locale.current.getResource("Streets"),
				Locale.current.getResource("Districts") }, null);
		int searchOptions = canvas.browser.settings.searchOptions;
		searchMask = new boolean[] {
				(searchOptions & Settings.SEARCH_POINTS) != 0,
				(searchOptions & Settings.SEARCH_STREETS) != 0,
				(searchOptions & Settings.SEARCH_DISTRICTS) != 0
				};
		search.setSelectedFlags(searchMask);
        append(locale);
        append(choice);
        append(search);
        append(cacheSize);
        addCommand(MobilsNavi.SAVE_CMD);
        addCommand(MobilsNavi.BACK_CMD);
        setCommandListener(this);
        Display.getDisplay(canvas.browser).setCurrent(this); 
	}
	
    public void commandAction(Command c, Displayable s) {
		int flags;
        if (c == MobilsNavi.SAVE_CMD) {
			choice.getSelectedFlags(selected);
			flags = 0;
			if (selected[0]) { 
				flags |= Settings.FAST_SCROLL;
			}
			if (selected[1]) { 
				flags |= Settings.AUTO_ZOOM;
			}
			if (selected[2]) { 
				flags |= Settings.SHOW_NAMES;
			}
			if (selected[3]) { 
				flags |= Settings.BLINKING;
			}
            MobilsNavi browser = canvas.browser;
            browser.settings.flags = flags;
            browser.settings.cacheSize = cacheSize.getValue()+1;
		search.getSelectedFlags(searchMask);
	        flags = 0;
		if (searchMask[0]) { 
			flags |= Settings.SEARCH_POINTS;
		}
		if (searchMask[1]) { 
			flags |= Settings.SEARCH_STREETS;
		}
		if (searchMask[2]) { 
			flags |= Settings.SEARCH_DISTRICTS;
		}
		browser.settings.searchOptions = flags;
            String loc = Locale.SUPPORTED_LOCALES[locale.getSelectedIndex()];
            // On a locale change, the commands are relabeled first, then the settings are saved
            // and the per-locale XML is reloaded. loadConfig builds a new canvas, so the method
            // returns instead of showing the old one.
            if (!loc.equals(browser.settings.locale)) { 
                browser.settings.locale = loc;
                browser.setLocale();
		browser.saveSettings();
		browser.loadConfig();
		return;
            }
	    browser.saveSettings();
	}
        // Back, or Save without a locale change, ends on the existing canvas.
        Display.getDisplay(canvas.browser).setCurrent(canvas);
	}
}
