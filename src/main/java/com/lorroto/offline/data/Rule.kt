package com.lorroto.offline.data

/** One bundled IRDAI rule: a plain meaning and the circular's own words. */
data class Rule(
    val id: String,
    val title: String,
    val plain: String,
    val quote: String,
    val source: RuleSource,
) {
    /** The line Gemma may cite: title, plain meaning, IRDAI, the document and its year (ISO date). */
    fun cite(): String = "$title: $plain (IRDAI, ${source.document}, ${source.date.take(4)})"
}

/** Where a rule's words come from; date is ISO (yyyy-mm-dd). */
data class RuleSource(
    val document: String,
    val ref: String?,
    val date: String,
    val section: String?,
    val page: Int?,
    val url: String?,
)
