/*
 * Parses a small XML subset by recursive descent, with one character of lookahead held in ch.
 * parse primes ch, then parseContent walks the top level. Each start tag goes to parseElement,
 * which gets a child builder from the parent's addElement, feeds it the attributes, and recurses
 * into parseContent until the matching end tag. Every helper expects ch on the first character it
 * handles and leaves it on the first one after.
 */
import java.io.IOException;
import java.io.Reader;

/**
 * Reads an XML document: the declaration, comments, elements with quoted attributes, empty-element
 * and end tags, and the five predefined entities in attribute values. Text between elements is
 * skipped. Malformed input and read errors throw XMLException. The reader is closed when parsing
 * ends.
 */
public class XMLParser {
    static final String[] ENTITIES = { "lt", "gt", "amp", "quot", "apos" };
    static final String ENTITY_CHARS = "<>&\"'";

    Reader reader;
    /**
     * The current character, or -1 at end of input; next reads one ahead.
     */
    int ch;

    XMLParser(Reader reader) { 
        this.reader = reader;
    }

    public void parse(XMLBuilder builder) { 
        try { 
            // Primes ch so that every method starts with a character in hand.
            next();
            parseContent(builder, null);
        } catch (IOException x) { 
            // The IOException's text becomes the message of an unchecked XMLException.
            throw new XMLException(x.toString());
        } finally { 
            try { 
                // Close errors are swallowed so they do not replace the parse result or its
                // exception.
                reader.close();
            } catch (IOException x) {}
        }
    }

    private void next() throws IOException { 
        ch = reader.read();
    }

    private void expect(char c) throws IOException { 
        if (ch != c) { 
            throw new XMLException("'" + c + "' expected");
        }
        next();
    }

    private void skipSpaces() throws IOException { 
        while (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n') { 
            next();
        }
    }

    private void skipPast(String end) throws IOException { 
        // matched counts how much of end has been seen so far; a mismatch restarts at 1 when ch
        // begins end again. Example for "?>" over "??>": 1, still 1, then 2 and done, with ch left
        // past the '>'.
        for (int matched = 0; matched < end.length(); next()) { 
            if (ch < 0) { 
                throw new XMLException(end + " expected");
            }
            matched = (ch == end.charAt(matched)) ? matched + 1 : (ch == end.charAt(0)) ? 1 : 0;
        }
    }

    private String readName() throws IOException { 
        StringBuffer name = new StringBuffer();
        // A name runs up to a tag delimiter, quote, equals sign or whitespace, so "index >" reads
        // as index.
        while (ch >= 0 && "<>/=\"' \t\r\n".indexOf(ch) < 0) { 
            name.append((char)ch);
            next();
        }
        if (name.length() == 0) { 
            throw new XMLException("Name expected");
        }
        return name.toString();
    }

    /**
     * Reads the children of the element tag up to its end tag, or the top of the document, with no
     * tag, up to the end of input.
     */
    private void parseContent(XMLBuilder builder, String tag) throws IOException { 
        while (ch >= 0) { 
            if (ch != '<') { 
                next();
                continue;
            }
            next();
            if (ch == '?') { 
                skipPast("?>");
            } else if (ch == '!') { 
                next();
                // Only comments may start with "<!", so both dashes are required and anything else
                // throws.
                expect('-');
                expect('-');
                skipPast("-->");
            } else if (ch == '/') { 
                next();
                String name = readName();
                skipSpaces();
                expect('>');
                // At the top level tag is null, so any end tag there throws.
                if (!name.equals(tag)) { 
                    throw new XMLException("Unexpected </" + name + ">");
                }
                return;
            } else { 
                parseElement(builder);
            }
        }
        if (tag != null) { 
            throw new XMLException("</" + tag + "> expected");
        }
    }

    private void parseElement(XMLBuilder parent) throws IOException { 
        String tag = readName();
        // The child builder is made before the attributes are read, so they go to the child and
        // not to the parent.
        XMLBuilder builder = parent.addElement(tag);
        while (true) { 
            skipSpaces();
            if (ch == '/') { 
                next();
                expect('>');
                return;
            }
            if (ch == '>') { 
                next();
                parseContent(builder, tag);
                return;
            }
            String name = readName();
            skipSpaces();
            expect('=');
            skipSpaces();
            int quote = ch;
            if (quote != '"' && quote != '\'') { 
                throw new XMLException("Quoted value expected");
            }
            next();
            StringBuffer value = new StringBuffer();
            // The other quote character may appear inside the value; '<' is refused there.
            while (ch != quote) { 
                if (ch < 0 || ch == '<') { 
                    throw new XMLException("Unterminated value of " + name);
                }
                value.append((ch == '&') ? readEntity() : (char)ch);
                next();
            }
            next();
            builder.addAttribute(name, value.toString());
        }
    }

    private char readEntity() throws IOException { 
        StringBuffer name = new StringBuffer();
        // Collects characters up to the ';', throwing once a sixth one arrives without it; ch
        // stays on the ';' and the caller's next skips it.
        for (next(); ch != ';'; next()) { 
            if (ch < 0 || name.length() > 4) { 
                throw new XMLException("Unterminated entity");
            }
            name.append((char)ch);
        }
        for (int i = 0; i < ENTITIES.length; i++) { 
            if (ENTITIES[i].equals(name.toString())) { 
                return ENTITY_CHARS.charAt(i);
            }
        }
        throw new XMLException("Unknown entity &" + name + ";");
    }
}
