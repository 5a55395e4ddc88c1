/*
 * Converts cards to and from a versioned JSON payload and validates the card on both sides. encode
 * always writes the current schema version, with nested images, framing and links. decode accepts
 * schema 1 or 2, uses default frames for version 1 and rebuilds the links. frameJson and readFrame
 * map one image frame each way.
 */
package com.dranovio.virtualcard.data

import com.dranovio.virtualcard.domain.CardLink
import com.dranovio.virtualcard.domain.DigitalCard
import com.dranovio.virtualcard.domain.ImageFrame
import com.dranovio.virtualcard.domain.ImageShape
import com.dranovio.virtualcard.domain.LinkKind
import org.json.JSONArray
import org.json.JSONObject

object CardJson {
    fun encode(card: DigitalCard): String {
        card.validate()
        val root = JSONObject()
        root.put("schemaVersion", DigitalCard.SCHEMA_VERSION)
        root.put("id", card.id)
        root.put("name", card.name)
        root.put("company", card.company)
        root.put("profession", card.profession)
        root.put("primaryColor", card.primaryColor)
        root.put("accentColor", card.accentColor)
        // Absent images are written as explicit JSON null so the keys stay present, and
        // decodeImage reads them back as null.
        root.put("images", JSONObject().put("logo", card.logoId ?: JSONObject.NULL).put("photo", card.photoId ?: JSONObject.NULL))
        root.put("framing", JSONObject().put("logo", frameJson(card.logoFrame)).put("photo", frameJson(card.photoFrame)))
        val links = JSONArray()
        card.links.forEach { links.put(JSONObject().put("title", it.title).put("url", it.url).put("kind", it.kind.name)) }
        root.put("links", links)
        return root.toString()
    }

    fun decode(payload: String): DigitalCard {
        require(payload.length <= 200_000) { "JSON muito grande." }
        val root = JSONObject(payload)
        // The version must be the integer 1 or 2, so any other value fails before the rest is
        // read, and a missing key throws.
        require(root.get("schemaVersion") in listOf(1, 2)) { "Versão de cartão não suportada. Seus dados foram preservados." }
        val images = root.optJSONObject("images") ?: JSONObject()
        // Schema 1 carries no framing; default frames are used instead.
        val framing = if (root.get("schemaVersion") == 1) null else root.getJSONObject("framing")
        val links = root.getJSONArray("links")
        require(links.length() <= 50) { "Quantidade de contatos inválida." }
        val card = DigitalCard(
            id = root.getString("id"),
            name = root.getString("name"),
            company = root.optString("company"),
            profession = root.optString("profession"),
            primaryColor = root.getString("primaryColor"),
            accentColor = root.getString("accentColor"),
            logoId = images.decodeImage("logo"),
            photoId = images.decodeImage("photo"),
            logoFrame = framing?.getJSONObject("logo")?.let(::readFrame) ?: ImageFrame.logo(),
            photoFrame = framing?.getJSONObject("photo")?.let(::readFrame) ?: ImageFrame.photo(),
            links = List(links.length()) {
                // An unknown kind name makes valueOf throw, which rejects the whole card.
                links.getJSONObject(it).let { item -> CardLink(item.getString("title"), item.getString("url"), LinkKind.valueOf(item.getString("kind"))) }
            },
        )
        // Applies the same rules to the assembled card that encode checks before writing.
        card.validate()
        return card
    }

    fun frameJson(frame: ImageFrame): JSONObject = JSONObject()
        .put("shape", frame.shape.name).put("zoom", frame.zoom).put("centerX", frame.centerX).put("centerY", frame.centerY)

    /**
     * The frame is validated before it is returned.
     */
    fun readFrame(json: JSONObject): ImageFrame = ImageFrame(
        ImageShape.valueOf(json.getString("shape")), json.getDouble("zoom"), json.getDouble("centerX"), json.getDouble("centerY"),
    ).also(ImageFrame::validate)

    /**
     * isNull is true for a missing key as well as for explicit null, so either one yields no image
     * id.
     */
    private fun JSONObject.decodeImage(key: String) = if (isNull(key)) null else getString(key)
}
