/*
 * Turns any query text into a plain token and ignores the position.
 */
package de.zalrevan.pto.search

object PlainTokenCreator : (String, Int) -> SearchToken {
    override fun invoke(text: String, position: Int) = SearchToken.PlainToken(text)
}
