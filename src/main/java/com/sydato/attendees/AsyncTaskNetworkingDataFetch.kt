package com.sydato.attendees

import android.content.Context
import android.os.AsyncTask

import com.sydato.attendees.cache.AttendeeCache
import com.sydato.attendees.cache.ConnectionCache
import com.sydato.attendees.cache.InvitationCache
import com.sydato.attendees.cache.SuggestedConnectionCache
import com.sydato.attendees.event.EventConnectInvitationUpdated
import com.sydato.attendees.suggestedconnections.SuggestedConnection
import com.sydato.attendees.util.ConnectionUserFactory
import com.sydato.crashlogger.CrashLogger
import com.sydato.models.Attendee
import com.sydato.models.Connection
import com.sydato.models.Invitation
import com.sydato.models.util.UserUtil
import com.sydato.persistence.BaseSessionState
import com.sydato.persistence.guideset.guide.Guide
import com.sydato.persistence.util.GlobalsUtil
import com.sydato.rest.rest.RetrofitProvider
import com.sydato.util.TimeUtil

import java.io.IOException
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus

class AsyncTaskNetworkingDataFetch(
    private val context: Context,
    private val force: Boolean,
    guide: Guide?,
    private val listener: Listener
) : AsyncTask<Void, AsyncTaskNetworkingDataFetch.NetworkingDataFetchResult, AsyncTaskNetworkingDataFetch.NetworkingDataFetchResult>() {
    /*
     * The data refresh threshold between local cache and network
     */
    private val DATA_UPDATE_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1)

    private val NO_GUIDE_VALUE: Long = -1
    private val name = "AsyncTaskNetworkingDataFetch"
    private val productIdentifier: String = guide?.productIdentifier ?: ""
    /**
     * -1 marks "no guide" for the invitation filter in getInvitations.
     */
    private val guideId: Any = if (guide != null) guide.guideId else NO_GUIDE_VALUE
    private val api = RetrofitProvider.newBuilderApi(NetworkingApi::class.java)
    private val currentUser = GlobalsUtil.CURRENT_USER
    private val userId = if (currentUser != null) currentUser.getIdLegacy() else null
    private val attendeeCache = AttendeeCache(context, productIdentifier)
    private val connectionCache = ConnectionCache(context, userId)
    private val invitationCache = InvitationCache(context, userId)
    private val suggestedConnectionCache = SuggestedConnectionCache(context, productIdentifier, userId)
    private val connectionUserFactory = ConnectionUserFactory()
    private val jwt = BaseSessionState.getInstance().data
    private var attendeeList: List<Attendee>
    private var connectionList: List<Connection> = listOf()
    private var invitationList: MutableList<Invitation> = arrayListOf()
    private var suggestedConnectionList: List<SuggestedConnection> = listOf()
    private val shouldUpdateInProgress: Boolean
    private val shouldUpdateAtStartWithCache: Boolean

    /**
     * The cache is read on the thread that constructs the task. When it is empty
     * shouldUpdateInProgress is true, otherwise shouldUpdateAtStartWithCache is true, so exactly
     * one of the two holds.
     */
    init {
        attendeeCache.open()
        attendeeList = loadAttendeesFromCache()
        attendeeCache.close()
        shouldUpdateInProgress = attendeeList.isEmpty()
        shouldUpdateAtStartWithCache = !shouldUpdateInProgress
    }

    /*
     * Assign the connection status to all items in the attendee list
     */
    private fun assignConnectionStatus() {
        if (currentUser != null) {
            val connectedUsers: MutableMap<String, Attendee> = mutableMapOf()
            /*
             * Create temp mapping of ID => Attendee
             */
            for (connection in connectionList) {
                if (connectionUserFactory.getConnectionUser(connection) != null) {
                    val connectedUser = connectionUserFactory.getConnectionUser(connection)
                    if (connectedUser != null) {
                        connectedUsers[connectedUser.getIdLegacy()] = connectedUser
                    }
                }
            }
            // Runs after the connection loop, so an invitation overwrites a connection entry with
            // the same user id. Entries are keyed by the other party's id: the inviter when the
            // signed-in user is the invitee, else the invitee.
            for (invitation in invitationList) {
                if (GlobalsUtil.CURRENT_USER == invitation.inviter || GlobalsUtil.CURRENT_USER == invitation.invitee) {
                    val otherUser = if (GlobalsUtil.CURRENT_USER == invitation.invitee) invitation.inviter else invitation.invitee
                    connectedUsers[otherUser.getIdLegacy()] = otherUser
                }
            }
            /*
             * Update all attendees in attendeeList with matching connection status and ID
             */
            for (attendee in attendeeList) {
                if (connectedUsers.containsKey(attendee.getIdLegacy())) {
                    val connectedAttendee = connectedUsers[attendee.getIdLegacy()]!!
                    attendee.connectionStatus = connectedAttendee.connectionStatus
                    attendee.connectionGuideName = connectedAttendee.connectionGuideName
                    attendee.connectionId = connectedAttendee.connectionId
                    attendee.invitationId = connectedAttendee.invitationId
                }
            }
            /*
             * Update all attendees in suggestedConnectionList with matching connection status and ID
             */
            for (sc in suggestedConnectionList) {
                if (connectedUsers.containsKey(sc.user.getIdLegacy())) {
                    val connectedSuggestedUser = connectedUsers[sc.user.getIdLegacy()]!!
                    sc.user.connectionStatus = connectedSuggestedUser.connectionStatus
                    sc.user.connectionGuideName = connectedSuggestedUser.connectionGuideName
                    sc.user.connectionId = connectedSuggestedUser.connectionId
                    sc.user.invitationId = connectedSuggestedUser.invitationId
                }
            }
        }
    }

    /**
     * Store newly fetched data to cache if any
     */
    private fun cacheAttendees(newAttendeeList: List<Attendee>?, checkedAt: Long) {
        // A null or empty fetch writes nothing and leaves the stored check time as it was.
        if (newAttendeeList != null && newAttendeeList.isNotEmpty()) {
            for (attendee in newAttendeeList) {
                /*
                 * Cache checked-in users. Users that are checked out from an event are inactive
                 * and will be removed from cache
                 */
                if (attendee.isCheckedIn) {
                    attendeeCache.updateAttendee(attendee)
                } else {
                    attendeeCache.deleteAttendee(attendee)
                }
            }
            attendeeCache.updateLastTimeChecked(checkedAt)
            attendeeCache.close()
        }
    }

    /*
     * Store newly fetched data to cache if any
     */
    private fun cacheConnections(newConnectionList: List<Connection>?) {
        if (newConnectionList != null && newConnectionList.isNotEmpty()) {
            // New rows are written only if clearing the old ones succeeds. The check time is
            // updated either way.
            if (connectionCache.deleteAll(true)) {
                connectionCache.write(newConnectionList)
            }
            connectionCache.updateLastTimeChecked()
            connectionCache.close()
        }
    }

    /*
     * Store newly fetched data to cache if any
     */
    private fun cacheInvitations(newInvitationList: List<Invitation>?) {
        if (newInvitationList != null && newInvitationList.isNotEmpty()) {
            if (invitationCache.deleteAll(true)) {
                invitationCache.write(newInvitationList)
            }
            invitationCache.updateLastTimeChecked()
            invitationCache.close()
        }
    }

    private fun cacheSuggestedConnections(newSuggestedConnectionList: List<SuggestedConnection>?) {
        if (newSuggestedConnectionList != null && newSuggestedConnectionList.isNotEmpty()) {
            if (suggestedConnectionCache.deleteAll(true)) {
                suggestedConnectionCache.write(newSuggestedConnectionList)
            }
            suggestedConnectionCache.updateLastTimeChecked()
            suggestedConnectionCache.close()
        }
    }

    /**
     * Checked-in users from the new list are appended, and any user the new list marks as checked
     * out is then dropped from the whole list. A checked-in user already in the old list replaces
     * that entry. For example, old [A, B] and new [C in, B out] give
     * [A, C]. When oldAttendees is null the new list, or an empty list, is returned unchanged.
     */
    private fun combineAttendeesList(oldAttendees: List<Attendee>?, newAttendees: List<Attendee>?): List<Attendee> {
        if (oldAttendees != null) {
            val combinedList = oldAttendees.toMutableList()
            val checkedOutIds = mutableSetOf<String>()
            if (newAttendees != null) {
                /*
                 * Update either by adding a new user or if its a checked-out user
                 * then remove them
                 */
                for (attendee in newAttendees) {
                    if (attendee.isCheckedIn) {
                        combinedList.removeAll { it.getIdLegacy() == attendee.getIdLegacy() }
                        combinedList.add(attendee)
                    } else {
                        checkedOutIds.add(attendee.getIdLegacy())
                    }
                }
            }
            /*
             * Remove checked out users from existing list of current attendees
             */
            return combinedList.filter { attendee: Attendee -> !checkedOutIds.contains(attendee.getIdLegacy()) }.toMutableList()
        }
        return newAttendees ?: listOf()
    }

    private fun constructResultObject(attendees: List<Attendee>,
                                      connections: List<Connection>,
                                      invitations: List<Invitation>,
                                      suggestedList: List<SuggestedConnection>): NetworkingDataFetchResult {
        // assignConnectionStatus reads the fields, not these parameters. It only sees the right
        // data after getConnections and getInvitations have set each user's connection and
        // invitation fields.
        assignConnectionStatus()
        val result = NetworkingDataFetchResult()
        result.attendees = attendees
        result.connections = connections
        result.invitations = invitations
        result.suggestedConnections = suggestedList
        return result
    }

    /*
     * Fetch current attendees
     */
    private fun getAttendees() {
        attendeeCache.open()
        attendeeList = loadAttendeesFromCache()
        /*
         * Load attendees from cache and determine if new data needs to be fetched
         * based on if the request is forced or if attendees does not have any items
         */
        if (shouldRequestNewData(attendeeList.isEmpty())) {
            try {
                // Taken before the first page is requested and stored as the last check time. The
                // next delta request then starts from when this fetch began.
                val requestTime = System.currentTimeMillis()
                val newAttendeeList: MutableList<Attendee> = mutableListOf()
                /*
                 * Fetch all pages of attendees from network changed since the last check
                 */
                var response = api
                    .getAttendees(productIdentifier, TimeUtil.millisToSeconds(attendeeCache.lastTimeChecked))
                    .execute()
                    .body()
                // Follows next links until a page has no next link or no results. A null body ends
                // the loop.
                while (response?.getResults() != null) {
                    newAttendeeList.addAll(response.getResults())
                    if (response.getNext() != null) {
                        response = api.getMoreAttendees(response.getNext()).execute().body()
                    } else {
                        break
                    }
                }
                /*
                 * Update cache
                 */
                cacheAttendees(newAttendeeList, requestTime)
                attendeeList = combineAttendeesList(attendeeList, newAttendeeList)
            } catch (ioe: IOException) {
                //Nothing to do for this exception
            }
        }
        attendeeCache.close()
    }

    /*
     * Fetch all connections if logged in
     */
    private fun getConnections() {
        connectionCache.open()
        // The cache is read up front only within a minute of a non-zero last check. Otherwise the
        // list stays empty, which triggers a request when logged in.
        if (shouldLoadFromCache(connectionCache.lastTimeChecked)) {
            connectionList = loadConnectionsFromCache()
        }
        if (shouldRequestNewDataIfLoggedIn(connectionList.isEmpty())) {
            val newConnectionList = try {
                api.connections.execute().body()
            } catch (ioe: IOException) {
                null
            }
            if (newConnectionList != null) {
                connectionList = newConnectionList
                cacheConnections(connectionList)
            } else {
                connectionList = loadConnectionsFromCache()
            }
        }
        connectionCache.close()
        // Marks every connected user ACTIVE and stores the connection id and guide name. The guide
        // name is empty when there is no connection guide.
        for (connection in connectionList) {
            if (connectionUserFactory.getConnectionUser(connection) != null) {
                val connectedUser = connectionUserFactory.getConnectionUser(connection)!!
                connectedUser.connectionId = connection.id
                val connectionGuide = connection.connectionGuide
                connectedUser.connectionGuideName = if (connectionGuide != null) connectionGuide.getName() else ""
                connectedUser.connectionStatus = Attendee.ConnectionStatus.ACTIVE
            }
        }
        // Sorted after status and guide name are set on each connected user.
        UserUtil.sortConnectionList(context, connectionList, connectionUserFactory)
    }

    /*
     * Fetch all invitations if logged in
     */
    private fun getInvitations() {
        invitationCache.open()
        if (shouldLoadFromCache(invitationCache.lastTimeChecked)) {
            invitationList = loadInvitationsFromCache()
        }
        if (shouldRequestNewDataIfLoggedIn(invitationList.isEmpty())) {
            val newInvitationList: MutableList<Invitation>? = try {
                api.invitations.execute().body()
            } catch (ioe: IOException) {
                //Request failed. Leave null
                null
            }
            if (newInvitationList != null) {
                try {
                    invitationList = newInvitationList
                    cacheInvitations(invitationList)
                    EventBus.getDefault().post(EventConnectInvitationUpdated())
                } catch (cce: ClassCastException) {
                    CrashLogger.logException(cce)
                }
            } else {
                invitationList = loadInvitationsFromCache()
            }
        }
        invitationCache.close()

        /*  Assign the invitation ID to the users of each invitation, as the Attendee
            object alone does not tell whether an attendee is an invitee
        */
        for (invitation in invitationList) {
            /*
             * Get invited users and assign invitation ID to their property. Validate
             * following to prevent NPE
             */
            if (invitation.invitee != null && invitation.inviter != null) {
                val invitee = invitation.invitee
                invitee.invitationId = invitation.id
                val inviter = invitation.inviter
                inviter.invitationId = invitation.id

                /*
                 * Assign connection status based on who initiated the invitation
                 */
                if (invitation.invitee == GlobalsUtil.CURRENT_USER) {
                    inviter.connectionStatus = Attendee.ConnectionStatus.INBOUND
                } else if (invitation.inviter == GlobalsUtil.CURRENT_USER) {
                    invitee.connectionStatus = Attendee.ConnectionStatus.OUTBOUND
                }
            }
        }
        // guideId is typed Any and holds NO_GUIDE_VALUE when no guide was passed. In that case the
        // list is left unfiltered.
        if (guideId != NO_GUIDE_VALUE) {
            if (!invitationList.isEmpty()) {
                val iterator = invitationList.iterator()
                while (iterator.hasNext()) {
                    val invitation = iterator.next()
                    // Only invitations whose connection guide id, compared as a string, equals
                    // this guide's id are kept. The iterator removes in place, so the list must
                    // stay mutable. It runs after the status loop, so users of removed invitations
                    // have already had their invitation id and status set. One without a
                    // connection guide is removed.
                    if (invitation.connectionGuide?.id != guideId.toString()) {
                        iterator.remove()
                    }
                }
            }
        }
    }

    private fun getSuggestedConnections() {
        if (shouldLoadFromCache(suggestedConnectionCache.lastTimeChecked)) {
            suggestedConnectionList = loadSuggestedConnectionsFromCache()
        }
        if (shouldRequestNewDataIfLoggedIn(suggestedConnectionList.isEmpty())) {
            try {
                val newSuggestedConnectionList: MutableList<SuggestedConnection> = arrayListOf()
                var response = api.getSuggestedConnections(productIdentifier).execute().body()
                while (response != null && response.getResults() != null) {
                    newSuggestedConnectionList.addAll(response.getResults())
                    if (response.getNext() != null) {
                        response = api.getMoreSuggestedConnections(response.getNext()).execute().body()
                    } else {
                        break
                    }
                }
                cacheSuggestedConnections(newSuggestedConnectionList)
                suggestedConnectionList = newSuggestedConnectionList
            } catch (ioe: IOException) {
                //Nothing to do for this exception
            }
        }
    }

    private fun loadAttendeesFromCache(): List<Attendee> {
        // An empty cache gives an empty list without reading rows.
        return if (attendeeCache.count() > 0) attendeeCache.attendees else listOf()
    }

    /**
     * Load connections from cache into the list of connected users
     * @return the cached connections, or an empty list if there are none
     */
    private fun loadConnectionsFromCache(): List<Connection> {
        return if (connectionCache.count() > 0) connectionCache.connections else listOf()
    }

    private fun loadInvitationsFromCache(): MutableList<Invitation> {
        return if (invitationCache.count() > 0) invitationCache.invitations else mutableListOf()
    }

    private fun loadSuggestedConnectionsFromCache(): List<SuggestedConnection> {
        var suggestedConnections: List<SuggestedConnection> = listOf()
        if (suggestedConnectionCache.count() > 0) {
            suggestedConnections = suggestedConnectionCache.suggestedConnections
        }
        return suggestedConnections
    }

    /**
     * Determine whether to load data from cache
     * @param lastTimeChecked the last time user network data was checked
     * @return true to load data from cache
     */
    private fun shouldLoadFromCache(lastTimeChecked: Long): Boolean {
        // Zero means never checked. For example, a check 30000 ms ago gives 30000 < 60000, so the
        // cache is used, while one 90000 ms ago is too old.
        return lastTimeChecked != 0L &&
                System.currentTimeMillis() - lastTimeChecked < DATA_UPDATE_INTERVAL_MS
    }

    /**
     * Determine whether to request new data
     * @param attendeesEmpty true if the data list is empty
     * @return true to request new data
     */
    private fun shouldRequestNewData(attendeesEmpty: Boolean): Boolean {
        // force always requests. Otherwise data is requested only when the list is empty.
        return force || attendeesEmpty
    }

    /**
     * Determine whether to request new connection, invitation or suggested connection data
     * @param dataEmpty true if the data to be loaded is empty
     * @return true to request new data
     */
    private fun shouldRequestNewDataIfLoggedIn(dataEmpty: Boolean): Boolean {
        // Without a non-empty session token nothing is requested, even when force is set.
        return !jwt.isNullOrEmpty() && shouldRequestNewData(dataEmpty)
    }

    /*
     * Background thread to perform updating of network data
     */
    override fun doInBackground(vararg params: Void?): NetworkingDataFetchResult {
        Thread.currentThread().name = name
        /*
         * Make the data request calls
         */
        getConnections()
        getInvitations()
        getSuggestedConnections()
        getAttendees()
        // Sorted after the fetched delta has been merged in, so the result is ordered.
        UserUtil.sortUserList(attendeeList)

        /*
         * Return resulting data
         */
        return constructResultObject(attendeeList, connectionList, invitationList, suggestedConnectionList)
    }

    /**
     * Notify listener that new data has been loaded
     */
    override fun onPostExecute(result: NetworkingDataFetchResult) {
        super.onPostExecute(result)
        // AsyncTask runs this on the main thread with the result of doInBackground.
        listener.onAllNetworkingDataFetched(result)
    }

    /**
     * Inner, so each result keeps a reference to the task that built it.
     */
    inner class NetworkingDataFetchResult {
        var attendees: List<Attendee> = listOf()
        var connections: List<Connection> = listOf()
        var invitations: List<Invitation> = listOf()
        var suggestedConnections: List<SuggestedConnection> = listOf()
    }

    interface Listener {
        fun onAllNetworkingDataFetched(result: NetworkingDataFetchResult?)
    }
}
