/*
 * MIDlet entry point holding the state the screens share: settings kept in a record store, the
 * localized command objects, the map parameters, and the indices read from a per-locale XML
 * resource. startApp runs openStore, setLocale and loadConfig in that order. The locale comes from
 * the loaded settings, the commands must exist before screens add them, and loadConfig ends by
 * creating the BrowserCanvas. Screens compare incoming commands against these static fields by
 * reference.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class MobilsNavi extends MIDlet { 
    static final String STORE_NAME = "MobilsNavi";
	static final String INDEX_FILE = "/index";
	static final String ENCODING = "UTF-8";
	static final String CONFIG_FILE_NAME = "index.xml";

    /**
     * Assigned only in setLocale, which replaces all of them, so screens built afterwards get the
     * new instances.
     */
    static Command QUIT_CMD;
    static Command BACK_CMD;
    static Command SEARCH_CMD;
    static Command SELECT_CMD;
    static Command MAP_CMD;
    static Command INDEX_CMD;
    static Command ZOOM_IN_CMD;
    static Command ZOOM_OUT_CMD;
    static Command SETTINGS_CMD;
    static Command HELP_CMD;
    static Command ABOUT_CMD;
    static Command ALL_CMD;
    static Command NEXT_CMD;
	static Command INFO_CMD;
	static Command CLEAN_CMD;
    static Command SAVE_CMD;
	static Command LOAD_CMD;
	static Command LEGEND_CMD;

    static final String DEFAULT_MAP_LOCATION = "www.mapserver.example/barnaul/";
    String url = DEFAULT_MAP_LOCATION;
    String city;
    /**
     * Map parameters come from attributes of the <city> element. A missing attribute leaves its
     * field at zero on the first load, or at its previous value after a reload.
     */
    int width;
    int height;
    int zoom;
    int levels;
    int cell;
    RecordStore store;
    Settings settings;
    BrowserCanvas canvas;
    Form main;
    /**
     * One Index per <index> element, in document order; GroupList shows them by position.
     */
    Vector indices;

    /**
     * Reads settings from record 1, creating the store if needed. A stored record is used only if
     * its length matches a freshly packed default of 5 bytes; otherwise the defaults are written
     * over it. A missing record makes getRecord throw, and the defaults are then added as a new
     * record. Any other failure leaves default settings.
     */
    private void openStore() { 
        closeStore();
        try { 
            store = RecordStore.openRecordStore(STORE_NAME, true);
            settings = new Settings();
            try { 
                byte[] data = store.getRecord(1);
                if (data.length == settings.pack().length) { 
                    settings = new Settings(data);
                } else { 
                    data = settings.pack();
                    store.setRecord(1, data, 0, data.length);
                }
            } catch (InvalidRecordIDException x) { 
                byte[] data = settings.pack();
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception x) { 
            System.out.println("Failed to load settings: " + x);
            settings = new Settings();
        }
    }

    /**
     * store is set to null only when closing succeeds; errors on close are ignored.
     */
    private void closeStore() { 
        if (store != null) { 
            try { 
                store.closeRecordStore();
                store = null;
            } catch (Exception x) {}
        }
    }

    /**
     * Overwrites record 1 and swallows every exception, including the one raised when no store was
     * opened.
     */
    void saveSettings() { 
        try { 
            byte[] data = settings.pack();
            store.setRecord(1, data, 0, data.length);
        } catch (Exception x) {}
    }

    /**
     * Relabels every command in settings.locale. Lower priority numbers rank a command higher, so
     * Select, Map, Index, Save and Load come before Help and About.
     */
    void setLocale() { 
        Locale locale = new Locale(settings.locale);
        QUIT_CMD     = new Command(locale.getResource("Quit"), Command.CANCEL, 3);
        BACK_CMD     = new Command(locale.getResource("Back"), Command.BACK, 3);
        SEARCH_CMD   = new Command(locale.getResource("Search"), Command.SCREEN, 3);
        SELECT_CMD   = new Command(locale.getResource("Select"), Command.SCREEN, 1);
        MAP_CMD      = new Command(locale.getResource("Map"), Command.SCREEN, 1);
        INDEX_CMD    = new Command(locale.getResource("Index"), Command.SCREEN, 1);
        ZOOM_IN_CMD  = new Command(locale.getResource("Zoom In"), Command.SCREEN, 2);
        ZOOM_OUT_CMD = new Command(locale.getResource("Zoom Out"), Command.SCREEN, 2);
        SETTINGS_CMD = new Command(locale.getResource("Settings"), Command.SCREEN, 7);
        HELP_CMD     = new Command(locale.getResource("Help"), Command.HELP, 8);
        ABOUT_CMD    = new Command(locale.getResource("About"), Command.SCREEN, 9);
        ALL_CMD      = new Command(locale.getResource("Select All"), Command.SCREEN, 2);
        NEXT_CMD     = new Command(locale.getResource("Next"), Command.SCREEN, 4);
		INFO_CMD     = new Command(locale.getResource("Info"), Command.SCREEN, 5);
		CLEAN_CMD    = new Command(locale.getResource("Clean"), Command.SCREEN, 6);
	    LEGEND_CMD   = new Command(locale.getResource("Legend"), Command.SCREEN, 7);
        SAVE_CMD     = new Command(locale.getResource("Save"), Command.SCREEN, 1);
		LOAD_CMD     = new Command(locale.getResource("Load"), Command.SCREEN, 1);
    }

    /**
     * Shows a modal error alert over parent that stays until dismissed. For one device model,
     * matched through microedition.platform, parent is made current first and a listener restores
     * it when the alert is dismissed.
     */
    void error(String msg, final Displayable parent) { 
        Alert alert = new Alert(Locale.current.getResource("Error"));
        alert.setType(AlertType.ERROR);
        alert.setString(msg);
        alert.setTimeout(Alert.FOREVER);
        if ("Nokia6600".equals(System.getProperty("microedition.platform"))) { 
            Display.getDisplay(this).setCurrent(parent);
            Display.getDisplay(this).setCurrent(alert, parent);
			alert.setCommandListener(new CommandListener() {
		            public void commandAction(Command c, Displayable s) {
						Display.getDisplay(MobilsNavi.this).setCurrent(parent);
                    }
                });  
        } else { 
            Display.getDisplay(this).setCurrent(alert, parent);
        }
    }

	public void loadConfig() { 
		// ru and ar use their own reader classes. Every other locale is read as UTF-8, falling
		// back to the default encoding if UTF-8 is unsupported.
		InputStream is = getClass().getResourceAsStream("/index-" + settings.locale + ".xml");
		XMLParser parser;
		if ("ru".equals(settings.locale)) {
		    parser = new XMLParser(new CyrillicWinReader(is));
		} else if ("ar".equals(settings.locale)) {
		    parser = new XMLParser(new ArabicWinReader(is));
		} else {
            try {
                parser = new XMLParser(new InputStreamReader(is, ENCODING));
            } catch (UnsupportedEncodingException x) {
            	parser = new XMLParser(new InputStreamReader(is));
            }
        }
		// Rebuilt before parsing, so a reload after a locale change drops the old indices.
		indices = new Vector();
		parser.parse(new XMLBuilder() {
				public XMLBuilder addElement(String tag) { 
				    // The top-level element must be <city>; any other tag aborts parsing with
				    // XMLException.
				    if (!tag.equals("city")) { 
						throw new XMLException("<city> element expected");
					}
					return new XMLBuilder() {
							public void addAttribute(String name, String value) { 
								if ("name".equals(name)) {
								    city = value.toLowerCase();
								} else if ("cell".equals(name)) {
								    // A non-numeric value makes Integer.parseInt throw
								    // NumberFormatException, which nothing here catches.
								    cell = Integer.parseInt(value);
								} else if ("width".equals(name)) {
                                    width = Integer.parseInt(value);
								} else if ("height".equals(name)) {
                                    height = Integer.parseInt(value);
                                } else if ("levels".equals(name)) {
                                    levels = Integer.parseInt(value);
                                } else if ("zoom".equals(name)) {
                                    zoom = Integer.parseInt(value);
								}
							}
							public XMLBuilder addElement(String tag) { 
								if (!tag.equals("index")) { 
									throw new XMLException("<index> element expected");
								}
								Index index = new Index();
								indices.addElement(index);
								return new IndexBuilder(index);
							}
						};
				}
			});
        showMap();
	}

    void showMap() { 
        canvas = new BrowserCanvas(this);
    }

    protected void destroyApp(boolean unconditional) { 
        closeStore();
    }
    
    protected void pauseApp() {}

    /**
     * Also runs when the MIDlet resumes after pauseApp. openStore then closes the previous store
     * first, and loadConfig builds a new canvas.
     */
    protected void startApp() { 
        openStore();
        setLocale();
		loadConfig();
    }

    /**
     * destroyApp is called explicitly because notifyDestroyed does not invoke it.
     */
    void quit() { 
        destroyApp(true);
        notifyDestroyed();
    }
}
