-- Stand-in for the host (Jira): the users, groups, memberships and permissions the sign-in and the user services read.
-- The rows are the user's input. Names are matched in lower case, as Jira does.

-- A user: its sign-in name, display name, e-mail address; active = 1 or 0.
CREATE TABLE IF NOT EXISTS cwd_user (
    id              BIGSERIAL PRIMARY KEY,
    user_name       VARCHAR(255) NOT NULL,
    lower_user_name VARCHAR(255) NOT NULL UNIQUE,
    display_name    VARCHAR(255),
    email_address   VARCHAR(255),
    active          INTEGER NOT NULL DEFAULT 1
);

-- The key of a user (what issues and the plug-in store), by lower-case user name. A user without
-- a row here has its lower-case name as its key.
CREATE TABLE IF NOT EXISTS app_user (
    id              BIGSERIAL PRIMARY KEY,
    user_key        VARCHAR(255) NOT NULL UNIQUE,
    lower_user_name VARCHAR(255) NOT NULL UNIQUE
);

-- A group.
CREATE TABLE IF NOT EXISTS cwd_group (
    id               BIGSERIAL PRIMARY KEY,
    group_name       VARCHAR(255) NOT NULL,
    lower_group_name VARCHAR(255) NOT NULL UNIQUE
);

-- A user's membership of a group, by lower-case names.
CREATE TABLE IF NOT EXISTS cwd_membership (
    id                BIGSERIAL PRIMARY KEY,
    lower_parent_name VARCHAR(255) NOT NULL,
    lower_child_name  VARCHAR(255) NOT NULL,
    membership_type   VARCHAR(60) NOT NULL DEFAULT 'GROUP_USER',
    UNIQUE (lower_parent_name, lower_child_name, membership_type)
);

-- A global permission, by the numeric id the plug-in asks for (0 administer, 1 use, 27 browse
-- users ...), granted to a group.
CREATE TABLE IF NOT EXISTS globalpermissionentry (
    id         BIGSERIAL PRIMARY KEY,
    permission INTEGER NOT NULL,
    group_id   VARCHAR(255) NOT NULL
);

-- A project permission (numeric id, e.g. 10 browse) granted to a group (NULL: anyone, also
-- anonymous) on a project (NULL: every project).
CREATE TABLE IF NOT EXISTS projectpermission (
    id         BIGSERIAL PRIMARY KEY,
    permission INTEGER NOT NULL,
    project_id BIGINT,
    group_id   VARCHAR(255)
);

-- The groups granted a Jira application (license_role_name: jira-core, jira-software,
-- jira-servicedesk); primary_group 'Y' marks the application's default group.
CREATE TABLE IF NOT EXISTS licenserolesgroup (
    id                BIGSERIAL PRIMARY KEY,
    license_role_name VARCHAR(255) NOT NULL,
    group_id          VARCHAR(255) NOT NULL,
    primary_group     CHAR(1) NOT NULL DEFAULT 'N'
);

-- The actors of a project role (projectroleid) in a project (pid): a user (roletype
-- 'atlassian-user-role-actor', roletypeparameter its key) or a group's members
-- ('atlassian-group-role-actor', the group's name).
CREATE TABLE IF NOT EXISTS projectroleactor (
    id                BIGSERIAL PRIMARY KEY,
    pid               NUMERIC(18,0) NOT NULL,
    projectroleid     NUMERIC(18,0) NOT NULL,
    roletype          VARCHAR(255) NOT NULL,
    roletypeparameter VARCHAR(255) NOT NULL
);
