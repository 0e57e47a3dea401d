package com.syverix.dataplane;

import java.util.List;
import java.util.Map;

/**
     * An entry in a filter collection: an id, its values keyed by id, and a name.
     */
    public class FilterEntry {
        private long id;
        private Map<Long, List<String>> valuesById;
        private String name;

        /**
         * The map is kept as given, not copied. Later changes the caller makes to it show through
         * getValuesById.
         */
        public FilterEntry(long id, Map<Long, List<String>> values, String name) {
            this.id = id;
            this.valuesById = values;
            this.name = name;
        }
        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Map<Long, List<String>> getValuesById() {
            return valuesById;
        }
    }
