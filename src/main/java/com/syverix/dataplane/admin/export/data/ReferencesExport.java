/*
 * Collects the users, groups, custom fields, projects, filters and boards that exported reports
 * refer to, each as a small XStream-serialized record. Every record keeps its original identifier
 * and an import counterpart, importName or importId, which is written as an XML attribute and
 * starts equal to the original. As a result, an import maps each reference to itself by default.
 * The lookup methods scan the matching list linearly to translate an original identifier into its
 * import counterpart. When nothing matches, the user and project-key lookups return null and the
 * others return the input itself.
 */
package com.syverix.dataplane.admin.export.data;

import com.syverix.dataplane.util.AppUser;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.project.Project;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@XStreamAlias("references")
public class ReferencesExport {
    /**
     * Records a user by name, key, email and display name; lookups match on key but return
     * importName.
     */
    @XStreamAlias("user")
    public static class UserExport {
        private String name;
        private String key;
        private String email;
        private String displayName;


        @XStreamAsAttribute
        private String importName;

        public UserExport(AppUser user) {
            this(user.getName(), user.getKey(), user.getEmail(), user.getDisplayName());
        }

        public UserExport(String name, String key, String email, String displayName) {
            this.name = name;
            this.key = key;
            this.email = email;
            this.displayName = displayName;

            // The import name defaults to the login name, not to the key.
            this.importName = name;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getImportName() {
            return importName;
        }
    }

    /**
     * Records a group by name only; importName starts equal to that name.
     */
    @XStreamAlias("group")
    public static class GroupExport {
        private String name;
        @XStreamAsAttribute
        private String importName;

        public GroupExport(Group group) {
            this(group.getName());
        }

        public GroupExport(String name) {
            this.name = name;

            this.importName = name;
        }

        public String getName() {
            return name;
        }

        public String getImportName() {
            return importName;
        }
    }

    /**
     * Records a custom field by id, its untranslated name and the key of its custom field type.
     */
    @XStreamAlias("customfield")
    public static class CustomFieldExport {
        private long id;
        private String name;
        private String type;
        @XStreamAsAttribute
        private long importId;

        public CustomFieldExport(CustomField fld) {
            this(fld.getIdAsLong(), fld.getUntranslatedName(), fld.getCustomFieldType().getKey());
        }

        public CustomFieldExport(long id, String name, String type) {
            this.id = id;
            this.name = name;
            this.type = type;

            // importId starts as the exported id, so a lookup on an unchanged record returns the
            // same id.
            this.importId = id;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public long getImportId() {
            return importId;
        }
    }

    @XStreamAlias("project")
    public static class ProjectExport {
        private long id;
        private String key;
        private String name;
        @XStreamAsAttribute
        private long importId;

        public ProjectExport(Project project) {
            this(project.getId(), project.getKey(), project.getName());
        }

        public ProjectExport(long id, String key, String name) {
            this.id = id;
            this.key = key;
            this.name = name;

            this.importId = id;
        }

        public long getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public long getImportId() {
            return importId;
        }
    }

    /**
     * owner holds the filter owner's name; the SearchRequest constructor reads
     * getOwner().getName(), so it needs a filter that has an owner.
     */
    @XStreamAlias("filter")
    public static class FilterExport {
        private long id;
        private String name;
        private String owner;
        @XStreamAsAttribute
        private long importId;

        public FilterExport(SearchRequest filter) {
            this(filter.getId(), filter.getName(), filter.getOwner().getName());
        }

        public FilterExport(long id, String name, String owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;

            this.importId = id;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getOwner() {
            return owner;
        }

        public long getImportId() {
            return importId;
        }
    }

    /**
     * Keeps the board's JQL query alongside its id and name, taken from BoardAndQuery.
     */
    @XStreamAlias("board")
    public static class BoardExport {
        private long id;
        private String name;
        private String jqlQuery;
        @XStreamAsAttribute
        private long importId;

        public BoardExport(BoardAndQuery board) {
            this(board.getId(), board.getName(), board.getJqlQuery());
        }

        public BoardExport(long id, String name, String jqlQuery) {
            this.id = id;
            this.name = name;
            this.jqlQuery = jqlQuery;

            this.importId = id;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getJqlQuery() {
            return jqlQuery;
        }

        public long getImportId() {
            return importId;
        }
    }

    /**
     * Lists start empty and, within this class, are only appended to in the constructors; the num
     * getters report their current sizes.
     */
    private List<UserExport> users;
    private List<GroupExport> groups;
    /**
     * The alias names the list element customfields.
     */
    @XStreamAlias("customfields")
    private List<CustomFieldExport> customFields;
    private List<ProjectExport> projects;
    private List<FilterExport> filters;
    private List<BoardExport> boards;

    public ReferencesExport() {
        this.users = new ArrayList<UserExport>();
        this.groups = new ArrayList<GroupExport>();
        this.customFields = new ArrayList<CustomFieldExport>();
        this.projects = new ArrayList<ProjectExport>();
        this.filters = new ArrayList<FilterExport>();
        this.boards = new ArrayList<BoardExport>();
    }

    public ReferencesExport(Collection<AppUser> users, Collection<Group> groups,
                            Collection<CustomField> customFields, Collection<Project> projects,
                            Collection<SearchRequest> filters,
                            Collection<BoardAndQuery> boards) {
        // Creates the empty lists first so the loops below can append to them; each input
        // collection must be non-null, because each one is iterated.
        this();

        for (AppUser user : users) {
            this.users.add(new UserExport(user));
        }
        for (Group group : groups) {
            this.groups.add(new GroupExport(group));
        }
        for (CustomField customField : customFields) {
            this.customFields.add(new CustomFieldExport(customField));
        }
        for (Project project : projects) {
            this.projects.add(new ProjectExport(project));
        }
        for (SearchRequest filter : filters) {
            this.filters.add(new FilterExport(filter));
        }
        for (BoardAndQuery board : boards) {
            this.boards.add(new BoardExport(board));
        }
    }

    /**
     * These are live sizes, so an InfoExport built later also counts records added through the
     * list getters.
     */
    public long getNumUsers() {
        return users.size();
    }

    public long getNumGroups() {
        return groups.size();
    }

    public long getNumCustomFields() {
        return customFields.size();
    }

    public long getNumProjects() {
        return projects.size();
    }

    public long getNumFilters() {
        return filters.size();
    }

    public long getNumBoards() {
        return boards.size();
    }

    public List<UserExport> getUsers() {
        return users;
    }

    public List<GroupExport> getGroups() {
        return groups;
    }

    public List<CustomFieldExport> getCustomFields() {
        return customFields;
    }

    public List<ProjectExport> getProjects() {
        return projects;
    }

    public List<FilterExport> getFilters() {
        return filters;
    }

    public List<BoardExport> getBoards() {
        return boards;
    }

    /**
     * Returns the import name of the first user whose key equals userKey, or null when none
     * matches; each stored key must be non-null because equals is called on it.
     */
    public String getUserImportNameByKey(String userKey) {
        for (UserExport user : users) {
            if (user.getKey().equals(userKey)) {
                return user.getImportName();
            }
        }
        return null;
    }

    /**
     * Unlike the user lookup, an unknown group name falls back to the name itself, so groups that
     * are not listed pass through unchanged.
     */
    public String getGroupImportName(String groupName) {
        for (GroupExport group : groups) {
            if (group.getName().equals(groupName)) {
                return group.getImportName();
            }
        }
        return groupName;
    }

    /**
     * A null input returns null, and an id not in the list comes back unchanged. The Long is
     * unboxed and compared by value with the primitive id. Example: with a record whose id is
     * 10100 and importId 10200, 10100 maps to 10200 and 10300 returns 10300.
     */
    public Long getCustomFieldImportId(Long customFieldId) {
        if (customFieldId != null) {
            for (CustomFieldExport customField : customFields) {
                if (customField.getId() == customFieldId) {
                    return customField.getImportId();
                }
            }
        }
        return customFieldId;
    }

    /**
     * Returns the whole record rather than its import id, and null for a null or unknown id.
     */
    public CustomFieldExport getCustomField(Long customFieldId) {
        if (customFieldId != null) {
            for (CustomFieldExport customField : customFields) {
                if (customField.getId() == customFieldId) {
                    return customField;
                }
            }
        }
        return null;
    }

    /**
     * Same pattern as the custom field lookup: null stays null and an unknown id passes through.
     */
    public Long getProjectImportId(Long projectId) {
        if (projectId != null) {
            for (ProjectExport project : projects) {
                if (project.getId() == projectId) {
                    return project.getImportId();
                }
            }
        }
        return projectId;
    }

    /**
     * The key-based lookup returns null, not the key, when no project matches, since the result
     * must be an id.
     */
    public Long getProjectImportId(String projectKey) {
        for (ProjectExport project : projects) {
            if (project.getKey().equals(projectKey)) {
                return project.getImportId();
            }
        }
        return null;
    }

    /**
     * Null stays null and an unknown filter id passes through unchanged.
     */
    public Long getFilterImportId(Long filterId) {
        if (filterId != null) {
            for (FilterExport filter : filters) {
                if (filter.getId() == filterId) {
                    return filter.getImportId();
                }
            }
        }
        return filterId;
    }

    /**
     * Null stays null and an unknown board id passes through unchanged.
     */
    public Long getBoardImportId(Long boardId) {
        if (boardId != null) {
            for (BoardExport board : boards) {
                if (board.getId() == boardId) {
                    return board.getImportId();
                }
            }
        }
        return boardId;
    }
}
