/*
 * Holds one card's text, colors, image references, links and image frames, with defaults that
 * include a fresh random UUID. validate checks these in sequence and stops at the first failed
 * require with an IllegalArgumentException carrying a Portuguese message. The companion's checks
 * are reused by validate and by CardColors.rgb.
 */
package com.dranovio.virtualcard.domain

import java.io.IOException
import java.text.Normalizer
import java.util.UUID

data class DigitalCard(
    val id: String = UUID.randomUUID().toString(),
    val name: String, val company: String = "", val profession: String = "",
    val primaryColor: String = CardColors.DEFAULT, val accentColor: String = CardColors.DEFAULT,
    val logoId: String? = null, val photoId: String? = null,
    val links: List<CardLink> = emptyList(),
    val logoFrame: ImageFrame = ImageFrame.logo(),
    val photoFrame: ImageFrame = ImageFrame.photo(),
) {
    @Throws(IOException::class)
    fun validate() {
        // Frame checks run before any field check, so their failures surface first.
        logoFrame.validate(); photoFrame.validate()
        require(validId(id)) { "Identificador de cartão inválido." }
        require(name.isNotBlank() && name.length <= 100) { "Informe um nome de até 100 caracteres." }
        require(listOf(name, company, profession).all { text -> text.none(Char::isISOControl) }) {
            "Não use quebras de linha ou caracteres de controle nos dados."
        }
        require(company.length <= 120 && profession.length <= 120) {
            "Empresa e profissão: máximo de 120 caracteres."
        }
        require(validColor(primaryColor) && validColor(accentColor)) { "Use cores no formato #RRGGBB." }
        require(listOfNotNull(logoId, photoId).all(::validId)) { "Referência de imagem inválida." }
        require(links.size <= 50) { "Use até 50 contatos por cartão." }
        links.forEach { link ->
            require(link.title.isNotBlank() && link.title.length <= 80 && link.title.none(Char::isISOControl)) { "Cada contato precisa de um título de até 80 caracteres." }
            // The URL must already equal its normalized form, so unnormalized input is rejected,
            // not rewritten.
            require(LinkRules.normalize(link.kind, link.url) == link.url) { "Contato inválido: ${link.title}." }
        }
    }
    companion object {
        const val SCHEMA_VERSION = 2
        /**
         * The round trip rejects non-canonical spellings such as uppercase digits; a parse
         * exception yields false.
         */
        fun validId(value: String): Boolean = runCatching { UUID.fromString(value).toString() == value }.getOrDefault(false)
        fun validColor(value: String) = Regex("#[0-9a-fA-F]{6}").matches(value)
        /**
         * Decomposes accented letters, strips the marks, then lowercases, e.g. "Ação" becomes
         * "acao".
         */
        fun searchKey(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "").lowercase()
    }
}
