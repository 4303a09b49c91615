/**
 * Receives a document from XMLParser. addElement is called on the builder of the enclosing element
 * and returns the builder of the new one, which then gets its attributes and children. By default
 * an element has no children and its attributes are ignored.
 */
public class XMLBuilder {
    public XMLBuilder addElement(String tag) { 
        throw new XMLException("Unexpected element <" + tag + ">");
    }

    public void addAttribute(String name, String value) {}
}
