-- Stand-in for the host (Jira): the dashboards (portal pages) and their gadgets, which the
-- dashboard services read. The rows are the user's input.

-- A dashboard: its name, description, owner (the owner's user key) and column layout
-- ('A' one column, 'AA' two equal, 'AB' wide and narrow, 'BA' narrow and wide, 'AAA' three, 'ABA'
-- three with a wide middle). It is shared besides its owner through sharepermissions
-- (entitytype 'PortalPage', entityid its id).
CREATE TABLE IF NOT EXISTS portalpage (
    id          NUMERIC(18,0) PRIMARY KEY,
    username    VARCHAR(255),
    pagename    VARCHAR(255) NOT NULL,
    description TEXT,
    layout      VARCHAR(255) NOT NULL DEFAULT 'AA'
);

-- A gadget on a dashboard: its column (from 0), its place in the column (positionseq) and its
-- gadget spec URI (as Jira keeps it, e.g. 'rest/gadgets/1.0/g/<plug-in key>:<module key>/<spec>').
CREATE TABLE IF NOT EXISTS portletconfiguration (
    id            NUMERIC(18,0) PRIMARY KEY,
    portalpage    NUMERIC(18,0) NOT NULL,
    column_number INTEGER NOT NULL DEFAULT 0,
    positionseq   INTEGER NOT NULL DEFAULT 0,
    gadget_xml    TEXT
);

-- A preference of a gadget (e.g. isConfigured 'true', a Dataplane gadget's report).
CREATE TABLE IF NOT EXISTS gadgetuserpreference (
    id                    NUMERIC(18,0) PRIMARY KEY,
    portletconfiguration  NUMERIC(18,0) NOT NULL,
    userprefkey           VARCHAR(255) NOT NULL,
    userprefvalue         TEXT
);
