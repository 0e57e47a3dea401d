-- Stand-in for the host (Jira): Jira's tables that the plug-in and the host's services read.
-- The rows are the user's input: issues, their change history, projects, the issue constants,
-- custom fields and their values. Ids are numbers (NUMERIC(18,0), as Jira keeps them); the ids of
-- the issue constants (status, priority, resolution, issue type) are strings, as in Jira.

-- A project: its name and current key; issues are keyed <pkey>-<issuenum>.
CREATE TABLE IF NOT EXISTS project (
    id          NUMERIC(18,0) PRIMARY KEY,
    pname       VARCHAR(255) NOT NULL,
    pkey        VARCHAR(255) NOT NULL,
    lead        VARCHAR(255),
    description TEXT,
    pcounter    NUMERIC(18,0)
);

-- Every key a project has had (its current one included).
CREATE TABLE IF NOT EXISTS project_key (
    id          NUMERIC(18,0) PRIMARY KEY,
    project_id  NUMERIC(18,0) NOT NULL,
    project_key VARCHAR(255) NOT NULL
);

-- A project category; a project joins it through nodeassociation
-- (source_node_entity 'Project', sink_node_entity 'ProjectCategory', association_type 'ProjectCategory').
CREATE TABLE IF NOT EXISTS projectcategory (
    id          NUMERIC(18,0) PRIMARY KEY,
    cname       VARCHAR(255) NOT NULL,
    description TEXT
);

-- The issue constants: ordered by sequence.
CREATE TABLE IF NOT EXISTS issuestatus (
    id             VARCHAR(60) PRIMARY KEY,
    sequence       NUMERIC(18,0),
    pname          VARCHAR(60) NOT NULL,
    description    TEXT,
    iconurl        VARCHAR(255),
    statuscategory NUMERIC(18,0)
);

CREATE TABLE IF NOT EXISTS issuetype (
    id          VARCHAR(60) PRIMARY KEY,
    sequence    NUMERIC(18,0),
    pname       VARCHAR(60) NOT NULL,
    pstyle      VARCHAR(60),
    description TEXT,
    iconurl     VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS priority (
    id           VARCHAR(60) PRIMARY KEY,
    sequence     NUMERIC(18,0),
    pname        VARCHAR(60) NOT NULL,
    description  TEXT,
    iconurl      VARCHAR(255),
    status_color VARCHAR(60)
);

CREATE TABLE IF NOT EXISTS resolution (
    id          VARCHAR(60) PRIMARY KEY,
    sequence    NUMERIC(18,0),
    pname       VARCHAR(60) NOT NULL,
    description TEXT,
    iconurl     VARCHAR(255)
);

-- The status categories (issuestatus.statuscategory): categorykey e.g. 'new', 'indeterminate',
-- 'done'; colorname the lozenge colour.
CREATE TABLE IF NOT EXISTS statuscategory (
    id          NUMERIC(18,0) PRIMARY KEY,
    categorykey VARCHAR(60) NOT NULL,
    name        VARCHAR(60) NOT NULL,
    colorname   VARCHAR(60),
    sequence    NUMERIC(18,0)
);

-- An issue. priority, resolution, issuestatus and issuetype hold the constants' ids; assignee,
-- reporter and creator user keys; time values are seconds.
CREATE TABLE IF NOT EXISTS jiraissue (
    id                   NUMERIC(18,0) PRIMARY KEY,
    issuenum             NUMERIC(18,0) NOT NULL,
    project              NUMERIC(18,0) NOT NULL,
    reporter             VARCHAR(255),
    assignee             VARCHAR(255),
    creator              VARCHAR(255),
    issuetype            VARCHAR(255),
    summary              VARCHAR(255),
    description          TEXT,
    environment          TEXT,
    priority             VARCHAR(255),
    resolution           VARCHAR(255),
    issuestatus          VARCHAR(255),
    created              TIMESTAMP,
    updated              TIMESTAMP,
    duedate              TIMESTAMP,
    resolutiondate       TIMESTAMP,
    votes                NUMERIC(18,0),
    watches              NUMERIC(18,0),
    timeoriginalestimate NUMERIC(18,0),
    timeestimate         NUMERIC(18,0),
    timespent            NUMERIC(18,0),
    security             NUMERIC(18,0)
);

-- One change of an issue (author, time) and its changed items. fieldtype 'jira' (field e.g.
-- 'status', values the constants' ids, strings their names) or 'custom' (field the custom
-- field's name).
CREATE TABLE IF NOT EXISTS changegroup (
    id      NUMERIC(18,0) PRIMARY KEY,
    issueid NUMERIC(18,0) NOT NULL,
    author  VARCHAR(255),
    created TIMESTAMP NOT NULL
);

CREATE TABLE IF NOT EXISTS changeitem (
    id        NUMERIC(18,0) PRIMARY KEY,
    groupid   NUMERIC(18,0) NOT NULL,
    fieldtype VARCHAR(255),
    field     VARCHAR(255) NOT NULL,
    oldvalue  TEXT,
    oldstring TEXT,
    newvalue  TEXT,
    newstring TEXT
);

-- Components and versions of a project; an issue joins them through nodeassociation
-- (association_type 'IssueComponent', 'IssueVersion' (affects) or 'IssueFixVersion').
CREATE TABLE IF NOT EXISTS component (
    id          NUMERIC(18,0) PRIMARY KEY,
    project     NUMERIC(18,0),
    cname       VARCHAR(255),
    description TEXT,
    lead        VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS projectversion (
    id          NUMERIC(18,0) PRIMARY KEY,
    project     NUMERIC(18,0),
    vname       VARCHAR(255),
    description TEXT,
    sequence    NUMERIC(18,0),
    released    VARCHAR(10),
    archived    VARCHAR(10),
    startdate   TIMESTAMP,
    releasedate TIMESTAMP
);

CREATE TABLE IF NOT EXISTS nodeassociation (
    source_node_id     NUMERIC(18,0) NOT NULL,
    source_node_entity VARCHAR(60) NOT NULL,
    sink_node_id       NUMERIC(18,0) NOT NULL,
    sink_node_entity   VARCHAR(60) NOT NULL,
    association_type   VARCHAR(60) NOT NULL,
    sequence           NUMERIC(9,0),
    PRIMARY KEY (source_node_id, source_node_entity, sink_node_id, sink_node_entity, association_type)
);

-- An issue's label (fieldid NULL) or a value of a labels custom field (fieldid its id).
CREATE TABLE IF NOT EXISTS label (
    id      NUMERIC(18,0) PRIMARY KEY,
    fieldid NUMERIC(18,0),
    issue   NUMERIC(18,0) NOT NULL,
    label   VARCHAR(255) NOT NULL
);

-- Work logged on an issue (timeworked in seconds).
CREATE TABLE IF NOT EXISTS worklog (
    id          NUMERIC(18,0) PRIMARY KEY,
    issueid     NUMERIC(18,0) NOT NULL,
    author      VARCHAR(255),
    worklogbody TEXT,
    created     TIMESTAMP,
    updated     TIMESTAMP,
    startdate   TIMESTAMP,
    timeworked  NUMERIC(18,0)
);

-- A custom field: its type (customfieldtypekey, e.g.
-- 'com.atlassian.jira.plugin.system.customfieldtypes:select') and searcher (customfieldsearcherkey);
-- project / issuetype, when set, limit it to that project / issue type.
CREATE TABLE IF NOT EXISTS customfield (
    id                     NUMERIC(18,0) PRIMARY KEY,
    cfkey                  VARCHAR(255),
    customfieldtypekey     VARCHAR(255) NOT NULL,
    customfieldsearcherkey VARCHAR(255),
    cfname                 VARCHAR(255) NOT NULL,
    description            TEXT,
    defaultvalue           VARCHAR(255),
    fieldtype              NUMERIC(18,0),
    project                NUMERIC(18,0),
    issuetype              VARCHAR(255)
);

-- A custom field value of an issue; option fields hold the option's id in stringvalue (a
-- cascading select's child row has parentkey set).
CREATE TABLE IF NOT EXISTS customfieldvalue (
    id          NUMERIC(18,0) PRIMARY KEY,
    issue       NUMERIC(18,0) NOT NULL,
    customfield NUMERIC(18,0) NOT NULL,
    parentkey   VARCHAR(255),
    stringvalue VARCHAR(255),
    numbervalue DOUBLE PRECISION,
    textvalue   TEXT,
    datevalue   TIMESTAMP,
    valuetype   VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS customfieldoption (
    id                NUMERIC(18,0) PRIMARY KEY,
    customfield       NUMERIC(18,0) NOT NULL,
    customfieldconfig NUMERIC(18,0),
    parentoptionid    NUMERIC(18,0),
    sequence          NUMERIC(18,0),
    customvalue       VARCHAR(255),
    optiontype        VARCHAR(60),
    disabled          VARCHAR(60)
);

-- Links between issues; a link type whose pstyle is 'jira_subtask' links parents to sub-tasks
-- (pstyle 'jira_...' marks the system link types).
CREATE TABLE IF NOT EXISTS issuelinktype (
    id       NUMERIC(18,0) PRIMARY KEY,
    linkname VARCHAR(255),
    inward   VARCHAR(255),
    outward  VARCHAR(255),
    pstyle   VARCHAR(60)
);

CREATE TABLE IF NOT EXISTS issuelink (
    id          NUMERIC(18,0) PRIMARY KEY,
    linktype    NUMERIC(18,0) NOT NULL,
    source      NUMERIC(18,0) NOT NULL,
    destination NUMERIC(18,0) NOT NULL,
    sequence    NUMERIC(18,0)
);

-- Comments (actiontype 'comment') and other actions on issues. A comment with an actionlevel (a
-- group name) or a rolelevel (a project role id, see projectroleactor) is seen only by that group's
-- members or the role's actors in the issue's project.
CREATE TABLE IF NOT EXISTS jiraaction (
    id          NUMERIC(18,0) PRIMARY KEY,
    issueid     NUMERIC(18,0) NOT NULL,
    author      VARCHAR(255),
    actiontype  VARCHAR(255),
    actionlevel VARCHAR(255),
    rolelevel   NUMERIC(18,0),
    actionbody  TEXT,
    created     TIMESTAMP,
    updated     TIMESTAMP
);

-- Users' associations with issues: association_type 'WatchIssue' or 'VoteIssue'.
CREATE TABLE IF NOT EXISTS userassociation (
    source_name      VARCHAR(60) NOT NULL,
    sink_node_id     NUMERIC(18,0) NOT NULL,
    sink_node_entity VARCHAR(60) NOT NULL,
    association_type VARCHAR(60) NOT NULL,
    sequence         NUMERIC(9,0),
    created          TIMESTAMP,
    PRIMARY KEY (source_name, sink_node_id, sink_node_entity, association_type)
);

-- The issue security levels (jiraissue.security).
CREATE TABLE IF NOT EXISTS schemeissuesecuritylevels (
    id          NUMERIC(18,0) PRIMARY KEY,
    name        VARCHAR(255),
    description TEXT,
    scheme      NUMERIC(18,0)
);

-- The host's own tables.

-- Translations of the names of custom fields and issue constants: entitytype 'customfield',
-- 'issuestatus', 'priority', 'resolution' or 'issuetype'; entityid the field's or constant's id;
-- locale e.g. 'de_DE'. The locales found here are the host's installed languages.
CREATE TABLE IF NOT EXISTS translation (
    entitytype  VARCHAR(60) NOT NULL,
    entityid    VARCHAR(60) NOT NULL,
    locale      VARCHAR(60) NOT NULL,
    name        VARCHAR(255) NOT NULL,
    description TEXT,
    PRIMARY KEY (entitytype, entityid, locale)
);

-- Jira's application properties (e.g. jira.baseurl) set by the administrator.
CREATE TABLE IF NOT EXISTS applicationproperty (
    propertykey   VARCHAR(255) PRIMARY KEY,
    propertyvalue TEXT
);

-- The plug-ins' settings (SAL PluginSettings): settingskey is the settings' namespace ('' for
-- the global settings).
CREATE TABLE IF NOT EXISTS pluginsetting (
    settingskey  VARCHAR(255) NOT NULL,
    settingname  VARCHAR(255) NOT NULL,
    settingvalue TEXT,
    PRIMARY KEY (settingskey, settingname)
);

-- The plug-ins Jira installed, with their versions (the add-ons Jira Software and Tempo are
-- installed when their AO_* tables exist; this gives their version).
CREATE TABLE IF NOT EXISTS pluginversion (
    id            NUMERIC(18,0) PRIMARY KEY,
    pluginname    VARCHAR(255),
    pluginkey     VARCHAR(255) NOT NULL,
    pluginversion VARCHAR(255),
    created       TIMESTAMP
);

-- The mail servers the administrator configured: server_type 'smtp' for outgoing mail (the first
-- by id is the default); mailfrom the default sender, prefix put before each subject. The SMTP
-- stand-in writes each message as a .eml file into <jira.home>/outbox instead of connecting.
CREATE TABLE IF NOT EXISTS mailserver (
    id          NUMERIC(18,0) PRIMARY KEY,
    name        VARCHAR(255),
    server_type VARCHAR(60) NOT NULL,
    mailfrom    VARCHAR(255),
    prefix      VARCHAR(60)
);
