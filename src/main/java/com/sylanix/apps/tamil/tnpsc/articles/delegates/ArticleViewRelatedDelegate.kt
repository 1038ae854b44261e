/*
 * Callback interface for a related-article tap, which passes only the article's id.
 */
package com.sylanix.apps.tamil.tnpsc.articles.delegates

interface ArticleViewRelatedDelegate {
    fun articleClicked(id: Int)
}
