package com.raldatro.mrproxy.core

/** The tunnel's state as ProxyManager reports it to the screens. */
enum class ProxyStatus { IDLE, CONNECTING, CONNECTED, DISCONNECTING, ERROR }
