/**
 * Holds user preferences and packs them into a 5-byte record: flags, two locale characters, cache
 * size and search options. Each value is cast to one byte, so only the low 8 bits survive, and the
 * locale needs at least two characters. Defaults are auto zoom, blinking and shown names, cache
 * size 4, locale "en", and all search kinds.
 */
public class Settings {
    int flags;
    int cacheSize;
    int searchOptions;
    String locale;

    final static int FAST_SCROLL    = 1;
    final static int AUTO_ZOOM      = 2;
    final static int BLINKING       = 4;
    final static int SHOW_NAMES     = 8;
    
    final static int SEARCH_POINTS    = 1;
    final static int SEARCH_STREETS   = 2;
    final static int SEARCH_DISTRICTS = 4;

    final static int MAX_CACHE_SIZE = 10;

    byte[] pack() { 
        byte[] data = new byte[5];
        data[0] = (byte)flags;
        data[1] = (byte)locale.charAt(0);
        data[2] = (byte)locale.charAt(1);
        data[3] = (byte)cacheSize;
        data[4] = (byte)searchOptions;
        return data;
    }

    Settings(byte[] data) { 
        flags = data[0];
        locale = new String(data, 1, 2);
        cacheSize = data[3];
        searchOptions = data[4];
    }

    Settings() {
        flags = AUTO_ZOOM | BLINKING | SHOW_NAMES;
        cacheSize = 4;
        locale = "en";
        searchOptions = SEARCH_POINTS  | SEARCH_STREETS | SEARCH_DISTRICTS;
    }
}
