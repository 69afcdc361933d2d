/*
 * Declares an empty static nested class that carries no data and is told apart only by its type.
 */
package com.bean;

public class EventbusEvents {

    public static class ReportUserTokenOkEvent {}

}
