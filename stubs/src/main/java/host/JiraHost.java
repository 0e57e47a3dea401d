// Stand-in for the host (Jira): the start that loads the plug-in as Jira would.
package host;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.util.ClassUtils;

/**
 * Starts the host stand-in with the plug-in, in the order Jira does it: settings and database,
 * host services in a Spring context (and in {@link ComponentAccessor}), the scan of the plug-in's
 * {@code @Component} classes, the modules of its descriptor ({@link PluginModules}), then
 * {@link LifecycleAware#onStart()}, Jira's started event and HTTP. Runs until stopped.
 */
public class JiraHost {
    private static final Logger log = LoggerFactory.getLogger(JiraHost.class);
    public static final String PLUGIN_PACKAGE = "com.syverix.dataplane";

    /** A running host: its Spring context and the way to stop it. */
    public static final class Handle {
        private final AnnotationConfigApplicationContext context;
        private final HostDatabase database;
        private final CountDownLatch stopped = new CountDownLatch(1);

        Handle(AnnotationConfigApplicationContext context, HostDatabase database) {
            this.context = context;
            this.database = database;
        }

        public AnnotationConfigApplicationContext getContext() {
            return context;
        }

        public HostDatabase getDatabase() {
            return database;
        }

        /**
         * Publishes the issue event Jira sends when issue {@code issueId} changes (event type id, e.g. 1
         * created, 8 deleted): the issue as the host's tables hold it (only its id once deleted) and, for
         * an update, its latest change group as the change log.
         */
        public void fireIssueEvent(long issueId, long eventTypeId) {
            HostIssue issue = ((HostIssueManager) context.getBean(com.atlassian.jira.issue.IssueManager.class)).getIssueOrDeleted(issueId);
            boolean update = eventTypeId != com.atlassian.jira.event.type.EventType.ISSUE_CREATED_ID
                    && eventTypeId != com.atlassian.jira.event.type.EventType.ISSUE_DELETED_ID;
            org.ofbiz.core.entity.GenericValue changeLog = update ? ((HostChangeHistoryManager) context.getBean(
                    com.atlassian.jira.issue.changehistory.ChangeHistoryManager.class)).getLatestChangeLog(issueId) : null;
            ((HostEventPublisher) context.getBean(com.atlassian.event.api.EventPublisher.class))
                    .publish(new com.atlassian.jira.event.issue.IssueEvent(issue, eventTypeId, changeLog));
        }

        public synchronized void stop() {
            if (stopped.getCount() == 0) {
                return;
            }
            log.info("Stopping the host");
            context.close();
            stopped.countDown();
        }

        public void awaitStop() throws InterruptedException {
            stopped.await();
        }
    }

    public static void main(String[] args) throws Exception {
        Handle handle = start();
        Runtime.getRuntime().addShutdownHook(new Thread(handle::stop, "host-shutdown"));
        log.info("Host running; Ctrl-C stops it");
        handle.awaitStop();
    }

    /** Starts the host with the plug-in and returns once the plug-in has started. */
    @SuppressWarnings("unchecked")
    public static Handle start() {
        HostSettings settings = HostSettings.fromSystemProperties();
        log.info("Starting the host: database {}, home {}", settings.getJdbcUrl(), settings.getHome());
        HostDatabase database = new HostDatabase(settings);
        database.createHostTables();
        GroovyEnvironment.removeProcessExecution();

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        HostWeb web = new HostWeb(settings);
        HostServices services = new HostServices(settings, database, web);
        ComponentAccessor.initialise(type -> context.getBeanProvider(type).getIfAvailable());

        // the services the host provides are closed (close or shutdown) when the host stops
        services.getProvided().forEach((type, service) -> context.registerBean(type.getName(), (Class<Object>) type,
                () -> service, definition -> definition.setDestroyMethodName(AbstractBeanDefinition.INFER_METHOD)));
        ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(context);
        scanner.scan(PLUGIN_PACKAGE);
        for (String name : context.getBeanDefinitionNames()) {
            BeanDefinition definition = context.getBeanDefinition(name);
            if (definition instanceof AbstractBeanDefinition && isPluginBean(definition)) {
                // as the Atlassian Spring Scanner registers them: the greediest satisfiable constructor
                ((AbstractBeanDefinition) definition).setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
            }
        }
        for (Class<?> hostType : hostTypesAskedFor(context)) {
            if (!services.getProvided().containsKey(hostType)) {
                registerHostService(context, hostType, services.absent(hostType));
            }
        }
        context.refresh();

        for (String name : context.getBeanDefinitionNames()) {
            Object bean = context.getBean(name);
            if (bean.getClass().getName().startsWith(PLUGIN_PACKAGE)) {
                log.info("Plug-in component created: {} ({})", name, ClassUtils.getUserClass(bean).getName());
            }
        }
        PluginModules modules = PluginModules.join(context, services, web);
        HostActiveObjects.of(services).enable(modules.getActiveObjectsEntities(), modules.getActiveObjectsUpgradeTasks());
        for (LifecycleAware lifecycleAware : context.getBeansOfType(LifecycleAware.class).values()) {
            lifecycleAware.onStart();
        }
        Handle handle = new Handle(context, database);
        web.getHandler().addServlet(new ServletHolder(new HostIssueEvents(handle)), "/host/issue-event");
        modules.enable();
        return handle;
    }

    @SuppressWarnings("unchecked")
    private static <T> void registerHostService(AnnotationConfigApplicationContext context, Class<?> type, Object service) {
        context.registerBean(type.getName(), (Class<T>) type, () -> (T) service);
    }

    /**
     * The host types the scanned components ask for: {@code @ComponentImport} constructor, field and
     * method parameters, and host types of {@code @Autowired} fields and methods.
     */
    private static Set<Class<?>> hostTypesAskedFor(AnnotationConfigApplicationContext context) {
        Set<Class<?>> types = new LinkedHashSet<>();
        for (String name : context.getBeanDefinitionNames()) {
            BeanDefinition definition = context.getBeanDefinition(name);
            if (!isPluginBean(definition)) {
                continue;
            }
            Class<?> type = ClassUtils.resolveClassName(definition.getBeanClassName(), JiraHost.class.getClassLoader());
            for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                addParameters(types, constructor.getParameters(), false);
            }
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (asksForHost(field)) {
                        types.add(field.getType());
                    }
                }
                for (Method method : c.getDeclaredMethods()) {
                    addParameters(types, method.getParameters(), method.isAnnotationPresent(Autowired.class));
                }
            }
        }
        return types;
    }

    private static boolean isPluginBean(BeanDefinition definition) {
        return definition.getBeanClassName() != null && definition.getBeanClassName().startsWith(PLUGIN_PACKAGE);
    }

    private static void addParameters(Set<Class<?>> types, Parameter[] parameters, boolean autowired) {
        for (Parameter parameter : parameters) {
            if (parameter.isAnnotationPresent(ComponentImport.class) || (autowired && isHostType(parameter.getType()))) {
                types.add(parameter.getType());
            }
        }
    }

    private static boolean asksForHost(AnnotatedElement element) {
        return element.isAnnotationPresent(ComponentImport.class)
                || (element.isAnnotationPresent(Autowired.class) && isHostType(((Field) element).getType()));
    }

    private static boolean isHostType(Class<?> type) {
        return !type.getName().startsWith(PLUGIN_PACKAGE) && !type.getName().startsWith("java.");
    }
}
