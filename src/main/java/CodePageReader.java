import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Decodes a single-byte code page that CLDC lacks: ASCII as is, bytes 0x80 to 0xFF through a table
 * of 128 characters.
 */
public class CodePageReader extends Reader {
    InputStream is;
    String table;

    CodePageReader(InputStream is, String table) { 
        this.is = is;
        this.table = table;
    }

    public int read(char[] buf, int off, int len) throws IOException { 
        int n = 0;
        for (int b; n < len && (b = is.read()) >= 0; n++) { 
            buf[off + n] = (b < 0x80) ? (char)b : table.charAt(b - 0x80);
        }
        return (n == 0 && len > 0) ? -1 : n;
    }

    public void close() throws IOException { 
        is.close();
    }
}
