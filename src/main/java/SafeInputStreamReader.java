import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * The reader of configs in an encoding the platform knows, UTF-8 for loadConfig.
 */
public class SafeInputStreamReader extends InputStreamReader {
    SafeInputStreamReader(InputStream is, String encoding) throws UnsupportedEncodingException { 
        super(is, encoding);
    }
}
