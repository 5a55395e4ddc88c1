/*
 * Runs plain unit tests, without Robolectric, on the domain rules: link normalisation for each
 * kind, card validation, colour conversion and contrast, and image framing geometry. Each test
 * feeds literal values and compares them against literal results, so a failing assertion points
 * directly at the rule that changed.
 */
package com.dranovio.virtualcard.domain

import com.dranovio.virtualcard.Screens.refused
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DomainRulesTest {
    @Test
    fun linkRulesNormalizeEachKindAndRefuseBadValues() {
        // For a phone, spaces, brackets and dashes are removed and the result is prefixed with
        // tel:.
        assertEquals("tel:+551199990000", LinkRules.normalize(LinkKind.PHONE, " +55 (11) 9999-0000 "))
        assertEquals("mailto:ana.souza@example.com", LinkRules.normalize(LinkKind.EMAIL, "ana.souza@example.com"))
        // WhatsApp keeps only the digits, inside a wa.me link.
        assertEquals("https://wa.me/5511999990000", LinkRules.normalize(LinkKind.WHATSAPP, "+55 11 99999-0000"))
        assertEquals("https://www.instagram.com/ana.souza", LinkRules.normalize(LinkKind.INSTAGRAM, "@ana.souza"))
        assertEquals("https://instagram.com/ana", LinkRules.normalize(LinkKind.INSTAGRAM, "instagram.com/ana"))
        // A TikTok handle is placed after an @ in the path.
        assertEquals("https://www.tiktok.com/@ana_s", LinkRules.normalize(LinkKind.TIKTOK, "ana_s"))
        assertEquals("https://example.com", LinkRules.normalize(LinkKind.WEBSITE, "example.com"))
        refused("Informe o telefone com DDD.") { LinkRules.normalize(LinkKind.PHONE, "123") }
        refused("E-mail inválido.") { LinkRules.normalize(LinkKind.EMAIL, "ana@") }
        refused("WhatsApp: inclua país e DDD.") { LinkRules.normalize(LinkKind.WHATSAPP, "1234") }
        // web refuses a URL that carries a user and password, and it refuses a bare localhost.
        refused("Use uma URL http/https completa, sem usuário e senha.") { LinkRules.web("https://user:pw@example.com") }
        refused("Use uma URL http/https completa, sem usuário e senha.") { LinkRules.web("localhost") }
        refused("Informe um contato válido (até 2000 caracteres).") { LinkRules.normalize(LinkKind.CUSTOM, "  ") }
        // safeExternal accepts the normalised forms only; a tel: with spaces, a path with a space,
        // or a javascript: scheme is rejected.
        assertTrue(LinkRules.safeExternal("tel:+551199990000"))
        assertTrue(LinkRules.safeExternal("https://example.com/a"))
        assertFalse(LinkRules.safeExternal("javascript:alert(1)"))
        assertFalse(LinkRules.safeExternal("tel:+55 11 9999-0000"))
        assertFalse(LinkRules.safeExternal("https://example.com/a b"))
    }

    @Test
    fun digitalCardValidateRefusesEachBadField() {
        // A valid card passes; each following card breaks one field only.
        DigitalCard(name = "Ana", links = listOf(CardLink("Site", "https://example.com", LinkKind.WEBSITE))).validate()
        refused("Informe um nome de até 100 caracteres.") { DigitalCard(name = " ").validate() }
        refused("Não use quebras de linha ou caracteres de controle nos dados.") { DigitalCard(name = "Ana\nSouza").validate() }
        refused("Use cores no formato #RRGGBB.") { DigitalCard(name = "Ana", primaryColor = "#12345").validate() }
        // A website link without a scheme fails validate with the link's title in the message,
        // even though normalize accepts the same input.
        refused("Contato inválido: Site.") { DigitalCard(name = "Ana", links = listOf(CardLink("Site", "example.com", LinkKind.WEBSITE))).validate() }
        refused("Identificador de cartão inválido.") { DigitalCard(id = "ABC", name = "Ana").validate() }
        refused("Enquadramento de imagem inválido.") { DigitalCard(name = "Ana", logoFrame = ImageFrame(ImageShape.SQUARE, zoom = 9.0)).validate() }
        // validId rejects an uppercase UUID.
        assertFalse(DigitalCard.validId("6F9619FF-8B86-D011-B42D-00C04FC964FF"))
        // searchKey lowercases the text and strips accents.
        assertEquals("joao conceicao", DigitalCard.searchKey("João Conceição"))
    }

    @Test
    fun cardColorsConvertAndPickReadableText() {
        // rgb returns opaque ARGB, adding the FF alpha in front of the six hex digits.
        assertEquals(0xFF185C9E.toInt(), CardColors.rgb("#185C9E"))
        // hex always writes uppercase, whatever case the input used.
        assertEquals("#185C9E", CardColors.hex(CardColors.rgb("#185c9e")))
        // Every palette swatch must survive rgb to HSL and back to the same hex, so rounding in
        // fromHsl cannot drift.
        CardColors.palette.forEach { swatch ->
            val hsl = CardColors.hsl(CardColors.rgb(swatch.hex))
            assertEquals(swatch.name, swatch.hex, CardColors.hex(CardColors.fromHsl(hsl.hue, hsl.saturation, hsl.lightness)))
        }
        // Hue wraps around, so -30 degrees equals 330.
        assertEquals(CardColors.fromHsl(330.0, 1.0, .5), CardColors.fromHsl(-30.0, 1.0, .5))
        // White against black gives 21, the top of the WCAG contrast scale.
        assertEquals(21.0, CardColors.contrast(CardColors.WHITE, CardColors.BLACK), 1e-9)
        // textOn picks black text on light yellow and white text on dark navy.
        assertEquals(CardColors.BLACK, CardColors.textOn(CardColors.rgb("#FACC15")))
        assertEquals(CardColors.WHITE, CardColors.textOn(CardColors.rgb("#15243A")))
        assertThrows(IllegalArgumentException::class.java) { CardColors.rgb("185C9E") }
    }

    @Test
    fun imageFrameAndGeometryKeepTheImageOverTheMask() {
        // validate rejects a NaN centre and a zoom below 1.
        assertThrows(IllegalArgumentException::class.java) { ImageFrame(ImageShape.SQUARE, centerX = Double.NaN).validate() }
        assertThrows(IllegalArgumentException::class.java) { ImageFrame(ImageShape.SQUARE, zoom = .5).validate() }
        // reset keeps the shape and returns zoom and centre to their defaults.
        assertEquals(ImageFrame(ImageShape.HEXAGON), ImageFrame(ImageShape.HEXAGON, 3.0, .1, .9).reset())
        // A 200x100 image in a 100x100 mask is scaled to 200 wide. A centerX of 0 would leave part
        // of the mask uncovered, so it is clamped to 0.25, where left is 50 - 200*0.25 = 0.
        val placed = ImageGeometry.place(200, 100, 100.0, 100.0, ImageFrame(ImageShape.SQUARE, centerX = 0.0))
        assertEquals(ImageGeometry.Placement(0.0, 0.0, 200.0, 100.0, ImageFrame(ImageShape.SQUARE, centerX = .25)), placed)
        // At zoom 2 the same image covers 400x200, and with the default centre its left is 50 -
        // 400/2 = -150.
        val zoomed = ImageGeometry.place(200, 100, 100.0, 100.0, ImageFrame(ImageShape.SQUARE, zoom = 2.0))
        assertEquals(400.0 to 200.0, zoomed.width to zoomed.height)
        assertEquals(-150.0, zoomed.left, 1e-9)
        // size depends on the shape and the flag: 204.8 by 128 for a rectangle with true, and 56
        // square for a circle with false.
        assertEquals(204.8f to 128f, ImageGeometry.size(ImageShape.RECTANGLE, true))
        assertEquals(56f to 56f, ImageGeometry.size(ImageShape.CIRCLE, false))
    }
}
