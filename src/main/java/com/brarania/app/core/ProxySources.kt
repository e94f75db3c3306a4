/*
 * Holds a fixed, ordered catalogue of remote plain-text proxy lists, pairing each list's address
 * with the ProxyType its entries should be treated as. ALL is built once, when the object is first
 * used, and is never changed afterwards. Nothing in this object fetches or parses the lists;
 * callers read ALL and do that themselves.
 */
package com.brarania.app.core

/**
 * Public community proxy lists, each tagged with the proxy type it serves.
 */
object ProxySources {
    /**
     * Pairs one list address with the proxy type assumed for every entry in that list.
     */
    data class Source(val url: String, val type: ProxyType)

    /**
     * Twenty entries: ten SOCKS5, then ten HTTP, grouped only by the comments. A list named for
     * HTTPS is tagged HTTP, since ProxyType has no separate HTTPS value. The query-string
     * endpoints ask for plain ip:port text, so their results match the raw files. The list keeps
     * any duplicates as they are; nothing removes repeated sources.
     */
    val ALL: List<Source> = listOf(
        // --- SOCKS5 ---
        Source("https://raw.githubusercontent.com/TheSpeedX/PROXY-List/master/socks5.txt", ProxyType.SOCKS5),
        Source("https://raw.githubusercontent.com/monosans/proxy-list/main/proxies/socks5.txt", ProxyType.SOCKS5),
        Source("https://raw.githubusercontent.com/hookzof/socks5_list/master/proxy.txt", ProxyType.SOCKS5),
        Source("https://raw.githubusercontent.com/ShiftyTR/Proxy-List/master/socks5.txt", ProxyType.SOCKS5),
        Source("https://raw.githubusercontent.com/roosterkid/openproxylist/main/SOCKS5_RAW.txt", ProxyType.SOCKS5),
        Source("https://raw.githubusercontent.com/vakhov/fresh-proxy-list/master/socks5.txt", ProxyType.SOCKS5),
        Source("https://raw.githubusercontent.com/mmpx12/proxy-list/master/socks5.txt", ProxyType.SOCKS5),
        Source("https://raw.githubusercontent.com/proxifly/free-proxy-list/main/proxies/protocols/socks5/data.txt", ProxyType.SOCKS5),
        Source("https://raw.githubusercontent.com/zloi-user/hideip.me/main/socks5.txt", ProxyType.SOCKS5),
        Source("https://api.proxyscrape.com/v4/free-proxy-list/get?request=display_proxies&protocol=socks5&proxy_format=ipport&format=text", ProxyType.SOCKS5),
        // --- HTTP / HTTPS ---
        Source("https://raw.githubusercontent.com/TheSpeedX/PROXY-List/master/http.txt", ProxyType.HTTP),
        Source("https://raw.githubusercontent.com/monosans/proxy-list/main/proxies/http.txt", ProxyType.HTTP),
        Source("https://raw.githubusercontent.com/clarketm/proxy-list/master/proxy-list-raw.txt", ProxyType.HTTP),
        Source("https://raw.githubusercontent.com/roosterkid/openproxylist/main/HTTPS_RAW.txt", ProxyType.HTTP),
        Source("https://raw.githubusercontent.com/ShiftyTR/Proxy-List/master/http.txt", ProxyType.HTTP),
        Source("https://raw.githubusercontent.com/vakhov/fresh-proxy-list/master/http.txt", ProxyType.HTTP),
        Source("https://raw.githubusercontent.com/mmpx12/proxy-list/master/http.txt", ProxyType.HTTP),
        Source("https://raw.githubusercontent.com/proxifly/free-proxy-list/main/proxies/protocols/http/data.txt", ProxyType.HTTP),
        Source("https://raw.githubusercontent.com/zloi-user/hideip.me/main/http.txt", ProxyType.HTTP),
        Source("https://api.proxyscrape.com/v4/free-proxy-list/get?request=display_proxies&protocol=http&proxy_format=ipport&format=text", ProxyType.HTTP)
    )
}
