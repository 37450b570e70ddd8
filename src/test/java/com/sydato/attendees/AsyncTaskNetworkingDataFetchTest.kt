/*
 * Runs AsyncTaskNetworkingDataFetch under Robolectric against a MockWebServer whose dispatcher
 * answers each path from the bodies map and returns 500 for any path missing from it. Each test
 * fills bodies, signs in or out through the session token and current user, and then calls run.
 * run waits on the task and drains the main looper, so the listener's result is ready to read.
 * Recorded requests show which calls were made, with what query and header, and which results came
 * from the cache instead.
 */
package com.sydato.attendees

import android.os.Looper
import com.google.gson.Gson
import com.sydato.attendees.event.EventConnectInvitationUpdated
import com.sydato.models.Attendee
import com.sydato.models.Attendee.ConnectionStatus
import com.sydato.persistence.BaseSessionState
import com.sydato.persistence.guideset.guide.Guide
import com.sydato.persistence.util.GlobalsUtil
import com.sydato.rest.rest.RetrofitProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AsyncTaskNetworkingDataFetchTest {
    private val server = MockWebServer()
    private val bodies = mutableMapOf<String, String>()
    /**
     * The dispatcher adds to this list from the server's threads while the test reads it, so a
     * copy-on-write list is used.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val invitationEvents = CopyOnWriteArrayList<EventConnectInvitationUpdated>()

    @Before
    fun setUp() {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                // The lookup uses the encoded path only, so queries are ignored; a removed body
                // yields 500, which the tests use to make a call fail.
                val body = bodies[request.requestUrl.encodedPath()] ?: return MockResponse().setResponseCode(500)
                return MockResponse().setBody(body)
            }
        })
        RetrofitProvider.baseUrl = server.url("/").toString()
        // Each test starts signed out, and tests that need a user sign in themselves.
        signIn(null)
    }

    @After
    fun tearDown() {
        server.shutdown()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onInvitationsUpdated(event: EventConnectInvitationUpdated) {
        invitationEvents.add(event)
    }

    @Test
    fun fetchesEveryAttendeePageOnceAndServesTheCacheAfter() {
        // The first page links to a second one, so the task must follow next until it is null.
        bodies["/attendees"] = page("/attendees/2", user("u2", "Bob"), user("u1", "Ann"))
        bodies["/attendees/2"] = page(null, user("u3", "Cid", checkedIn = false), user("u4", "Dan"))

        // The names come back sorted although the server sent Bob before Ann, and the checked-out
        // Cid is left out.
        assertEquals(listOf("Ann", "Bob", "Dan"), run().attendees.map { it.name })
        // The first fetch sends since=0 because nothing has been checked yet, and the second
        // page's absolute URL is requested as given.
        assertEquals(listOf("/attendees?product_identifier=prod&since=0", "/attendees/2"), requests.map { it.path })

        requests.clear()
        assertEquals(listOf("Ann", "Bob", "Dan"), run().attendees.map { it.name })
        // The unforced second run is served from the cache alone.
        assertEquals(0, requests.size)
    }

    @Test
    fun forcedAttendeeFetchAsksForChangesSinceTheLastCheckAndKeepsTheCacheWhenUnreachable() {
        bodies["/attendees"] = page(null, user("u1", "Ann"), user("u2", "Bob"))
        // Taken in seconds before the first run, as a lower bound for the since value the forced
        // run must send.
        val before = System.currentTimeMillis() / 1000
        run()
        // This change set renames Ann, checks Bob out and adds Eve.
        bodies["/attendees"] = page(null, user("u1", "Anne"), user("u2", "Bob", checkedIn = false), user("u5", "Eve"))
        requests.clear()

        // The changes are merged by id: Anne replaces Ann, Bob is removed as checked out, and Eve
        // is added.
        assertEquals(listOf("Anne", "Eve"), run(force = true).attendees.map { it.name })
        val since = requests.single().requestUrl.queryParameter("since")!!.toLong()
        // since is the last check time in ms converted to seconds, so it lies between the first
        // run's start and now.
        assert(since in before..System.currentTimeMillis() / 1000) { "since $since" }

        server.shutdown()
        // Signing in makes the run also try the user's calls, which fail too, yet the attendees
        // still come from the cache.
        signIn("u1")
        assertEquals(listOf("Anne", "Eve"), run(force = true).attendees.map { it.name })
    }

    @Test
    fun connectionsAreFetchedMarkedSortedAndCachedPerUser() {
        signIn("u1")
        // c1 pairs u1 with Bob under guide Expo, and c2 pairs Zoe with u1 under Art, so u1 is
        // first in one and second in the other.
        bodies["/connections"] = "[${connection("c1", "Expo", "u1", "u2" to "Bob")},${connection("c2", "Art", "u3" to "Zoe", "u1")}]"

        val first = run()
        // The connections are sorted by the other user's guide name, so Art (c2) comes before Expo
        // (c1).
        assertEquals(listOf("c2", "c1"), first.connections.map { it.id })
        val zoe = first.connections[0].users[0]
        // The other party, Zoe, is marked ACTIVE and given its connection's id and guide name.
        assertEquals(listOf(ConnectionStatus.ACTIVE, "c2", "Art"), listOf(zoe.connectionStatus, zoe.connectionId, zoe.connectionGuideName))
        // The signed-in token is sent as a bearer header.
        assertEquals("Bearer token-u1", requests.first { it.path == "/connections" }.getHeader("Authorization"))

        requests.clear()
        assertEquals(listOf("c2", "c1"), run().connections.map { it.id })
        assertEquals(0, requests.count { it.path == "/connections" })

        bodies["/connections"] = "[${connection("c1", "Expo", "u1", "u2" to "Bob")}]"
        // A forced fetch holding only c1 replaces the cached list instead of adding to it.
        run(force = true)
        bodies.remove("/connections")
        // When the next forced fetch fails with 500, the list from before is returned.
        assertEquals(listOf("c1"), run(force = true).connections.map { it.id })

        signIn("u9")
        // u9 has its own empty scope and its fetch fails, so none of u1's connections appear.
        assertEquals(listOf<String>(), run(force = true).connections.map { it.id })
    }

    @Test
    fun signedOutNeverRequestsTheUsersData() {
        bodies["/attendees"] = page(null, user("u1", "Ann"))
        run(force = true)
        // With no token and no current user, only the attendee path is requested.
        assertEquals(listOf("/attendees"), requests.map { it.requestUrl.encodedPath() })
    }

    @Test
    fun invitationsOfTheGuideAreKeptMarkedAndAnnounced() {
        signIn("u1")
        EventBus.getDefault().register(this)
        // i1 and i2 belong to guide 7, i3 to guide 8, and i4 has no guide at all.
        bodies["/invitations"] = "[${invitation("i1", "7", "u5" to "Eve", "u1")},${invitation("i2", "7", "u1", "u6" to "Fay")}," +
            "${invitation("i3", "8", "u1", "u7" to "Gus")},{\"id\":\"i4\",\"inviter\":${user("u1")},\"invitee\":${user("u8")}}]"

        val invitations = run().invitations
        assertEquals(listOf("i1", "i2"), invitations.map { it.id })
        // i1 was sent to u1, so its inviter Eve is INBOUND; i2 was sent by u1, so its invitee Fay
        // is OUTBOUND.
        assertEquals(ConnectionStatus.INBOUND, invitations[0].inviter.connectionStatus)
        assertEquals(ConnectionStatus.OUTBOUND, invitations[1].invitee.connectionStatus)
        // The fetch posts the update event exactly once.
        assertEquals(1, invitationEvents.size)

        // With no guide given, the result holds all four, including i4, which has no guide.
        assertEquals(listOf("i1", "i2", "i3", "i4"), run(guide = null).invitations.map { it.id })
    }

    @Test
    fun suggestedConnectionsOfTheProductAreFetchedPageByPageAndCached() {
        signIn("u1")
        // Each suggestion wraps the suggested user, and the first page links to a second.
        bodies["/suggested-connections"] = page("/suggested-connections/2", """{"user":${user("u8", "Hal")}}""")
        bodies["/suggested-connections/2"] = page(null, """{"user":${user("u9", "Ida")}}""")

        assertEquals(listOf("u8", "u9"), run().suggestedConnections.map { it.user.getIdLegacy() })
        // The guide's product is sent as product_identifier.
        assertEquals("prod", requests.first { it.path.startsWith("/suggested") }.requestUrl.queryParameter("product_identifier"))

        requests.clear()
        assertEquals(listOf("u8", "u9"), run().suggestedConnections.map { it.user.getIdLegacy() })
        // The second run reads the suggestions from the cache.
        assertEquals(0, requests.count { it.path.startsWith("/suggested") })
    }

    @Test
    fun resultCarriesEachUsersConnectionStatus() {
        signIn("u1")
        bodies["/attendees"] = page(null, user("u2", "Bob"), user("u5", "Eve"), user("u6", "Fay"), user("u7", "Gus"))
        bodies["/connections"] = "[${connection("c1", "Expo", "u1", "u2" to "Bob")}]"
        bodies["/invitations"] = "[${invitation("i1", "7", "u5" to "Eve", "u1")},${invitation("i2", "7", "u1", "u6" to "Fay")}]"
        bodies["/suggested-connections"] = page(null, """{"user":${user("u2", "Bob")}}""")

        val result = run()
        val status = { a: Attendee -> listOf(a.connectionStatus, a.connectionId, a.invitationId, a.connectionGuideName) }
        // Bob is connected through c1, Eve invited u1 (i1), u1 invited Fay (i2) and Gus has no
        // link; only the connection carries a guide name.
        assertEquals(listOf(listOf(ConnectionStatus.ACTIVE, "c1", null, "Expo"), listOf(ConnectionStatus.INBOUND, null, "i1", null),
            listOf(ConnectionStatus.OUTBOUND, null, "i2", null),
            listOf(ConnectionStatus.NONE, null, null, null)), result.attendees.map(status))
        // The suggested Bob gets the same marks as the attendee Bob, since he is connected through
        // c1.
        assertEquals(listOf(ConnectionStatus.ACTIVE, "c1", null, "Expo"), status(result.suggestedConnections[0].user))
    }

    /**
     * The default guide is id 7 of product prod, which the invitation guide ids and the query
     * checks rely on.
     */
    private fun run(force: Boolean = false, guide: Guide? = Guide(7, "prod")): AsyncTaskNetworkingDataFetch.NetworkingDataFetchResult {
        var fetched: AsyncTaskNetworkingDataFetch.NetworkingDataFetchResult? = null
        val listener = object : AsyncTaskNetworkingDataFetch.Listener {
            override fun onAllNetworkingDataFetched(result: AsyncTaskNetworkingDataFetch.NetworkingDataFetchResult?) {
                fetched = result
            }
        }
        // get() waits for the background work, and idling the main looper then delivers the
        // listener call that sets fetched.
        AsyncTaskNetworkingDataFetch(RuntimeEnvironment.getApplication(), force, guide, listener).execute().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Throws a NullPointerException if the listener was never called.
        return fetched!!
    }

    /**
     * Sets both the bearer token and the current user; null clears both, which signs out.
     */
    private fun signIn(id: String?) {
        BaseSessionState.getInstance().data = id?.let { "token-$it" }
        // The current user is read from JSON like the others, so it matches them by id through
        // Attendee.equals.
        GlobalsUtil.CURRENT_USER = id?.let { Gson().fromJson(user(it), Attendee::class.java) }
    }

    /**
     * The name defaults to the id, and the user is checked in unless told otherwise.
     */
    private fun user(id: String, name: String = id, checkedIn: Boolean = true) = """{"id":"$id","name":"$name","checkedIn":$checkedIn}"""

    /**
     * A Pair gives an id and a name; any other value gives just an id.
     */
    private fun party(party: Any) = if (party is Pair<*, *>) user("${party.first}", "${party.second}") else user("$party")

    private fun connection(id: String, guide: String, first: Any, second: Any) =
        """{"id":"$id","connectionGuide":{"id":"g$id","name":"$guide"},"users":[${party(first)},${party(second)}]}"""

    /**
     * The guide id is given as text, and "7" matches the default Guide(7, "prod").
     */
    private fun invitation(id: String, guideId: String, inviter: Any, invitee: Any) =
        """{"id":"$id","connectionGuide":{"id":"$guideId"},"inviter":${party(inviter)},"invitee":${party(invitee)}}"""

    /**
     * next is made absolute with the server's URL because the task requests it as a full URL, and
     * null marks the last page.
     */
    private fun page(next: String?, vararg results: String) =
        """{"results":[${results.joinToString(",")}],"next":${next?.let { "\"${server.url(it)}\"" } ?: "null"}}"""
}
