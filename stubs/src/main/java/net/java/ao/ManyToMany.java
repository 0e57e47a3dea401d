// Stand-in for the host's API (Jira): ActiveObjects annotation for a many-to-many relation getter through a link entity.
package net.java.ao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ManyToMany {
    Class<? extends RawEntity<?>> value();

    String reverse() default "";

    String through() default "";
}
