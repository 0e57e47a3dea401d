// Stand-in for the host (Jira): the host services handed to the plug-in.
package host;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.servlet.ServletContextFactory;
import com.atlassian.sal.api.scheduling.PluginScheduler;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import org.ofbiz.core.entity.DelegatorInterface;
import org.osgi.framework.BundleContext;

/**
 * The host services of the stand-in, by the type the plug-in asks for. A service the stand-in
 * does not provide yet is an object of its interface whose every call throws
 * {@link UnsupportedOperationException}.
 */
public class HostServices {
    private final Map<Class<?>, Object> provided = new LinkedHashMap<>();
    /** The services the host's own bundles offer in the plug-in's bundle context. */
    private final List<PluginBundle.Offered> offered = new ArrayList<>();

    public HostServices(HostSettings settings, HostDatabase database, HostWeb web) {
        provided.put(BundleContext.class, PluginBundle.context(offered));
        provided.put(ServletContextFactory.class, (ServletContextFactory) web::getServletContext);
        provided.put(EventPublisher.class, new HostEventPublisher());
        provided.put(DelegatorInterface.class, (DelegatorInterface) groupName -> HostDatabase.HELPER_NAME);
        provided.put(PluginAccessor.class, new HostPluginAccessor(database));
        provided.put(PluginScheduler.class, new HostPluginScheduler());
        provided.put(SoyTemplateRenderer.class, new HostSoyTemplateRenderer());
        HostUserServices.register(this, database);
        HostDataServices.register(this, database);
        HostSearchServices.register(this, database);
        HostCluster.register(this, settings);
        HostActiveObjects.register(this, database);
        HostWebResourceUrls.register(this, web);
        HostMail.register(this, settings, database);
        HostDashboards.register(this, database);
        HostGadgetRest.offer(this, database, offered);
    }

    /** Adds a service the host provides. */
    public <T> void provide(Class<T> type, T service) {
        provided.put(type, service);
    }

    /** The services the host provides, by type. */
    public Map<Class<?>, Object> getProvided() {
        return provided;
    }

    /** The stand-in for a service the host does not provide yet. */
    public Object absent(Class<?> type) {
        if (!type.isInterface()) {
            throw new IllegalStateException("The host has no service " + type.getName());
        }
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "toString":
                    return "absent host service " + type.getName();
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName()
                            + ": not in the stand-in yet");
            }
        });
    }
}
