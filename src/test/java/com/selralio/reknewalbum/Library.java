/*
 * Writes six media files into the app's files directory and inserts a row for each into the media
 * store through the content resolver. Every row points at its file through DATA, so the provider
 * reads the real bytes. Each file is finished before its row is inserted: EXIF is saved, and for
 * the motion photo the MP4 is appended. That way the sizes the plug-in reports equal the file
 * lengths. The constructor also adds one Address to WebLayer.Geocoding, so it must run after the
 * WebLayer that clears that list.
 */
package com.selralio.reknewalbum;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

/**
 * A small photo library that the run makes as files and puts into the media store, as a camera
 * and other apps would: photos (one with full EXIF, one of another app's), a screenshot, a GIF, a
 * video and a motion photo, each with its own date; and the place where the first photo was taken.
 */
final class Library {
  // An ISO-BMFF file: its ftyp box, then a free box.
  static final byte[] MP4 = {
    0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1',
    0, 0, 0, 12, 'f', 'r', 'e', 'e', 1, 2, 3, 4,
  };
  /**
   * Base64 text decoded with Base64.DEFAULT into the bytes of the GIF file. It is registered as
   * image/gif, the one item the tests expect as animated.
   */
  private static final String GIF = "R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==";

  /**
   * Gives both the files directory and the content resolver.
   */
  private final Context context;
  /**
   * Each Uri is what insert returned; the tests send these as identifiers.
   */
  final Uri photo;
  final Uri othersPhoto;
  final Uri screenshot;
  final Uri gif;
  final Uri video;
  final Uri motionPhoto;

  Library(Context context) throws IOException {
    this.context = context;
    // Images go to this external collection; the video goes to the Video collection instead.
    final var images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);

    // saveAttributes rewrites this JPEG in place, so its final length is read back through file()
    // rather than known here.
    final var camera = jpeg("IMG_1.jpg", 1200, 800);
    final var exif = new ExifInterface(camera);
    exif.setAttribute(ExifInterface.TAG_MAKE, "Pixel Maker");
    exif.setAttribute(ExifInterface.TAG_MODEL, "Pixel 9");
    exif.setAttribute(ExifInterface.TAG_LENS_MODEL, "Main camera");
    exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "26/1");
    exif.setAttribute(ExifInterface.TAG_F_NUMBER, "1.8");
    exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.01");
    exif.setAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY, "200");
    // Written as GPS tags; getMediaInfo must give these coordinates back within 0.0001.
    exif.setLatLong(48.8606, 2.3376);
    exif.saveAttributes();
    // Where it was taken, for the geocoding backend.
    final var place = new Address(Locale.FRANCE);
    // The same coordinates as the EXIF, so Geocoding's 0.01 degree match finds this place.
    place.setLatitude(48.8606);
    place.setLongitude(2.3376);
    place.setCountryName("France");
    place.setAdminArea("Île-de-France");
    place.setLocality("Paris");
    place.setThoroughfare("Rue de Rivoli");
    WebLayer.Geocoding.places.add(place);
    // DATE_ADDED is in seconds and DATE_TAKEN in milliseconds. The taken time is 1_699_999_000 s,
    // 1300 s earlier, and getMediaInfo reports it while listMedia uses the added time.
    final var taken = item(1_700_000_300L, 1200, 800, "Pictures/Camera/");
    taken.put(MediaStore.MediaColumns.DATE_TAKEN, 1_699_999_000_000L);
    photo = add(images, camera, "image/jpeg", taken);

    final var others = item(1_700_000_200L, 600, 600, "Pictures/Chat/");
    // Owned by another package, so setFavorite on this item needs the user's consent.
    others.put(MediaStore.MediaColumns.OWNER_PACKAGE_NAME, "com.example.chat");
    othersPhoto = add(images, jpeg("chat.jpg", 600, 600), "image/jpeg", others);
    // The Screenshots path makes this a screenshot, and its DATE_ADDED of 1_700_000_500 is the
    // largest, so it lists first.
    screenshot = add(images, jpeg("Shot_1.jpg", 1080, 1920), "image/jpeg", item(1_700_000_500L, 1080, 1920, "Pictures/Screenshots/"));
    gif = add(images, write("wave.gif", Base64.decode(GIF, Base64.DEFAULT)), "image/gif", item(1_700_000_100L, 1, 1, "Pictures/"));
    final var clip = item(1_700_000_400L, 1920, 1080, "Movies/");
    // In milliseconds: 2500 is reported as a duration of 2.5.
    clip.put(MediaStore.MediaColumns.DURATION, 2500);
    video = add(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), write("clip.mp4", MP4), "video/mp4", clip);

    // A motion photo: a JPEG whose XMP gives the length of the MP4 that follows it.
    final var motion = jpeg("MVIMG_1.jpg", 400, 300);
    final var xmp = new ExifInterface(motion);
    // The offset equals MP4.length, 36, the size of the video that is appended after the JPEG.
    xmp.setAttribute(
      ExifInterface.TAG_XMP,
      "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF><rdf:Description GCamera:MicroVideo=\"1\" "
        + "GCamera:MicroVideoOffset=\"" + MP4.length + "\"/></rdf:RDF></x:xmpmeta>"
    );
    xmp.saveAttributes();
    // Append mode keeps the JPEG with its XMP intact and adds the MP4 after it.
    try (var stream = new FileOutputStream(motion, true)) {
      stream.write(MP4);
    }
    // The smallest DATE_ADDED, so it lists last.
    motionPhoto = add(images, motion, "image/jpeg", item(1_600_000_000L, 400, 300, "DCIM/Camera/"));
  }

  File file(String name) {
    return new File(context.getFilesDir(), name);
  }

  /**
   * Fills the given values in place with path, name and type, and returns the new item's Uri from
   * insert.
   */
  private Uri add(Uri collection, File file, String mimeType, ContentValues values) {
    values.put(MediaStore.MediaColumns.DATA, file.getPath());
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
    return context.getContentResolver().insert(collection, values);
  }

  /**
   * A solid-colour bitmap of the given size at quality 90, so decoded thumbnails keep its aspect
   * ratio.
   */
  private File jpeg(String name, int width, int height) throws IOException {
    final var bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.rgb(40, 120, 200));
    try (var stream = new FileOutputStream(file(name))) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
    }
    return file(name);
  }

  private File write(String name, byte[] bytes) throws IOException {
    return Files.write(file(name).toPath(), bytes).toFile();
  }

  private static ContentValues item(long dateAdded, int width, int height, String relativePath) {
    final var values = new ContentValues();
    values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
    values.put(MediaStore.MediaColumns.WIDTH, width);
    values.put(MediaStore.MediaColumns.HEIGHT, height);
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
    return values;
  }
}
