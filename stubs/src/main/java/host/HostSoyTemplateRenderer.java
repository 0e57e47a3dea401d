// Stand-in for the host (Jira): the renderer of the plug-in's server-side Soy templates.
package host;

import com.atlassian.soy.renderer.SoyException;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import com.google.template.soy.SoyFileSet;
import com.google.template.soy.data.SanitizedContent.ContentKind;
import com.google.template.soy.data.SoyMap;
import com.google.template.soy.data.SoyRecord;
import com.google.template.soy.data.SoyValue;
import com.google.template.soy.data.SoyValueConverter;
import com.google.template.soy.data.SoyValueProvider;
import com.google.template.soy.data.UnsafeSanitizedContentOrdainer;
import com.google.template.soy.data.restricted.BooleanData;
import com.google.template.soy.data.restricted.FloatData;
import com.google.template.soy.data.restricted.IntegerData;
import com.google.template.soy.data.restricted.NullData;
import com.google.template.soy.data.restricted.StringData;
import com.google.template.soy.data.restricted.UndefinedData;
import com.google.template.soy.shared.restricted.SoyJavaFunction;
import com.google.template.soy.tofu.SoyTofu;

import java.beans.Introspector;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Renders the Soy templates of a web-resource module on the server, as Jira's Soy renderer does. A
 * module ({@code plugin key:module key}) is one of the plug-in's descriptor ({@code atlassian-plugin.xml},
 * its {@code <resource type="soy">} files) or one the host ships itself; its files are compiled once with
 * Google's Soy, and a template is called by its full name with the caller's data. The data become Soy
 * values: maps, lists and arrays, strings, numbers, booleans, enums (by name), other {@code java.*}
 * objects as their text, and any other object as a record of its getters ({@code getX}/{@code isX} as
 * {@code x}), read when the template reads them. Functions the templates may use:
 * {@code noAutoescape(html)}, {@code trustedCss(css)} and {@code trustedUri(uri)} print the caller's value
 * as it is (HTML, CSS, a stylesheet or image address) where Soy would escape or reject it;
 * {@code isMap(value)} tells a record from a plain value.
 */
public class HostSoyTemplateRenderer implements SoyTemplateRenderer {
    private static final Logger log = LoggerFactory.getLogger(HostSoyTemplateRenderer.class);
    private static final SoyValueConverter CONVERTER = SoyValueConverter.INSTANCE;
    /** The Soy files of the host's own web-resource modules, by complete module key. */
    private static final Map<String, List<String>> HOST_MODULES = Map.of(
            "com.atlassian.plugins.issue-status-plugin:issue-status-resources", List.of("host/issue-status.soy"));

    private final Map<String, SoyTofu> modules = new ConcurrentHashMap<>();

    @Override
    public String render(String completeModuleKey, String templateName, Map<String, ?> data) throws SoyException {
        SoyTofu templates = modules.computeIfAbsent(completeModuleKey, HostSoyTemplateRenderer::compile);
        if (!templates.hasTemplate(templateName)) {
            throw new SoyException("No template " + templateName + " in the module " + completeModuleKey);
        }
        Map<String, SoyValueProvider> values = new LinkedHashMap<>();
        if (data != null) {
            data.forEach((name, value) -> values.put(name, toSoy(value)));
        }
        try {
            return templates.newRenderer(templateName).setData(values).renderHtml().getContent();
        } catch (RuntimeException e) {
            throw new SoyException("Cannot render the template " + templateName + ": " + e.getMessage(), e);
        }
    }

    private static SoyTofu compile(String completeModuleKey) {
        List<String> files = HOST_MODULES.containsKey(completeModuleKey) ? HOST_MODULES.get(completeModuleKey)
                : pluginSoyFiles(completeModuleKey);
        // Only these four functions exist here; Jira's renderer also offers its own, such as
        // getText for i18n text, so a template calling one of those fails to compile here.
        SoyFileSet.Builder builder = SoyFileSet.builder()
                .addSoyFunction(new TemplateFunction("noAutoescape", value -> ordain(value, ContentKind.HTML)))
                .addSoyFunction(new TemplateFunction("trustedCss", value -> ordain(value, ContentKind.CSS)))
                .addSoyFunction(new TemplateFunction("trustedUri", value -> ordain(value, ContentKind.TRUSTED_RESOURCE_URI)))
                .addSoyFunction(new TemplateFunction("isMap",
                        value -> BooleanData.forValue(value instanceof SoyRecord || value instanceof SoyMap)));
        for (String file : files) {
            URL url = HostSoyTemplateRenderer.class.getClassLoader().getResource(file.startsWith("/") ? file.substring(1) : file);
            if (url == null) {
                throw new SoyException("The module " + completeModuleKey + " names the Soy file " + file + ", which is missing");
            }
            builder.add(url, file);
        }
        try {
            SoyTofu templates = builder.build().compileToTofu();
            log.info("Soy templates of {} compiled: {}", completeModuleKey, files);
            return templates;
        } catch (RuntimeException e) {
            throw new SoyException("Cannot compile the Soy templates of " + completeModuleKey + ": " + e.getMessage(), e);
        }
    }

    /** The {@code <resource type="soy">} locations of the plug-in's web-resource module. */
    private static List<String> pluginSoyFiles(String completeModuleKey) {
        Element descriptor = PluginModules.readDescriptor();
        int colon = completeModuleKey.indexOf(':');
        if (colon < 0 || !completeModuleKey.substring(0, colon).equals(descriptor.getAttribute("key"))) {
            throw new SoyException("No web-resource module " + completeModuleKey + " in the host");
        }
        String moduleKey = completeModuleKey.substring(colon + 1);
        for (Element module : PluginModules.children(descriptor, "web-resource")) {
            if (moduleKey.equals(module.getAttribute("key"))) {
                List<String> files = new ArrayList<>();
                for (Element resource : PluginModules.children(module, "resource")) {
                    if ("soy".equals(resource.getAttribute("type"))) {
                        files.add(resource.getAttribute("location"));
                    }
                }
                if (files.isEmpty()) {
                    throw new SoyException("The module " + completeModuleKey + " has no Soy templates");
                }
                return files;
            }
        }
        throw new SoyException("The plug-in has no web-resource module " + completeModuleKey);
    }

    /** The caller's value as Soy reads it; what it holds is converted when the template reads it. */
    static SoyValueProvider toSoy(Object value) {
        if (value == null) {
            return NullData.INSTANCE;
        }
        if (value instanceof SoyValueProvider) {
            return (SoyValueProvider) value;
        }
        if (value instanceof Boolean) {
            return BooleanData.forValue((Boolean) value);
        }
        if (value instanceof CharSequence || value instanceof Character) {
            return StringData.forValue(value.toString());
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return IntegerData.forValue(((Number) value).longValue());
        }
        if (value instanceof Number) {
            return FloatData.forValue(((Number) value).doubleValue());
        }
        if (value instanceof Enum) {
            return StringData.forValue(((Enum<?>) value).name());
        }
        if (value instanceof Map) {
            Map<String, SoyValueProvider> entries = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, entry) -> entries.put(String.valueOf(key), lazy(() -> entry)));
            return CONVERTER.convert(entries);
        }
        if (value instanceof Iterable || value.getClass().isArray()) {
            List<SoyValueProvider> items = new ArrayList<>();
            if (value instanceof Iterable) {
                for (Object item : (Iterable<?>) value) {
                    items.add(lazy(() -> item));
                }
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    Object item = Array.get(value, i);
                    items.add(lazy(() -> item));
                }
            }
            return CONVERTER.convert(items);
        }
        if (value.getClass().getName().startsWith("java.")) {
            return StringData.forValue(value.toString());
        }
        Map<String, SoyValueProvider> properties = new LinkedHashMap<>();
        for (Method getter : value.getClass().getMethods()) {
            String property = propertyName(getter);
            if (property != null && !properties.containsKey(property)) {
                properties.put(property, lazy(() -> read(getter, value)));
            }
        }
        return CONVERTER.convert(properties);
    }

    private static SoyValueProvider lazy(java.util.function.Supplier<Object> value) {
        return CONVERTER.convertLazy(() -> toSoy(value.get()));
    }

    /** The bean property a public getter reads, or null when the method is no getter. */
    private static String propertyName(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() > 0 || method.isBridge()
                || method.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = method.getName();
        if (name.startsWith("get") && name.length() > 3 && method.getReturnType() != void.class) {
            return Introspector.decapitalize(name.substring(3));
        }
        if (name.startsWith("is") && name.length() > 2
                && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
            return Introspector.decapitalize(name.substring(2));
        }
        return null;
    }

    private static Object read(Method getter, Object bean) {
        try {
            if (!Modifier.isPublic(getter.getDeclaringClass().getModifiers())) {
                getter.trySetAccessible();
            }
            return getter.invoke(bean);
        } catch (IllegalAccessException e) {
            throw new SoyException("Cannot read " + getter + ": " + e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw new SoyException("Reading " + getter + " failed: " + e.getCause(), e.getCause());
        }
    }

    /** The value's text, printed as content of the kind without escaping; nothing for null. */
    private static SoyValue ordain(SoyValue value, ContentKind kind) {
        boolean absent = value == null || value instanceof NullData || value instanceof UndefinedData;
        return UnsafeSanitizedContentOrdainer.ordainAsSafe(absent ? "" : value.coerceToString(), kind);
    }

    /** A function of one argument that the templates call by its name. */
    private static final class TemplateFunction implements SoyJavaFunction {
        private final String name;
        private final Function<SoyValue, SoyValue> body;

        TemplateFunction(String name, Function<SoyValue, SoyValue> body) {
            this.name = name;
            this.body = body;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Set<Integer> getValidArgsSizes() {
            return Set.of(1);
        }

        @Override
        public SoyValue computeForJava(List<SoyValue> args) {
            return body.apply(args.get(0));
        }
    }
}
