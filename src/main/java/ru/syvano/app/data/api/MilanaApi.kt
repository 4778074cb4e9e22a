/*
 * Declares the server's HTTP API as Retrofit suspend functions, grouped by area: sign-in and
 * registration, profiles, friends, chat, blocking, sky and city, pairing, wallet, broadcast
 * follows, push tokens, PIN, notes, uploads and version checks. Retrofit resolves each path
 * against the client's base URL, fills each {name} from the matching @Path argument, appends
 * @Query values to the URL and serializes each @Body with the configured converter. Many calls
 * return a loose Map<String, Any?>, so callers read those fields by key. No method sets headers
 * itself, so any Authorization header must come from the client's interceptors, as AuthInterceptor
 * does.
 */
package ru.syvano.app.data.api

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import ru.syvano.app.data.model.ApkInfo
import ru.syvano.app.data.model.BlockedUser
import ru.syvano.app.data.model.BuyOfficialRequest
import ru.syvano.app.data.model.BuyOfficialResult
import ru.syvano.app.data.model.CandleResponse
import ru.syvano.app.data.model.CeremonyLinks
import ru.syvano.app.data.model.ChatMessage
import ru.syvano.app.data.model.ChatNote
import ru.syvano.app.data.model.ChatSession
import ru.syvano.app.data.model.CitySummary
import ru.syvano.app.data.model.ClientProfile
import ru.syvano.app.data.model.ContactsMatchRequest
import ru.syvano.app.data.model.ContactsMatchResponse
import ru.syvano.app.data.model.CrashLogBody
import ru.syvano.app.data.model.Device
import ru.syvano.app.data.model.DeviceLoginRequest
import ru.syvano.app.data.model.EditMessageBody
import ru.syvano.app.data.model.FollowRequest
import ru.syvano.app.data.model.FollowResult
import ru.syvano.app.data.model.FollowState
import ru.syvano.app.data.model.FollowerList
import ru.syvano.app.data.model.Friend
import ru.syvano.app.data.model.GiftCatalog
import ru.syvano.app.data.model.GiftOfficialRequest
import ru.syvano.app.data.model.InviteRequest
import ru.syvano.app.data.model.InviteResponse
import ru.syvano.app.data.model.LoginRequest
import ru.syvano.app.data.model.LoginResponse
import ru.syvano.app.data.model.LoginSmsRequest
import ru.syvano.app.data.model.MeResponse
import ru.syvano.app.data.model.PairInfo
import ru.syvano.app.data.model.PairRequest
import ru.syvano.app.data.model.Product
import ru.syvano.app.data.model.ProfileResponse
import ru.syvano.app.data.model.ProfileUpdate
import ru.syvano.app.data.model.Program
import ru.syvano.app.data.model.PushBody
import ru.syvano.app.data.model.ReactionBody
import ru.syvano.app.data.model.RegisterProfileRequest
import ru.syvano.app.data.model.RegisterRequest
import ru.syvano.app.data.model.RegisterResendRequest
import ru.syvano.app.data.model.RegisterVerifyRequest
import ru.syvano.app.data.model.ResolveResult
import ru.syvano.app.data.model.SearchUser
import ru.syvano.app.data.model.SendMessageBody
import ru.syvano.app.data.model.SetPinBody
import ru.syvano.app.data.model.SiteConfig
import ru.syvano.app.data.model.SkySummary
import ru.syvano.app.data.model.SuggestBody
import ru.syvano.app.data.model.SuggestResponse
import ru.syvano.app.data.model.TopupRequest
import ru.syvano.app.data.model.TransferRequest
import ru.syvano.app.data.model.TransferResult
import ru.syvano.app.data.model.UploadBody
import ru.syvano.app.data.model.UploadResponse
import ru.syvano.app.data.model.VerifyPinRequest
import ru.syvano.app.data.model.Viewer
import ru.syvano.app.data.model.WalletHistory
import ru.syvano.app.data.model.WalletReqResult
import ru.syvano.app.data.model.WalletState
import ru.syvano.app.data.model.WithdrawRequest

/**
 * Retrofit generates the implementation at runtime. Because these suspend functions return bodies
 * rather than Response, a non-2xx status throws HttpException and a network failure throws
 * IOException, so callers must catch both.
 */
interface MilanaApi {

    // ── Auth ────────────────────────────────────────────────────────
    @POST("api/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    // Регистрация: шаг 1
    @POST("api/register")
    suspend fun register(@Body request: RegisterRequest): Map<String, Any?>

    // Регистрация: шаг 2 — подтвердить код
    @POST("api/register/verify")
    suspend fun registerVerify(@Body request: RegisterVerifyRequest): Map<String, Any?>

    // Повторная отправка кода регистрации
    @POST("api/register/resend")
    suspend fun registerResend(@Body request: RegisterResendRequest): Map<String, Any?>

    // Заполнение профиля после подтверждения
    @POST("api/register/profile")
    suspend fun registerProfile(@Body request: RegisterProfileRequest): LoginResponse

    /**
     * Shares LoginResponse with login, registerProfile and deviceLogin, so one handler can store
     * the session from every sign-in route.
     */
    @POST("api/login-sms")
    suspend fun loginSms(@Body request: LoginSmsRequest): LoginResponse

    @POST("api/device-login")
    suspend fun deviceLogin(@Body request: DeviceLoginRequest): LoginResponse

    /**
     * Takes no arguments, so the account it describes depends entirely on the session credentials
     * the client attaches to the request.
     */
    @GET("api/me")
    suspend fun me(): MeResponse

    /**
     * Sends an empty POST. Nothing here clears the locally stored sid; that stays the caller's
     * job.
     */
    @POST("api/logout")
    suspend fun logout(): Map<String, Any?>

    // ── Client profile ───────────────────────────────────────────────
    @GET("api/client/me")
    suspend fun getMyProfile(): ClientProfile

    /**
     * The reply is untyped. Read any returned values from the map by key, or refetch them with
     * getMyProfile.
     */
    @POST("api/client/profile")
    suspend fun updateProfile(@Body profile: ProfileUpdate): Map<String, Any?>

    /**
     * The text is sent as q and URL-encoded by Retrofit. An empty string still sends q= rather
     * than leaving the parameter out.
     */
    @GET("api/clients/search")
    suspend fun searchClients(@Query("q") query: String): List<SearchUser>

    /**
     * The token is URL-encoded into a single path segment, because encoded defaults to false.
     */
    @GET("api/clients/{token}")
    suspend fun getProfile(@Path("token") token: String): ProfileResponse

    // ── Friends ──────────────────────────────────────────────────────
    @GET("api/friends")
    suspend fun getFriends(): List<Friend>

    /**
     * addFriend and removeFriend use the same path; only the HTTP method tells the server whether
     * to add or remove.
     */
    @POST("api/friends/{token}")
    suspend fun addFriend(@Path("token") token: String): Map<String, Any?>

    @DELETE("api/friends/{token}")
    suspend fun removeFriend(@Path("token") token: String): Map<String, Any?>

    // ── Chat ─────────────────────────────────────────────────────────
    @GET("api/chat/sessions")
    suspend fun getChatSessions(): List<ChatSession>

    /**
     * Returns the whole history in one response, with no paging parameter.
     */
    @GET("api/chat/{token}")
    suspend fun getChatHistory(@Path("token") token: String): List<ChatMessage>

    /**
     * Returns a typed ChatMessage, unlike most other chat writes here, which return untyped maps.
     */
    @POST("api/chat/{token}")
    suspend fun sendMessage(
        @Path("token") token: String,
        @Body body: SendMessageBody
    ): ChatMessage

    /**
     * Sends no body or range, so the request names only the chat.
     */
    @POST("api/chat/{token}/read")
    suspend fun markRead(@Path("token") token: String): Map<String, Any?>

    /**
     * A DELETE on {token} alone targets the whole chat, while deleteMessage adds a {ts} segment
     * for a single message. Choosing the wrong one deletes more than intended.
     */
    @DELETE("api/chat/{token}")
    suspend fun deleteChat(@Path("token") token: String): Map<String, Any?>

    /**
     * ts is a String path segment, so callers convert numeric stamps themselves. The same {ts}
     * identifies one message in editMessage, addReaction, setWhisper and pinMessage.
     */
    @DELETE("api/chat/{token}/{ts}")
    suspend fun deleteMessage(@Path("token") token: String, @Path("ts") ts: String): Map<String, Any?>

    // ── Blocked ──────────────────────────────────────────────────────
    @GET("api/blocked")
    suspend fun getBlocked(): List<BlockedUser>

    /**
     * blockUser and unblockUser share one path, and the HTTP method selects the action, as with
     * friends.
     */
    @POST("api/blocked/{token}")
    suspend fun blockUser(@Path("token") token: String): Map<String, Any?>

    @DELETE("api/blocked/{token}")
    suspend fun unblockUser(@Path("token") token: String): Map<String, Any?>

    // ── Sky / City ───────────────────────────────────────────────────
    @GET("api/site-config")
    suspend fun getSiteConfig(): SiteConfig

    @GET("api/products")
    suspend fun getProducts(): List<Product>

    @GET("api/sky")
    suspend fun getSky(): SkySummary

    /**
     * The id fills the {id} segment. The reply is a typed CandleResponse rather than a map.
     */
    @POST("api/sky/candle/{id}")
    suspend fun lightCandle(@Path("id") id: String): CandleResponse

    @GET("api/city")
    suspend fun city(): CitySummary

    // ── Invite ───────────────────────────────────────────────────────
    @POST("api/invite")
    suspend fun invite(@Body request: InviteRequest): InviteResponse

    // ── Pairing ──────────────────────────────────────────────────────
    @GET("api/pair/links")
    suspend fun pairLinks(): CeremonyLinks

    /**
     * pairMe, pairBreak and the certificate calls take no user token, so they act on the caller's
     * own pairing.
     */
    @GET("api/pair/me")
    suspend fun pairMe(): PairInfo

    @POST("api/pair/break")
    suspend fun pairBreak(): Map<String, Any?>

    /**
     * The raw Map<String, String> body means field names are not checked at compile time. A
     * misspelled key is sent as written.
     */
    @POST("api/pair/cert-order")
    suspend fun certOrder(@Body body: Map<String, String>): Map<String, Any?>

    /**
     * The reply is untyped, so read its fields by key.
     */
    @GET("api/pair/cert-days")
    suspend fun certDays(): Map<String, Any?>

    // ── Wallet ───────────────────────────────────────────────────────
    // Счета кошелька: /api/wallet/*
    @GET("api/wallet/state")
    suspend fun walletState(): WalletState

    @GET("api/wallet/history")
    suspend fun walletHistory(): WalletHistory

    // Каталог подарков
    @GET("api/wallet/gifts")
    suspend fun walletGifts(): GiftCatalog

    // Подарок из каталога
    @POST("api/wallet/gift-official")
    suspend fun walletGiftOfficial(@Body body: GiftOfficialRequest): BuyOfficialResult

    // Поиск получателя по телефону
    @GET("api/wallet/resolve")
    suspend fun walletResolve(@Query("phone") phone: String): ResolveResult

    /**
     * Returns the same BuyOfficialResult type as walletGiftOfficial, so both purchase flows can
     * share result handling.
     */
    @POST("api/wallet/buy-official")
    suspend fun walletBuyOfficial(@Body body: BuyOfficialRequest): BuyOfficialResult

    /**
     * walletTopup and walletWithdraw both return WalletReqResult, so they can share result
     * handling.
     */
    @POST("api/wallet/topup-request")
    suspend fun walletTopup(@Body body: TopupRequest): WalletReqResult

    @POST("api/wallet/withdraw-request")
    suspend fun walletWithdraw(@Body body: WithdrawRequest): WalletReqResult

    /**
     * walletTransfer returns its own TransferResult rather than the shared request result.
     */
    @POST("api/wallet/transfer")
    suspend fun walletTransfer(@Body body: TransferRequest): TransferResult

    // Подписки / рассылки
    @GET("api/broadcast/followers")
    suspend fun broadcastFollowers(): FollowerList

    /**
     * host is a non-null query parameter, so it is always sent, even when empty.
     */
    @GET("api/broadcast/follow-state")
    suspend fun broadcastFollowState(@Query("host") host: String): FollowState

    /**
     * broadcastFollow and broadcastUnfollow take the same FollowRequest and return FollowResult;
     * they differ only in path.
     */
    @POST("api/broadcast/follow")
    suspend fun broadcastFollow(@Body body: FollowRequest): FollowResult

    @POST("api/broadcast/unfollow")
    suspend fun broadcastUnfollow(@Body body: FollowRequest): FollowResult

    // Прочее
    @GET("api/client/viewers")
    suspend fun getViewers(): List<Viewer>

    /**
     * The body is a raw map whose values may be null, so its keys are not checked at compile time.
     */
    @POST("api/pair/propose")
    suspend fun pairPropose(@Body body: Map<String, String?>): Map<String, Any?>

    @GET("api/pair/requests")
    suspend fun pairRequests(): List<PairRequest>

    @POST("api/pair/respond")
    suspend fun pairRespond(@Body body: Map<String, @JvmSuppressWildcards Any?>): Map<String, Any?>

    @POST("api/contacts/match")
    suspend fun matchContacts(@Body request: ContactsMatchRequest): ContactsMatchResponse

    // ── Push tokens ─────────────────────────────────────────────────
    @POST("api/push/register-device")
    suspend fun registerPushDevice(@Body body: PushBody): Map<String, Any?>

    /**
     * Uses the same PushBody as registerPushDevice, so unregistering sends the same fields that
     * were registered.
     */
    @POST("api/push/unregister-device")
    suspend fun unregisterPushDevice(@Body body: PushBody): Map<String, Any?>

    // ── Crash log ───────────────────────────────────────────────────
    @POST("api/log-crash")
    suspend fun logCrash(@Body body: CrashLogBody): Map<String, Any?>

    // ── Call reject ─────────────────────────────────────────────────
    @POST("api/calls/reject")
    suspend fun rejectCall(): Map<String, Any?>

    // ── Suggestions ─────────────────────────────────────────────────
    @POST("api/suggestions")
    suspend fun sendSuggestion(@Body body: SuggestBody): SuggestResponse

    // ── PIN ─────────────────────────────────────────────────────────
    @POST("api/client/verify-pin")
    suspend fun verifyPin(@Body request: VerifyPinRequest): Map<String, Any?>

    /**
     * setPin stores a new PIN, while verifyPin only checks one. Both replies are untyped maps.
     */
    @POST("api/client/pin")
    suspend fun setPin(@Body body: SetPinBody): Map<String, Any?>

    // ── Chat pin/pinmsg ──────────────────────────────────────────────
    @POST("api/chat/{token}/pin")
    suspend fun pinChat(@Path("token") token: String): Map<String, Any?>

    /**
     * pinChat and unpinChat share one path, and the method selects the action.
     */
    @DELETE("api/chat/{token}/pin")
    suspend fun unpinChat(@Path("token") token: String): Map<String, Any?>

    /**
     * Pinning takes a message ts, while unpinMessage and getPinMessage address only the chat. This
     * API therefore names a single pinned message per chat.
     */
    @POST("api/chat/{token}/{ts}/pinmsg")
    suspend fun pinMessage(@Path("token") token: String, @Path("ts") ts: String): Map<String, Any?>

    @DELETE("api/chat/{token}/pinmsg")
    suspend fun unpinMessage(@Path("token") token: String): Map<String, Any?>

    @GET("api/chat/{token}/pinmsg")
    suspend fun getPinMessage(@Path("token") token: String): Map<String, Any?>

    // ── Clients / devices ────────────────────────────────────────────
    @GET("api/client/programs")
    suspend fun getMyPrograms(): List<Program>

    @GET("api/client/devices")
    suspend fun getDevices(): List<Device>

    /**
     * The device is chosen by the session id in the path, not by a request body.
     */
    @DELETE("api/client/devices/{sid}")
    suspend fun removeDevice(@Path("sid") sid: String): Map<String, Any?>

    // ── Note ─────────────────────────────────────────────────────────
    @GET("api/chat/{token}/note")
    suspend fun getNote(@Path("token") token: String): ChatNote

    /**
     * Takes a map body whose value may be null, and returns the stored ChatNote.
     */
    @POST("api/chat/{token}/note")
    suspend fun setNote(@Path("token") token: String, @Body body: Map<String, String?>): ChatNote

    // ── Media upload ─────────────────────────────────────────────────
    @POST("api/upload")
    suspend fun uploadFile(@Body body: UploadBody): UploadResponse

    // ── Edit/react/whisper ───────────────────────────────────────────
    @PUT("api/chat/{token}/{ts}")
    suspend fun editMessage(
        @Path("token") token: String,
        @Path("ts") ts: String,
        @Body body: EditMessageBody
    ): Map<String, Any?>

    /**
     * The reaction comes from ReactionBody, and chat and message are taken from the path.
     */
    @POST("api/chat/{token}/{ts}/reaction")
    suspend fun addReaction(
        @Path("token") token: String,
        @Path("ts") ts: String,
        @Body body: ReactionBody
    ): Map<String, Any?>

    /**
     * Sends no body, so the request names only the chat and the message.
     */
    @POST("api/chat/{token}/{ts}/whisper")
    suspend fun setWhisper(
        @Path("token") token: String,
        @Path("ts") ts: String
    ): Map<String, Any?>

    /**
     * Values are parsed as Long. If SafeNumberTypeAdapterFactory is registered, a value that is
     * not a number reads as 0 instead of failing.
     */
    @GET("api/version")
    suspend fun getVersion(): Map<String, Long>

    @GET("api/apk/latest")
    suspend fun getLatestApk(): ApkInfo
}
