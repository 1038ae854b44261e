/*
 * Callback interface for an article tap, passing its id, search text and type.
 */
package com.sylanix.apps.tamil.tnpsc.articles.delegates

import com.sylanix.apps.tamil.tnpsc.ArticleType

interface ArticleHomeDelegate {
    fun articleClicked(id: Int, searchString: String, type: ArticleType)
}
