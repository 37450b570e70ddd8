package com.sydato.models.util;

import android.content.Context;

import com.sydato.attendees.util.ConnectionUserFactory;
import com.sydato.models.Attendee;
import com.sydato.models.Connection;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;

public final class UserUtil {

    private UserUtil() {
    }

    /**
     * Sorts users in place by name.
     */
    public static void sortUserList(List<Attendee> users) {
        users.sort(byName(Collator.getInstance()));
    }

    /**
     * Sorts connections in place by their connected user: by connection guide name, then by name,
     * compared in the context's locale.
     */
    public static void sortConnectionList(Context context, List<Connection> connections, ConnectionUserFactory factory) {
        Collator collator = Collator.getInstance(context.getResources().getConfiguration().getLocales().get(0));
        Comparator<Attendee> byUser = Comparator.comparing(Attendee::getConnectionGuideName, Comparator.nullsFirst(collator))
                .thenComparing(byName(collator));
        connections.sort(Comparator.comparing(factory::getConnectionUser, Comparator.nullsLast(byUser)));
    }

    private static Comparator<Attendee> byName(Collator collator) {
        return Comparator.comparing(Attendee::getName, Comparator.nullsLast(collator));
    }
}
