package site.callevik.meshguard

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

/** Foreground start with the service type that Android 14 and later require. */
object Foreground {
    // The id is the service's NOTIFICATION_ID, so later updates replace this notification.
    fun start(service: Service, notification: Notification) =
        service.startForeground(MeshGuardVpnService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
}
