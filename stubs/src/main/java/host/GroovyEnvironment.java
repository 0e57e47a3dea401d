// Stand-in for the host (Jira): the Groovy environment the plug-in supports.
package host;

import groovy.lang.DelegatingMetaClass;
import groovy.lang.GroovySystem;
import groovy.lang.MetaClass;
import groovy.lang.MetaMethod;
import groovy.lang.MissingMethodException;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Sets up Groovy's meta-class registry as the environment the plug-in supports: {@code String}
 * offers no process-execution method ({@code execute}), which stock Groovy adds to it.
 */
public class GroovyEnvironment {
    private static final String EXECUTE = "execute";

    private GroovyEnvironment() {
    }

    public static void removeProcessExecution() {
        MetaClass original = GroovySystem.getMetaClassRegistry().getMetaClass(String.class);
        if (original.getMetaMethod(EXECUTE, new Object[0]) == null) {
            return;
        }
        DelegatingMetaClass withoutExecute = new DelegatingMetaClass(original) {
            @Override
            public MetaMethod getMetaMethod(String name, Object[] args) {
                return EXECUTE.equals(name) ? null : super.getMetaMethod(name, args);
            }

            @Override
            public List<MetaMethod> respondsTo(Object obj, String name, Object[] argTypes) {
                return EXECUTE.equals(name) ? List.of() : super.respondsTo(obj, name, argTypes);
            }

            @Override
            public List<MetaMethod> getMethods() {
                return super.getMethods().stream().filter(m -> !EXECUTE.equals(m.getName())).collect(Collectors.toList());
            }

            @Override
            public List<MetaMethod> getMetaMethods() {
                return super.getMetaMethods().stream().filter(m -> !EXECUTE.equals(m.getName())).collect(Collectors.toList());
            }

            @Override
            public Object invokeMethod(Object object, String methodName, Object[] arguments) {
                if (EXECUTE.equals(methodName)) {
                    // Stock Groovy would run the string as a command here; this stub throws
                    // instead, as for any method String lacks.
                    throw new MissingMethodException(methodName, String.class, arguments);
                }
                return super.invokeMethod(object, methodName, arguments);
            }
        };
        withoutExecute.initialize();
        GroovySystem.getMetaClassRegistry().setMetaClass(String.class, withoutExecute);
    }
}
