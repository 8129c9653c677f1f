package fr.solrivo.smartguide.utils.urls

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.net.URI

/**
 * Parses the in-app links (page links, POI buttons, HTML short texts) and dispatches each one
 * to a single [UrlInterface] call. Link forms (java.net.URI needs a part after the colon, so a
 * link without argument is written `<scheme>:/`; spaces in a file name are written `%20`):
 * - `audio:<file>` -> onStartAudio(file); `audio:/` -> onStartAudio(null), the screen's own audio
 * - `video:<file>` -> onStartVideo(file); `video:/` -> onStartVideo(null), the POI's main video
 * - `image:/` -> onStartMediaImage()
 * - `map:/` -> onLaunchMap()
 * - `slideshow:/` -> onLaunchSlideshow()
 * - `related:/` -> onLaunchRelatedPois()
 * - `transcript:/` -> onLaunchTranscript()
 * - `poi:<idx>` -> onLaunchPoi(idx)
 * - `vc:<idx>` -> onLaunchViewController(idx)
 * - `skip:/` -> onSkipIntroduction()
 * - `external:<http url>` -> opens the url in the system browser, then onLaunchExternalWebPage()
 * - `http://…`, `https://…` and anything else -> onStartDefaultAction()
 *
 * A `poi:` or `vc:` link whose idx is not a number is logged and ignored.
 */
class UrlManager {
    companion object {
        private const val TAG = "UrlManager"

        /**
         * onUrlCall
         * @param activity the calling activity, used to open external pages (may be null)
         * @param uri the link
         * @param title unused, kept for the callers' signature
         * @param flag unused, kept for the callers' signature
         * @param listener receives the action of the link
         */
        fun onUrlCall(activity: Activity?, uri: URI, title: String?, flag: Boolean, listener: UrlInterface) {
            // "audio:/" and "video:/" carry no file
            val value = uri.schemeSpecificPart?.takeIf { it.isNotEmpty() && it != "/" }
            // The scheme match ignores case, so AUDIO:/ acts as audio:/. A relative link has a
            // null scheme and ends in onStartDefaultAction.
            when (uri.scheme?.lowercase()) {
                "audio" -> listener.onStartAudio(value)
                "video" -> listener.onStartVideo(value)
                "image" -> listener.onStartMediaImage()
                "map" -> listener.onLaunchMap()
                "slideshow" -> listener.onLaunchSlideshow()
                "related" -> listener.onLaunchRelatedPois()
                "transcript" -> listener.onLaunchTranscript()
                "poi" -> parseIdx(uri)?.let { listener.onLaunchPoi(it) }
                "vc" -> parseIdx(uri)?.let { listener.onLaunchViewController(it) }
                "skip" -> listener.onSkipIntroduction()
                "external" -> {
                    // With no activity or no url, nothing opens, yet onLaunchExternalWebPage below
                    // is still called.
                    if (activity != null && value != null) {
                        // A device with no app for the url throws ActivityNotFoundException. It is
                        // logged so the tap does not crash the screen.
                        try {
                            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value)))
                        } catch (e: ActivityNotFoundException) {
                            Log.e(TAG, "no browser for $uri")
                        }
                    }
                    // Runs whether or not the browser started.
                    listener.onLaunchExternalWebPage()
                }
                else -> listener.onStartDefaultAction()
            }
        }

        // The idx of a poi: or vc: link, or null (logged) when it is not a number
        private fun parseIdx(uri: URI): Int? {
            // schemeSpecificPart is already decoded, so trim drops blanks such as a %20 around the
            // number. An idx beyond Int range, or poi:/, also throws NumberFormatException.
            return try {
                uri.schemeSpecificPart.trim().toInt()
            } catch (e: NumberFormatException) {
                Log.e(TAG, "wrong idx format : $uri")
                // A bad idx only logs, and no listener call is made.
                null
            }
        }
    }
}
