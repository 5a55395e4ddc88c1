/*
 * Turns user-entered contacts into canonical tel:, mailto: or http(s) links, and rejects bad input
 * with IllegalArgumentException and a Portuguese message. normalize dispatches on the kind, and
 * social handles fall back to web. web requires an http(s) URL with a dotted host. safeExternal
 * reapplies the same rules and accepts a value only if normalizing leaves it unchanged.
 */
package com.dranovio.virtualcard.domain

import java.net.URI
import java.net.URLEncoder

object LinkRules {
    fun normalize(kind: LinkKind, input: String): String {
        val raw = input.trim(); require(raw.isNotEmpty() && raw.length <= 2000 && raw.none(Char::isISOControl)) { "Informe um contato válido (até 2000 caracteres)." }
        return when (kind) {
            LinkKind.PHONE -> {
                val p = raw.removePrefix("tel:"); require(p.matches(Regex("[+0-9() .-]+"))) { "Telefone inválido." }
                // Keeps only the digits plus a leading plus, so "+55 (11) 98765-4321" becomes
                // "tel:+5511987654321".
                val d = p.filter(Char::isDigit); require(d.length in 7..18) { "Informe o telefone com DDD." }
                "tel:${if (p.startsWith('+')) "+" else ""}$d"
            }
            LinkKind.EMAIL -> {
                val e = if (raw.startsWith("mailto:")) runCatching { URI(raw).schemeSpecificPart }.getOrElse { throw IllegalArgumentException("E-mail inválido.") } else raw
                require(e.matches(Regex("[A-Za-z0-9.!#\$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9](?:[A-Za-z0-9.-]*[A-Za-z0-9])?\\.[A-Za-z]{2,63}"))) { "E-mail inválido." }
                val q = URLEncoder.encode(e, "UTF-8").replace("+", "%20").replace("%40", "@")
                "mailto:$q"
            }
            LinkKind.WHATSAPP ->
                if (raw.startsWith("http://") || raw.startsWith("https://")) web(raw)
                else {
                    require(raw.matches(Regex("[+0-9() .-]+"))) { "WhatsApp: use número com país/DDD ou URL completa." }
                    val d = raw.filter(Char::isDigit)
                    require(d.length in 8..15) { "WhatsApp: inclua país e DDD." }
                    "https://wa.me/$d"
                }
            LinkKind.INSTAGRAM -> social(raw, "www.instagram.com")
            LinkKind.TIKTOK -> social(raw, "www.tiktok.com", "@")
            LinkKind.WEBSITE, LinkKind.CUSTOM -> web(raw)
        }
    }
    private fun social(raw: String, host: String, prefix: String = ""): String {
        // A leading @, or a bare handle with no dots, is treated as a username. Anything else,
        // such as instagram.com/x, is checked as a URL.
        if (raw.startsWith('@') || raw.matches(Regex("[A-Za-z0-9._]{1,64}")) && !raw.contains('.')) {
            val u = raw.removePrefix("@"); require(u.matches(Regex("[A-Za-z0-9._]{1,64}"))) { "Usuário inválido." }
            return "https://$host/$prefix$u"
        }
        return web(raw)
    }
    fun web(input: String): String {
        val raw = input.trim()
        require(raw.isNotBlank() && raw.length <= 2000 && raw.none { it.isWhitespace() || it.isISOControl() }) { "URL inválida: use um endereço sem espaços." }
        val normalized = if ("://" in raw) raw else "https://$raw"
        val uri = runCatching { URI(normalized) }.getOrElse { throw IllegalArgumentException("URL inválida.") }
        require(uri.scheme?.lowercase() in setOf("https", "http") && !uri.host.isNullOrBlank() &&
            "." in uri.host && uri.rawUserInfo == null && (uri.port == -1 || uri.port in 1..65535)) { "Use uma URL http/https completa, sem usuário e senha." }
        return uri.toASCIIString()
    }
    /**
     * Any exception from the rules yields false.
     */
    fun safeExternal(value: String): Boolean = runCatching {
        when { value.startsWith("tel:") -> normalize(LinkKind.PHONE, value) == value; value.startsWith("mailto:") -> normalize(LinkKind.EMAIL, value) == value; else -> web(value) == value }
    }.getOrDefault(false)
}
