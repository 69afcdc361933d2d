/*
 * Keeps a single static Runnable, set through setLogoutRunable and replaced by each later call.
 */
package com.common.unit;

/**
 * 用来处理登录相关的一些事件.
 *
 */
public class LoginAgency {
	private static Runnable logoutRunable;


	public static void setLogoutRunable(Runnable logoutRunable) {
		LoginAgency.logoutRunable = logoutRunable;
	}



}
