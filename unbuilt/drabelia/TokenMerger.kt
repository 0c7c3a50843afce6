/*
 * Builds a new token that takes its id and score from the update and keeps the existing token's
 * view and linked token.
 */
package drabelia

import token.Token
import token.TokenUpdate

object TokenMerger {
    @JvmStatic
    fun mergeTokens(existingToken: Token, newToken: TokenUpdate): Token {
        val newId = newToken.id()
        val currentView = existingToken.view()
        val currentTxtId = existingToken.linkedToken()
        val newScore = newToken.score()

        return Token(newId, newScore, currentView, currentTxtId)
    }
}
