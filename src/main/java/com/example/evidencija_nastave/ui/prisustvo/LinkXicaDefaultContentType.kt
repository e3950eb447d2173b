package com.example.evidencija_nastave.ui.prisustvo

// Default content type for list items: always null
object LinkXicaDefaultContentType : (Any?) -> Any? {
    /**
     * The item argument is ignored, so every item gets the same type.
     */
    override fun invoke(item: Any?): Any? = null
}
