-- Stand-in for the host (Jira): the saved filters (search requests) the search services read.
-- The rows are the user's input.

-- A saved filter: its name, owner (the owner's user key) and JQL.
CREATE TABLE IF NOT EXISTS searchrequest (
    id          NUMERIC(18,0) PRIMARY KEY,
    filtername  VARCHAR(255) NOT NULL,
    description TEXT,
    username    VARCHAR(255),
    reqcontent  TEXT
);

-- Whom a filter (entitytype 'SearchRequest', entityid its id) is shared with besides its owner:
-- sharetype 'global' (everyone) or 'group' (param1 the group's name).
CREATE TABLE IF NOT EXISTS sharepermissions (
    id         NUMERIC(18,0) PRIMARY KEY,
    entityid   NUMERIC(18,0) NOT NULL,
    entitytype VARCHAR(60) NOT NULL,
    sharetype  VARCHAR(10) NOT NULL,
    param1     VARCHAR(255)
);
