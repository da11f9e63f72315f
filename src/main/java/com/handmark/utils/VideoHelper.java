/*
 * Launches video playback. On HTC devices it opens content_url as text/html through ACTION_VIEW
 * and ignores preroll_url; elsewhere it starts VideoActivity with the URLs as extras.
 */
package com.handmark.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.handmark.gateway.VideoActivity;
import com.handmark.mpp.debug.Diagnostics;

public class VideoHelper {

    public static void startVideo(Context context, String content_url, String preroll_url)
    {
      try {
        Intent video_intent = new Intent(Intent.ACTION_VIEW);
        if (Build.MANUFACTURER.equals("HTC")) {
          video_intent.setDataAndType(Uri.parse(content_url), "text/html");
        }
        else {
          video_intent = new Intent(context, VideoActivity.class);
          if (preroll_url != null) {
            video_intent.putExtra("preroll-url", preroll_url);
          }
          video_intent.putExtra("content-url", content_url);
        }
        // If no activity can handle the intent, nothing starts and nothing is logged; any
        // exception is logged rather than thrown.
        if (video_intent.resolveActivity(context.getPackageManager()) != null) {
          context.startActivity(video_intent);
        }
      }
      catch( Exception ex) {
        Diagnostics.e("VideoHelper", ex);
      }
    }
	

}
