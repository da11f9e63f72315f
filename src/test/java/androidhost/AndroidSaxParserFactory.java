package androidhost;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The host's part: Android's SAX parser reports element and attribute local names, which the app's
 * handlers compare; the JVM's reports them only when namespace-aware. Surefire's argLine names this
 * factory (javax.xml.parsers.SAXParserFactory) so the JVM's parser is namespace-aware as on Android.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {
    private final SAXParserFactory platform = SAXParserFactory.newDefaultInstance();

    public AndroidSaxParserFactory() {
        platform.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return platform.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        platform.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return platform.getFeature(name);
    }
}
