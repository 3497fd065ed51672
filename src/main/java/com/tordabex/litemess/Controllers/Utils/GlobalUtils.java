package com.tordabex.litemess.Controllers.Utils;

import android.content.Context;

import com.tordabex.litemess.Controllers.ChatEngine;
import com.tordabex.litemess.Controllers.Services.LITEMainService;

import org.jivesoftware.smack.Connection;

import java.util.UUID;

public class GlobalUtils {

    public static boolean isServiceRunning(Context context) {
        return LITEMainService.isRunning;
    }

    /**
     * "user@host/resource" gives "user@host"; an id without a resource is returned as it is.
     */
    public static String getIdWithoutResource(String id) {
        if (id == null) {
            return null;
        }
        int slash = id.indexOf('/');
        return slash < 0 ? id : id.substring(0, slash);
    }

    /**
     * The user part of a chat id: "-1000123@chat.facebook.com/x" gives "-1000123".
     */
    public static String getFacebookIdOnly(String id) {
        String bare = getIdWithoutResource(id);
        if (bare == null) {
            return "";
        }
        int at = bare.indexOf('@');
        return at < 0 ? bare : bare.substring(0, at);
    }

    /**
     * A new unique id for a message.
     */
    public static String getUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * The chat id of the logged-in user without its resource, or null when nobody is connected.
     */
    public static String getLoggedUser() {
        Connection connection = ChatEngine.getInstance().getConnection();
        return connection == null ? null : getIdWithoutResource(connection.getUser());
    }
}
