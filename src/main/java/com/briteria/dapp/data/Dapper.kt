package com.briteria.dapp.data

/** A Dapper definition. `editionSize` may be null. */
data class Dapper(
    val slug: String,
    val name: String,
    val alias: String?,
    val tier: String,
    val city: String?,
    val occupation: String?,
    val specialty: String?,
    val responseSecs: Double?,
    val energy: String?,
    val blurb: String?,
    val imageKey: String?,
    val status: String,
    val pointsPrice: Long?,
    val editionSize: Long?,
    val minted: Long,
    /** Server-side id; null when absent. */
    val serverId: String? = null,
    /** Number of copies owned; defaults to 0. */
    val ownedCopies: Int = 0,
) {
    /**
     * Null when alias is null; otherwise the alias wrapped in curly double quotes, so alias Ace
     * becomes “Ace”.
     */
    val displayAlias: String? get() = alias?.let { "“$it”" }
}
