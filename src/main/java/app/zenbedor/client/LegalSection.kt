/*
 * Heading and body of one section, read from a two-element array.
 */
package app.zenbedor.client

data class LegalSection(val heading: String, val body: String)
