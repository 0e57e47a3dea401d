/*
 * Checks that starting the host creates a bean for every @Component class found under the plug-in
 * package: a classpath scan lists the candidate class names, then each must resolve to at least
 * one bean in the running host's context.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;

class JiraHostTest {
    @Test
    void startCreatesEveryPluginComponentInTheBuild() throws Exception {
        // Passing false turns off the default filters, so only the Component filter added next
        // decides which classes count.
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
        provider.addIncludeFilter(new AnnotationTypeFilter(Component.class));
        Set<String> components = provider.findCandidateComponents(JiraHost.PLUGIN_PACKAGE).stream()
                .map(BeanDefinition::getBeanClassName).collect(Collectors.toSet());
        // An empty scan would let the loop below pass without checking anything, so at least one
        // candidate is required first.
        assertFalse(components.isEmpty());

        try (HostUnderTest host = HostUnderTest.start()) {
            for (String component : components) {
                // getBeansOfType also matches subclasses and implementations; the class name is
                // the failure message.
                assertFalse(host.handle().getContext().getBeansOfType(Class.forName(component)).isEmpty(), component);
            }
        }
    }
}
