package com.sydato.attendees;

import com.sydato.attendees.suggestedconnections.SuggestedConnection;
import com.sydato.models.Attendee;
import com.sydato.models.Connection;
import com.sydato.models.Invitation;
import com.sydato.models.PaginatedResponse;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The REST calls of the networking feature. Calls about the signed-in user need its token.
 */
public interface NetworkingApi {

    /**
     * Attendees of a guide's product changed at or after sinceSeconds, checked-out ones included.
     */
    @GET("attendees")
    Call<PaginatedResponse<Attendee>> getAttendees(@Query("product_identifier") String productIdentifier,
                                                   @Query("since") long sinceSeconds);

    @GET
    Call<PaginatedResponse<Attendee>> getMoreAttendees(@Url String next);

    @GET("connections")
    Call<List<Connection>> getConnections();

    @GET("invitations")
    Call<List<Invitation>> getInvitations();

    @GET("suggested-connections")
    Call<PaginatedResponse<SuggestedConnection>> getSuggestedConnections(@Query("product_identifier") String productIdentifier);

    @GET
    Call<PaginatedResponse<SuggestedConnection>> getMoreSuggestedConnections(@Url String next);
}
