/*
 * End-to-end tests that start MobilsNavi in MicroEmulator without a window and act through its
 * commands, keys and pointer calls. They then check the canvas fields, the screens shown and the
 * settings record. start launches the MIDlet and keeps its first screen as map. current, command,
 * choose and key each end by waiting on the event thread, so assertions see the resulting screen.
 * Each test starts afresh, mostly with an in-memory record store, and the expected numbers are
 * those the sample city produces.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives MobilsNavi in MicroEmulator headless, as a user does, on the shipped sample city.
 */
public class MobilsNaviTest {
    /**
     * Set by start; the screen helpers need it for Display.getDisplay.
     */
    MobilsNavi midlet;
    BrowserCanvas map;

    BrowserCanvas start(String rms) throws Exception { 
        // "--rms" picks a memory or file record store. The system class loader lets the test share
        // the MobilsNavi and BrowserCanvas classes with the MIDlet, so the casts and field reads
        // work.
        Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "MobilsNavi" });
        midlet = (MobilsNavi)MIDletBridge.getCurrentMIDlet();
        // The first screen after startup is expected to be the map canvas.
        return map = (BrowserCanvas)current();
    }

    /** The screen shown once the MIDlet's event thread has run what is queued. */
    Displayable current() throws Exception { 
        // Each round posts a marker with callSerially and waits up to 5 seconds for it to run; the
        // second round also covers work queued while the first ran.
        for (int i = 0; i < 2; i++) { 
            CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(midlet).callSerially(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
        return Display.getDisplay(midlet).getCurrent();
    }

    Displayable command(Command c) throws Exception { 
        Displayable screen = current();
        ((CommandListener)screen).commandAction(c, screen);
        return current();
    }

    Displayable choose(int i) throws Exception { 
        List list = (List)current();
        // Selecting item i and then sending SELECT_COMMAND mimics the user choosing it.
        list.setSelectedIndex(i, true);
        return command(List.SELECT_COMMAND);
    }

    /** Index, then the top-level index i and its object j. */
    Displayable chooseObject(int i, int j) throws Exception { 
        command(MobilsNavi.INDEX_CMD);
        choose(i);
        return choose(j);
    }

    Displayable key(int keyCode) throws Exception { 
        // Press, then release, so that handlers on either event run.
        map.keyPressed(keyCode);
        map.keyReleased(keyCode);
        return current();
    }

    static boolean offers(Displayable screen, Command c) throws Exception { 
        // getCommands is not public in the emulator's Displayable, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return ((Vector)commands.invoke(screen)).contains(c);
    }

    /** The map is at level, offering Zoom Out above level 1 and Zoom In above the deepest level. */
    void assertLevel(int level) throws Exception { 
        assertEquals(level, map.level);
        assertEquals(level > 1, offers(map, MobilsNavi.ZOOM_OUT_CMD));
        assertEquals(level < midlet.levels, offers(map, MobilsNavi.ZOOM_IN_CMD));
    }

    static String text(Displayable form, int i) { 
        // Works only when item i of the Form is a StringItem.
        return ((StringItem)((Form)form).get(i)).getText();
    }

    @Test
    public void startShowsTheMapOfLevelOne() throws Exception { 
        start("memory");
        // These are values read from the sample city: its name, its width, its levels, four
        // top-level indices and a five-byte settings record.
        assertEquals("sample", midlet.city);
        assertEquals(704, midlet.width);
        assertEquals(2, midlet.levels);
        assertEquals(4, midlet.indices.size());
        assertEquals("Services", ((Index)midlet.indices.elementAt(3)).name);
        assertEquals(5, midlet.store.getRecord(1).length);
        assertNotNull(map.imageCache[0]);
        assertLevel(1);
        Command[] commands = { MobilsNavi.INDEX_CMD, MobilsNavi.SETTINGS_CMD, MobilsNavi.LEGEND_CMD, 
                               MobilsNavi.HELP_CMD, MobilsNavi.ABOUT_CMD, MobilsNavi.QUIT_CMD };
        for (int i = 0; i < commands.length; i++) { 
            assertTrue(commands[i].getLabel(), offers(map, commands[i]));
        }
    }

    @Test
    public void keysMoveTheFocusAndScrollAndADragPans() throws Exception { 
        start("memory");
        key(Canvas.KEY_NUM6);
        // The first 6 moves only the focus box, to 176; the second scrolls the view by 88.
        assertEquals(176, map.focusX);
        assertEquals(0, map.x);
        key(Canvas.KEY_NUM6);
        assertEquals(88, map.x);
        map.pointerPressed(100, 100);
        map.pointerDragged(80, 60);
        // A drag of -20, -40 pixels moves the view by +40, +80: opposite to the finger and twice
        // the distance, at level 1.
        assertEquals(88 + 20*2, map.x);
        assertEquals(80, map.y);

        command(MobilsNavi.ZOOM_IN_CMD);
        int cy = map.cy;
        key(map.getKeyCode(Canvas.DOWN));
        // At the deepest level the arrows move the cursor by CURSOR_STEP instead.
        assertEquals(cy + BrowserCanvas.CURSOR_STEP, map.cy);

        // Dragged past the map's edge, the cursor stays under the finger.
        chooseObject(2, 3);
        command(MobilsNavi.MAP_CMD);
        map.pointerPressed(88, 200);
        map.pointerDragged(88, 150);
        assertEquals(150, map.cy);
    }

    @Test
    public void fastScrollMovesAQuarterScreen() throws Exception { 
        start("memory");
        SettingsForm form = (SettingsForm)command(MobilsNavi.SETTINGS_CMD);
        // Option 0 is Fast Scroll, matching the FAST_SCROLL bit that the settings record test
        // expects from the first flag.
        form.choice.setSelectedIndex(0, true);
        command(MobilsNavi.SAVE_CMD);
        key(map.getKeyCode(Canvas.RIGHT));
        // 176/4*2 is 88: a quarter of 176, doubled.
        assertEquals(176/4*2, map.x);
    }

    @Test
    public void zoomCommandsAndKeysFollowTheLevel() throws Exception { 
        start("memory");
        int focusX = map.focusX;
        command(MobilsNavi.ZOOM_IN_CMD);
        assertLevel(2);
        // Zooming in puts the view's left edge where the focus box was.
        assertEquals(focusX, map.x);
        // # zooms out and * zooms in, matching the commands.
        key(Canvas.KEY_POUND);
        assertLevel(1);
        key(Canvas.KEY_STAR);
        assertLevel(2);
        command(MobilsNavi.ZOOM_OUT_CMD);
        assertLevel(1);

        // Main Street is wider than the screen at level 2, so Auto zoom shows it at level 1.
        chooseObject(1, 0);
        assertLevel(1);
    }

    @Test
    public void browsingAGroupLeadsToInfoAndToTheMap() throws Exception { 
        start("memory");
        assertEquals(4, ((List)command(MobilsNavi.INDEX_CMD)).size());
        // Group 3 is Services. Its item 0 leads to another list, whose item 0 is Grand Hotel and
        // whose item 1, reached again after Back, is River Inn.
        List group = (List)choose(3);
        assertEquals("Pharmacies", group.getString(1));
        choose(0);
        Displayable info = choose(0);
        assertEquals("Grand Hotel", info.getTitle());
        command(MobilsNavi.BACK_CMD);
        // Choosing an object from the list shows it selected on the map, at level 2.
        assertEquals(map, choose(1));
        assertEquals("River Inn", map.selection[0].name);
        assertLevel(2);
    }

    @Test
    public void searchListsMatchesOrSaysNoItems() throws Exception { 
        start("memory");
        command(MobilsNavi.INDEX_CMD);
        choose(2);
        SearchForm search = (SearchForm)command(MobilsNavi.SEARCH_CMD);
        // "MU" matching Museum shows that the search compares the start of names without regard to
        // case.
        search.setString("MU");
        List found = (List)command(MobilsNavi.SEARCH_CMD);
        assertEquals(1, found.size());
        assertEquals("Museum", found.getString(0));
        command(MobilsNavi.BACK_CMD);
        search.setString("x");
        Alert alert = (Alert)command(MobilsNavi.SEARCH_CMD);
        assertEquals("No items", alert.getString());
    }

    @Test
    public void selectAllStepsThroughTheVisiblePoints() throws Exception { 
        start("memory");
        command(MobilsNavi.INDEX_CMD);
        choose(2);
        assertEquals(map, command(MobilsNavi.ALL_CMD));
        // All five points of index 2 are selected.
        assertEquals(5, map.selection.length);
        command(MobilsNavi.NEXT_CMD);
        assertEquals(0, map.currSelection);
        key(Canvas.KEY_NUM5);
        // The 5 key steps from 0 to 2, passing over 1, and NEXT wraps back to 0.
        assertEquals(2, map.currSelection);
        command(MobilsNavi.NEXT_CMD);
        assertEquals(0, map.currSelection);
        assertEquals("Town Hall", command(MobilsNavi.INFO_CMD).getTitle());
        command(MobilsNavi.BACK_CMD);
        // 0 shows the info of the current selection, as INFO does.
        assertEquals("Town Hall", key(Canvas.KEY_NUM0).getTitle());
        command(MobilsNavi.BACK_CMD);
        command(MobilsNavi.CLEAN_CMD);
        assertNull(map.selection);
        // Clean drops the selection, and the NEXT command with it.
        assertFalse(offers(map, MobilsNavi.NEXT_CMD));
    }

    @Test
    public void infoFormShowsTextAndPictureAndItsPlaceOnTheMap() throws Exception { 
        start("memory");
        Form info = (Form)chooseObject(2, 1);
        assertEquals("Local history & crafts.", text(info, 0));
        assertTrue(info.get(1) instanceof ImageItem);
        assertEquals(map, command(MobilsNavi.MAP_CMD));
        assertEquals("Museum", map.selection[0].name);
        // 600 - 176/2 = 512 is the view x the test expects once the map is centred on the Museum.
        assertEquals(600 - 176/2, map.x);
    }

    @Test
    public void whatIsHereFindsTheNearestPointOrStreetElseTheDistrict() throws Exception { 
        start("memory");
        chooseObject(2, 2);
        Displayable info = key(Canvas.KEY_NUM0);
        // The first item of the info form is the category line.
        assertEquals("Clock Tower", info.getTitle());
        assertEquals("Category: Sights", text(info, 0));
        command(MobilsNavi.BACK_CMD);
        chooseObject(1, 1);
        // Fire acts like 0 and finds Mill Lane, a street.
        assertEquals("Mill Lane", key(map.getKeyCode(Canvas.FIRE)).getTitle());
        command(MobilsNavi.BACK_CMD);
        // Old Bridge is near the map's bottom edge, where the view is clamped.
        chooseObject(2, 3);
        command(MobilsNavi.MAP_CMD);
        assertEquals("Old Bridge", key(Canvas.KEY_NUM0).getTitle());
        command(MobilsNavi.BACK_CMD);

        // With no point or street on screen, the innermost district around the cursor is found.
        chooseObject(0, 2);
        info = key(Canvas.KEY_NUM0);
        assertEquals("Market Quarter", info.getTitle());
        assertEquals("Category: Districts", text(info, 0));
        // MAP from an info form opened by 0 returns to the map.
        assertEquals(map, command(MobilsNavi.MAP_CMD));
    }

    @Test
    public void whatIsHereWithNothingThereShowsAnAlert() throws Exception { 
        start("memory");
        command(MobilsNavi.ZOOM_IN_CMD);
        // With nothing selected at level 2, both keys answer with alerts instead of a form.
        assertEquals("No current point", ((Alert)key(Canvas.KEY_NUM0)).getString());
        assertEquals("No points selected", ((Alert)key(Canvas.KEY_NUM5)).getString());
    }

    @Test
    public void settingsAreSavedAndReadBackAfterARestart() throws Exception { 
        File home = new File(System.getProperty("user.home"), ".microemulator");
        // Deletes the emulator's home folder so the file store starts without a saved record.
        assertTrue(!home.exists() || deleteTree(home));
        start("file");
        SettingsForm form = (SettingsForm)command(MobilsNavi.SETTINGS_CMD);
        form.choice.setSelectedFlags(new boolean[] { true, false, true, false });
        form.search.setSelectedFlags(new boolean[] { false, true, false });
        form.cacheSize.setValue(6);
        assertEquals(map, command(MobilsNavi.SAVE_CMD));
        // The expected record is the flag byte, the locale code "en", cache size 7 for slider
        // value 6, and the search-in flags with only streets set.
        byte[] record = { Settings.FAST_SCROLL | Settings.SHOW_NAMES, 'e', 'n', 7, Settings.SEARCH_STREETS };
        assertArrayEquals(record, midlet.store.getRecord(1));

        start("file");
        // After the restart, the settings read from the file store pack back to the same bytes,
        // and the cache size reaches the canvas.
        assertArrayEquals(record, midlet.settings.pack());
        assertEquals(7, map.cacheSize);
    }

    static boolean deleteTree(File file) { 
        // listFiles gives null for a plain file, which ends the recursion.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) { 
            deleteTree(children[i]);
        }
        return file.delete();
    }

    @Test
    public void aNewLanguageRelabelsTheCommandsAndReloadsTheCity() throws Exception { 
        start("memory");
        SettingsForm form = (SettingsForm)command(MobilsNavi.SETTINGS_CMD);
        form.locale.setSelectedIndex(1, true);
        form.cacheSize.setValue(6);
        // Saving a new language returns a new canvas, which the rest of the test uses as map.
        BrowserCanvas russian = (BrowserCanvas)command(MobilsNavi.SAVE_CMD);
        assertEquals("ru", new String(midlet.store.getRecord(1), 1, 2));
        assertEquals(7, midlet.store.getRecord(1)[3]);
        assertEquals("Выход", MobilsNavi.QUIT_CMD.getLabel());
        assertTrue(offers(russian, MobilsNavi.QUIT_CMD));
        // The city is loaded again, so index names follow the language too.
        assertEquals("Районы", ((Index)midlet.indices.elementAt(0)).name);

        map = russian;
        form = (SettingsForm)command(MobilsNavi.SETTINGS_CMD);
        form.locale.setSelectedIndex(2, true);
        command(MobilsNavi.SAVE_CMD);
        assertEquals("خروج", MobilsNavi.QUIT_CMD.getLabel());
        assertEquals("الأحياء", ((Index)midlet.indices.elementAt(0)).name);
    }

    @Test
    public void helpAndAboutShowTheirTextsAndGoBack() throws Exception { 
        start("memory");
        Displayable help = command(MobilsNavi.HELP_CMD);
        assertEquals("Help", help.getTitle());
        // Compared with whatever the current Locale holds, so the test does not depend on the
        // wording of the help.
        assertEquals(Locale.current.getResource("HelpText"), text(help, 0));
        assertEquals(map, command(MobilsNavi.BACK_CMD));
        assertEquals("About", command(MobilsNavi.ABOUT_CMD).getTitle());
        assertEquals(map, command(MobilsNavi.BACK_CMD));
    }

    @Test
    public void legendHasAnIconForEachLine() throws Exception { 
        start("memory");
        List legend = (List)command(MobilsNavi.LEGEND_CMD);
        assertEquals(5, legend.size());
        // One line for each entry of LegendText, the last being Selected district.
        assertEquals("Selected district", legend.getString(4));
        for (int i = 0; i < legend.size(); i++) { 
            assertNotNull(legend.getImage(i));
        }
    }

    @Test
    public void quitClosesTheStoreAndEndsTheMidlet() throws Exception { 
        start("memory");
        // Called directly rather than through command, which would wait on the display of a MIDlet
        // that has ended.
        map.commandAction(MobilsNavi.QUIT_CMD, map);
        assertNull(midlet.store);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MobilsNavi);
    }
}
