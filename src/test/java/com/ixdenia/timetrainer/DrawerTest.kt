/*
 * Robolectric tests for MainActivity's navigation drawer. Each test picks a drawer item, checks
 * that the drawer closed, and inspects the intent the activity started. The how-to-use screen and
 * the two about screens are then built from those intents and checked for their title, text, link
 * buttons and up arrow. The rate and contact items are picked twice: once normally, and once after
 * the shadow application is told to check activities, so that with no matching app the alert or
 * toast appears instead.
 */
package com.ixdenia.timetrainer

import android.app.Activity
import android.content.Intent
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    /** Opens the drawer, picks the item and returns the intent it started, checking the drawer closed. */
    private fun pick(activity: MainActivity, id: Int): Intent? {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)!!
        drawer.openDrawer(GravityCompat.START)
        idle(1000)
        // performIdentifierAction triggers the item as a tap would, which reaches the activity's
        // navigation listener.
        activity.findViewById<NavigationView>(R.id.nav_view)!!.menu.performIdentifierAction(id, 0)
        idle(1000)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // nextStartedActivity removes and returns the oldest start not yet read, so each call sees
        // one start, or null if the pick started nothing.
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * Walks the view tree depth first and collects every Button in layout order.
     */
    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun upFinishes(activity: Activity) {
        // The up arrow reaches onOptionsItemSelected as a menu item with the home id, so this one
        // is built to match.
        val home = org.robolectric.fakes.RoboMenuItem(android.R.id.home)
        activity.onOptionsItemSelected(home as MenuItem)
        assertTrue(activity.isFinishing)
    }

    /** Each of the four link buttons sends ACTION_VIEW with an address of its own. */
    private fun <T : Activity> linksOpenTheirAddresses(type: Class<T>) {
        val screen = Robolectric.buildActivity(type).setup().get()
        val addresses = buttons(screen.window.decorView).map { button ->
            button.performClick()
            val sent = shadowOf(screen).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, sent.action)
            sent.data.toString()
        }
        // Four distinct addresses means no two buttons share a link, since duplicates would shrink
        // the set below 4.
        assertEquals(4, addresses.toSet().size)
        upFinishes(screen)
    }

    @Test
    fun howToUseOpensAndGoesBack() {
        val sent = pick(startMain().get(), R.id.nav_how_to_use)!!
        assertEquals(ActivityHowToUse::class.java.name, sent.component!!.className)
        val screen = Robolectric.buildActivity(ActivityHowToUse::class.java, sent).setup().get()
        assertEquals("How to use", screen.supportActionBar!!.title)
        // The text is read as the first child of the layout's root, so this breaks if the TextView
        // stops being first in activity_how_to_use.
        val text = (screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as TextView
        assertEquals(screen.getString(R.string.how_to_use_text), text.text.toString())
        upFinishes(screen)
    }

    @Test
    fun aboutAndMapleSoftworksLinksOpenTheirAddresses() {
        val activity = startMain().get()
        assertEquals(ActivityAboutJustin::class.java.name, pick(activity, R.id.nav_about)!!.component!!.className)
        linksOpenTheirAddresses(ActivityAboutJustin::class.java)
        assertEquals(ActivityLeafcutter::class.java.name, pick(activity, R.id.nav_leafcutter)!!.component!!.className)
        linksOpenTheirAddresses(ActivityLeafcutter::class.java)
    }

    @Test
    fun visitSiteSendsItsAddress() {
        val sent = pick(startMain().get(), R.id.nav_visit_justin)!!
        assertEquals(Intent.ACTION_VIEW, sent.action)
        assertEquals("https://www.music-tutor.example", sent.data.toString())
    }

    @Test
    fun rateSendsTheStoreIntentOrSaysTheStoreIsMissing() {
        val activity = startMain().get()
        val sent = pick(activity, R.id.nav_rate)!!
        assertEquals("market://details?id=com.ixdenia.timetrainer", sent.data.toString())
        val flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        // Masking with the expected flags checks that all three are set and ignores any others the
        // intent carries.
        assertEquals(flags, sent.flags and flags)

        // From here a start with no matching activity throws instead of being recorded, as on a
        // device with no app store.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        pick(activity, R.id.nav_rate)
        assertEquals("Store not available",
                latestAlert().title())
    }

    @Test
    fun contactOpensTheEmailChooserOrToasts() {
        val activity = startMain().get()
        val sent = pick(activity, R.id.nav_contact)!!
        assertEquals(Intent.ACTION_CHOOSER, sent.action)
        // The chooser wraps the actual email intent in EXTRA_INTENT.
        val email = sent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("message/rfc822", email.type)
        assertEquals("support@app-maker.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        pick(activity, R.id.nav_contact)
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast())
    }
}
