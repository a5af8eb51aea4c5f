/*
 * Gathers stateless static helpers, most of which construct one platform or library object or read
 * or write one member. Each of those forwards its arguments unchanged and returns what the wrapped
 * constructor or member yields. They share no state and need no call order.
 */
package kotlin.streams.jdk8

import android.app.Notification
import android.content.Context
import android.graphics.SurfaceTexture
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import java.util.Arrays
import java.util.stream.IntStream
import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`
import org.qtproject.qt.android.QtActivityBase

// Thin wrappers around platform APIs that are only available on newer API levels.
object `StreamsKt$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(context: Context?, id: String?): Notification.Builder {
        // The builder is bound to the notification channel named by id; context and id are passed
        // through as given, null included.
        return Notification.Builder(context, id)
    }

    @JvmStatic
    fun m(singleBufferMode: Boolean): SurfaceTexture {
        return SurfaceTexture(singleBufferMode)
    }

    @JvmStatic
    fun m(rowCount: Int, columnCount: Int, isHierarchical: Boolean): AccessibilityNodeInfo.CollectionInfo {
        // For example, 3, 2, false describes a flat collection of three rows and two columns.
        return AccessibilityNodeInfo.CollectionInfo(rowCount, columnCount, isHierarchical)
    }

    @JvmStatic
    fun m(cache: `ClassValueCtorCache$cache$1`, type: Class<*>): Any? {
        // The result is whatever the cache's get returns for this class, including null.
        return cache.get(type)
    }

    @JvmStatic
    fun m(file: String?, other: String?, reason: String?): FileSystemException {
        return FileSystemException(file, other, reason)
    }

    @JvmStatic
    fun m_2(file: String?, other: String?, reason: String?): NoSuchFileException {
        // Same arguments as the three-string m, but the type is the more specific
        // NoSuchFileException.
        return NoSuchFileException(file, other, reason)
    }

    @JvmStatic
    fun m(args: IntArray): IntStream {
        // The stream covers the whole array in index order, so an empty array gives an empty
        // stream.
        return Arrays.stream(args)
    }

    @JvmStatic
    fun m() {}

    /**
     * Direct field write of {@code WindowManager.LayoutParams.layoutInDisplayCutoutMode}.
     */
    @JvmStatic
    fun m(params: WindowManager.LayoutParams, mode: Int) {
        // The mode is stored as given, with no range check here.
        params.layoutInDisplayCutoutMode = mode
    }

    /**
     * Multi-window mode query — returns true when the activity is running in
     * multi-window mode.
     */
    @JvmStatic
    fun m(activity: QtActivityBase): Boolean {
        return activity.isInMultiWindowMode
    }

    @JvmStatic
    fun `m$1`() {}
}
