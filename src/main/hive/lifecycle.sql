CREATE TABLE lifecycle (clientid STRING, deviceid STRING, state INT, new BOOLEAN)
PARTITIONED BY (basedate STRING);
