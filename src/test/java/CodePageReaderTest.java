/*
 * Checks the Cyrillic and Arabic readers against the JDK's windows-1251 and windows-1256 decoders
 * over every byte value.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.Reader;

import org.junit.Test;

public class CodePageReaderTest {
    /**
     * Each byte value from 0 to 255 once, so both the ASCII half and the table half are covered.
     */
    static final byte[] BYTES = new byte[256];
    static { 
        for (int i = 0; i < BYTES.length; i++) { 
            BYTES[i] = (byte)i;
        }
    }

    /**
     * Reads single characters until -1, so the readers' bulk read is reached through
     * Reader.read().
     */
    static String read(Reader reader) throws Exception { 
        StringBuffer text = new StringBuffer();
        for (int c; (c = reader.read()) >= 0; ) { 
            text.append((char)c);
        }
        return text.toString();
    }

    @Test
    public void readersDecodeTheirCodePagesAsTheJdkDoes() throws Exception { 
        assertEquals(new String(BYTES, "windows-1251"), read(new CyrillicWinReader(new ByteArrayInputStream(BYTES))));
        assertEquals(new String(BYTES, "windows-1256"), read(new ArabicWinReader(new ByteArrayInputStream(BYTES))));
    }
}
