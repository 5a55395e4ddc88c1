package com.dranovio.virtualcard

object AppIdentity {
    const val NAME = "ED Visit Card"
    const val STUDIO = "Acme Apps"
    const val WEBSITE = "https://cards.example/paginas/visitcard.html"
    /**
     * A compile-time constant built from NAME and STUDIO, so changing either one also changes the
     * PDF footer.
     */
    const val PDF_FOOTER = "$NAME • $STUDIO"

    /** Troca o endereço raiz do site pela página promocional. */
    fun promotionalUrl(value: String): String =
        if (value.trim().removeSuffix("/") == "https://cards.example") WEBSITE else value
}
