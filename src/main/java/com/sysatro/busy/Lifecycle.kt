package com.sysatro.busy

/** The busy package names the same lifecycle type as com.sysatro.lifecycle. */
typealias Lifecycle = com.sysatro.lifecycle.Lifecycle
