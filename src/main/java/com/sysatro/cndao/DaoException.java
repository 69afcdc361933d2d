package com.sysatro.cndao;

/** Thrown by the DAO layer (greenDAO's DaoException). */
public class DaoException extends org.greenrobot.greendao.DaoException {

    public DaoException(String message) {
        super(message);
    }

    public DaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
