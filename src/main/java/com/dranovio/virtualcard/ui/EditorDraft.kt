/*
 * Keeps the editable state of one card, keyed by id and slot, in plain mutable fields. from copies
 * a DigitalCard into a draft, and card turns the draft back into a trimmed, normalized and
 * validated DigitalCard. serialize and restore save and reload the draft as JSON text, with fields
 * exactly as typed, so only card cleans the data.
 */
package com.dranovio.virtualcard.ui

import com.dranovio.virtualcard.data.CardJson
import com.dranovio.virtualcard.domain.CardColors
import com.dranovio.virtualcard.domain.CardLink
import com.dranovio.virtualcard.domain.DigitalCard
import com.dranovio.virtualcard.domain.ImageFrame
import com.dranovio.virtualcard.domain.LinkKind
import com.dranovio.virtualcard.domain.LinkRules

import java.io.IOException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class EditorDraft(val id: String, val slot: Int) {
    var name: String = ""
    var company: String = ""
    var profession: String = ""
    /**
     * Both colors start at CardColors.DEFAULT and are trimmed only when card() builds the result.
     */
    var primary: String = CardColors.DEFAULT
    var accent: String = CardColors.DEFAULT
    var logo: String? = null
    var photo: String? = null
    var logoFrame: ImageFrame = ImageFrame.logo()
    var photoFrame: ImageFrame = ImageFrame.photo()
    /**
     * Entries keep their order, and ones with blank values stay here until card() drops them.
     */
    val links = mutableListOf<DraftLink>()
    /**
     * Being a set, the same string added twice is kept once; serialize and restore carry it, while
     * card() does not read it.
     */
    val pendingImages = mutableSetOf<String>()

    /**
     * Links with blank values are filtered out before LinkRules.normalize sees them, and text
     * fields are trimmed while logo and photo ids pass unchanged. The card is returned only once
     * validate() completes without throwing.
     */
    @Throws(IOException::class)
    fun card(): DigitalCard {
        val card = DigitalCard(
            id = id,
            name = name.trim(),
            company = company.trim(),
            profession = profession.trim(),
            primaryColor = primary.trim(),
            accentColor = accent.trim(),
            logoId = logo,
            photoId = photo,
            links = links
                .filter { it.value.isNotBlank() }
                .map { CardLink(it.title.trim(), LinkRules.normalize(it.kind, it.value), it.kind) },
            logoFrame = logoFrame,
            photoFrame = photoFrame,
        )
        card.validate()
        return card
    }

    /**
     * Keys written here must match the ones restore reads; restore requires all of them except the
     * two frames.
     */
    fun serialize(): String = JSONObject().apply {
        put("id", id)
        put("slot", slot)
        put("name", name)
        put("company", company)
        put("profession", profession)
        put("primary", primary)
        put("accent", accent)
        // A null id is written as JSONObject.NULL, and restore's isNull check maps it back to
        // null.
        put("logo", logo ?: JSONObject.NULL)
        put("photo", photo ?: JSONObject.NULL)
        put("logoFrame", CardJson.frameJson(logoFrame))
        put("photoFrame", CardJson.frameJson(photoFrame))
        put("pending", JSONArray(pendingImages.toList()))
        // The kind is stored by enum constant name and read back with LinkKind.valueOf.
        put("links", JSONArray().also { array ->
            links.forEach { link ->
                array.put(
                    JSONObject()
                        .put("title", link.title)
                        .put("value", link.value)
                        .put("kind", link.kind.name),
                )
            }
        })
    }.toString()

    companion object {
        // The new draft starts with no pending images, and each link's url becomes its editable
        // value.
        fun from(card: DigitalCard, slot: Int): EditorDraft =
            EditorDraft(card.id, slot).apply {
                name = card.name
                company = card.company
                profession = card.profession
                primary = card.primaryColor
                accent = card.accentColor
                logo = card.logoId
                photo = card.photoId
                logoFrame = card.logoFrame
                photoFrame = card.photoFrame
                links += card.links.map { DraftLink(it.title, it.url, it.kind) }
            }

        // A missing required key or a wrong type throws JSONException, while an unknown kind name
        // makes LinkKind.valueOf throw IllegalArgumentException. A missing frame object falls back
        // to the default logo or photo frame.
        @Throws(JSONException::class)
        fun restore(payload: String): EditorDraft {
            val json = JSONObject(payload)
            return EditorDraft(json.getString("id"), json.getInt("slot")).apply {
                name = json.getString("name")
                company = json.getString("company")
                profession = json.getString("profession")
                primary = json.getString("primary")
                accent = json.getString("accent")
                logo = if (json.isNull("logo")) null else json.getString("logo")
                photo = if (json.isNull("photo")) null else json.getString("photo")
                logoFrame = json.optJSONObject("logoFrame")?.let(CardJson::readFrame)
                    ?: ImageFrame.logo()
                photoFrame = json.optJSONObject("photoFrame")?.let(CardJson::readFrame)
                    ?: ImageFrame.photo()
                val pending = json.getJSONArray("pending")
                for (index in 0 until pending.length()) {
                    pendingImages += pending.getString(index)
                }
                val array = json.getJSONArray("links")
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    links += DraftLink(
                        item.getString("title"),
                        item.getString("value"),
                        LinkKind.valueOf(item.getString("kind")),
                    )
                }
            }
        }
    }
}
