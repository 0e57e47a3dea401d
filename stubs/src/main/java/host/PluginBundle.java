// Stand-in for the host (Jira): the plug-in's OSGi bundle and bundle context.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The plug-in as an OSGi bundle: its entries are the plug-in's class files (package
 * {@code com.syverix.dataplane}), loaded by the host's class loader. The context's service
 * registry holds the services the host's own bundles offer ({@link Offered}), by class name.
 */
public class PluginBundle {
    private static final String ROOT = JiraHost.PLUGIN_PACKAGE.replace('.', '/');
    private static final URLStreamHandler ENTRIES = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            return PluginBundle.class.getClassLoader().getResource(url.getPath().substring(1)).openConnection();
        }
    };

    private PluginBundle() {
    }

    /** A service a bundle of the host offers: the class name it is registered under, the bundle's symbolic name, the service. */
    public static final class Offered {
        private final String className;
        private final Object service;
        private final ServiceReference<?> reference;

        public Offered(String className, String bundleName, Object service) {
            this.className = className;
            this.service = service;
            Dictionary<String, String> headers = new Hashtable<>();
            headers.put("Bundle-SymbolicName", bundleName);
            Bundle bundle = (Bundle) Proxy.newProxyInstance(PluginBundle.class.getClassLoader(), new Class<?>[] {Bundle.class},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "getHeaders":
                                return headers;
                            case "getSymbolicName":
                                return bundleName;
                            default:
                                return objectMethod(proxy, method.getName(), args, "bundle " + bundleName);
                        }
                    });
            this.reference = (ServiceReference<?>) Proxy.newProxyInstance(PluginBundle.class.getClassLoader(),
                    new Class<?>[] {ServiceReference.class}, (proxy, method, args) -> "getBundle".equals(method.getName()) ? bundle
                            : objectMethod(proxy, method.getName(), args, "service " + className + " of " + bundleName));
        }
    }

    /** The plug-in's bundle context; its registry holds the offered services (a list the host may add to). */
    public static BundleContext context(List<Offered> offered) {
        Bundle bundle = (Bundle) Proxy.newProxyInstance(PluginBundle.class.getClassLoader(), new Class<?>[] {Bundle.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "findEntries":
                            // Only the file pattern is used: the path and recurse arguments are
                            // ignored and the whole plug-in package is searched; OSGi answers null
                            // when nothing matches, while this stub answers an empty enumeration.
                            return Collections.enumeration(findEntries((String) args[1]));
                        case "loadClass":
                            return PluginBundle.class.getClassLoader().loadClass((String) args[0]);
                        case "getSymbolicName":
                            return JiraHost.PLUGIN_PACKAGE;
                        default:
                            return objectMethod(proxy, method.getName(), args, "bundle " + JiraHost.PLUGIN_PACKAGE);
                    }
                });
        return (BundleContext) Proxy.newProxyInstance(PluginBundle.class.getClassLoader(), new Class<?>[] {BundleContext.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getBundle":
                            return bundle;
                        case "getAllServiceReferences":
                        case "getServiceReferences":
                            // The filter argument is ignored and matching is by class name alone;
                            // an OSGi framework also narrows the references by that LDAP filter.
                            ServiceReference<?>[] references = offered.stream().filter(o -> o.className.equals(args[0]))
                                    .map(o -> o.reference).toArray(ServiceReference<?>[]::new);
                            return references.length == 0 ? null : references;
                        case "getService":
                            return offered.stream().filter(o -> o.reference == args[0]).map(o -> o.service).findFirst().orElse(null);
                        default:
                            return objectMethod(proxy, method.getName(), args, "bundle context of " + JiraHost.PLUGIN_PACKAGE);
                    }
                });
    }

    private static Object objectMethod(Object proxy, String name, Object[] args, String description) {
        switch (name) {
            case "toString":
                return description;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                // Every Bundle or BundleContext method not handled above throws here, whereas an
                // OSGi framework implements them all.
                throw new UnsupportedOperationException(name + ": not in the stand-in's bundle");
        }
    }

    /** The bundle's entries matching the file pattern (a name with at most one "*"), under the plug-in's package. */
    private static List<URL> findEntries(String pattern) throws IOException, URISyntaxException {
        String regex = pattern.replace(".", "\\.").replace("*", ".*");
        List<URL> entries = new java.util.ArrayList<>();
        for (URL root : Collections.list(PluginBundle.class.getClassLoader().getResources(ROOT))) {
            if (!"file".equals(root.getProtocol())) {
                continue;
            }
            Path base = Paths.get(root.toURI()).getParent();
            for (int i = 1; i < ROOT.split("/").length; i++) {
                base = base.getParent();
            }
            Path classRoot = base;
            try (Stream<Path> files = Files.walk(Paths.get(root.toURI()))) {
                for (Path file : files.filter(f -> f.getFileName().toString().matches(regex)).collect(Collectors.toList())) {
                    String path = "/" + classRoot.relativize(file).toString().replace('\\', '/');
                    entries.add(new URL("bundleentry", "dataplane", -1, path, ENTRIES));
                }
            } catch (UncheckedIOException e) {
                throw e.getCause();
            }
        }
        return entries;
    }
}
