/*
 * Robolectric tests that walk HomeActivity from the category grid to subcategories, the category
 * map, a provider profile and its reviews, checking what each screen shows. Each test logs in
 * through the TestBackend rule and opens HomeActivity with HomeScreens.open. It reaches the map
 * with tapCategory and then mapAt, which hands the fragment a FakeMap and a device fix because the
 * real map never calls back here. Asynchronous answers are met by polling with waitFor. The tests
 * that leave a screen early wrap their steps in rxErrors, so a late answer that throws fails the
 * test.
 */
package com.garsanix.user

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.facebook.soloader.SoLoader
import com.garsanix.user.HomeScreens.top
import com.garsanix.user.activities.HomeActivity
import com.garsanix.user.fragments.CategoryMapFragment
import com.garsanix.user.fragments.ProfileDetailsFragment
import com.garsanix.user.fragments.ReviewFragment
import com.garsanix.user.fragments.SubCategoriesListFragment
import com.google.android.gms.location.places.ui.PlaceAutocomplete
import com.google.android.gms.location.places.ui.PlaceAutocompleteActivity
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.VisibleRegion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 8 and 9: the category grid and its subcategories, providers on the map, a provider's profile and reviews. */
@RunWith(RobolectricTestRunner::class)
class BrowseJobsTest {
    companion object {
        /**
         * Puts SoLoader in test mode before any test, so it doesn't try to load native libraries
         * under Robolectric.
         */
        @BeforeClass @JvmStatic fun noNativeLibs() = SoLoader.setInTestMode()

        /** Opens a category of the home grid by its row, as the user taps it. */
        fun tapCategory(home: HomeActivity, row: Int) {
            val grid = home.top.requireView().findViewById<RecyclerView>(R.id.rv_categories)
            // The grid fills only once the backend answers, so a click before that would find no
            // row.
            waitFor("categories") { grid.adapter!!.itemCount > 0 }
            grid.rows()[row].performClick()
            // Waits until the screen now on top has made its view, since the click only schedules
            // it.
            waitFor("next screen") { home.top.view != null }
        }

        /** The map of the open category, its device fix at [lat], [lng] (the fused location provider's part). */
        fun mapAt(home: HomeActivity, lat: Double, lng: Double): FakeMap {
            // The cast throws unless the tapped category went straight to the map, as rows 1 and 2
            // do in these tests.
            val fragment = home.top as CategoryMapFragment
            val map = FakeMap()
            // The map must be ready before the fix arrives, because a fix that comes first is
            // passed over, as a later test shows.
            fragment.onMapReady(map.map)
            fragment.onLocationChanged(Location("fused").apply { latitude = lat; longitude = lng })
            waitFor("providers on the map") { map.shown.isNotEmpty() }
            return map
        }
    }

    /**
     * Each test logs in on it, and one test stops its server to make requests fail.
     */
    @get:Rule val backend = TestBackend()
    /**
     * Pauses, stops and destroys every HomeActivity that was opened, so no screen keeps listening
     * into the next test.
     */
    @After fun closeScreens() = HomeScreens.closeAll()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun homeGridOpensSubcategoriesAndTheirMap() {
        backend.loggedIn()
        val home = HomeScreens.open()
        val grid = home.top.requireView().findViewById<RecyclerView>(R.id.rv_categories)
        waitFor("categories") { grid.adapter!!.itemCount > 0 }
        val rows = grid.rows()
        assertEquals(listOf("Cleaning", "Plumbing", "Electrical", "Movers", "Gardening", "Painting"),
            rows.map { it.text(R.id.txt_category_name) })
        // The first category shows a count of 2, matching the two subcategories listed below.
        assertEquals(app.getString(R.string.subcategories_count, "2"), rows[0].text(R.id.txt_subcat_count))

        tapCategory(home, 0)
        val subs = home.top as SubCategoriesListFragment
        assertEquals("Cleaning", subs.requireView().text(R.id.toolbar_title))
        val subGrid = subs.requireView().findViewById<RecyclerView>(R.id.rv_categories)
        waitFor("subcategories") { subGrid.adapter!!.itemCount > 0 }
        assertEquals(listOf("House cleaning", "Window cleaning"), subGrid.rows().map { it.text(R.id.txt_category_name) })

        // Tapping the second subcategory opens the map titled with that subcategory's name.
        subGrid.rows()[1].performClick()
        waitFor("the map") { home.top is CategoryMapFragment }
        assertEquals("Window cleaning", home.top.requireView().text(R.id.toolbar_title))
    }

    /** The user leaves the subcategories before their list arrives: nothing breaks. */
    @Test fun leavingTheSubcategoriesBeforeTheirListArrives() {
        backend.loggedIn()
        val home = HomeScreens.open()
        val grid = home.top.requireView().findViewById<RecyclerView>(R.id.rv_categories)
        waitFor("categories") { grid.adapter!!.itemCount > 0 }
        grid.rows()[0].performClick()
        // Runs the pending add so that the pop below has the subcategories screen to remove while
        // its request is still out.
        home.supportFragmentManager.executePendingTransactions()
        home.supportFragmentManager.popBackStackImmediate()
        // settle gives the list's answer a second to land on the removed screen. Any error it
        // throws reaches RxJavaPlugins and is collected here.
        assertEquals(emptyList<Throwable>(), rxErrors { settle() })
    }

    @Test fun mapShowsProvidersNearbyAndOpensAProfileWithReviews() {
        backend.loggedIn()
        val home = HomeScreens.open()
        tapCategory(home, 1)
        // A fix close to the first plumber's pin, whose distance the info window shows below.
        val map = mapAt(home, 30.27, -97.74)
        // Plumbers: James Carter in Austin and Carlos Mendoza in Mexico City, both within the first 2000 miles.
        assertEquals(listOf(30.26, 19.43), map.shown.map { it.second.position.latitude })
        // FakeMap.icon turns a marker's icon into text naming its resource, here the green pin.
        assertEquals("zza[${R.drawable.pin_green}]", map.icon(map.shown[0].second))

        val james = map.shown[0].first
        map.tapMarker(james)
        val info = map.infoWindow(james)
        assertEquals("James Carter", info.text(R.id.tv_provider_name))
        // The distance from the fix to the pin is formatted into R.string.miles.
        assertEquals(app.getString(R.string.miles, "0.91"), info.text(R.id.tv_distance))

        map.tapInfoWindow(james)
        // Both the type and the name are awaited, since the profile screen can show before its
        // details arrive.
        waitFor("the profile") { home.top is ProfileDetailsFragment && home.top.requireView().text(R.id.txt_user_name) == "James Carter" }
        val profile = home.top.requireView()
        assertEquals("Carter & Sons Plumbing", profile.text(R.id.txt_company_name))
        assertEquals("Licensed plumber: leaks, drains, water heaters.", profile.text(R.id.txt_about_user))
        assertEquals(listOf("Plumbing"), profile.findViewById<RecyclerView>(R.id.rv_service_offered).rows().map { it.text(R.id.txt_category) })
        val photos = profile.findViewById<RecyclerView>(R.id.rv_photos).rows()
        assertEquals(1, photos.size)
        photos[0].performClick()
        // Tapping a photo opens a dialog showing the picture. It is dismissed so it doesn't linger
        // as the latest dialog.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.sdvPicture).isShown)
        ShadowDialog.getLatestDialog().dismiss()

        profile.findViewById<View>(R.id.ll_show_reviews).performClick()
        waitFor("the reviews") { home.top is ReviewFragment }
        val reviews = home.top.requireView()
        // The reviews title is the prov_reviews text, a space and the provider's company name.
        assertEquals(app.getString(R.string.prov_reviews) + " Carter & Sons Plumbing", reviews.text(R.id.toolbar_title))
        val list = reviews.findViewById<RecyclerView>(R.id.rv_reviews)
        waitFor("review rows") { list.adapter!!.itemCount > 0 }
        assertEquals(listOf("On time and tidy.", "Fixed the leak in twenty minutes."), list.rows().map { it.text(R.id.txt_review) })
    }

    /** Reviews pulled offline stop refreshing and show none; reviews left before their request fails let the failure go. */
    @Test fun reviewsPulledOfflineOrLeftBeforeTheirRequestFails() {
        backend.loggedIn()
        val home = HomeScreens.open()
        tapCategory(home, 1)
        val map = mapAt(home, 30.27, -97.74)
        // Tapping the info window alone, without a marker tap, opens the profile.
        map.tapInfoWindow(map.shown[0].first)
        waitFor("the profile") { home.top is ProfileDetailsFragment && home.top.requireView().text(R.id.txt_user_name) == "James Carter" }
        val showReviews = home.top.requireView().findViewById<View>(R.id.ll_show_reviews)
        showReviews.performClick()
        waitFor("the reviews") { home.top is ReviewFragment }
        val reviews = home.top.requireView()
        waitFor("review rows") { reviews.findViewById<RecyclerView>(R.id.rv_reviews).adapter!!.itemCount > 0 }
        val swipe = reviews.findViewById<SwipeRefreshLayout>(R.id.swipe_reviews)
        // The pull runs with no active network, and the network comes back afterward, so only this
        // refresh is offline.
        swipe.pullOffline()
        assertFalse(swipe.isRefreshing)
        // Offline, the spinner stops and the empty-list view shows instead of the rows.
        assertEquals(View.VISIBLE, reviews.findViewById<View>(R.id.rel_empty_list).visibility)

        backend.server.stop()
        // Back on the profile, showReviews is still that profile's view, so clicking it opens the
        // reviews again.
        home.supportFragmentManager.popBackStackImmediate()
        assertEquals(listOf<Throwable>(), rxErrors {
            showReviews.performClick()
            home.supportFragmentManager.executePendingTransactions()
            // The reviews screen is left before its failed request answers. settle lets the
            // failure arrive, and it must produce no Rx error.
            home.supportFragmentManager.popBackStackImmediate()
            settle()
        })
    }

    /** A device fix that comes before the map is ready is passed over; the first fix once it is ready centres the map. */
    @Test fun aFixBeforeTheMapIsReadyWaitsForTheMap() {
        backend.loggedIn()
        val home = HomeScreens.open()
        tapCategory(home, 1)
        (home.top as CategoryMapFragment).onLocationChanged(Location("fused").apply { latitude = 30.27; longitude = -97.74 })
        // mapAt then readies the map and sends a second fix, after which the markers must match
        // the first test's.
        assertEquals(listOf(30.26, 19.43), mapAt(home, 30.27, -97.74).shown.map { it.second.position.latitude })
    }

    /** Rule: the map asks for providers within the radius the camera shows, of the chosen availability, around a searched place. */
    @Test fun mapFiltersByVisibleRadiusAvailabilityAndSearchedPlace() {
        backend.loggedIn()
        val home = HomeScreens.open()
        tapCategory(home, 2)
        val map = mapAt(home, 30.27, -97.74)
        // Electricians within the first 2000 miles: Aisha Khan (Austin, not available) and Carlos Mendoza (Mexico City).
        fun pins() = map.shown.map { it.second.position.latitude to map.icon(it.second) }
        // Gray and green pins tell the unavailable provider from the available one.
        assertEquals(listOf(30.28 to "zza[${R.drawable.pin_gray}]", 19.43 to "zza[${R.drawable.pin_green}]"), pins())

        val screen = home.top.requireView()
        screen.findViewById<RadioButton>(R.id.rb_available_only).performClick()
        waitFor("available providers only") { map.shown.size == 1 }
        assertEquals(19.43, map.shown.single().second.position.latitude, 0.0)
        screen.findViewById<RadioButton>(R.id.rb_all).performClick()
        waitFor("all providers") { map.shown.size == 2 }

        // The user zooms in on Austin: the radius becomes half the visible diagonal, about 2 miles.
        map.pan(LatLng(30.28, -97.73), VisibleRegion(LatLng(30.265, -97.75), LatLng(30.265, -97.71),
            LatLng(30.295, -97.75), LatLng(30.295, -97.71), LatLngBounds(LatLng(30.265, -97.75), LatLng(30.295, -97.71))))
        // FakeMap.pan sets the camera target and the visible region, then fires a gesture move
        // start and a camera idle. The app reads both to narrow the radius, leaving only the pin
        // inside it.
        waitFor("Austin's electrician only") { map.shown.size == 1 }
        assertEquals(30.28, map.shown.single().second.position.latitude, 0.0)

        // A place search (the stand-in's result) moves the search there, with the same small radius.
        screen.findViewById<View>(R.id.tv_current_location).performClick()
        // Tapping the location label starts the place search for a result.
        val search = shadowOf(home).nextStartedActivityForResult
        assertEquals(PlaceAutocompleteActivity::class.java.name, search.intent.component!!.className)
        // The result is fed back with the place's coordinates and address as extras.
        shadowOf(home).receiveResult(search.intent, Activity.RESULT_OK, Intent().putExtra(PlaceAutocomplete.EXTRA_LATITUDE, 19.43)
            .putExtra(PlaceAutocomplete.EXTRA_LONGITUDE, -99.13).putExtra(PlaceAutocomplete.EXTRA_ADDRESS, "Mexico City"))
        // The search centre moves to the chosen place, and only the pin there remains.
        waitFor("Mexico City's electrician") { map.shown.singleOrNull()?.second?.position?.latitude == 19.43 }
        assertEquals("Mexico City", screen.text(R.id.tv_current_location))
    }
}
