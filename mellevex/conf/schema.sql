-- Database of an Origin server (H2). Load it with H2's RunScript tool; see README.md.
CREATE TABLE IF NOT EXISTS Dcstudy (
    STYIUID     VARCHAR(64) PRIMARY KEY,
    STUDYDATE   CHAR(8),            -- yyyyMMdd
    STUDYTIME   CHAR(6),            -- HHmmss
    PATNAME     VARCHAR(128),
    PATID       VARCHAR(64),
    ACCNUMBER   VARCHAR(64),
    DELETED     INT DEFAULT 0 NOT NULL,  -- 1: deleted
    FOLDER      VARCHAR(128)        -- set when the study is filed in a folder
);

CREATE TABLE IF NOT EXISTS Dcobject (
    STYIUID     VARCHAR(64) NOT NULL,
    FNAME       VARCHAR(64) NOT NULL,
    SERIUID     VARCHAR(64),
    IMNUMBER    INT,
    NOOFFRAMES  INT DEFAULT 1 NOT NULL,
    ICOLUMNS    INT DEFAULT 0 NOT NULL,
    IROWS       INT DEFAULT 0 NOT NULL,
    SOPCLUID    VARCHAR(64),
    PBACQDATE   CHAR(8),
    PBACQTIME   CHAR(6),
    ATNM        INT DEFAULT 0 NOT NULL,  -- attachment number, see IMTypeATNM
    PRIMARY KEY (STYIUID, FNAME)
);

CREATE TABLE IF NOT EXISTS Dcreport (
    STYIUID     VARCHAR(64) NOT NULL,
    RPTID       VARCHAR(64) NOT NULL,
    RPTSTATUS   VARCHAR(16),
    RPTAUTHOR   VARCHAR(128),
    RPTTEXT     VARCHAR(4000),
    PRIMARY KEY (STYIUID, RPTID)
);

CREATE TABLE IF NOT EXISTS Dcreplica (
    ID          VARCHAR(64) PRIMARY KEY,
    URL         VARCHAR(256) NOT NULL   -- the Replica's service address, e.g. http://localhost:8090/wormhole
);

CREATE TABLE IF NOT EXISTS Whqueue (
    ID          BIGINT AUTO_INCREMENT PRIMARY KEY,
    DEVICE      VARCHAR(64) NOT NULL,
    COMMAND     VARCHAR(64) NOT NULL,
    PARAMS      VARCHAR(4000)
);
