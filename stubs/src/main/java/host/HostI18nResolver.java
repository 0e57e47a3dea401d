// Stand-in for the host (Jira): the resolver of i18n keys to texts.
package host;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The plug-in's texts: the i18n resources its descriptor ({@code atlassian-plugin.xml}) names
 * ({@code <resource type="i18n" location="...">}), for the locale or the host's language. A key
 * without a text answers itself, as in the host. Arguments fill the text's {0}, {1} ...
 */
public class HostI18nResolver implements I18nResolver {
    private static final Logger log = LoggerFactory.getLogger(HostI18nResolver.class);
    private static final String DESCRIPTOR = "/atlassian-plugin.xml";
    private final List<String> bundles;

    public HostI18nResolver() {
        // Only the i18n resources named by the first atlassian-plugin.xml on this class's class
        // path are read, unlike Jira, whose resolver also knows the texts of Jira itself and of
        // other plug-ins. If no descriptor is found, every key answers itself.
        this.bundles = i18nResources();
    }

    private static List<String> i18nResources() {
        List<String> locations = new ArrayList<>();
        try (InputStream in = HostI18nResolver.class.getResourceAsStream(DESCRIPTOR)) {
            if (in == null) {
                return locations;
            }
            NodeList resources = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("resource");
            for (int i = 0; i < resources.getLength(); i++) {
                Element resource = (Element) resources.item(i);
                if ("i18n".equals(resource.getAttribute("type")) && !resource.getAttribute("location").isEmpty()) {
                    locations.add(resource.getAttribute("location"));
                }
            }
        } catch (IOException | javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new IllegalStateException("Cannot read the plug-in descriptor " + DESCRIPTOR, e);
        }
        log.debug("The plug-in's i18n resources: {}", locations);
        return locations;
    }

    @Override
    public String getText(String key) {
        // This uses the JVM's default locale, where Jira takes the current user's locale.
        return getText(Locale.getDefault(), key);
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        return getText(Locale.getDefault(), key, arguments);
    }

    @Override
    public String getText(Locale locale, String key, Serializable... arguments) {
        Locale textLocale = locale != null ? locale : Locale.getDefault();
        String text = find(textLocale, key);
        if (text == null) {
            if (arguments == null || arguments.length == 0) {
                return key;
            }
            text = key;
        }
        return new MessageFormat(text, textLocale).format(arguments == null ? new Object[0] : arguments);
    }

    private String find(Locale locale, String key) {
        for (String location : bundles) {
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(location, locale, HostI18nResolver.class.getClassLoader(),
                        ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
                if (bundle.containsKey(key)) {
                    return bundle.getString(key);
                }
            } catch (MissingResourceException e) {
                log.debug("No i18n resource {} for {}", location, locale);
            }
        }
        return null;
    }
}
