/*
 * Turns a profession and a contact name into an ASCII file-name stem, then reserves the next
 * unused numbered PDF file for that stem in a directory.
 */
package com.dranovio.virtualcard.platform

import java.io.File
import java.text.Normalizer
import java.util.Locale

internal object PdfNames {
    /**
     * Decomposes accents and strips the marks, then collapses runs of other characters to "_". For
     * example "Médica Sênior" becomes "medica_senior".
     */
    fun slug(value: String, fallback: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase(Locale.ROOT)
            .replace("[^a-z0-9]+".toRegex(), "_")
            .trim('_')
            .take(120)
            .trimEnd('_')
            .ifBlank { fallback }

    /**
     * For example ("Médica", "Ana Luz") gives "medica_ana_luz_". The trailing "_" is what
     * reserve's pattern expects.
     */
    fun stem(profession: String, name: String): String =
        "${slug(profession, "profissional")}_${slug(name, "contato").take(100).trimEnd('_')}_"

    data class Reservation(
        val file: File,
        val sequence: Long,
    )

    /**
     * Starting at after+1, tries files until createNewFile succeeds. That call is atomic, so
     * concurrent callers never get the same name. With stem "medica_ana_luz_" and after 0 it tries
     * medica_ana_luz_01.pdf, and sequence 100 gives "100" with no padding.
     */
    fun reserve(directory: File, stem: String, after: Long): Reservation {
        require(stem.matches("[a-z0-9]+(_[a-z0-9]+)+_".toRegex()) && after >= 0)
        check(directory.mkdirs() || directory.isDirectory)
        var sequence = after
        while (sequence < Long.MAX_VALUE) {
            sequence += 1
            val file = File(directory, "$stem${sequence.toString().padStart(2, '0')}.pdf")
            if (file.createNewFile()) return Reservation(file, sequence)
        }
        error("Sequência de PDFs esgotada.")
    }
}
