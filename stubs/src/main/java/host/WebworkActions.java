// Stand-in for the host (Jira): the webwork actions of the plug-in and their Velocity views.
package host;

import com.atlassian.sal.api.websudo.WebSudoRequired;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.ConvertUtils;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Serves the actions of the plug-in's {@code webwork1} modules at {@code /secure/<alias>.jspa}
 * and {@code /secure/<alias>!<command>.jspa}, as Jira's webwork does: a new action for each
 * request (built by the plug-in's Spring context), the request parameters set through the action's
 * setters, then {@code doValidation} and {@code doExecute}, or {@code doDefault} for the command
 * "default" and {@code do<Command>} for another; the result names the view, a Velocity template
 * rendered with {@code $action} in scope. A {@link WebSudoRequired} action needs a WebSudo session.
 */
final class WebworkActions extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Logger log = LoggerFactory.getLogger(WebworkActions.class);

    /** One alias: the action class, its command (null: execute) and its views by result. */
    private static final class Route {
        final Class<?> actionClass;
        final String command;
        final Map<String, String> views;
        final Map<String, Map<String, String>> commandViews;

        Route(Class<?> actionClass, String command, Map<String, String> views, Map<String, Map<String, String>> commandViews) {
            this.actionClass = actionClass;
            this.command = command;
            this.views = views;
            this.commandViews = commandViews;
        }
    }

    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final transient Function<Class<?>, Object> factory;
    private final transient VelocityEngine velocity;
    private final transient Map<String, Object> viewContext;

    /**
     * @param factory builds an action of a class
     * @param velocity the engine of the views
     * @param viewContext what every view has in scope besides {@code $action}
     */
    WebworkActions(Function<Class<?>, Object> factory, VelocityEngine velocity, Map<String, Object> viewContext) {
        this.factory = factory;
        this.velocity = velocity;
        this.viewContext = viewContext;
    }

    /** Adds an {@code <action>} element of a webwork1 module, whose class is loaded. */
    void addAction(Class<?> actionClass, Element action) {
        Map<String, String> views = views(action);
        Map<String, Map<String, String>> commandViews = new LinkedHashMap<>();
        for (Element command : PluginModules.children(action, "command")) {
            commandViews.put(command.getAttribute("name"), views(command));
        }
        routes.put(action.getAttribute("alias"), new Route(actionClass, null, views, commandViews));
        for (Element command : PluginModules.children(action, "command")) {
            if (!command.getAttribute("alias").isEmpty()) {
                routes.put(command.getAttribute("alias"), new Route(actionClass, command.getAttribute("name"), views, commandViews));
            }
        }
    }

    Collection<String> aliases() {
        return routes.keySet();
    }

    private static Map<String, String> views(Element element) {
        Map<String, String> views = new LinkedHashMap<>();
        for (Element view : PluginModules.children(element, "view")) {
            views.put(view.getAttribute("name"), view.getTextContent().trim());
        }
        return views;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        if (!path.endsWith(".jspa") || path.contains("/")) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        path = path.substring(0, path.length() - ".jspa".length());
        int bang = path.indexOf('!');
        Route route = routes.get(bang < 0 ? path : path.substring(0, bang));
        if (route == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No action " + path);
            return;
        }
        String command = bang < 0 ? route.command : path.substring(bang + 1);
        Method method = commandMethod(route.actionClass, command);
        if (method == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No command " + command + " of action " + path);
            return;
        }
        // When the WebSudo check fails, this stub answers with a 401 and a Basic challenge, so the
        // user must sign in again through the browser's dialog; Jira instead sends the user to its
        // own WebSudo password page and then back to the action.
        if ((route.actionClass.isAnnotationPresent(WebSudoRequired.class) || method.isAnnotationPresent(WebSudoRequired.class))
                && !HostSignIn.hasWebSudoSession(request)) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"Jira\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "This page needs a WebSudo session: sign in again");
            return;
        }

        Object action;
        try {
            action = factory.apply(route.actionClass);
        } catch (RuntimeException e) {
            log.error("Cannot build the action of " + path, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Cannot build the action of " + path + ": " + e);
            return;
        }
        setParameters(action, request);
        String result;
        try {
            // With no command, the action's own execute() is never called: the servlet runs
            // doValidation and doExecute itself by reflection, so an action that overrides
            // execute() behaves differently here than in webwork, which calls execute().
            result = command == null ? execute(action) : (String) invoke(action, method);
        } catch (InvocationTargetException e) {
            log.error("Action " + path + " failed", e.getCause());
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getCause()));
            return;
        }
        if (result == null || "none".equals(result) || response.isCommitted()) {
            return;
        }
        Map<String, String> views = command == null ? route.views : route.commandViews.getOrDefault(command, route.views);
        String view = views.containsKey(result) ? views.get(result) : route.views.get(result);
        if (view == null) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Action " + path + " has no view for result " + result);
            return;
        }
        render(view, action, request, response);
    }

    /** The no-argument method a command runs: doExecute for none, doDefault, or do<Command>. */
    private static Method commandMethod(Class<?> actionClass, String command) {
        if (command != null && command.isEmpty()) {
            return null;
        }
        String name = command == null ? "doExecute"
                : "do" + command.substring(0, 1).toUpperCase(Locale.ROOT) + command.substring(1);
        for (Class<?> c = actionClass; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 0 && method.getReturnType() == String.class) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    /** Webwork's execute: validation first, the input view when it found errors, else doExecute. */
    private static String execute(Object action) throws InvocationTargetException {
        Method validation = noArgumentMethod(action.getClass(), "doValidation");
        if (validation != null) {
            invoke(action, validation);
            Method errors = noArgumentMethod(action.getClass(), "getErrorMessages");
            // Only getErrorMessages is checked, so field errors alone do not give "input" here;
            // webwork's own execute also returns "input" when the action holds field errors.
            if (errors != null && !((Collection<?>) invoke(action, errors)).isEmpty()) {
                return "input";
            }
        }
        return (String) invoke(action, commandMethod(action.getClass(), null));
    }

    private static Method noArgumentMethod(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == 0) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }

    private static Object invoke(Object action, Method method) throws InvocationTargetException {
        try {
            return method.invoke(action);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets each request parameter through the action's public one-argument setter of its name. */
    private static void setParameters(Object action, HttpServletRequest request) {
        for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements(); ) {
            String name = names.nextElement();
            if (name.isEmpty()) {
                continue;
            }
            String setter = "set" + name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
            for (Method method : action.getClass().getMethods()) {
                if (method.getName().equals(setter) && method.getParameterCount() == 1) {
                    Class<?> type = method.getParameterTypes()[0];
                    Object value = type.isArray() ? ConvertUtils.convert(request.getParameterValues(name), type)
                            : ConvertUtils.convert(request.getParameter(name), type);
                    try {
                        method.invoke(action, value);
                    } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
                        log.warn("Cannot set parameter {} of {}: {}", name, action.getClass().getSimpleName(), e.toString());
                    }
                    break;
                }
            }
        }
    }

    private void render(String view, Object action, HttpServletRequest request, HttpServletResponse response) throws IOException {
        VelocityContext context = new VelocityContext(new LinkedHashMap<>(viewContext));
        context.put("action", action);
        context.put("req", request);
        context.put("baseurl", request.getContextPath());
        StringWriter page = new StringWriter();
        try {
            Template template = velocity.getTemplate(view.startsWith("/") ? view.substring(1) : view, "UTF-8");
            template.merge(context, page);
        } catch (RuntimeException e) {
            log.error("View " + view + " of " + action.getClass().getSimpleName() + " failed", e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "View " + view + " failed: " + e);
            return;
        }
        response.setContentType("text/html;charset=UTF-8");
        response.getWriter().write(page.toString());
    }
}
