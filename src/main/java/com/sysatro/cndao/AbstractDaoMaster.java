package com.sysatro.cndao;

import com.sysatro.cndao.database.Database;

/** An opened database and the schema version it was opened for; subclasses make its sessions. */
public abstract class AbstractDaoMaster {
    protected final Database db;
    protected final int schemaVersion;

    public AbstractDaoMaster(Database db, int schemaVersion) {
        this.db = db;
        this.schemaVersion = schemaVersion;
    }

    public Database getDatabase() {
        return db;
    }

    public int getSchemaVersion() {
        return schemaVersion;
    }
}
