/*
 * Names the two supported proxy protocols, each with its lowercase scheme.
 */
package com.brarania.app.core

enum class ProxyType(val scheme: String) {
    HTTP("http"),
    SOCKS5("socks5")
}
