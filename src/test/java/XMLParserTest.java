/*
 * Tests XMLParser through a builder that logs each call. The log of a well-formed document is
 * compared, and XMLException is expected from malformed input and from a failing reader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.junit.Test;

public class XMLParserTest {
    /** Records each call as "+tag" or "name=value", the elements nested in brackets. */
    static class Recorder extends XMLBuilder { 
        StringBuffer log;

        Recorder(StringBuffer log) { 
            this.log = log;
        }

        /**
         * Returns a new Recorder that shares the log, so nested elements and their attributes
         * append in document order.
         */
        public XMLBuilder addElement(String tag) { 
            log.append(" +" + tag);
            return new Recorder(log);
        }

        public void addAttribute(String name, String value) { 
            log.append(" " + name + "=" + value);
        }
    }

    static String parse(String xml) { 
        StringBuffer log = new StringBuffer();
        new XMLParser(new StringReader(xml)).parse(new Recorder(log));
        return log.toString();
    }

    @Test
    public void passesElementsAndAttributesInDocumentOrder() { 
        // Covers entity decoding, spaces around '=', a space before '>' in an end tag, skipped
        // text and comments, and an empty element.
        assertEquals(" +city name=A&B 'x' <y> +index type=1 +location points=1,2 +index",
                     parse("<?xml version=\"1.0\"?>\n<!-- a <comment> -->\n"
                           + "<city name='A&amp;B &apos;x&apos; &lt;y&gt;'>\n"
                           + "  <index type = \"1\"><location points=\"1,2\"/>text</index >\n"
                           + "  <index/>\n</city>\n"));
    }

    @Test
    public void malformedInputThrows() { 
        // In order: unclosed element, wrong end tag, unquoted value, unknown entity, unterminated
        // value, unterminated comment, end tag at top level, empty attribute name.
        String[] bad = { "<city>", "<city></index>", "<city name=A/>", "<city name=\"a&nbsp;\"/>",
                         "<city name=\"a/>", "<!-- open", "</city>", "<city =\"a\"/>" };
        for (int i = 0; i < bad.length; i++) { 
            try { 
                parse(bad[i]);
                fail(bad[i]);
            } catch (XMLException x) {}
        }
    }

    @Test(expected = XMLException.class)
    public void aReadErrorThrows() { 
        new XMLParser(new Reader() { 
                public int read(char[] buf, int off, int len) throws IOException { 
                    // Every read fails, and parse must turn the IOException into an XMLException.
                    throw new IOException("broken");
                }
                public void close() {}
            }).parse(new XMLBuilder());
    }
}
