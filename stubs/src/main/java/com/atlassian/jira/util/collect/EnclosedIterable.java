// Stand-in for the host's API (Jira): a collection of the host's entities that is walked through once.
package com.atlassian.jira.util.collect;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public interface EnclosedIterable<T> {
    void foreach(Consumer<? super T> sink);

    final class Functions {
        private Functions() {
        }

        public static <T> List<T> toList(EnclosedIterable<T> iterable) {
            List<T> list = new ArrayList<>();
            iterable.foreach(list::add);
            return list;
        }
    }
}
