/*
 * Wraps the app's HTTP JSON endpoints as suspend functions that return decoded response objects.
 * Each endpoint method builds a path and, for POSTs, a JsonObject body, then calls get or post,
 * which add headers through request and pass the call to run for execution on the IO dispatcher
 * and error mapping. Failures come back as ApiException carrying a short error string and an HTTP
 * code, except in postRaw, which reports only a Boolean. The token supplier is asked on every
 * request, so this class holds no token of its own.
 */
package com.briteria.dapp.data

import com.briteria.dapp.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the app's JSON API. Every request carries the client headers and,
 * when a token is available, a Bearer authorization header.
 */
class Api(private val tokenProvider: () -> String?) {
  /**
   * One client is built per Api instance and shared by every call. Connecting may take up to 12 s,
   * waiting for the response up to 20 s and sending the body up to 30 s.
   */
  private val client = OkHttpClient.Builder()
    .connectTimeout(12, TimeUnit.SECONDS)
    .readTimeout(20, TimeUnit.SECONDS)
    .writeTimeout(30, TimeUnit.SECONDS)
    .build()
  private val jsonType = "application/json".toMediaType()
  // The build's server unless the "dapp.api.base" system property points at another one (a local server).
  private val base = System.getProperty("dapp.api.base") ?: BuildConfig.API_BASE_URL

  /**
   * The URL is base and path joined as plain strings, so a path must start with "/" and carries
   * its own query string, as wallet does with "?limit=60".
   */
  private fun request(path: String): Request.Builder {
    val b = Request.Builder().url(base + path)
      .header("x-dapp-client", "android")
      .header("accept", "application/json")
    // tokenProvider is called again for each request, so a new or cleared token takes effect on
    // the next call. A null result sends no authorization header.
    tokenProvider()?.let { b.header("authorization", "Bearer $it") }
    return b
  }

  // Executes on IO; a failed call becomes "offline", a non-2xx or ok=false body becomes the server's error.
  private suspend fun <T> run(req: Request, serializer: KSerializer<T>): T = withContext(Dispatchers.IO) {
    // Any exception from execute, such as a timeout or refused connection, is replaced by
    // "offline" with code 0, so callers can tell it apart from a real HTTP status.
    val res = try { client.newCall(req).execute() } catch (e: Exception) {
      throw ApiException("offline", 0)
    }
    // use closes the response on every path, including when ApiException is thrown inside the
    // block.
    res.use {
      // A missing body becomes an empty string, which fails to parse, so ok is null and only the
      // HTTP status decides.
      val text = it.body?.string().orEmpty()
      // ok is compared as text content, so JSON false and the string "false" both count. A body
      // that is not a JSON object, or has no ok field, gives null.
      val ok = runCatching { lenientJson.parseToJsonElement(text).jsonObject["ok"]?.jsonPrimitive?.content }.getOrNull()
      if (!it.isSuccessful || ok == "false") {
        val err = runCatching { lenientJson.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content }.getOrNull()
        // For example, a 403 with {"ok":false,"error":"banned"} gives ApiException("banned", 403),
        // and a 502 with an HTML body gives "http_502".
        throw ApiException(err ?: "http_${it.code}", it.code)
      }
      // Only responses that passed both checks reach decoding. A decoding error propagates as
      // thrown and is not turned into ApiException.
      lenientJson.decodeFromString(serializer, text)
    }
  }

  suspend fun <T> get(path: String, serializer: KSerializer<T>): T = run(request(path).get().build(), serializer)
  /**
   * The JsonObject is encoded to a string and sent with the application/json media type.
   */
  suspend fun <T> post(path: String, body: JsonObject, serializer: KSerializer<T>): T =
    run(request(path).post(lenientJson.encodeToString(JsonObject.serializer(), body).toRequestBody(jsonType)).build(), serializer)

  /** PUT a raw body; returns false on any failure. */
  suspend fun postRaw(path: String, body: RequestBody): Boolean = withContext(Dispatchers.IO) {
    // This call skips run, so there is no error-body parsing. Any exception, including a lost
    // connection, yields false.
    runCatching { client.newCall(request(path).put(body).build()).execute().use { r -> r.isSuccessful } }.getOrDefault(false)
  }

  // ── Auth ──
  @Serializable data class AuthResponse(
    val ok: Boolean = false, val token: String? = null, val user: ApiUser? = null,
    val created: Boolean = false, val device_id: String? = null,
  )

  suspend fun googleNative(idToken: String): AuthResponse =
    post("/api/auth/google-native", buildJsonObject { put("id_token", JsonPrimitive(idToken)) }, AuthResponse.serializer())

  suspend fun pair(code: String, model: String, appVersion: String): AuthResponse =
    post("/api/app/pair", buildJsonObject {
      put("code", JsonPrimitive(code))
      put("model", JsonPrimitive(model))
      put("app_version", JsonPrimitive(appVersion))
    }, AuthResponse.serializer())

  suspend fun bootstrap() = get("/api/app/bootstrap", BootstrapDto.serializer())
  suspend fun rotation() = get("/api/account/rotation", RotationResponse.serializer())

  /**
   * Default values let a response with missing fields still decode. Because run has already
   * rejected ok=false, ok here is true or absent.
   */
  @Serializable data class RotationResponse(val ok: Boolean = false, val rotation: List<RotationRowDto> = emptyList())
  suspend fun catalog() = get("/api/account/catalog", CatalogResponse.serializer())

  // ── Drops / exchange / economy ──
  @Serializable data class CatalogResponse(val ok: Boolean = false, val catalog: List<CatalogRowDto> = emptyList())
  @Serializable data class DropsStatusResponse(val ok: Boolean = false, val drops: DropStatusDto = DropStatusDto())
  @Serializable data class DropFeedResponse(val ok: Boolean = false, val feed: List<DropFeedRowDto> = emptyList())
  @Serializable data class DropOpenResponse(val ok: Boolean = false, val drop: DropResultDto = DropResultDto())
  @Serializable data class MarketResponse(val ok: Boolean = false, val listings: List<ListingDto> = emptyList(), val grail: GrailDto? = null)
  @Serializable data class WalletResponse(val ok: Boolean = false, val balance: Long = 0, val ledger: List<LedgerRowDto> = emptyList())
  @Serializable data class OkOnly(val ok: Boolean = false)

  suspend fun dropsStatus() = get("/api/account/drops/status", DropsStatusResponse.serializer())
  suspend fun dropsFeed() = get("/api/account/drops/feed", DropFeedResponse.serializer())
  suspend fun market() = get("/api/account/exchange/market", MarketResponse.serializer())
  suspend fun wallet() = get("/api/account/wallet?limit=60", WalletResponse.serializer())
  suspend fun records() = get("/api/account/records", RecordsDto.serializer())

  @Serializable data class NotificationsResponse(
    val ok: Boolean = false,
    val notifications: List<NotificationDto> = emptyList(),
    val unread: Int = 0,
  )
  suspend fun notifications() = get("/api/account/notifications", NotificationsResponse.serializer())

  @Serializable data class AutodapResponse(
    val ok: Boolean = false,
    val profile: AutodapProfileDto? = null,
  )
  suspend fun autodapGet() = get("/api/account/autodap", AutodapResponse.serializer())

  @Serializable data class AcquireResponse(val ok: Boolean = false, val serial: Long = 0, val balance: Long = 0)
  /**
   * Check-in sends an empty JSON object as its body.
   */
  suspend fun checkin() = post("/api/auth/checkin", buildJsonObject { }, CheckinDto.serializer())
  suspend fun equip(userDapperId: String) = post("/api/account/rotation/equip", buildJsonObject { put("user_dapper_id", JsonPrimitive(userDapperId)) }, OkOnly.serializer())
  suspend fun acquire(dapperId: String) = post("/api/account/catalog/acquire", buildJsonObject { put("dapper_id", JsonPrimitive(dapperId)) }, AcquireResponse.serializer())
  suspend fun openDrop(source: String) = post("/api/account/drops/open", buildJsonObject { put("source", JsonPrimitive(source)) }, DropOpenResponse.serializer())
  suspend fun buyListing(listingId: String) = post("/api/account/exchange/buy", buildJsonObject { put("listing_id", JsonPrimitive(listingId)) }, OkOnly.serializer())
  /**
   * points_price is sent as a JSON number, not a string.
   */
  suspend fun listCopy(userDapperId: String, price: Long) = post("/api/account/exchange/list", buildJsonObject { put("user_dapper_id", JsonPrimitive(userDapperId)); put("points_price", JsonPrimitive(price)) }, OkOnly.serializer())
  suspend fun cancelListing(listingId: String) = post("/api/account/exchange/cancel", buildJsonObject { put("listing_id", JsonPrimitive(listingId)) }, OkOnly.serializer())
  suspend fun autodapSet(enabled: Boolean, sensitivity: Int, roomMode: String, quietHours: String?) = post(
    "/api/account/autodap",
    buildJsonObject {
      put("enabled", JsonPrimitive(enabled)); put("sensitivity", JsonPrimitive(sensitivity)); put("room_mode", JsonPrimitive(roomMode))
      // quiet_hours is left out when null instead of being sent as JSON null.
      if (quietHours != null) put("quiet_hours", JsonPrimitive(quietHours))
    },
    OkOnly.serializer(),
  )
  suspend fun autodapEvent(kind: String, source: String, dapperId: String?, confidence: Double?, room: String?) = post(
    "/api/app/autodap-event",
    buildJsonObject {
      put("kind", JsonPrimitive(kind)); put("source", JsonPrimitive(source))
      // Each optional argument adds its field only when it is non-null. confidence is sent as a
      // number, and room is sent under the key room_tag.
      dapperId?.let { put("dapper_id", JsonPrimitive(it)) }
      confidence?.let { put("confidence", JsonPrimitive(it)) }
      room?.let { put("room_tag", JsonPrimitive(it)) }
    },
    OkOnly.serializer(),
  )
  suspend fun heartbeat(deviceId: String?, appVersion: String) = post("/api/app/heartbeat", buildJsonObject {
    // device_id is optional, but app_version is always sent.
    deviceId?.let { put("device_id", JsonPrimitive(it)) }; put("app_version", JsonPrimitive(appVersion))
  }, OkOnly.serializer())
  /**
   * The caller's object becomes the request body unchanged.
   */
  suspend fun telemetry(events: JsonObject) = post("/api/app/telemetry", events, OkOnly.serializer())
  /**
   * The body always asks the server to mark all notifications as read.
   */
  suspend fun notificationsRead() = post("/api/account/notifications/read", buildJsonObject { put("all", JsonPrimitive(true)) }, OkOnly.serializer())
}
