/*
 * Keeps only cookies whose names are in an allow-list, caching them per request host in memory and
 * mirroring that cache into SharedPreferences. Construction reloads the stored entries.
 * saveFromResponse updates the cache and rewrites storage through persist, while loadForRequest
 * and cookieHeaderFor read only the cache. Each cookie is stored under its own key
 * "ck_<name>_<host>", with fields joined by "|__|", and an index set "cookie_keys" lists the live
 * keys.
 */
package music.hjfggzs.top.data.local

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * 简易持久化 CookieJar
 * Cookie 持久化存储
 */
class PersistentCookieJar(context: Context) : CookieJar {

    private val prefs = context.getSharedPreferences("feiniao_cookies", Context.MODE_PRIVATE)
    /**
     * Keyed by the host of the URL the cookie arrived on, not by the cookie's own domain
     * attribute.
     */
    private val cookieCache = ConcurrentHashMap<String, MutableList<Cookie>>()  // domain -> cookies
    private val allowedCookieNames = setOf("feiniao_session")

    init {
        // 从持久化存储加载 Cookie
        val keys = prefs.getStringSet("cookie_keys", emptySet()) ?: emptySet()
        for (key in keys) {
            val value = prefs.getString(key, null) ?: continue
            try {
                val parts = value.split("|__|")
                // Fields are read in order as name, value, domain, path, expiresAt, secure and
                // httpOnly. An entry with fewer than five fields or a name outside the allow-list
                // is skipped.
                if (parts.size >= 5 && parts[0] in allowedCookieNames) {
                    val builder = Cookie.Builder()
                        .name(parts[0])
                        .value(parts[1])
                        .domain(parts[2])
                        .path(parts[3])
                    if (parts.size >= 5 && parts[4].isNotEmpty()) {
                        // A non-numeric expiry throws, and the empty catch drops just this entry.
                        builder.expiresAt(parts[4].toLong())
                    }
                    if (parts.size >= 6 && parts[5] == "true") builder.secure()
                    if (parts.size >= 7 && parts[6] == "true") builder.httpOnly()
                    // Restored under the request host they were saved for (the key's "ck_<name>_<host>"),
                    // as saveFromResponse keys them, so a re-sent cookie replaces the restored one.
                    cookieCache.getOrPut(key.removePrefix("ck_${parts[0]}_")) { mutableListOf() }.add(builder.build())
                }
            } catch (_: Exception) {}
        }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val domain = url.host
        val existing = cookieCache.getOrPut(domain) { mutableListOf() }
        for (cookie in cookies) {
            if (cookie.name in allowedCookieNames) {
                // Keeps at most one cookie per name per host; the newest replaces the old one, and
                // an already expired one (a logout) only removes it.
                existing.removeAll { it.name == cookie.name }
                // A cookie that expires now or earlier is removed and not re-added, e.g. when a
                // server clears the session.
                if (cookie.expiresAt > System.currentTimeMillis()) existing.add(cookie)
                android.util.Log.d("PersistentCookieJar", "保存 Cookie: ${cookie.name}, domain=${cookie.domain}, expiresAt=${cookie.expiresAt}")
            }
        }
        // Storage is rewritten on every response, even when it carried no allowed cookie.
        persist()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val result = mutableListOf<Cookie>()
        // 精确匹配域名
        cookieCache[url.host]?.let { result.addAll(it) }
        // 也检查上级域名
        for ((domain, cookies) in cookieCache) {
            if (url.host.endsWith(domain) && domain != url.host) {
                result.addAll(cookies)
            }
        }
        if (result.isNotEmpty()) {
            android.util.Log.d("PersistentCookieJar", "加载 Cookie for ${url.host}: ${result.joinToString("; ") { it.name }}")
        }
        return result
    }

    fun cookieHeaderFor(url: HttpUrl): String {
        // Unlike loadForRequest, this drops cookies past expiresAt and then formats the rest as
        // "name=value" pairs joined by "; ". It yields an empty string when none remain.
        return loadForRequest(url)
            .filter { it.expiresAt > System.currentTimeMillis() }
            .filter { it.name in allowedCookieNames }
            .joinToString("; ") { "${it.name}=${it.value}" }
    }

    @Synchronized
    fun clear() {
        cookieCache.clear()
        // Wipes the whole preference file, including the index set.
        prefs.edit().clear().apply()
        android.util.Log.d("PersistentCookieJar", "已清空全部 Cookie")
    }

    private fun persist() {
        // Each save also removes the "raw_cookie_header" key from the same file.
        val editor = prefs.edit().remove("raw_cookie_header")
        val keys = mutableSetOf<String>()
        for ((domain, cookies) in cookieCache) {
            for (c in cookies) {
                val key = "ck_${c.name}_$domain"
                keys.add(key)
                // Writes eight fields; the eighth, hostOnly, is not read back by the constructor.
                val value = listOf(c.name, c.value, c.domain, c.path, c.expiresAt.toString(), if (c.secure) "true" else "", if (c.httpOnly) "true" else "", if (c.hostOnly) "true" else "")
                    .joinToString("|__|")
                editor.putString(key, value)
            }
        }
        val oldKeys = prefs.getStringSet("cookie_keys", emptySet()) ?: emptySet()
        // A key in the old index but missing from the new set belongs to a removed cookie and is
        // deleted here.
        for (k in oldKeys) {
            if (k !in keys) editor.remove(k)
        }
        editor.putStringSet("cookie_keys", keys).apply()
    }
}
