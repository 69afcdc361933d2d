package com.syrenor.base.permissions;

/** The answer to a permission request: onGranted when all are granted, else onDenied once. */
public abstract class PermissionsResultAction {

    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
