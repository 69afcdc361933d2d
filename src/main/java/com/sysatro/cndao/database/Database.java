package com.sysatro.cndao.database;

/**
 * The database the DAOs work on: greenDAO's {@link org.greenrobot.greendao.database.Database},
 * whose statements are {@link DatabaseStatement}s.
 */
public interface Database extends org.greenrobot.greendao.database.Database {
    @Override
    DatabaseStatement compileStatement(String sql);
}
