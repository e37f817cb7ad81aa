/*
 * Holds a kind number and a target object, and serves as whichever callback the caller needs: menu
 * close, submenu and hover callbacks, profile-install diagnostics, a VPN dialer that protects
 * sockets, a reflective window-layout listener registrar, or an atomic state holder over a
 * MutableStateFlow. Most instance methods cast target to the type their role expects, so a
 * TaskHost must be built with a target that fits the methods called on it. The companion adds two
 * pure helpers: naming a network's transports and counting full chunks.
 */
package app.dispatch

import android.app.Activity
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.util.Log
import android.util.SparseIntArray
import android.view.MenuItem
import androidx.datastore.core.Data
import androidx.datastore.core.Final
import androidx.datastore.core.ReadException
import androidx.datastore.core.State
import androidx.datastore.core.UnInitialized
import androidx.profileinstaller.ProfileInstallReceiver
import menu.CascadingPopup
import menu.DelayedHoverTask
import menu.MenuCallback
import menu.MenuEntry
import menu.MenuModel
import menu.ShownMenu
import menu.SubMenuModel
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.concurrent.atomic.AtomicInteger
import widget.ActionCallback
import widget.HoverListener
import widget.MenuPresenter
import libXray.DialerController
import profile.InstallDiagnostics
import site.callevik.meshguard.MeshGuardVpnService

class TaskHost(val kind: Int, var target: Any?) : InstallDiagnostics, HoverListener, MenuCallback, ActionCallback, DialerController {

    /**
     * The flag is not used, and target starts as null.
     */
    constructor(kind: Int, flag: Boolean) : this(kind, null)

    // The backing object depends on the kind.
    constructor(kind: Int) : this(
        kind,
        when (kind) {
            8 -> AtomicInteger(0)
            // Kind 9 starts with UnInitialized, which updateState replaces with whatever state
            // arrives first.
            9 -> kotlinx.coroutines.flow.MutableStateFlow(UnInitialized.INSTANCE)
            // The true access-order flag makes iteration run from the least to the most recently
            // accessed entry.
            19 -> LinkedHashMap<Any?, Any?>(0, 0.75f, true)
            else -> SparseIntArray()
        },
    )

    override fun onCloseMenu(menu: MenuModel, allMenusAreClosing: Boolean) {
        // Closing a submenu closes its whole root menu (passing false) before the presenter's
        // callback, if set, is told of the close.
        if (menu is SubMenuModel) {
            menu.parentMenu.rootMenu().close(false)
        }
        val callback = (target as MenuPresenter).callback
        if (callback != null) {
            callback.onCloseMenu(menu, allMenusAreClosing)
        }
    }

    /**
     * Cancels anything posted with this menu as the token, such as the delayed hover task from
     * onItemHoverEnter.
     */
    override fun onItemHoverExit(menu: MenuModel, menuItem: MenuItem) {
        (target as CascadingPopup).handler.removeCallbacksAndMessages(menu)
    }

    /**
     * A null submenu gives false. Otherwise the submenu must be a SubMenuModel or the cast throws,
     * and the answer comes from the presenter's callback, or is false when no callback is set.
     */
    override fun onOpenSubMenu(subMenu: MenuModel?): Boolean {
        val presenter = target as MenuPresenter
        if (subMenu == null) {
            return false
        }
        (subMenu as SubMenuModel).menuItem.javaClass
        val callback = presenter.callback
        if (callback != null) {
            return callback.onOpenSubMenu(subMenu)
        }
        return false
    }

    override fun onProfileCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun onItemHoverEnter(menu: MenuModel, item: MenuEntry) {
        val popup = target as CascadingPopup
        val handler = popup.handler
        // A null token clears every pending message on the popup's handler, so only the latest
        // hover can fire.
        handler.removeCallbacksAndMessages(null)
        val list = popup.shownMenus
        val count = list.size
        var i = 0
        // Searches by identity for the shown menu that holds the hovered menu; i becomes -1 when
        // it is not shown, and then nothing is posted.
        while (true) {
            if (i >= count) {
                i = -1
                break
            }
            if (menu === (list[i] as ShownMenu).menu) {
                break
            }
            i++
        }
        if (i == -1) {
            return
        }
        // The task gets the menu shown right after this one, or null when this is the last; with
        // shown menus [A, B], hovering in A passes B and hovering in B passes null.
        val next: ShownMenu? = if (i + 1 < list.size) list[i + 1] as ShownMenu else null
        // Posted 200 ms ahead with the menu as the token, so onItemHoverExit for that menu can
        // cancel it.
        handler.postAtTime(DelayedHoverTask(this, next, item, menu), menu, SystemClock.uptimeMillis() + 200)
    }

    override fun onInstallResult(resultCode: Int, diagnostics: Any?) {
        val name = when (resultCode) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Codes 6 to 8 log at error level, with diagnostics cast to Throwable, so diagnostics must
        // then be a Throwable or null; other codes log at debug level. Every code then becomes the
        // receiver's result code.
        when (resultCode) {
            6, 7, 8 -> Log.e("ProfileInstaller", name, diagnostics as Throwable?)
            else -> Log.d("ProfileInstaller", name)
        }
        (target as ProfileInstallReceiver).setResultCode(resultCode)
    }

    override fun toString(): String {
        return when (kind) {
            // Kind 12 wraps the string target in angle brackets, so "x" gives "<x>"; other kinds
            // use the default form.
            12 -> "<" + (target as String) + ">"
            else -> super.toString()
        }
    }

    fun registerWindowLayoutListener(
        windowLayoutComponent: Any,
        valueClass: kotlin.reflect.KClass<*>,
        activity: Activity,
        consumer: (Any) -> Unit,
    ): androidx.window.core.ConsumerAdapter.Subscription {
        // Target must be a ClassLoader. The proxy implements the Consumer interface loaded through
        // it and forwards calls to consumerHandler, and addWindowLayoutInfoListener is found and
        // called by reflection, so any reflection failure propagates. The returned Subscription
        // keeps the remove method, the component and this same proxy instance, which removal
        // needs.
        val consumerHandler = androidx.window.core.ConsumerAdapter.ConsumerHandler(valueClass, consumer)
        val javaConsumer = Proxy.newProxyInstance(
            target as ClassLoader,
            arrayOf(consumerClass()),
            consumerHandler,
        )
        windowLayoutComponent.javaClass.getMethod("addWindowLayoutInfoListener", Activity::class.java, consumerClass()).invoke(windowLayoutComponent, activity, javaConsumer)
        val removeWindowLayoutInfoListenerMethod: Method = windowLayoutComponent.javaClass.getMethod("removeWindowLayoutInfoListener", consumerClass())
        return androidx.window.core.ConsumerAdapter.Subscription(removeWindowLayoutInfoListenerMethod, windowLayoutComponent, javaConsumer)
    }

    /**
     * Looks the class up again on each call, through the ClassLoader held in target.
     */
    fun consumerClass(): Class<*> = (target as ClassLoader).loadClass("java.util.function.Consumer")

    override fun protectFd(fd: Long): Boolean {
        // The Long descriptor is narrowed to Int before protect; the result is logged and returned
        // as is.
        val result = (target as MeshGuardVpnService).protect(fd.toInt())
        Log.d("MeshGuardVPN", ">>> protectFd($fd) → $result")
        return result
    }

    fun currentValue(): State? {
        // Reads the flow's value without suspending; for kind 9 it holds UnInitialized until
        // updateState first runs.
        val stateFlow = target as kotlinx.coroutines.flow.MutableStateFlow<*>
        return stateFlow.value as State?
    }

    fun updateState(newState: State) {
        var prev: Any?
        var next: State
        val stateFlow = target as kotlinx.coroutines.flow.MutableStateFlow<Any?>
        // Compare-and-set loop: if another writer changes the value between the read and the set,
        // it reads again and decides again. With a current Data at version 3, a new version 5
        // wins, while a new version 3 keeps the current state because equal is not newer. Any
        // state not named below throws.
        do {
            prev = stateFlow.value
            val current = prev as State?
            // A newer version replaces the data state; a final state is kept.
            next = when (current) {
                is ReadException, UnInitialized.INSTANCE -> newState
                is Data -> if (newState.version > current.version) newState else current
                is Final -> current
                else -> throw NoWhenBranchMatchedException()
            }
        } while (!stateFlow.compareAndSet(prev, next))
    }

    companion object {
        @JvmStatic
        fun transportNames(capabilities: NetworkCapabilities?): ArrayList<String> =
            ArrayList<String>().apply {
                // Without NET_CAPABILITY_INTERNET, the result is only "none", whatever the transports are.
                if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    add("none")
                    return@apply
                }
                // Every matching transport is added, in the order wifi, ethernet, vpn, mobile,
                // bluetooth, so a VPN over Wi-Fi gives ["wifi", "vpn"].
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) add("wifi")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("ethernet")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("vpn")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("mobile")
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) add("bluetooth")
                // NET_CAPABILITY_INTERNET with no listed transport gives "other".
                if (isEmpty() && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) add("other")
                if (isEmpty()) add("none")
            }

        @JvmStatic
        fun countChunks(sampleCount: Int, chunkSize: Int): Int {
            // Only full chunks are counted, and a leftover partial chunk is not.
            var size = 0
            var chunks = 0
            var i = 0
            // Example: 5 samples with chunkSize=2 close two chunks and leave one sample, so the result is
            // 2.
            while (i < sampleCount) {
                size++
                if (size == chunkSize) {
                    chunks++
                    size = 0
                } else if (size > chunkSize) {
                    chunks++
                    size = 1
                }
                i++
            }
            // For a positive chunkSize, size ends below chunkSize, so nothing is added. With
            // chunkSize 0 or less, every sample closes a chunk and one more is added here: 3
            // samples with chunkSize 0 give 4, and 0 samples give 1.
            return if (size + 1 > chunkSize) chunks + 1 else chunks
        }
    }
}
