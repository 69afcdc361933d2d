package com.sysatro.cndao.database;

/**
 * A compiled statement: greenDAO's {@link org.greenrobot.greendao.database.DatabaseStatement}
 * plus the count of rows an UPDATE or DELETE changed.
 */
public interface DatabaseStatement extends org.greenrobot.greendao.database.DatabaseStatement {
    int executeUpdateDelete();
}
