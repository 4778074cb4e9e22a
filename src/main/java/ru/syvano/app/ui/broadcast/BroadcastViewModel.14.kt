package ru.syvano.app.ui.broadcast

import androidx.lifecycle.ViewModel
import ru.syvano.app.data.model.Follower
import ru.syvano.app.data.model.GiftItem
import ru.syvano.app.data.model.Viewer
import ru.syvano.app.data.model.WalletTx
import ru.syvano.app.data.ws.BroadcastChatMsg
import ru.syvano.app.data.ws.BroadcastInfo
import ru.syvano.app.data.ws.ConfessItem
import ru.syvano.app.data.ws.GuestInfo

/**
 * ViewModel for the broadcast screen; the UiState below is the single immutable snapshot it
 * describes, so every change produces a new copy rather than mutating fields. All fields have
 * defaults, so UiState() is the idle screen: nothing loading, no error, neither hosting nor
 * watching, an empty list and chat, zero viewers and balance, and no guest seat, since mySeat is
 * -1 rather than 0, which a valid first seat index could collide with. currentId and error stay
 * null until set, while names, tokens and covers default to empty strings, so a check for "no
 * value" differs by field. The paired busy flags (roomSaving, followBusy, redBusy, confessBusy,
 * ghostBusy, ceremonyBusy, certOrderBusy) each mark one operation in flight and sit beside the
 * result they guard. roomMode and bcastMode both start as "cover". certDaysLeft starts at 90, not
 * zero, so a fresh state shows a full window before any certificate data arrives.
 */
class BroadcastViewModel : ViewModel() {

    // Snapshot of the broadcast screen: list, room, guests, wallet, gifts, follows, ghost mode and ceremony.
    data class UiState(
        val loading: Boolean = false,
        val error: String? = null,
        val list: List<BroadcastInfo> = emptyList(),
        val isOfficial: Boolean = false,
        // Watch state
        val hosting: Boolean = false,
        val watching: Boolean = false,
        val currentId: String? = null,
        val viewerCount: Int = 0,
        val hostName: String = "",
        val hostToken: String = "",
        val title: String = "",
        val cover: String = "",
        val startedAt: Long = 0,
        val chatMessages: List<BroadcastChatMsg> = emptyList(),
        val myToken: String = "",
        val myNick: String = "",
        val myHasAvatar: Boolean = false,
        val souls: List<Viewer> = emptyList(),
        val soulsLoading: Boolean = false,
        val soulsLoaded: Boolean = false,
        // ── Room: meta (cover/name/bg) + angel seats ──
        val roomMode: String = "cover",
        val roomName: String = "",
        val roomCover: String = "",
        val roomBg: String = "",
        val roomAngels: List<String> = emptyList(),
        val roomSaving: Boolean = false,
        // Angel of the Hunger
        val hunger: Int = 0,
        val hungerMonth: String = "",
        // Broadcast-mode angel roster
        val bcastMode: String = "cover",
        val bcastAngels: List<String> = emptyList(),
        val guestList: List<GuestInfo> = emptyList(),
        val pendingRequests: List<GuestRequest> = emptyList(),
        val amGuest: Boolean = false,
        val guestRequested: Boolean = false,
        val mySeat: Int = -1,
        val guestMicOn: Boolean = false,
        val guestCamOn: Boolean = false,
        val voiceLevels: Map<String, Float> = emptyMap(),
        val balance: Int = 0,
        val walletLoading: Boolean = false,
        val walletHistory: List<WalletTx> = emptyList(),
        // ── Live gifts ──
        val giftCatalog: List<GiftItem> = emptyList(),
        val showGiftSheet: Boolean = false,
        val giftFeed: List<GiftFeedItem> = emptyList(),
        val hungerDone: Int = 0,
        val monthEarned: Int = 0,
        val officialTiers: Map<String, Int> = emptyMap(),
        val wsDown: Boolean = false,
        val hostMicOn: Boolean = false,
        val hostCamOn: Boolean = false,
        // Angel-locks on mic/cam
        val lockedMic: Boolean = false,
        val lockedCam: Boolean = false,
        val isFollowing: Boolean = false,
        val followBusy: Boolean = false,
        val followers: List<Follower> = emptyList(),
        val followersLoading: Boolean = false,

        // ── Red-Door confessions ──
        val isRed: Boolean = false,
        val redDoor: Boolean = false,
        val redBusy: Boolean = false,
        val redPinError: String? = null,
        val redLocked: Boolean = false,
        val confessions: List<ConfessItem> = emptyList(),
        val confessBusy: Boolean = false,

        // ── Ghost mode ──
        val ghostMode: Boolean = false,
        val ghostBusy: Boolean = false,
        val ghostSinceTs: Long = 0L,
        val ghostCount: Int = 0,

        // ── Angels betrothal ceremony ──
        val ceremonyOn: Boolean = false,
        val ceremonyStep: Int = 0,
        val ceremonyNick: String = "",
        val iSigned: Boolean = false,
        val partnerSigned: Boolean = false,
        val ceremonyBusy: Boolean = false,
        val ceremonyDone: Boolean = false,
        // Marriage certificate
        val certUrl: String? = null,
        val videoSavedLocally: Boolean = false,
        val certDaysLeft: Int = 90,
        val certOrderBusy: Boolean = false,
        val certOrderSent: Boolean = false,
    )
}
