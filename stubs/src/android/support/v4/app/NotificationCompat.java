// Stand-in for the support-v4 NotificationCompat: its Builder fills a platform
// android.app.Notification.Builder created with the channel id (API 26+).
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {

    public static final int PRIORITY_MIN = Notification.PRIORITY_MIN;
    public static final int PRIORITY_LOW = Notification.PRIORITY_LOW;
    public static final int PRIORITY_DEFAULT = Notification.PRIORITY_DEFAULT;
    public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;
    public static final int PRIORITY_MAX = Notification.PRIORITY_MAX;

    public static class Builder {

        private final Notification.Builder plataforma;

        /**
         * The two-argument platform Notification.Builder constructor exists only from API 26,
         * whereas the support Builder also works on older versions, where it ignores the channel
         * id.
         */
        public Builder(Context context, String channelId) {
            plataforma = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) {
            plataforma.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            plataforma.setLargeIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            plataforma.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            plataforma.setContentText(text);
            return this;
        }

        public Builder setTicker(CharSequence ticker) {
            plataforma.setTicker(ticker);
            return this;
        }

        public Builder setPriority(int priority) {
            plataforma.setPriority(priority);
            return this;
        }

        public Builder setStyle(Style style) {
            if (style != null) {
                plataforma.setStyle(style.paraPlataforma());
            }
            return this;
        }

        public Builder setDefaults(int defaults) {
            plataforma.setDefaults(defaults);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            plataforma.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            plataforma.setOngoing(ongoing);
            return this;
        }

        public Builder setWhen(long when) {
            plataforma.setWhen(when);
            return this;
        }

        public Builder setSound(Uri sound) {
            plataforma.setSound(sound);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            plataforma.setContentIntent(intent);
            return this;
        }

        public Builder setColor(int argb) {
            plataforma.setColor(argb);
            return this;
        }

        public Builder setVibrate(long[] pattern) {
            plataforma.setVibrate(pattern);
            return this;
        }

        public Notification build() {
            return plataforma.build();
        }
    }

    /** Base of the styles; each one gives the matching platform style. */
    public abstract static class Style {
        abstract Notification.Style paraPlataforma();
    }

    public static class BigTextStyle extends Style {

        private final Notification.BigTextStyle plataforma = new Notification.BigTextStyle();

        public BigTextStyle() {
        }

        public BigTextStyle bigText(CharSequence text) {
            plataforma.bigText(text);
            return this;
        }

        public BigTextStyle setBigContentTitle(CharSequence title) {
            plataforma.setBigContentTitle(title);
            return this;
        }

        @Override
        Notification.Style paraPlataforma() {
            return plataforma;
        }
    }
}
