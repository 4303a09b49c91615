/*
 * Shows a map built from PNG tiles on a full-screen canvas and lets the user pan it, zoom between
 * detail levels and look up the points, streets and districts under a cursor. The view is held as
 * a top-left corner (x, y) in full-resolution map units plus a scale of map units per screen
 * pixel. Key, pointer and command handlers change these values, check() clamps them to the map and
 * repaints, and paint() draws the tiles, the cursor or focus frame, and any selection. At coarse
 * levels a focus frame marks the area that zooming in will show; at the finest level a cursor
 * marks the search position. Key repeat and selection blinking run on two java.util.Timer threads
 * that call back into the canvas.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BrowserCanvas extends Canvas implements CommandListener 
{
    /**
     * Periods and delays are in milliseconds, as java.util.Timer.schedule takes them; the
     * selection color flips once per BLINK_PERIOD.
     */
    static final int BLINK_PERIOD = 1000;
    /**
     * A held key first repeats after REPEAT_DELAY, then every REPEAT_PERIOD.
     */
    static final int REPEAT_DELAY = 1000;
    static final int REPEAT_PERIOD = 100;
    static final int BACKGROUND_COLOR = 0xFFFFFF;
    static final int SELECTION_COLOR = 0xFF0000;
    static final int FOCUS_COLOR = 0x0000FF;
    static final int MARK_RADIUS = 10;
    static final int NAME_COLOR = 0x000000;
    static final int NAME_BGCOLOR = 0xA3F6F5;
    /**
     * Colors of the three nested cursor rings drawn at the finest level, from outer to inner.
     */
    static final int[] cursorColors = new int[] { 0x000000, 0x808080, 0x000000 };
    /**
     * Pixels the cursor moves per key action at scale 1, and also the amount the view scrolls when
     * the cursor would leave the screen.
     */
    static final int CURSOR_STEP = 4;

    /**
     * Owner midlet; supplies the map size, level count, zoom factor, tile size, settings and the
     * list of indices.
     */
    MobilsNavi browser;
    Timer repeatTimer = new Timer();
    Timer blinkTimer = new Timer();
    /**
     * Currently scheduled tasks, or null when none runs.
     */
    RepeatTask repeatTask;
    BlinkTask  blinkTask;

    // Current position
    int x,y;
    /**
     * Cursor position in screen pixels, used as the search point at scale 1.
     */
    int cx, cy;
    /**
     * Top-left of the focus frame in map units; zoomIn() makes it the new view origin.
     */
    int focusX, focusY;
    /**
     * Focus frame size in screen pixels, 1/zoom of the screen, so at any scale the frame covers
     * the area that the next finer level shows on the whole screen.
     */
    int focusWidth, focusHeight;
    /**
     * Offset of the default focus position from the view origin, in map units.
     */
    int focusX0, focusY0;

    // Screen size
    int screenWidth;
    int screenHeight;

    // Color of selection (use for blinking)
    int selectionColor = SELECTION_COLOR;

    // Current level
    int level;

    // Current zoom factor 
    int scale;

    // Zooming factor
    int zoom; 

    // Size of image cell
    int imageSize; 

    /**
     * Number of tile slots in the cache, taken from the settings.
     */
    int cacheSize; 
    /**
     * Locations currently highlighted, or null; all of them are drawn according to the type of
     * selectionIndex.
     */
    Location[] selection;
    Index selectionIndex;
    /**
     * Index into selection of the point stepped to by nextPoint(), or -1 when there is none.
     */
    int currSelection;
    
    /**
     * A quarter of the screen in pixels; multiplied by scale, it is the map distance the view
     * scrolls per step.
     */
    int stepX, stepY;
    int focusStepX, focusStepY;
    
    Font font;
    int fontHeight;
    
    Image[] imageCache;
    /**
     * Resource paths of the cached tiles, parallel to imageCache; an empty slot holds null and
     * never matches a path.
     */
    String[] imageUrl;
    /**
     * Next slot to overwrite, so the cache is a ring that drops the earliest loaded tile first.
     */
    int imageCachePtr;

    /**
     * Builds the resource path of the tile at column x and row y for the current level: the level
     * number is a directory, and the city name prefixes the row, an underscore and the column, so
     * row 3, column 5 at level 2 gives "/2/" + city + "3_5.png".
     */
    String buildImageUrl(int x, int y) 
    {
        return "/" + level + '/' + browser.city + y + '_' + x + ".png";
    }

    /**
     * Returns the cached tile when its path matches; otherwise loads the tile from the application
     * resources and stores it in the ring slot. A load failure gives null, and paint() fills that
     * tile's square with the background color.
     */
    Image getImage(int x, int y) 
    {
        String url = buildImageUrl(x, y);
        for (int i = 0; i < cacheSize; i++) {
            if (url.equals(imageUrl[i])) {
                return imageCache[i];
            }
        }
        try {
            Image image = Image.createImage(url);
            imageCache[imageCachePtr] = image;
            imageUrl[imageCachePtr] = url;
            // Wraps round: with cacheSize 8, the slot after 7 is 0, which overwrites the tile
            // loaded earliest.
            imageCachePtr = (imageCachePtr + 1) % cacheSize;
            return image;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets up the canvas at the coarsest level, level 1, with the cursor centred and the focus at
     * its default offset, then makes the canvas the current display.
     */
    BrowserCanvas(MobilsNavi browser) {
        setFullScreenMode(true);
        this.browser = browser;
        setCommandListener(this);
        addCommand(MobilsNavi.INDEX_CMD);
        addCommand(MobilsNavi.SETTINGS_CMD);
        addCommand(MobilsNavi.LEGEND_CMD);
        addCommand(MobilsNavi.HELP_CMD);
        addCommand(MobilsNavi.ABOUT_CMD);
        addCommand(MobilsNavi.QUIT_CMD);

        cacheSize = browser.settings.cacheSize;
        imageCache = new Image[cacheSize];
        imageUrl = new String[cacheSize];
        screenWidth = getWidth();
        screenHeight = getHeight();
        stepX = screenWidth/4;
        stepY = screenHeight/4;
        zoom = browser.zoom;
        scale = 1;
        x = 0;
        y = 0;
        level = 1;
        // One zoom step shrinks the view by zoom, so the frame for the next level is screen/zoom
        // pixels, e.g. 120 by 160 on a 240 by 320 screen with zoom 2.
        focusWidth = screenWidth/zoom;
        focusHeight = screenHeight/zoom;
        focusStepX = focusWidth/zoom;
        focusStepY = focusHeight/zoom;
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();
        cursorInCenter();
        // scale becomes zoom to the power levels - 1, so the finest level has scale 1; with 3
        // levels and zoom 2 the loop runs twice and scale ends at 4.
        int levels = browser.levels;
        while (--levels != 0) { 
            scale *= zoom;
        } 
        // Zooming in is only offered when a finer level exists.
        if (browser.levels > 1) {
            addCommand(MobilsNavi.ZOOM_IN_CMD);
        }
        imageSize = browser.cell;
        // The focus offset depends on scale, so it is set only after scale is final.
        setFocus();
        check();
        Display.getDisplay(browser).setCurrent(this);
    } 

    /**
     * Dispatches menu commands; the zoom commands call check() afterwards so the new view is
     * clamped and repainted.
     */
    public void commandAction(Command cmd, Displayable d) {
        if (cmd == MobilsNavi.QUIT_CMD) {
            browser.quit();
        } else if (cmd == MobilsNavi.ABOUT_CMD) {
            new HelpForm(browser, 
                         Locale.current.getResource("About"), 
                         Locale.current.getResource("AboutText"), 
                         this);
        } else if (cmd == MobilsNavi.HELP_CMD) {
            new HelpForm(browser, 
                         Locale.current.getResource("Help"), 
                         Locale.current.getResource("HelpText"), 
                         this);
        } else if (cmd == MobilsNavi.LEGEND_CMD) {
            new LegendList(browser, 
                           Locale.current.getResource("Legend"), 
                           Locale.current.getResource("LegendText"), 
                           this);
        } else if (cmd == MobilsNavi.ZOOM_IN_CMD) {
            zoomIn();
            check();
        } else if (cmd == MobilsNavi.ZOOM_OUT_CMD) {
            zoomOut();
            check();
        } else if (cmd == MobilsNavi.INDEX_CMD) {
            new GroupList(this);
        } else if (cmd == MobilsNavi.NEXT_CMD) {
            nextPoint();
            repaint();
        } else if (cmd == MobilsNavi.INFO_CMD) {
            pointInfo();            
        } else if (cmd == MobilsNavi.CLEAN_CMD) {
            // Clearing the selection also removes the commands that act on a selection.
            selection = null;
            stopBlinking();
            removeCommand(MobilsNavi.CLEAN_CMD);
            removeCommand(MobilsNavi.NEXT_CMD);
            removeCommand(MobilsNavi.INFO_CMD);
            repaint();
        } else if (cmd == MobilsNavi.SETTINGS_CMD) {
            new SettingsForm(this);
        }
    } 
    
    /**
     * Stores in focusX, focusY the map point under the pointer, which pointerDragged() uses as its
     * anchor.
     */
    public void pointerPressed(int x, int y) {
        focusX = this.x + x*scale;
        focusY = this.y + y*scale;
        repaint();
    }
        
    public void pointerReleased(int x, int y) {
        focusX = this.x + x*scale;
        focusY = this.y + y*scale;
        repaint();
    }
        
    /**
     * Moves the view so the anchored map point stays under the pointer: at scale 2, an anchor at
     * 500 and the pointer at 100 give x = 500 - 200 = 300. The cursor follows the pointer.
     */
    public void pointerDragged(int x, int y) {
        this.x = focusX - x*scale;
        this.y = focusY - y*scale;
        check();
        this.cx = x;
        this.cy = y;
        repaint();
    }

    /**
     * With a pointer, the action runs once per press. Otherwise a RepeatTask is started and the
     * action itself runs on release, so a short press acts once and a held key repeats after
     * REPEAT_DELAY every REPEAT_PERIOD.
     */
    public void keyPressed(int keyCode) {
        if (hasPointerEvents()) { 
            keyAction(keyCode);
        } else { 
            // Cancelling the earlier task keeps only one key repeating.
            if (repeatTask != null) { 
                repeatTask.cancel();
            }
            repeatTask = new RepeatTask(this, keyCode);
            repeatTimer.schedule(repeatTask, REPEAT_DELAY, REPEAT_PERIOD);
        }
    }

    /**
     * Acts on release for keypad-only devices and stops the repeat started in keyPressed().
     */
    public void keyReleased(int keyCode) {
        if (!hasPointerEvents()) { 
            keyAction(keyCode);
            if (repeatTask != null) { 
                repeatTask.cancel();
                repeatTask = null;
            }
        }
    }

    /**
     * Moves one level finer and makes the focus frame the new view: the frame spans
     * screenWidth*scale/zoom map units, which is the whole screen at the new scale. Returns false
     * at the finest level, where scale is 1.
     */
    boolean zoomIn() 
    {
        if (scale == 1) { 
            return false;
        }
        level += 1;
        scale /= zoom;
        
        x = focusX;
        y = focusY;
        // The cursor is reset to the screen centre because its old screen position no longer
        // matches the same map point.
        cursorInCenter();
        
        addCommand(MobilsNavi.ZOOM_OUT_CMD);
        // At scale 1 the focus frame is not drawn, so it is not reset; callers still run check().
        if (scale == 1) { 
            removeCommand(MobilsNavi.ZOOM_IN_CMD);
        } else { 
            setFocus();
            check();
        }
        return true;
    }
    
    void cursorInCenter() 
    {
        cx = screenWidth / 2;
        cy = screenHeight / 2;
    }
    
    /**
     * Moves one level coarser and returns false at level 1. The old view origin becomes the focus
     * frame, so the frame marks the area just left, and the view is pulled back by focusX0,
     * focusY0 to surround it.
     */
    boolean zoomOut() 
    {
        if (level == 1) { 
            return false;
        }
        scale *= zoom;
        level -= 1;       
        
        focusX = x;
        focusY = y;
        // Example: screenWidth 240, zoom 2 and a new scale of 2 give focusX0 = 120, so the view
        // starts 120 map units left of the frame; the frame is 240 units wide and the view 480,
        // which leaves the frame centred.
        focusX0 = (screenWidth*(scale-1)/2);
        focusY0 = (screenHeight*(scale-1)/2);
        x -= focusX0;
        y -= focusY0;

        addCommand(MobilsNavi.ZOOM_IN_CMD);
        if (level == 1) { 
            removeCommand(MobilsNavi.ZOOM_OUT_CMD);
        }
        return true;
    }
    
    /**
     * Steps currSelection round the selection to the next point inside the visible area, wrapping
     * after the last entry and testing each entry at most once. Starting from -1, the first entry
     * tried is index 0. When no point is visible, it leaves currSelection at -1 and returns false.
     */
    private boolean nextPoint() 
    {
        // Only point selections can be stepped through
        if (selection != null && selectionIndex.type == 1) {
            for (int i = 0, l = selection.length; i < l; i++) { 
                if (++currSelection == selection.length) { 
                    currSelection = 0;
                }
                Location loc = selection[currSelection];
                // The visible area in map units is screenWidth*scale by screenHeight*scale from
                // (x, y).
                if (loc.points[0] >= x && loc.points[0] - x < screenWidth*scale
                    && loc.points[1] >= y && loc.points[1] - y < screenHeight*scale)
                {
                    addCommand(MobilsNavi.INFO_CMD);
                    return true;
                }
            }
            currSelection = -1;
        }
        return false;
    }

    /**
     * Opens the details form for the point chosen by nextPoint(); returns false when there is
     * none.
     */
    private boolean pointInfo() 
    {
        if (selection != null && currSelection >= 0) {
            new InfoForm(this, selectionIndex, selection[currSelection], this);
            return true;
        }
        return false;
    }
    

    /**
     * Timer task that replays one key's action while the key is held; it runs on the repeat
     * Timer's thread.
     */
    static class RepeatTask extends TimerTask { 
        private final BrowserCanvas canvas;
        int keyCode;

        RepeatTask(BrowserCanvas canvas, int keyCode) { 
            this.canvas = canvas;
            this.keyCode = keyCode;
        }
        
        public void run() { 
            canvas.keyAction(keyCode);
        }
    }
    

    /**
     * Timer task that flips the selection color to its RGB complement and repaints, so red
     * 0xFF0000 alternates with 0x00FFFF.
     */
    static class BlinkTask extends TimerTask { 
        private final BrowserCanvas canvas;

        BlinkTask(BrowserCanvas canvas) { 
            this.canvas = canvas;
        }
        
        public void run() { 
            canvas.selectionColor ^= 0xFFFFFF;
            canvas.repaint();
        }        
    }
    
    /**
     * Replaces any running blink task, so only one task toggles the color at a time.
     */
    void startBlinking() 
    {
        stopBlinking();
        blinkTask = new BlinkTask(this);
        blinkTimer.schedule(blinkTask, BLINK_PERIOD, BLINK_PERIOD);
    }

    void stopBlinking() 
    {
        if (blinkTask != null) { 
            blinkTask.cancel();
            blinkTask = null;
        }
    }
        
    /**
     * Applies one key press. The number keys 1 to 9, except 5, set a direction (dx, dy) in -1..1,
     * while #, *, 0, 5 and FIRE act and return at once. At scale 1 the direction moves the cursor;
     * at other scales it moves the focus frame. Other keys go through game actions, which either
     * scroll the whole view when FAST_SCROLL is set or set a direction.
     */
    private void keyAction(int keyCode) {
        int dx = 0, dy = 0;
        switch (keyCode) { 
          case KEY_POUND:
              if (zoomOut()) { 
                  check();
              }
              return;
          case KEY_STAR:
              if (zoomIn()) { 
                  check();
              }
              return;
          case Canvas.KEY_NUM0:
              if (!pointInfo()) { 
                  // findObject() only runs at scale 1, because the || stops when scale != 1; only
                  // at that scale do cursor screen pixels equal map units.
                  if (scale != 1 || !findObject()) { 
                      browser.error(Locale.current.getResource("No current point"), this);
                  }
              }
              return;
          case Canvas.KEY_NUM1:
              dx = -1;
              dy = -1;
              break;
          case Canvas.KEY_NUM2:
              dy = -1;
              break;
          case Canvas.KEY_NUM3:
              dx = 1;
              dy = -1;
              break;
          case Canvas.KEY_NUM4:
              dx = -1;
              break;
          case Canvas.KEY_NUM5:
              // Key 5 steps through the selection; when no selected point is visible, it falls
              // back to a search under the cursor.
              if (!nextPoint()) { 
                  if (scale != 1 || !findObject()) { 
                      browser.error(Locale.current.getResource("No points selected"), this);
                  }
              }
              repaint();
              return;
          case Canvas.KEY_NUM6:
              dx = 1;
              break;
          case Canvas.KEY_NUM7:
              dx = -1;
              dy = 1;
              break;
          case Canvas.KEY_NUM8:
              dy = 1;
              break;
          case Canvas.KEY_NUM9:
              dx = 1;
              dy = 1;
              break;
          default:
              // Game keys scroll the map instead of moving the focus
              if ((browser.settings.flags & Settings.FAST_SCROLL) != 0) {
                  // A scroll moves the view by a quarter screen at the current scale, e.g. 60
                  // pixels of a 240-pixel screen times scale 4 gives 240 map units.
                  int movementStepX = stepX*scale;
                  int movementStepY = stepY*scale;
                  switch (getGameAction(keyCode)) {
                    case Canvas.UP:
                        y -= movementStepY;
                        break;
                    case Canvas.LEFT:
                        x -= movementStepX;
                        break;
                    case Canvas.RIGHT:
                        x += movementStepX;
                        break;
                    case Canvas.DOWN:
                        y += movementStepY;
                        break;
                    case Canvas.FIRE: 
                        if (!pointInfo()) { 
                            if (scale != 1 || !findObject()) { 
                                browser.error(Locale.current.getResource("No current point"), this);
                            }
                        }
                        return;
                    case Canvas.GAME_A: 
                        if (zoomIn()) { 
                            check();
                        }
                        return;
                    case Canvas.GAME_B: 
                        if (zoomOut()) { 
                            check();
                        }
                        return;
                    default:
                        return;
                  }
                  // check() clamps the scrolled view to the map and repaints.
                  check();
                  return;
              }
              switch (getGameAction(keyCode)) {
                case Canvas.UP:
                    dy = -1;
                    break;
                case Canvas.LEFT:
                    dx = -1;
                    break;
                case Canvas.RIGHT:
                    dx = 1;
                    break;
                case Canvas.DOWN:
                    dy = 1;
                    break;
                case Canvas.FIRE: 
                    if (!pointInfo()) { 
                        if (scale != 1 || !findObject()) { 
                            browser.error(Locale.current.getResource("No current point"), this);
                        }
                    }
                    return;    
              }
        }
        // Scale 1 moves the cursor; any coarser scale moves the focus frame.
        switch (scale) { 
          case 1:
            cx += dx*CURSOR_STEP;
            cy += dy*CURSOR_STEP;
            // When the cursor would leave the screen, it is put back and the view scrolls by the
            // same 4 units, so the cursor stays at the edge while the map moves under it.
            if (cx < 0) { 
                cx += CURSOR_STEP;
                x -= CURSOR_STEP;
            } else if (cx >= screenWidth) {
                cx -=  CURSOR_STEP;
                x +=  CURSOR_STEP;     
            }
            if (cy < 0) { 
                cy += CURSOR_STEP;
                y -= CURSOR_STEP;
            } else if (cy >= screenHeight) {
                cy -=  CURSOR_STEP;
                y +=  CURSOR_STEP;
            }              
            check();
            break;
          default:
            // The frame moves by 1/zoom of its own size: with focusWidth 120, zoom 2 and scale 4
            // that is 120*4/2 = 240 map units, half the frame's 480.
            int deltaX = dx*focusWidth*scale/zoom;
            int deltaY = dy*focusHeight*scale/zoom;
            boolean updateAll = false;
            focusX += deltaX;
            focusY += deltaY;
            // If the frame leaves the view on any side, the view scrolls a quarter screen that way
            // and the frame shifts with it to keep its screen spot; both are then clamped to the
            // map, and the whole screen must be repainted.
            if (focusX < x) { 
                updateAll = true;
                x -= stepX*scale;
                focusX += stepX*scale;
                if (x < 0) { 
                    focusX += x;
                    x = 0;
                    if (focusX < 0) { 
                        focusX = 0;
                    }
                }
            } 
            // The frame's left edge may go no further right than screenWidth - focusWidth pixels
            // from the view's left edge.
            if (focusX - x > (screenWidth - focusWidth)*scale)  { 
                updateAll = true;
                x += stepX*scale;
                focusX -= stepX*scale;
                if (x + screenWidth*scale > browser.width) { 
                    focusX += x + screenWidth*scale - browser.width;
                    x = browser.width - screenWidth*scale;
                    if (focusX + focusWidth*scale > browser.width) { 
                        focusX = browser.width - focusWidth*scale;
                    }
                }
            } 
            if (focusY < y) { 
                updateAll = true;
                y -= stepY*scale;
                focusY += stepY*scale;
                if (y < 0) { 
                    focusY += y;
                    y = 0;
                    if (focusY < 0) { 
                        focusY = 0;
                    }
                }
            } 
            if (focusY - y > (screenHeight - focusHeight)*scale) { 
                updateAll = true;
                y += stepY*scale;
                focusY -= stepY*scale;
                if (y + screenHeight*scale > browser.height) { 
                    focusY += y + screenHeight*scale - browser.height;
                    y = browser.height - screenHeight*scale;
                    if (focusY + focusHeight*scale > browser.height) { 
                        focusY = browser.height - focusHeight*scale;
                    }
                }
            }
            if (updateAll) { 
                repaint();
            } else {
                int xx, yy, width, height;
                if (dx > 0) { 
                    xx = focusX - focusWidth*scale/zoom;
                } else { 
                    xx = focusX;
                }
                if (dy > 0) { 
                    yy = focusY - focusHeight*scale/zoom;
                } else { 
                    yy = focusY;
                }
                // In pixels, the two places together span the frame plus one step of
                // focusWidth/zoom, with 2 more pixels for the stroke on the edges.
                width = focusWidth + focusWidth/zoom + 2;
                height = focusHeight + focusHeight/zoom + 2;

                repaint((xx - x)/scale, (yy - y)/scale, width, height);
            }
            break;
        }
    }    

    /**
     * Clamps the view inside the map and moves the cursor by the same amount in pixels, so it
     * keeps marking the same map point where it can. The right and bottom limits are applied
     * before the left and top ones, so a map smaller than the view ends at 0. At coarser scales,
     * the focus frame returns to its default spot if it left the view and is kept inside the map.
     * Always ends with a repaint.
     */
    private void check() 
    { 
        if (x + screenWidth*scale > browser.width) { 
            cx -= (x + screenWidth*scale - browser.width)/scale;
            x = browser.width - screenWidth*scale;
        }
        if (x < 0) { 
            // x is negative here, so the cursor moves right: at scale 2, x = -40 moves cx by 20
            // pixels.
            cx -= x/scale;
            x = 0;
        }
        if (y + screenHeight*scale > browser.height) { 
            cy -= (y + screenHeight*scale - browser.height)/scale;
            y = browser.height - screenHeight*scale;
        }
        if (y < 0) { 
            cy -= y/scale;
            y = 0;
        }
        if (scale != 1) { 
            if (focusX < x || focusX - x > (screenWidth - focusWidth)*scale 
                || focusY < y || focusY - y > (screenHeight - focusHeight)*scale) 
            { 
                focusX = x + focusX0;
                focusY = y + focusY0;
            }
            if (focusX + focusWidth*scale > browser.width) { 
                focusX = browser.width - focusWidth*scale;
            }
            if (focusY + focusHeight*scale > browser.height) { 
                focusY = browser.height - focusHeight*scale;
            }
        }
        repaint();
    }

    /**
     * Puts the focus frame at its default offset from the view origin; the offset is
     * screen*(scale-1)/2 map units, which centres the frame when scale equals zoom.
     */
    void setFocus() 
    {
        focusX0 = (screenWidth*(scale-1)/2);
        focusY0 = (screenHeight*(scale-1)/2);
        focusX = x + focusX0;
        focusY = y + focusY0;
    }

    /**
     * Shows a selection of locations from index. With a single location, the view is chosen to
     * show it, and with AUTO_ZOOM the level as well. Any non-empty selection may blink and gets
     * the command to clear it, and a point selection also gets the command to step through it.
     */
    void setPositions(Index index, Location[] locs) 
    {
        selection = locs;
        selectionIndex = index;
        currSelection = -1;
        if (locs.length == 1) { 
            Location loc = locs[0];
            // Choose the level at which the whole location fits on screen
            if ((browser.settings.flags & Settings.AUTO_ZOOM) != 0) { 
                scale = 1;
                level = browser.levels;
                // Starting at the finest level, steps coarser until the location's size fits the
                // view or level 1 is reached; a 600-unit-wide location on a 240-pixel screen with
                // zoom 2 needs scale 4, two levels up.
                while ((loc.getWidth() > screenWidth*scale || loc.getHeight() > screenHeight*scale) 
                    && level > 1) 
                { 
                    level -= 1;
                    scale *= zoom;
                }
                if (level != 1) { 
                    addCommand(MobilsNavi.ZOOM_OUT_CMD);
                } else { 
                    removeCommand(MobilsNavi.ZOOM_OUT_CMD);
                }
                if (level != browser.levels) { 
                    addCommand(MobilsNavi.ZOOM_IN_CMD);
                } else { 
                    removeCommand(MobilsNavi.ZOOM_IN_CMD);
                }
                setFocus();
            }
            // The view is centred on the location and clamped to the map, and the cursor is put
            // on the location.
            x = loc.getCenterX() - screenWidth*scale/2;
            y = loc.getCenterY() - screenHeight*scale/2;
            check();
            // Computed after check(), so the cursor lands on the location even when clamping has
            // moved the view off its centre.
            cx = (loc.getCenterX() - x)/scale;
            cy = (loc.getCenterY() - y)/scale;
        }
        if (locs.length > 0) { 
            // Blink the selection
            if (cacheSize >= 4 && (browser.settings.flags & Settings.BLINKING) != 0) { 
                startBlinking();
            }
            if (index.type == 1) { 
                addCommand(MobilsNavi.NEXT_CMD);
            }
            addCommand(MobilsNavi.CLEAN_CMD);
        }
        check();
    }

    /**
     * Searches every top-level index of the wanted type, plus group indices, which are searched
     * recursively. All candidates are compared in the shared result, so the best match across all
     * indices wins.
     */
    boolean findObject(int ax, int ay, int type, SearchResult result) 
    { 
        Vector indices = browser.indices;
        boolean found = false;
        for (int i = 0, n = indices.size(); i < n; i++) { 
            Index index = (Index)indices.elementAt(i);
            // Type 0 is a group of indices
            if (index.type == type || index.type == 0) {
                found |= findObject(ax, ay, type, index, result);
            }
        }
        return found;
    }
    
    /**
     * Scans one index. Points (type 1) and streets (type 3) keep the nearest candidate by squared
     * distance, rectangles (type 2) keep the innermost one that contains the point, and groups
     * (type 0) hold sub-indices as their objects and are searched recursively.
     */
    boolean findObject(int ax, int ay, int type, Index index, SearchResult result) 
    { 
        Location[] locs =  index.objects;
        boolean found = false;
        for (int i = 0, l = locs.length; i < l; i++) { 
            Location loc = locs[i]; 
            switch (index.type) { 
              case 1:
                  // The visible window is screenWidth by screenHeight map units from the view
                  // origin, which matches the screen only at scale 1, the scale at which
                  // findObject() is called.
                  if (loc.points[0] >= x && loc.points[0] <= x + screenWidth 
                      && loc.points[1] >= y && loc.points[1] <= y + screenHeight)
                  {
                      long distance = (loc.points[0] - ax)*(loc.points[0] - ax) 
                          + (loc.points[1] - ay)*(loc.points[1] - ay);
                      if (distance < result.distance) {
                          result.distance = distance;
                          result.location = loc;
                          result.index = index;
                          found = true;
                      }
                  }
                  break;
              case 0:
                  Index subgroup = (Index)loc;
                  if (subgroup.type == type || subgroup.type == 0) {
                      found |= findObject(ax, ay, type, subgroup, result);
                  }
                  break;
              case 2:
                  // A rectangle has its top-left in points[0..1] and its bottom-right in
                  // points[2..3]. It replaces the result only when the result is empty or the
                  // rectangle lies inside the current one, so among nested districts the smallest
                  // one containing the point wins; distance is not used here.
                  if (loc.points[0] <= ax && loc.points[2] >= ax 
                      && loc.points[1] <= ay && loc.points[3] >= ay
                      &&  (result.location == null
                           || (result.location.points[0] <= loc.points[0] 
                               && result.location.points[1] <= loc.points[1] 
                               && result.location.points[2] >= loc.points[2] 
                               && result.location.points[3] >= loc.points[3])))
                  {
                      result.location = loc;
                      result.index = index;
                      found = true;
                  }
                  break;
              case 3:
                  // A street is a polyline of x, y pairs, and each consecutive pair of vertices
                  // forms a segment that is tested in turn.
                  short xa = loc.points[0];
                  short ya = loc.points[1];
                  for (int j = 2, n = loc.points.length; j < n; j += 2) { 
                      short xl = xa;
                      short yl = ya;
                      xa = loc.points[j];
                      ya = loc.points[j+1];
                      // A segment whose two ends coincide has no direction, so it is reported and
                      // skipped.
                      if (xa == xl && ya == yl) {                   
                          System.out.println("Zero coordinates for street " + i);
                      } else { 
                          // Foot of the perpendicular from (ax, ay) to the segment's line
                          int yb = (int)(((long)((xa-xl)*(ya-yl))*(ax-xl) + (long)((ya-yl)*(ya-yl))*ay 
                                         + (long)((xa-xl)*(xa-xl))*yl)/((xa-xl)*(xa-xl) + (ya-yl)*(ya-yl)));
                          // xb is derived from yb along the perpendicular, dividing by whichever
                          // of dx or dy is non-zero.
                          int xb = (xl != xa) ? (ay - yb)*(ya-yl)/(xa-xl) + ax
                              : (yb - yl)*(xa-xl)/(ya-yl) + xl;
                      
                          // The foot must lie between the segment's ends on both axes, where each
                          // product is zero or negative, and inside the visible window. Example:
                          // segment (0,0)-(10,0) and point (4,3) give yb = 0 and xb = 3*0/10 + 4 =
                          // 4, so the foot (4,0) counts with squared distance 9.
                          if ((xb-xl)*(xb-xa) <= 0 && (yb-yl)*(yb-ya) <= 0
                              && xb >= x && xb <= x + screenWidth 
                              && yb >= y && yb <= y + screenHeight)
                          { 
                              long distance = (ax - xb)*(ax - xb) + (ay - yb)*(ay - yb);
                              if (distance < result.distance) {                             
                                  result.distance = distance;
                                  result.location = loc;
                                  result.index = index;
                                  found = true;
                              }
                          }
                      }
                  }
                  break;
            }
        }
        return found;
    }

    /**
     * Searches at the cursor position, in map units at scale 1, and opens the details form for the
     * match. Returns false when nothing is found, which the key handlers report as an error.
     */
    boolean findObject() 
    {
        int ax = x + cx;
        int ay = y + cy;
        SearchResult result = new SearchResult();
        boolean found = false;
        int opts = browser.settings.searchOptions;
        // Points are index type 1, streets type 3 and districts, which are rectangles, type 2.
        // Points and streets share one result, so the nearer of the two wins.
        found |= ((opts & Settings.SEARCH_POINTS) != 0 && findObject(ax, ay, 1, result));
        found |= ((opts & Settings.SEARCH_STREETS) != 0 && findObject(ax, ay, 3, result));
        // Rectangles are only searched when no point or street was found
        if (!found && ((opts & Settings.SEARCH_DISTRICTS) == 0 || !findObject(ax, ay, 2, result))) { 
            return false;
        }
        new InfoForm(this, result.index, result.location, this);
        return true;
    }

    /**
     * Draws the tiles covering the clip area, then the focus frame or the cursor, then the
     * selection. Map units are divided by scale to get pixels of this level's tile images.
     */
    protected void paint(Graphics g) 
    {
        // The coarsest level is first cleared inside the clip.
        if (level == 1) {
            g.setColor(BACKGROUND_COLOR);
            g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
        // Start and end are the clip corners in level pixels; the end is clamped to the map's last
        // pixel at this level, so no tile past the map edge is requested.
        int startX = g.getClipX() + x/scale;
        int startY = g.getClipY() + y/scale;
        int endX = startX + g.getClipWidth() - 1;
        int endY = startY + g.getClipHeight() - 1;
        if (endX >= browser.width/scale) { 
            endX = browser.width/scale - 1;
        }
        if (endY >= browser.height/scale) { 
            endY = browser.height/scale - 1;
        }
        // Each tile covers imageSize pixels, so pixel coordinates divided by imageSize give the
        // column and row range; e.g. imageSize 64 and startX 130 start at column 2.
        for (int column = startX/imageSize; column <= endX/imageSize; column++) { 
            for (int row = startY/imageSize; row <= endY/imageSize; row++) { 
                Image image = getImage(column, row);
                if (image != null) { 
                    g.drawImage(image, column*imageSize - x/scale, 
                                row*imageSize - y/scale, Graphics.TOP|Graphics.LEFT);
                } else { 
                    g.setColor(BACKGROUND_COLOR);
                    g.fillRect(column*imageSize - x/scale, row*imageSize - y/scale, 
                               imageSize, imageSize);
                }
            }
        }
        // The frame is drawn at every level except the finest, where the cursor is drawn instead.
        if (level != browser.levels) { 
            g.setColor(FOCUS_COLOR);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawRect((focusX - x)/scale, (focusY - y)/scale, focusWidth, focusHeight);
        } else { 
            g.setStrokeStyle(Graphics.SOLID);
            // Each ring is drawn twice, 1 pixel apart horizontally, to thicken it, and the rings
            // shrink inward by 1 pixel per color; d runs -1, 0, 1 to lay three parallel strokes of
            // a short diagonal handle at the lower right.
            for (int i = 0; i < cursorColors.length; i++) { 
                g.setColor(cursorColors[i]);
                g.drawArc(cx - MARK_RADIUS + i, cy - MARK_RADIUS + i, (MARK_RADIUS-i)*2, (MARK_RADIUS-i)*2, 0, 360);
                g.drawArc(cx - MARK_RADIUS + i+1, cy - MARK_RADIUS + i, (MARK_RADIUS-i)*2, (MARK_RADIUS-i)*2, 0, 360);
                int d = i-cursorColors.length/2;
                g.drawLine(cx + MARK_RADIUS - 3 + d, cy + MARK_RADIUS - 3 - d, cx + MARK_RADIUS + 3 + d, cy + MARK_RADIUS + 3 - d);
                g.drawLine(cx + MARK_RADIUS - 3 + d + 1, cy + MARK_RADIUS - 3 - d, cx + MARK_RADIUS + 3 + d + 1, cy + MARK_RADIUS + 3 - d);
            }
        }
        
        if (selection != null) 
        {
            for (int i = 0; i < selection.length; i++) 
            {               
                g.setStrokeStyle(Graphics.DOTTED);
                g.setColor(selectionColor);
                Location loc = selection[i];
                
                // Each selected object is drawn by its index type in the blinking selection color:
                // points as a cross with a circle on the current one, streets as their polyline
                // and districts as their rectangle.
                switch (selectionIndex.type) 
                { 
                  case 1:
                      int x1 = (loc.points[0] - x)/scale;
                      int y1 = (loc.points[1] - y)/scale;
                      g.drawLine(x1 - MARK_RADIUS, y1, x1 + MARK_RADIUS, y1);
                      g.drawLine(x1, y1 - MARK_RADIUS, x1, y1 + MARK_RADIUS);
                      if (i == currSelection) { 
                          g.drawArc(x1 - MARK_RADIUS, y1 - MARK_RADIUS, MARK_RADIUS*2, MARK_RADIUS*2, 0, 360);
                      }
                      
                      // Show the point's name
                      if ((browser.settings.flags & Settings.SHOW_NAMES) != 0) { 
                          
                          g.setStrokeStyle(Graphics.SOLID);
                          g.setColor(NAME_BGCOLOR);
                          
                          String name = loc.name;
                          int width = font.stringWidth(name);
                          // The label box sits up and to the right of the cross, with its bottom
                          // at the cross's top; the text has 4 pixels of padding on the left and
                          // right, and its bottom is 2 pixels above the box bottom.
                          g.fillRoundRect(x1 + MARK_RADIUS, y1 - MARK_RADIUS - fontHeight - 4, 
                                          width + 8, fontHeight + 4, 4, 4);
                          g.setColor(NAME_COLOR);
                          g.drawString(name, x1 + MARK_RADIUS + 4, y1 - MARK_RADIUS - 2, Graphics.BOTTOM|Graphics.LEFT);
                      }
                      break;                  
                  case 3:
                      for (int j = 2, n = loc.points.length; j < n; j += 2) { 
                      	  g.drawLine((loc.points[j-2] - x)/scale, (loc.points[j-1] - y)/scale, 
                                     (loc.points[j] - x)/scale, (loc.points[j+1] - y)/scale);
                      }
                      break;
                  case 2:
                      g.drawRect((loc.points[0] - x)/scale, (loc.points[1] - y)/scale, 
                                 (loc.points[2] - loc.points[0])/scale + 1, (loc.points[3] - loc.points[1])/scale + 1);
                      break;
                }
            }
        }
    }

    /**
     * Best match found so far, shared across the recursive searches; distance starts at
     * Long.MAX_VALUE, so the first point or street candidate is always taken under the strict
     * comparison.
     */
    static class SearchResult 
    {
        long distance = Long.MAX_VALUE;
        Index index;
        Location location;
    }
}
