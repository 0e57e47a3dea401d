// Stand-in for the host (Jira): the web items, sections, panels and link factories of the plug-in.
package host;

import com.atlassian.jira.plugin.webfragment.SimpleLinkFactory;
import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.ContextProvider;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plug-in's web fragments, as Jira draws its menus: the links of a section (its web items
 * whose conditions hold for the signed-in user, and the links of its link factories), and the web
 * panels of a location, rendered with their context provider's context. The host's pages (the
 * action views) show them as {@code $webFragments}.
 */
public final class WebFragments {
    private static final Logger log = LoggerFactory.getLogger(WebFragments.class);
    /**
     * Every condition gets this one empty helper, so it sees no request, project or context
     * parameters; in Jira, conditions get a helper built for the request being served.
     */
    private static final JiraHelper HELPER = new JiraHelper() {
    };

    /** A condition of a fragment, inverted or not. */
    static final class Condition {
        final AbstractWebCondition condition;
        final boolean invert;

        Condition(AbstractWebCondition condition, boolean invert) {
            this.condition = condition;
            this.invert = invert;
        }
    }

    /** A web item, web section, web panel or simple link factory. */
    static final class Fragment {
        final String type;
        final String key;
        final String location;
        final int weight;
        final String label;
        final String linkId;
        final String link;
        final List<Condition> conditions;
        final ContextProvider contextProvider;
        final SimpleLinkFactory linkFactory;
        final String template;

        Fragment(String type, String key, String location, int weight, String label, String linkId, String link,
                 List<Condition> conditions, ContextProvider contextProvider, SimpleLinkFactory linkFactory, String template) {
            this.type = type;
            this.key = key;
            this.location = location;
            this.weight = weight;
            this.label = label;
            this.linkId = linkId;
            this.link = link;
            this.conditions = conditions;
            this.contextProvider = contextProvider;
            this.linkFactory = linkFactory;
            this.template = template;
        }
    }

    /** A link to show. */
    public static final class Link {
        private final String id;
        private final String label;
        private final String url;

        Link(String id, String label, String url) {
            this.id = id;
            this.label = label;
            this.url = url;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public String getUrl() {
            return url;
        }
    }

    private final List<Fragment> fragments = new ArrayList<>();
    private final JiraAuthenticationContext authenticationContext;
    private final VelocityEngine velocity;

    WebFragments(JiraAuthenticationContext authenticationContext, VelocityEngine velocity) {
        this.authenticationContext = authenticationContext;
        this.velocity = velocity;
    }

    void add(Fragment fragment) {
        fragments.add(fragment);
        fragments.sort(Comparator.comparingInt(f -> f.weight));
    }

    /** Whether the web section of the key is shown to the signed-in user. */
    public boolean sectionShown(String key) {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        for (Fragment fragment : fragments) {
            if ("web-section".equals(fragment.type) && fragment.key.equals(key)) {
                return shown(fragment, user);
            }
        }
        return false;
    }

    /** The links of the section (a location, or "location/section key") shown to the signed-in user. */
    public List<Link> links(String section) {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        List<Link> links = new ArrayList<>();
        int slash = section.lastIndexOf('/');
        if (slash >= 0 && !sectionShown(section.substring(slash + 1))) {
            return links;
        }
        for (Fragment fragment : fragments) {
            if (!section.equals(fragment.location) || !shown(fragment, user)) {
                continue;
            }
            if ("web-item".equals(fragment.type)) {
                Map<String, Object> context = context(fragment, user);
                links.add(new Link(fragment.linkId, evaluate(fragment.key, fragment.label, context),
                        evaluate(fragment.key, fragment.link, context)));
            } else if (fragment.linkFactory != null) {
                for (SimpleLink link : fragment.linkFactory.getLinks(user, new HashMap<>())) {
                    links.add(new Link(link.getId(), link.getLabel(), link.getUrl()));
                }
            }
        }
        return links;
    }

    /** The web panels of the location shown to the signed-in user, rendered. */
    public List<String> panels(String location) {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        List<String> panels = new ArrayList<>();
        for (Fragment fragment : fragments) {
            if ("web-panel".equals(fragment.type) && location.equals(fragment.location) && shown(fragment, user)) {
                StringWriter html = new StringWriter();
                velocity.getTemplate(fragment.template, "UTF-8").merge(new VelocityContext(context(fragment, user)), html);
                panels.add(html.toString());
            }
        }
        return panels;
    }

    private static boolean shown(Fragment fragment, ApplicationUser user) {
        for (Condition condition : fragment.conditions) {
            boolean display;
            try {
                display = condition.condition.shouldDisplay(user, HELPER);
            } catch (RuntimeException e) {
                log.warn("Condition of {} failed; not shown: {}", fragment.key, e.toString());
                return false;
            }
            if (display == condition.invert) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, Object> context(Fragment fragment, ApplicationUser user) {
        Map<String, Object> context = new HashMap<>();
        context.put("user", user);
        if (fragment.contextProvider != null) {
            context.putAll(fragment.contextProvider.getContextMap(new HashMap<>(context)));
        }
        return context;
    }

    private String evaluate(String name, String text, Map<String, Object> context) {
        if (text == null || !text.contains("$")) {
            return text;
        }
        StringWriter out = new StringWriter();
        velocity.evaluate(new VelocityContext(context), out, name, text);
        return out.toString();
    }
}
