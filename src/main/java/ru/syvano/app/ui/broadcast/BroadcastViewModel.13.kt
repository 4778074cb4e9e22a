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
 * Holds one UiState for the broadcast screen; every broadcast feature (hosting, watching, guests,
 * wallet, gifts, ceremony) reads and writes fields of that single value.
 */
class BroadcastViewModel : ViewModel() {


    /**
     * Immutable snapshot: change it with copy() so observers see a new instance. Every field has a
     * default, so UiState() is a valid empty starting state.
     */
    data class UiState(
        val loading: Boolean = false,
        val error: String? = null,
        val list: List<BroadcastInfo> = emptyList(),
        val isOfficial: Boolean = false,
        val hosting: Boolean = false,
        val watching: Boolean = false,
        val currentId: String? = null,
        val viewerCount: Int = 0,
        val hostName: String = "",
        /** Token ведущего. */
        val hostToken: String = "",
        /** Название эфира. */
        val title: String = "",
        /** Cover URL эфира. */
        val cover: String = "",
        /** Когда эфир стартовал. */
        val startedAt: Long = 0L,
        /** Live-чат эфира. */
        val chatMessages: List<BroadcastChatMsg> = emptyList(),
        /** Мой token. */
        val myToken: String = "",
        /** Мой nick. */
        val myNick: String = "",
        /** Есть ли у меня аватар. */
        val myHasAvatar: Boolean = false,
        val souls: List<Viewer> = emptyList(),
        val soulsLoading: Boolean = false,
        val soulsLoaded: Boolean = false,
        val roomMode: String = "",
        val roomName: String = "",
        val roomCover: String = "",
        val roomBg: String = "",
        val roomAngels: List<String> = emptyList(),
        val roomSaving: Boolean = false,
        val hunger: Int = 0,
        val hungerMonth: String = "",
        val bcastMode: String = "",
        val bcastAngels: List<String> = emptyList(),
        val guestList: List<GuestInfo> = emptyList(), // уже на сцене
        val pendingRequests: List<GuestRequest> = emptyList(), // поднятые руки
        val amGuest: Boolean = false,         // я уже на сцене
        val guestRequested: Boolean = false,  // моя рука поднята
        val mySeat: Int = -1,
        val guestMicOn: Boolean = false,
        val guestCamOn: Boolean = false,
        /** Аудио-уровни участников эфира по token. */
        val voiceLevels: Map<String, Float> = emptyMap(),
        /** Баланс кошелька. */
        val balance: Int = 0,
        val walletLoading: Boolean = false,
        val walletHistory: List<WalletTx> = emptyList(),
        /** Каталог подарков. */
        val giftCatalog: List<GiftItem> = emptyList(),
        /** Открыта ли шторка подарков. */
        val showGiftSheet: Boolean = false,
        /** Лента последних подарков на экране. */
        val giftFeed: List<GiftFeedItem> = emptyList(),
        val hungerDone: Int = 0,
        val monthEarned: Int = 0,
        val officialTiers: Map<String, Int> = emptyMap(),
        /** Нет связи по WebSocket. */
        val wsDown: Boolean = false,
        val hostMicOn: Boolean = false,
        val hostCamOn: Boolean = false,
        val lockedMic: Boolean = false,
        val lockedCam: Boolean = false,
        /** Я подписан на ведущего этого эфира. */
        val isFollowing: Boolean = false,
        val followBusy: Boolean = false,
        /** Список подписчиков. */
        val followers: List<Follower> = emptyList(),
        val followersLoading: Boolean = false,
        val isRed: Boolean = false,
        val redDoor: Boolean = false,
        val redBusy: Boolean = false,
        val redPinError: String? = null,
        val redLocked: Boolean = false,
        val confessions: List<ConfessItem> = emptyList(),
        val confessBusy: Boolean = false,
        val ghostMode: Boolean = false,
        val ghostBusy: Boolean = false,
        val ghostSinceTs: Long = 0L,
        val ghostCount: Int = 0,
        val ceremonyOn: Boolean = false,
        val ceremonyStep: Int = 0,
        val ceremonyNick: String = "",
        val iSigned: Boolean = false,
        val partnerSigned: Boolean = false,
        val ceremonyBusy: Boolean = false,
        val ceremonyDone: Boolean = false,
        val certUrl: String? = null,
        val videoSavedLocally: Boolean = false,
        val certDaysLeft: Int = 0,
        val certOrderBusy: Boolean = false,
        val certOrderSent: Boolean = false,
    )
}
