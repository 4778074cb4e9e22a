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

class BroadcastViewModel : ViewModel() {

    // Черновик настроек комнаты
    data class RoomDraft(
        val name: String = "",
        val cover: String = "",
        val bg: String = "standart",
        val angels: List<String> = emptyList()
    )

    // Состояние UI
    data class UiState(
        val loading: Boolean = false,
        val error: String? = null,
        val list: List<BroadcastInfo> = emptyList(),
        val isOfficial: Boolean = true,

        // режим публикации
        val hosting: Boolean = false,
        // режим зрителя
        val watching: Boolean = false,
        val currentId: String? = null,
        val viewerCount: Int = 0,
        val hostName: String = "",
        val hostToken: String = "",
        val title: String = "",
        val cover: String = "",
        val startedAt: Long = 0L,
        val chatMessages: List<BroadcastChatMsg> = emptyList(),
        // мой токен в чате
        val myToken: String = "",
        val myNick: String = "",
        // есть ли свой аватар
        val myHasAvatar: Boolean = false,
        // список «Мои души»
        val souls: List<Viewer> = emptyList(),
        val soulsLoading: Boolean = false,
        val soulsLoaded: Boolean = false,
        // --- РЕЖИМЫ комнат ---
        val roomMode: String = "live",
        val roomName: String = "",
        val roomCover: String = "",
        val roomBg: String = "standart",
        val roomAngels: List<String> = emptyList(),
        val roomSaving: Boolean = false,
        // голод пилота и месяц, к которому он относится
        val hunger: Int = 0,
        val hungerMonth: String = "",
        // --- ГОСТЕВОЙ ПОДИУМ ---
        // режим эфира
        val bcastMode: String = "video",
        val bcastAngels: List<String> = emptyList(),
        // гости на сцене
        val guestList: List<GuestInfo> = emptyList(),
        // очередь заявок на сцену
        val pendingRequests: List<GuestRequest> = emptyList(),
        // я на сцене?
        val amGuest: Boolean = false,
        // я подал заявку и жду?
        val guestRequested: Boolean = false,
        val mySeat: Int = 0,
        val guestMicOn: Boolean = true,
        val guestCamOn: Boolean = true,
        // уровни голоса по токену
        val voiceLevels: Map<String, Float> = emptyMap(),
        // --- КОШЕЛЁК ---
        val balance: Int = 0,
        val walletLoading: Boolean = false,
        val walletHistory: List<ru.syvano.app.data.model.WalletTx> = emptyList(),
        val giftCatalog: List<ru.syvano.app.data.model.GiftItem> = emptyList(),
        val showGiftSheet: Boolean = false,
        // лента подарков в эфире
        val giftFeed: List<GiftFeedItem> = emptyList(),
        // --- ГОЛОД ПИЛОТА + ЗАРАБОТОК ЗА МЕСЯЦ ---
        val hungerDone: Int = 0,
        val monthEarned: Int = 0,
        val officialTiers: Map<String, Int> = emptyMap(),

        // флаг падения соединения
        val wsDown: Boolean = false,
        // состояние своих микрофона и камеры у хоста
        val hostMicOn: Boolean = true,
        val hostCamOn: Boolean = true,
        // заблокированы ли микрофон/камера
        val lockedMic: Boolean = false,
        val lockedCam: Boolean = false,
        val isFollowing: Boolean = false,
        val followBusy: Boolean = false,
        // --- ПОДПИСЧИКИ ---
        val followers: List<Follower> = emptyList(),
        val followersLoading: Boolean = false,
        // --- КРАСНАЯ ПАПКА ---
        val isRed: Boolean = false,
        val redDoor: Boolean = false,
        val redBusy: Boolean = false,
        val redPinError: String? = null,
        val redLocked: Boolean = false,
        // --- ИСПОВЕДАЛЬНЯ ---
        val confessions: List<ru.syvano.app.data.ws.ConfessItem> = emptyList(),
        val confessBusy: Boolean = false,
        // --- ПРИЗРАК ---
        val ghostMode: Boolean = false,
        val ghostBusy: Boolean = false,
        val ghostSinceTs: Long = 0L,
        val ghostCount: Int = 0,
        // --- ОБРЯД ---
        val ceremonyOn: Boolean = false,
        val ceremonyStep: Int = 0,
        val ceremonyNick: String = "",
        val iSigned: Boolean = false,
        val partnerSigned: Boolean = false,
        val ceremonyBusy: Boolean = false,
        val ceremonyDone: Boolean = false,
        // --- СЕРТИФИКАТ ---
        val certUrl: String? = null,
        val videoSavedLocally: Boolean = false,
        // дней до конца срока сертификата, по умолчанию -1
        val certDaysLeft: Int = -1,
        // --- СЕРТИФИКАТ — ЗАКАЗ ---
        // идёт отправка заказа
        val certOrderBusy: Boolean = false,
        // заказ отправлен
        val certOrderSent: Boolean = false
    )
}
