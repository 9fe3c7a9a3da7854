/*
 * Runs FileExporter.save under Robolectric and checks what it leaves behind: the text written as
 * UTF-8 to the named file in the app's files directory, and a chooser started around an
 * ACTION_SEND share intent.
 */
package com.evtavio.coastertwo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileExporterTest {
  @Test
  public void exportWritesTheFileAndSharesItThroughTheFileProvider() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    assertTrue(new FileExporter(activity).save("loop.uc2sav", "{\"name\":\"loop\"}"));

    File file = new File(activity.getFilesDir(), "loop.uc2sav");
    assertEquals("{\"name\":\"loop\"}", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    // The shadow records the activities this activity started; the first one still unread here is
    // the chooser.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // The stream is a content URI under the fileprovider authority with path files/, not a file
    // path, so the receiving app reads through the provider.
    assertEquals(Uri.parse("content://com.evtavio.coastertwo.fileprovider/files/loop.uc2sav"),
        share.getParcelableExtra(Intent.EXTRA_STREAM));
    // Without the read grant flag the app chosen to receive the share could not open that content
    // URI.
    assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }
}
