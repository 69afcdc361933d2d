package com.sysatro.observer

/** A value an observable keeps for its observers; equal when the values are equal. */
data class CacheData<T>(val data: T)
