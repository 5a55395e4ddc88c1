/*
 * Kinds of contact link, each with a display label; LinkRules normalizes input by kind.
 */
package com.dranovio.virtualcard.domain

enum class LinkKind(val label: String) { WHATSAPP("WhatsApp"), INSTAGRAM("Instagram"), TIKTOK("TikTok"), WEBSITE("Site"), PHONE("Telefone"), EMAIL("E-mail"), CUSTOM("Personalizado") }
