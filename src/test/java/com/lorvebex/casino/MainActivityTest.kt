package com.lorvebex.casino

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.WebView
import com.lorvebex.casino.activities.MainActivity
import com.lorvebex.casino.stubs.TrackerStub
import com.lorvebex.casino.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val prefs = Prefs(app).apply {
        baseUrl = "https://site.example/home"
        pushToken = "token"
        gaid = "gaid"
        uid = "uid"
    }
    private val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))

    private fun startMain() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun MainActivity.webView() = shadowOf(findViewById<WebView>(R.id.webView))

    @Test
    fun showsBaseUrlWithParametersKeepsThemOnLinksReloadsAndGoesBack() {
        val main = startMain()
        val params = "app_token=token&app_gaid=gaid&app_uuid=uid&app_name=syndicatecasino."
        assertEquals("https://site.example/home?trackCode=crm_Synd_apk&$params", main.webView().lastLoadedUrl)

        @Suppress("DEPRECATION")
        main.webView().webViewClient.shouldOverrideUrlLoading(main.findViewById(R.id.webView), "https://site.example/game?trackCode=x")
        assertEquals("https://site.example/game?trackCode=x&$params", main.webView().lastLoadedUrl)

        setNetwork(false)
        setNetwork(true)
        assertEquals(1, main.webView().reloadInvocations)

        main.webView().pushEntryToHistory("https://site.example/home")
        main.webView().pushEntryToHistory("https://site.example/game")
        @Suppress("DEPRECATION")
        main.onBackPressed()
        assertEquals(1, main.webView().goBackInvocations)
        assertFalse(main.isFinishing)
        @Suppress("DEPRECATION")
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun downloadsUpdateAndOpensInstallerWhenItCompletes() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        TrackerStub("", latestVersionCode = BuildConfig.VERSION_CODE + 1).use { tracker ->
            val main = startMain()
            val request = shadowOf(await { downloads.getRequest(prefs.downloadId) })
            assertEquals("/version?app_id=APP_ID&version_code=10005", tracker.requests.first().toString())
            assertEquals("https://tracker.example/app-10006.apk", request.uri.toString())

            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, prefs.downloadId + 1))
            await { Unit }
            assertNull(shadowOf(main).nextStartedActivity)

            app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, prefs.downloadId))
            val installer = await { shadowOf(main).nextStartedActivity }
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("content://com.lorvebex.casino.provider/external_files/Download/update.apk", installer.data.toString())
            assertEquals("application/vnd.android.package-archive", installer.type)
            assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
    }

    @Test
    fun noUpdateWithoutDownloadValue() {
        TrackerStub("", latestVersionCode = BuildConfig.VERSION_CODE).use { tracker ->
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            startMain()
            await { tracker.requests.firstOrNull() }
            repeat(20) { await { Unit } }
            assertEquals(0, downloads.requestCount)
        }
    }

    @Test
    fun fileFromPageWaitsForStoragePermission() {
        val main = startMain()
        main.webView().downloadListener.onDownloadStart(
            "https://site.example/files/get?id=1", "", "attachment; filename=\"report.pdf\"", "application/pdf", 10
        )
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        assertTrue(prefs.isWritePermissionAsked)
        val requestCode = shadowOf(main).lastRequestedPermission.requestCode
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        main.onRequestPermissionsResult(requestCode, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(0, downloads.requestCount)

        main.onRequestPermissionsResult(requestCode, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("https://site.example/files/get?id=1", request.uri.toString())
        assertTrue(request.destination.toString().endsWith("/Download/report.pdf"))
        assertEquals("application/pdf", request.mimeType)
    }
}
