package com.alletec.doris.ext.audioonly;

import android.content.Context;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.util.NotificationUtil;

import java.util.Arrays;
import java.util.List;

/**
 * A utility class to add a stop button to the default PlayerNotificationManager.
 */
public class ExoDorisNotificationManager extends PlayerNotificationManager {

    /**
     * Constructor for the exo doris notification manager. This
     * follows the base settings from {@link PlayerNotificationManager}.
     *
     * @param context The application context.
     * @param channelId The id for the associated media channel.
     * @param notificationId The id for the specific notification.
     * @param mediaDescriptionAdapter The adapter for describing the media being played.
     */
    public ExoDorisNotificationManager(Context context,
                                                       String channelId,
                                                       int notificationId,
                                                       MediaDescriptionAdapter mediaDescriptionAdapter) {
        super(context, channelId, notificationId, mediaDescriptionAdapter);
    }

    /**
     * Constructor for the exo doris notification manager. This
     * follows the base settings from {@link PlayerNotificationManager}.
     *
     * @param context The application context.
     * @param channelId The id for the associated media channel.
     * @param notificationId The id for the specific notification.
     * @param mediaDescriptionAdapter The adapter for describing the media being played.
     * @param notificationListener The listener for events from the notification.
     */
    public ExoDorisNotificationManager(Context context,
                                                       String channelId,
                                                       int notificationId,
                                                       MediaDescriptionAdapter mediaDescriptionAdapter,
                                                       NotificationListener notificationListener) {
        super(context, channelId, notificationId, mediaDescriptionAdapter, notificationListener);
    }

    /**
     * Constructor for the exo doris notification manager. This
     * follows the base settings from {@link PlayerNotificationManager}.
     *
     * @param context The application context.
     * @param channelId The id for the associated media channel.
     * @param notificationId The id for the specific notification.
     * @param mediaDescriptionAdapter The adapter for describing the media being played.
     * @param customActionReceiver The receiver for custom actions.
     */
    public ExoDorisNotificationManager(Context context,
                                                       String channelId,
                                                       int notificationId,
                                                       MediaDescriptionAdapter mediaDescriptionAdapter,
                                                       CustomActionReceiver customActionReceiver) {
        super(context, channelId, notificationId, mediaDescriptionAdapter, customActionReceiver);
    }

    /**
     * Constructor for the exo doris notification manager. This
     * follows the base settings from {@link PlayerNotificationManager}.
     *
     * @param context The application context.
     * @param channelId The id for the associated media channel.
     * @param notificationId The id for the specific notification.
     * @param mediaDescriptionAdapter The adapter for describing the media being played.
     * @param notificationListener The listener for events from the notification.
     * @param customActionReceiver The receiver for custom actions.
     */
    public ExoDorisNotificationManager(Context context,
                                                       String channelId,
                                                       int notificationId,
                                                       MediaDescriptionAdapter mediaDescriptionAdapter,
                                                       NotificationListener notificationListener,
                                                       CustomActionReceiver customActionReceiver) {
        super(context, channelId, notificationId, mediaDescriptionAdapter, notificationListener, customActionReceiver);
    }

    /**
     * Creates a {@link PlayerNotificationManager} with a low importance notification channel.
     *
     * @param context The application context.
     * @param channelId The id for the associated media channel.
     * @param channelName The name for the associated media channel in user settings.
     * @param channelDescription The description for the associated media channel in user settings.
     * @param notificationId The id for the specific notification.
     * @param mediaDescriptionAdapter The adapter for describing the media being played.
     * @return The new PlayerNotificationManager.
     */
    public static ExoDorisNotificationManager createWithNotificationChannel(Context context,
                                                                           String channelId,
                                                                           int channelName,
                                                                           int channelDescription,
                                                                           int notificationId,
                                                                           MediaDescriptionAdapter mediaDescriptionAdapter) {
        // Creating a channel with an existing id does not change its importance, so IMPORTANCE_LOW
        // only applies the first time this id is registered.
        NotificationUtil.createNotificationChannel(context, channelId, channelName, channelDescription,
                NotificationUtil.IMPORTANCE_LOW);
        return new ExoDorisNotificationManager(context, channelId, notificationId, mediaDescriptionAdapter);
    }

    /**
     * Creates a {@link PlayerNotificationManager} with a low importance notification channel.
     *
     * @param context The application context.
     * @param channelId The id for the associated media channel.
     * @param channelName The name for the associated media channel in user settings.
     * @param channelDescription The description for the associated media channel in user settings.
     * @param notificationId The id for the specific notification.
     * @param mediaDescriptionAdapter The adapter for describing the media being played.
     * @param notificationListener The notification listener for custom events.
     * @return The new PlayerNotificationManager.
     */
    public static ExoDorisNotificationManager createWithNotificationChannel(Context context,
                                                                           String channelId,
                                                                           int channelName,
                                                                           int channelDescription,
                                                                           int notificationId,
                                                                           MediaDescriptionAdapter mediaDescriptionAdapter,
                                                                           NotificationListener notificationListener) {
        // Same channel setup as the other factory; the listener receives posted and cancelled
        // events, which AudioService uses to manage foreground state.
        NotificationUtil.createNotificationChannel(context, channelId, channelName, channelDescription,
                NotificationUtil.IMPORTANCE_LOW);
        return new ExoDorisNotificationManager(context, channelId,
                notificationId, mediaDescriptionAdapter, notificationListener);
    }

    /**
     * Appends the stop action to the actions shown in the compact view.
     *
     * @param actionNames The names of the action.
     * @param player The player that this notification is associated with.
     * @return The new action indices.
     */
    @Override
    protected int[] getActionIndicesForCompactView(List<String> actionNames, Player player) {
        // Looked up before the super call; -1 if the stop action is not among the actions, which
        // would be appended as is.
        int stopIndex = actionNames.indexOf(ACTION_STOP);

        int[] actionIndex = super.getActionIndicesForCompactView(actionNames, player);
        int originalLength = actionIndex.length;

        // Example: compact indices [0, 1] with stop at index 2 become [0, 1, 2].
        actionIndex = Arrays.copyOf(actionIndex, actionIndex.length + 1);
        actionIndex[originalLength] = stopIndex;
        return actionIndex;
    }
}
