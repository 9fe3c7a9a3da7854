/*
 * Connects the game's file saving and picking to Android. save writes text into app storage and
 * offers it through a share chooser. openFilePicker starts a system chooser for any file type and
 * keeps the callback. onFileResult then serves that callback once the launcher passes in the
 * picked file's stream or an error.
 */
package com.evtavio.coastertwo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import game.common.core.platform.FilePicker;

import com.badlogic.gdx.files.FileHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;

public class FileExporter extends FilePicker {
  private final Activity activity;
  private Callback resultCallback;

  public FileExporter(final Activity activity) {
    this.activity = activity;
  }

  /**
   * Reads the stream to its end as UTF-8 in chunks of 4096 chars; an empty stream yields an empty
   * string.
   */
  public static String readStream(InputStream is) throws IOException {
    int bufferSize = 4096;
    char[] buffer = new char[bufferSize];
    StringWriter out = new StringWriter();
    Reader in = new InputStreamReader(is, "UTF8");
    while (true) {
      int rsz = in.read(buffer);
      if (-1 == rsz) {
        break;
      }
      out.write(buffer, 0, rsz);
    }
    return out.toString();
  }

  @Override
  public boolean save(String fileName, String data) {
    return exportFile(fileName, data);
  }

  @Override
  public String openFilePicker(String fileName, Callback resultCallback) {
    Intent chooseFile;
    Intent intent;
    chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
    chooseFile.setType("*/*");
    intent = Intent.createChooser(chooseFile, "Choose a file");
    activity.startActivityForResult(intent, 8778);
    this.resultCallback = resultCallback;
    return "";
  }

  /**
   * Overwrites the file in the app's files directory, then shares it through a FileProvider URI
   * whose authority is the package name plus ".fileprovider", with read access granted to the
   * receiver. Returns true once the chooser starts and false if building the URI or starting the
   * chooser throws. The file stays written in both cases.
   */
  public boolean exportFile(String filename, String data) {
    FileHandle file = new FileHandle(activity.getApplicationContext().getFilesDir().getPath() + "/" + filename);
    file.writeString(data, false);
    try {
      File f = file.file();
      Uri uri = FileProvider.getUriForFile(activity.getApplicationContext(),
          activity.getPackageName() + ".fileprovider",
          f);
      Intent shareIntent = new Intent();
      shareIntent.setAction(Intent.ACTION_SEND);
      shareIntent.setType("*/*");
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Ultimate Coaster 2 Export");
      shareIntent.putExtra(Intent.EXTRA_TEXT, "");
      shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
      shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivity(Intent.createChooser(shareIntent, "Export Ultimate Coaster 2 Save File"));
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Passes either the error or the stream's text to the stored callback; with no callback, the
   * result is dropped.
   */
  public void onFileResult(FileInputStream fileInputStream, Exception error) {
    if (error != null) {
      if (resultCallback != null) {
        resultCallback.onResult(null, error);
      }
      error.printStackTrace();
    } else {
      try {
        String result = readStream(fileInputStream);
        if (resultCallback != null) {
          resultCallback.onResult(result, null);
        }
      } catch (Exception e) {
        if (resultCallback != null) {
          resultCallback.onResult(null, e);
        }
        e.printStackTrace();
      }
    }
  }

  public void onFilePickCancelled() {

  }
}
