/*
 * One legal page as LegalPages.load builds it, sections in file order.
 */
package app.zenbedor.client

data class LegalPage(
    val id: String,
    val title: String,
    val intro: String,
    val sections: List<LegalSection>,
)
