package com.melrolio.KirkFranklinMusic;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Hands links to other apps. */
public class ExternalIntents {

    /** Opens the URL in the app that views it; throws ActivityNotFoundException when none does. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens the URI in another app; false when no app takes it. */
    public static boolean openUri(Context context, Uri uri) {
        try {
            openUrl(context, uri.toString());
            return true;
        }
        catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent that writes a message to an sms or smsto URI. */
    public static Intent buildIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

}
