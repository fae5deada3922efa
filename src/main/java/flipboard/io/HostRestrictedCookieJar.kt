package flipboard.io

import mo.m_2
import mo.n_2
import mo.v_2

// Keeps and hands out cookies only for the allowed hosts.
class HostRestrictedCookieJar : n_2 {
    var cookies: List<m_2> = emptyList()
        private set

    private fun isAllowedHost(url: v_2): Boolean =
        url.i() == "prod.service.example" || url.i() == "staging.service.example"

    override fun a(url: v_2, cookies: List<m_2>) {
        if (isAllowedHost(url)) {
            // Replaces the whole stored list rather than merging, and calls for other hosts leave
            // it unchanged.
            this.cookies = cookies
        }
    }

    override fun b(url: v_2): List<m_2> =
        if (isAllowedHost(url)) {
            cookies
        } else {
            emptyList()
        }
}
