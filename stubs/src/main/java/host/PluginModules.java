// Stand-in for the host (Jira): the modules of the plug-in's descriptor, joined to the host.
package host;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.extension.JiraStartedEvent;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.SimpleLinkFactory;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.descriptors.SimpleLinkFactoryModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the plug-in's descriptor ({@code atlassian-plugin.xml}) and joins its modules to the host
 * as Jira does when it enables the plug-in: the REST module ({@link HostRest}), servlets
 * ({@code /plugins/servlet/...}) and servlet filters, webwork actions ({@link WebworkActions}), the
 * JQL function ({@link HostJqlFunctions}), web items, sections, panels, conditions, context
 * providers and link factories ({@link WebFragments}), the gadget spec, and the ActiveObjects
 * module. Module objects are built by the plug-in's Spring context with constructor injection. A
 * module whose class is not in the build is skipped with a warning. {@link #enable()} then
 * publishes Jira's started event and serves HTTP until the context closes.
 */
public final class PluginModules {
    private static final Logger log = LoggerFactory.getLogger(PluginModules.class);
    private static final String DESCRIPTOR = "/atlassian-plugin.xml";
    /** Where the host serves the gadget specs of plug-ins, by "plug-in key:module key/location". */
    private static final String GADGETS = "/rest/gadgets/1.0/g";

    private final AnnotationConfigApplicationContext context;
    private final HostServices services;
    private final HostWeb web;
    private final String pluginKey;
    private final WebFragments webFragments;
    private final List<Class<?>> aoEntities = new ArrayList<>();
    private final List<Object> aoUpgradeTasks = new ArrayList<>();
    private final Map<String, String> gadgetSpecs = new ConcurrentHashMap<>();

    private PluginModules(AnnotationConfigApplicationContext context, HostServices services, HostWeb web, Element root,
                          VelocityEngine velocity) {
        this.context = context;
        this.services = services;
        this.web = web;
        this.pluginKey = root.getAttribute("key");
        this.webFragments = new WebFragments(hostService(JiraAuthenticationContext.class), velocity);
    }

    /** Reads the descriptor and joins its modules to the host's web application (not serving yet). */
    public static PluginModules join(AnnotationConfigApplicationContext context, HostServices services, HostWeb web) {
        Element root = readDescriptor();
        VelocityEngine velocity = velocityEngine();
        PluginModules plugin = new PluginModules(context, services, web, root, velocity);
        ServletContextHandler handler = web.getHandler();
        handler.addFilter(new FilterHolder(new HostSignIn(plugin.hostService(JiraAuthenticationContext.class),
                plugin.hostService(UserManager.class))), "/*", EnumSet.of(DispatcherType.REQUEST));
        HostJqlFunctions.clear();

        Map<String, Object> viewContext = new LinkedHashMap<>();
        plugin.ensureHostService(I18nResolver.class);
        viewContext.put("i18n", context.getBean(I18nResolver.class));
        viewContext.put("webFragments", plugin.webFragments);
        WebworkActions actions = new WebworkActions(plugin::build, velocity, viewContext);

        for (Element module : children(root, null)) {
            switch (module.getTagName()) {
                case "plugin-info":
                case "resource":
                case "web-resource":
                    break;
                case "rest":
                    plugin.joinRest(module);
                    break;
                case "servlet":
                    plugin.joinServlet(module);
                    break;
                case "servlet-filter":
                    plugin.joinFilter(module);
                    break;
                case "webwork1":
                    plugin.joinActions(module, actions);
                    break;
                case "jql-function":
                    plugin.joinJqlFunction(module);
                    break;
                case "web-item":
                case "web-section":
                case "web-panel":
                case "simple-link-factory":
                    plugin.joinWebFragment(module);
                    break;
                case "gadget":
                    plugin.joinGadget(module);
                    break;
                case "ao":
                    plugin.joinActiveObjects(module);
                    break;
                default:
                    log.warn("Module {} skipped: the host stand-in does not join {} modules", module.getAttribute("key"),
                            module.getTagName());
            }
        }
        if (!actions.aliases().isEmpty()) {
            handler.addServlet(new ServletHolder(actions), "/secure/*");
            log.info("Webwork actions at /secure/<alias>.jspa: {}", actions.aliases());
        }
        context.addApplicationListener(event -> {
            if (event instanceof ContextClosedEvent) {
                plugin.stopServing();
            }
        });
        return plugin;
    }

    /** Publishes Jira's started event to the plug-in's listeners and serves HTTP on the host's port. */
    public void enable() {
        EventPublisher eventPublisher = hostService(EventPublisher.class);
        if (eventPublisher instanceof HostEventPublisher) {
            ((HostEventPublisher) eventPublisher).publish(new JiraStartedEvent());
        }
        try {
            web.start();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot serve HTTP on localhost:" + web.getPort(), e);
        }
        log.info("Serving the plug-in {} on http://localhost:{}", pluginKey, web.getPort());
    }

    /** The entity classes of the ActiveObjects module that are in the build (for the ActiveObjects service). */
    public List<Class<?>> getActiveObjectsEntities() {
        return Collections.unmodifiableList(aoEntities);
    }

    /** The upgrade tasks of the ActiveObjects module, built. */
    public List<Object> getActiveObjectsUpgradeTasks() {
        return Collections.unmodifiableList(aoUpgradeTasks);
    }

    private void stopServing() {
        try {
            web.stop();
        } catch (Exception e) {
            log.error("Cannot stop the web server", e);
        }
    }

    private void joinRest(Element module) {
        List<String> packages = children(module, "package").stream().map(p -> p.getTextContent().trim()).collect(Collectors.toList());
        Set<Class<?>> classes = HostRest.scan(packages);
        for (Class<?> c : classes) {
            ensureHostServices(c);
        }
        String path = "/rest" + module.getAttribute("path") + "/" + module.getAttribute("version");
        // Only the declared version is served; Atlassian's REST module also answers the same
        // resources under "latest" in place of the version.
        web.getHandler().addServlet(HostRest.servlet(classes, this::build, hostService(JiraAuthenticationContext.class)), path + "/*");
        log.info("REST module {} at {}: {}", module.getAttribute("key"), path,
                classes.stream().map(Class::getSimpleName).collect(Collectors.toList()));
    }

    private void joinServlet(Element module) {
        Servlet servlet = (Servlet) buildModule(module, module.getAttribute("class"));
        if (servlet == null) {
            return;
        }
        ServletHolder holder = new ServletHolder(servlet);
        holder.setInitParameters(initParameters(module));
        for (Element pattern : children(module, "url-pattern")) {
            web.getHandler().addServlet(holder, "/plugins/servlet" + pattern.getTextContent().trim());
            log.info("Servlet {} at /plugins/servlet{}", module.getAttribute("key"), pattern.getTextContent().trim());
        }
    }

    private void joinFilter(Element module) {
        Filter filter = (Filter) buildModule(module, module.getAttribute("class"));
        if (filter == null) {
            return;
        }
        FilterHolder holder = new FilterHolder(filter);
        holder.setInitParameters(initParameters(module));
        for (Element pattern : children(module, "url-pattern")) {
            // The module's location and weight attributes and its dispatcher elements are ignored,
            // so each filter runs on REQUEST only, in the order the modules are joined; Jira
            // places plug-in filters in its filter chain by location and weight.
            web.getHandler().addFilter(holder, pattern.getTextContent().trim(), EnumSet.of(DispatcherType.REQUEST));
            log.info("Servlet filter {} at {}", module.getAttribute("key"), pattern.getTextContent().trim());
        }
    }

    private void joinActions(Element module, WebworkActions actions) {
        for (Element actionList : children(module, "actions")) {
            for (Element action : children(actionList, "action")) {
                Class<?> actionClass = load(module.getAttribute("key") + "/" + action.getAttribute("alias"), action.getAttribute("name"));
                if (actionClass != null) {
                    ensureHostServices(actionClass);
                    actions.addAction(actionClass, action);
                }
            }
        }
    }

    private void joinJqlFunction(Element module) {
        JqlFunction function = (JqlFunction) buildModule(module, module.getAttribute("class"));
        if (function == null) {
            return;
        }
        // The function gets an empty anonymous descriptor, whereas Jira passes the descriptor
        // built from this module's element, with its key and parameters.
        function.init(new JqlFunctionModuleDescriptor() {
        });
        String name = children(module, "fname").isEmpty() ? function.getFunctionName()
                : children(module, "fname").get(0).getTextContent().trim();
        HostJqlFunctions.register(name, function);
        log.info("JQL function {}", name);
    }

    private void joinWebFragment(Element module) {
        String key = module.getAttribute("key");
        List<WebFragments.Condition> conditions = new ArrayList<>();
        // Only condition elements directly under the module are read, and all of them must hold;
        // Jira also accepts nested conditions elements whose type attribute combines them with AND
        // or OR, which this loop passes over.
        for (Element condition : children(module, "condition")) {
            AbstractWebCondition webCondition = (AbstractWebCondition) buildModule(module, condition.getAttribute("class"));
            if (webCondition == null) {
                return;
            }
            webCondition.init(parameters(condition));
            conditions.add(new WebFragments.Condition(webCondition, "true".equals(condition.getAttribute("invert"))));
        }
        ContextProvider contextProvider = null;
        for (Element provider : children(module, "context-provider")) {
            contextProvider = (ContextProvider) buildModule(module, provider.getAttribute("class"));
            if (contextProvider == null) {
                return;
            }
            contextProvider.init(parameters(provider));
        }
        SimpleLinkFactory linkFactory = null;
        if ("simple-link-factory".equals(module.getTagName())) {
            linkFactory = (SimpleLinkFactory) buildModule(module, module.getAttribute("class"));
            if (linkFactory == null) {
                return;
            }
            // As for JQL functions, the link factory gets an empty descriptor rather than one
            // built from the module's element as in Jira.
            linkFactory.init(new SimpleLinkFactoryModuleDescriptor() {
            });
        }
        Element link = children(module, "link").isEmpty() ? null : children(module, "link").get(0);
        String template = null;
        for (Element resource : children(module, "resource")) {
            if ("view".equals(resource.getAttribute("name"))) {
                template = resource.getAttribute("location");
            }
        }
        String location = module.hasAttribute("section") ? module.getAttribute("section") : module.getAttribute("location");
        webFragments.add(new WebFragments.Fragment(module.getTagName(), key, location,
                module.hasAttribute("weight") ? Integer.parseInt(module.getAttribute("weight")) : 0,
                children(module, "label").isEmpty() ? null : children(module, "label").get(0).getTextContent().trim(),
                link == null ? null : link.getAttribute("linkId"), link == null ? null : link.getTextContent().trim(),
                conditions, contextProvider, linkFactory, template));
    }

    private void joinGadget(Element module) {
        String spec = pluginKey + ":" + module.getAttribute("key") + "/" + module.getAttribute("location");
        if (gadgetSpecs.isEmpty()) {
            web.getHandler().addServlet(new ServletHolder(new HttpServlet() {
                private static final long serialVersionUID = 1L;

                @Override
                protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                    String location = request.getPathInfo() == null ? null : gadgetSpecs.get(request.getPathInfo().substring(1));
                    // The spec is sent exactly as stored on the class path; Atlassian's gadget
                    // framework processes a spec before serving it.
                    try (InputStream in = location == null ? null : PluginModules.class.getResourceAsStream("/" + location)) {
                        if (in == null) {
                            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No gadget spec " + request.getPathInfo());
                            return;
                        }
                        response.setContentType("application/xml;charset=UTF-8");
                        in.transferTo(response.getOutputStream());
                    }
                }
            }), GADGETS + "/*");
        }
        gadgetSpecs.put(spec, module.getAttribute("location"));
        log.info("Gadget {} at {}/{}", module.getAttribute("key"), GADGETS, spec);
    }

    private void joinActiveObjects(Element module) {
        for (Element entity : children(module, "entity")) {
            Class<?> entityClass = load(module.getAttribute("key"), entity.getTextContent().trim());
            if (entityClass != null) {
                aoEntities.add(entityClass);
            }
        }
        for (Element task : children(module, "upgradeTask")) {
            Object upgradeTask = buildModule(module, task.getTextContent().trim());
            if (upgradeTask != null) {
                aoUpgradeTasks.add(upgradeTask);
            }
        }
        log.info("ActiveObjects module {}: {} entities, {} upgrade tasks", module.getAttribute("key"), aoEntities.size(),
                aoUpgradeTasks.size());
    }

    /** Builds a class of the module, or warns and answers null when it is not in the build or cannot be built. */
    private Object buildModule(Element module, String className) {
        Class<?> type = load(module.getAttribute("key"), className);
        if (type == null) {
            return null;
        }
        try {
            return build(type);
        } catch (RuntimeException | LinkageError e) {
            log.warn("Module {} skipped: {} cannot be built: {}", module.getAttribute("key"), className, e.toString());
            return null;
        }
    }

    private Class<?> load(String moduleKey, String className) {
        try {
            // Classes are loaded with the host's own class loader, not a separate bundle class
            // loader per plug-in as under Jira's OSGi container, so the plug-in sees every class
            // on the host's class path.
            return Class.forName(className, false, PluginModules.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            log.warn("Module {} skipped: {} is not in the build", moduleKey, className);
            return null;
        }
    }

    /** A new object of the plug-in's class, its constructor's arguments taken from the plug-in's Spring context. */
    Object build(Class<?> type) {
        ensureHostServices(type);
        return context.getAutowireCapableBeanFactory().createBean(type);
    }

    /**
     * Makes the host services the class's constructors ask for available in the Spring context:
     * the service the host provides, else the stand-in of one it does not provide yet.
     */
    private void ensureHostServices(Class<?> type) {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            for (Class<?> parameter : constructor.getParameterTypes()) {
                ensureHostService(parameter);
            }
        }
    }

    private synchronized void ensureHostService(Class<?> type) {
        if (type.getName().startsWith(JiraHost.PLUGIN_PACKAGE) || type.getName().startsWith("java.")
                || type.isPrimitive() || context.getBeanNamesForType(type).length > 0) {
            return;
        }
        Object service = services.getProvided().get(type);
        if (service == null && type.isInterface()) {
            service = services.absent(type);
        }
        if (service != null) {
            context.getBeanFactory().registerSingleton(type.getName(), service);
        }
    }

    private <T> T hostService(Class<T> type) {
        return type.cast(services.getProvided().get(type));
    }

    private static Map<String, String> initParameters(Element module) {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (Element parameter : children(module, "init-param")) {
            parameters.put(children(parameter, "param-name").get(0).getTextContent().trim(),
                    children(parameter, "param-value").get(0).getTextContent().trim());
        }
        return parameters;
    }

    private static Map<String, String> parameters(Element element) {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (Element parameter : children(element, "param")) {
            parameters.put(parameter.getAttribute("name"),
                    parameter.hasAttribute("value") ? parameter.getAttribute("value") : parameter.getTextContent().trim());
        }
        return parameters;
    }

    /** The child elements of the name (all when null). */
    static List<Element> children(Element parent, String name) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && (name == null || name.equals(((Element) node).getTagName()))) {
                children.add((Element) node);
            }
        }
        return children;
    }

    static Element readDescriptor() {
        try (InputStream in = PluginModules.class.getResourceAsStream(DESCRIPTOR)) {
            if (in == null) {
                throw new IllegalStateException("The plug-in has no descriptor " + DESCRIPTOR);
            }
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            return document.getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the plug-in's descriptor " + DESCRIPTOR, e);
        }
    }

    private static VelocityEngine velocityEngine() {
        VelocityEngine velocity = new VelocityEngine();
        velocity.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
        velocity.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        velocity.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, "org.apache.velocity.runtime.log.Log4JLogChute");
        velocity.setProperty("runtime.log.logsystem.log4j.logger", "velocity");
        velocity.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        velocity.init();
        return velocity;
    }
}
