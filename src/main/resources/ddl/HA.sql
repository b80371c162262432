-- Table of the HA module: each node's properties (such as DBStatus and SERVING_TIME), by its IP.
CREATE TABLE IF NOT EXISTS "HAProperties" (
    "IP" VARCHAR(100) NOT NULL,
    "KEY" VARCHAR(100) NOT NULL,
    "VALUE" TEXT,
    PRIMARY KEY ("IP", "KEY")
);
