package com.briteria.dapp.data

import com.briteria.dapp.ui.theme.Palette
import kotlin.math.abs

/**
 * The built-in catalog.
 *
 * `serverId` is the backend catalog id for a dapper. Benji has none, and neither he nor the
 * vaulted piece carries a price.
 */
object LocalCatalog {

    /**
     * Arguments go to Dapper by position, so this order must match its constructor; many are
     * Strings, and a reordering there would compile yet swap fields. Defaults mean active,
     * unpriced, no edition size, none minted and no server id.
     */
    private fun d(
        slug: String,
        name: String,
        alias: String?,
        tier: String,
        city: String,
        occupation: String,
        specialty: String,
        responseSecs: Double,
        energy: String,
        blurb: String,
        imageKey: String? = null,
        status: String = "active",
        pointsPrice: Long? = null,
        editionSize: Long? = null,
        minted: Long = 0,
        serverId: String? = null,
    ) = Dapper(
        slug, name, alias, tier, city, occupation, specialty, responseSecs, energy,
        blurb, imageKey, status, pointsPrice, editionSize, minted, serverId,
    )

    /** The starter dapper. */
    val starter = d(
        "andre-rollins", "Andre Rollins", null, "b", "Atlanta", "Valet captain",
        "The hand-off", 5.3, "Smooth / rolling",
        "Andre receives a joke the way he receives keys: like it was always going to be handled.",
        imageKey = "andre-rollins", pointsPrice = 900, serverId = "dpr_andre-rollins",
    )

    /** The paid roster, starting with [starter]. */
    val paid = listOf(
        starter,
        d(
            "dante-reeves", "Dante Reeves", null, "a", "Chicago", "Menswear buyer",
            "The fit check", 5.0, "Sharp / tailored",
            "Dante looks you over once, approves the whole presentation, and daps like it was fitted.",
            imageKey = "dante-reeves", serverId = "dpr_dante-reeves",
            pointsPrice = 2700, editionSize = 2500,
        ),
        d(
            "nia-brooks", "Nia Brooks", "No Repeat", "a", "Baltimore", "Club DJ",
            "Final answer", 4.8, "Dry / decisive",
            "One dap. No encore. The mercy is in the boundary.",
            imageKey = "nia-brooks", serverId = "dpr_nia-brooks",
            pointsPrice = 2800, editionSize = 2500, minted = 1,
        ),
        d(
            "damon-bricks-banks", "Damon Banks", "Bricks", "s", "Harlem",
            "Construction foreman", "The load-bearing dap", 4.6, "Solid / permanent",
            "Damon daps like the joke passed inspection. Structures he approves of do not move.",
            imageKey = "damon-bricks-banks", serverId = "dpr_damon-bricks-banks",
            pointsPrice = 9800, editionSize = 250,
        ),
        // Vaulted single edition: no price and no server id.
        d(
            "patrice-oneal", "Patrice O'Neal", "The GOAT", "black_orchid", "Boston",
            "Comedian", "The last word", 3.9, "Unmeasured",
            "One of one. The vault holds a single chair, and it is his. Never listed. Never priced.",
            imageKey = "patrice-oneal", status = "vaulted", editionSize = 1,
        ),
    )

    /** Benji: carries no price and is not part of [paid]. */
    val benji = d(
        "benji-cole", "Benji Cole", null, "standard", "Columbus",
        "Account coordinator & former orientation leader", "Full-contact recovery",
        7.1, "Eager / inherited",
        "Eye contact begins early. The hand stays open as long as it takes. Benji has elected continuity.",
        imageKey = "benji-cole", serverId = "dpr_benji-cole",
    )

    /** The standard-issue grant. */
    val standardIssue = listOf(starter)

    /**
     * standardIssue is not added because its only entry, starter, is already in paid.
     */
    val all: List<Dapper> = paid + benji

    /**
     * associateBy keeps the last entry for a repeated key, so slugs must stay unique or an earlier
     * dapper is silently hidden.
     */
    val bySlug: Map<String, Dapper> = all.associateBy { it.slug }

    /** Slugs with real footage in assets/dappers/. */
    private val realClips = setOf(
        "andre-rollins", "dante-reeves", "nia-brooks", "damon-bricks-banks", "benji-cole",
    )

    /**
     * False for the vaulted Patrice entry even though it is in all.
     */
    fun playable(slug: String): Boolean = slug in realClips

    /** The bundled clip for a slug; unknown slugs fall back to the starter's clip. */
    fun clipAsset(slug: String): String = "asset:///dappers/${slug.takeIf { it in realClips } ?: "andre-rollins"}.mp4"

    /** Whether the slug has real footage; `all` also carries the vaulted piece (Patrice). */
    fun hasOwnFootage(slug: String): Boolean = slug in realClips

    /** Monogram palette. */
    private val monogramColors = listOf(
        Palette.slate, Palette.mint, Palette.gold,
        Palette.magentaBright, Palette.orchid, Palette.muted,
    )

    fun portrait(dapper: Dapper): Portrait = portrait(dapper.slug, dapper.name, dapper.imageKey)

    /** Slug-only variant for callers that don't hold a [Dapper]. */
    fun portrait(slug: String, name: String, imageKey: String?): Portrait {
        // Splits on single spaces, so doubled spaces give empty words that firstOrNull drops; only
        // the first two words count, e.g. "Patrice O'Neal" gives "PO" and an empty name gives "".
        val initials = name.split(" ").mapNotNull { it.firstOrNull()?.toString() }.take(2).joinToString("")
        // String.hashCode is fixed by its formula, so a slug keeps the same monogram color on
        // every run.
        return when {
            // Patrice is not in realClips but still has a portrait asset, so without this branch
            // he would fall through to a monogram.
            slug == "patrice-oneal" -> Portrait.Asset("patrice-oneal")
            slug in realClips -> Portrait.Asset(slug)
            // No footage: initials on a color picked from the slug's hash.
            else -> Portrait.Monogram(
                initials,
                monogramColors[abs(slug.hashCode()) % monogramColors.size],
            )
        }
    }

    // ---- Server rows -> local rows --------------------------------------------------------

    fun fromCatalogRow(row: CatalogRowDto): Dapper = Dapper(
        row.slug, row.name, row.alias, row.tier, row.city, row.occupation, row.specialty,
        row.response_secs, row.energy, row.blurb,
        row.image, row.status, row.points_price,
        row.edition_size, row.minted, row.id,
        row.owned_copies,
    )

    /**
     * The flags arrive as integers; any nonzero value reads as true. Unlike fromCatalogRow,
     * owned_copies is not passed here.
     */
    fun fromRotationRow(row: RotationRowDto): OwnedDapper = OwnedDapper(
        userDapperId = row.user_dapper_id,
        dapper = Dapper(
            row.slug, row.name, row.alias, row.tier, row.city, row.occupation, row.specialty,
            row.response_secs, row.energy, row.blurb,
            row.image, row.status, row.points_price,
            row.edition_size, row.minted, row.id,
        ),
        serial = row.serial,
        equipped = row.equipped != 0,
        favorite = row.favorite != 0,
        listed = row.listed != 0,
        acquiredVia = row.acquired_via,
    )
}
