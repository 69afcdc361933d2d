package com.sysatro.cndao.identityscope;

/** Session: one entity instance per row key while it is in use; None: a new instance per read. */
public enum IdentityScopeType {
    Session, None
}
