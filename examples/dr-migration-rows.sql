-- Two DR servers, 127.0.0.3 and 127.0.0.4, installed in C:/dr-server-home, flagged for migration:
-- the DC server home goes to them without its database settings, and their own logs stay.
INSERT INTO "HADRNodes" ("IP", "DC") VALUES ('127.0.0.3', 'DC2'), ('127.0.0.4', 'DC2') ON CONFLICT DO NOTHING;
INSERT INTO "HADRNodeProperties"
SELECT "NODE_ID", p.k, p.v FROM "HADRNodes",
    (VALUES ('INSTALLATION_DIR', 'C:/dr-server-home'), ('IS_MIGRATION_NEEDED', 'true'),
        ('MIGRATION_PROPERTIES', E'toExclude=\ntoExcludeFiles=conf/database_params.conf\ntoExcludeInPeer=logs\ntoExcludeFilesInPeer=\n')) AS p(k, v)
WHERE "IP" IN ('127.0.0.3', '127.0.0.4')
ON CONFLICT ("NODE_ID", "KEY") DO UPDATE SET "VALUE" = EXCLUDED."VALUE";
