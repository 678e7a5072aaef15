/*
 * A trusted web activity service that creates its token store lazily, routes extra commands
 * through an ordered list of handlers and posts notifications on channels chosen by name. On its
 * first call, getTokenStore creates the SharedPrefsTokenStore and may store a token for a payment
 * app package at that point. onExtraCommand asks each handler in insertion order and returns the
 * first result that reports success. When ChannelHelper reports that channels are disabled,
 * notification posting falls back to the superclass.
 */
package app.twa;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.browser.trusted.Token;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityCallbackRemote;
import androidx.browser.trusted.TrustedWebActivityService;

import java.util.ArrayList;
import java.util.List;

public abstract class TwaNotificationService extends TrustedWebActivityService {
    /**
     * Handlers are asked in the order they were added, so the default handler added in the
     * constructor always comes first.
     */
    private final List<TwaHandler> handlers = new ArrayList<>();
    private SharedPrefsTokenStore tokenStore;

    public TwaNotificationService() {
        addHandler(new DefaultHandler());
    }

    @Override
    public TokenStore getTokenStore() {
        // The store is created once per service instance, and a token written here replaces any
        // token stored earlier.
        if (tokenStore == null) {
            tokenStore = new SharedPrefsTokenStore(this);
            PackageManager pm = getPackageManager();
            if (ArcPaymentApps.isInstalled(pm)) {
                tokenStore.store(Token.create("org.chromium.arc.payment_app", pm));
            }
        }
        return tokenStore;
    }

    @Override
    public boolean onAreNotificationsEnabled(String channelName) {
        return ChannelHelper.isChannelEnabled(this, channelName);
    }

    @Override
    public Bundle onExtraCommand(String method, Bundle args, TrustedWebActivityCallbackRemote callback) {
        for (TwaHandler handler : handlers) {
            // Each handler must return a non-null bundle, because its success flag is read
            // directly.
            Bundle result = handler.handle(this, method, args, callback);
            if (result.getBoolean("success")) {
                return result;
            }
        }
        return Bundle.EMPTY;
    }

    @Override
    public boolean onNotifyNotificationWithChannel(String platformTag, int id, Notification notification, String channelName) {
        if (!ChannelHelper.isEnabled(this)) {
            return super.onNotifyNotificationWithChannel(platformTag, id, notification, channelName);
        }
        ChannelHelper.createChannel(this, channelName);
        String resolvedChannelId = ChannelHelper.channelId(this, channelName);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and above the notification is rebuilt so that it carries the resolved channel
        // id; if the channel is disabled, the method returns false without posting anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!ChannelHelper.isChannelEnabled(this, channelName)) {
                return false;
            }
            Notification.Builder builder =
                    Notification.Builder.recoverBuilder(this, notification);
            builder.setChannelId(resolvedChannelId);
            // With GROUP_ALERT_SUMMARY a group child would stay silent, so switching to
            // GROUP_ALERT_ALL lets this notification alert.
            if (notification.getGroupAlertBehavior() == Notification.GROUP_ALERT_SUMMARY) {
                builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
            }
            notification = builder.build();
        }
        notificationManager.notify(platformTag, id, notification);
        return true;
    }

    public void addHandler(TwaHandler handler) {
        handlers.add(handler);
    }
}
