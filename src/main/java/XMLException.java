/**
 * Unchecked error raised for malformed XML or a wrapped read failure.
 */
public class XMLException extends RuntimeException {
    XMLException(String msg) { 
        super(msg);
    }
}
