package com.lorvebex.casino

import android.net.Uri
import com.lorvebex.casino.models.NotificationAction
import com.lorvebex.casino.utils.GeneralUtils
import com.lorvebex.casino.utils.GenericGson
import com.lorvebex.casino.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeneralUtilsTest {

    @Test
    fun correctTrackCodeRewritesTheCodeInsideTarget() {
        val target = Uri.encode("https://game.example/play?trackCode=xCRM_abc&lang=en")
        assertEquals(
            "https://site.example/go?target=" + Uri.encode("https://game.example/play?trackCode=Xxabc&lang=en") + "&id=1",
            GeneralUtils.correctTrackCode("https://site.example/go?target=$target&id=1", "X")
        )
        assertEquals("https://site.example/go?id=1", GeneralUtils.correctTrackCode("https://site.example/go?id=1", "X"))
        val noCode = "https://site.example/go?target=" + Uri.encode("https://game.example/play")
        assertEquals(noCode, GeneralUtils.correctTrackCode(noCode, "X"))
    }

    @Test
    fun correctUrlParamsFillsOnlyWhatIsMissing() {
        Prefs(app).apply { pushToken = "t"; gaid = "g"; uid = "u" }
        val base = "https://site.example/home"
        assertEquals("https://site.example/page?trackCode=1&app_gaid=&app_token=t&app_gaid=g&app_uuid=u&app_name=syndicatecasino.",
            GeneralUtils.correctUrlParams(app, "https://site.example/page?trackCode=1&app_gaid=", base))
        val complete = "https://site.example/page?trackCode=1&app_token=a&app_gaid=b&app_uuid=c&app_name=d"
        assertSame(complete, GeneralUtils.correctUrlParams(app, complete, base))
        assertEquals("https://site.example/page", GeneralUtils.correctUrlParams(app, "https://site.example/page", base))
        assertEquals("mailto:trackCode=1", GeneralUtils.correctUrlParams(app, "mailto:trackCode=1", base))
    }

    @Test
    fun genericGsonKeepsTheListsElementType() {
        val actions = GenericGson.fromJsonTokenType<List<NotificationAction>>("""[{"action":"a","title":"t","icon":"i"}]""")
        assertEquals("a", actions[0].action)
    }
}
