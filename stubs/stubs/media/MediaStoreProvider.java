// Stand-in for a device's system media provider (authority "media"), which Robolectric lacks: the
// run registers it and fills it with items that it makes as files on disk. It answers from those
// items alone, in a SQLite table, and plays the system's part for trash and favourite requests.
// See README.md.
package stubs.media;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL(
      "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
        + " relative_path TEXT, mime_type TEXT, media_type INTEGER, _size INTEGER, date_added INTEGER,"
        + " datetaken INTEGER, width INTEGER, height INTEGER, duration INTEGER,"
        + " is_favorite INTEGER NOT NULL DEFAULT 0, is_trashed INTEGER NOT NULL DEFAULT 0,"
        + " owner_package_name TEXT)"
    );
    return true;
  }

  // Items come in as the run writes them: _data names the file, whose length gives _size; the
  // collection gives media_type, and the caller owns the item unless owner_package_name says
  // otherwise.
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    final var row = new ContentValues(values);
    final var mediaType = mediaType(uri);
    if (mediaType != null) row.put(FileColumns.MEDIA_TYPE, mediaType);
    row.put(FileColumns.SIZE, new File(values.getAsString(FileColumns.DATA)).length());
    if (!row.containsKey(FileColumns.OWNER_PACKAGE_NAME)) {
      row.put(FileColumns.OWNER_PACKAGE_NAME, caller());
    }
    return Uri.withAppendedPath(uri, String.valueOf(db.insertOrThrow("files", null, row)));
  }

  // Trashed items are left out, as the system provider does by default.
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    final var where = new ArrayList<String>();
    final var args = new ArrayList<String>();
    where(uri, where, args);
    where.add(FileColumns.IS_TRASHED + "=0");
    if (selection != null) {
      where.add("(" + selection + ")");
      if (selectionArgs != null) args.addAll(List.of(selectionArgs));
    }
    return db.query("files", projection, String.join(" AND ", where), args.toArray(new String[0]), null, null, sortOrder);
  }

  @Override
  public String getType(Uri uri) {
    return isItem(uri) ? column(uri, FileColumns.MIME_TYPE) : null;
  }

  // Only the app that owns an item may change it directly; anyone else needs the user's consent.
  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    final var owner = column(uri, FileColumns.OWNER_PACKAGE_NAME);
    if (owner != null && !owner.equals(caller())) {
      throw new SecurityException(caller() + " has no access to " + uri);
    }
    return apply(uri, values);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Items go to the trash through createTrashRequest");
  }

  // The requireOriginal parameter is taken: this provider never redacts.
  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }

  // ContentResolver.loadThumbnail asks for an image of at most EXTRA_SIZE: a JPEG scaled to fit.
  @Override
  public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal)
    throws FileNotFoundException {
    final Point size = opts == null ? null : opts.getParcelable(ContentResolver.EXTRA_SIZE, Point.class);
    if (size == null) {
      return super.openTypedAssetFile(uri, mimeTypeFilter, opts, signal);
    }
    final var image = BitmapFactory.decodeFile(file(uri).getPath());
    if (image == null) throw new FileNotFoundException("No image at " + uri);
    final var scale = Math.min(1f, Math.min((float) size.x / image.getWidth(), (float) size.y / image.getHeight()));
    final var thumbnail = Bitmap.createScaledBitmap(
      image,
      Math.max(1, Math.round(image.getWidth() * scale)),
      Math.max(1, Math.round(image.getHeight() * scale)),
      true
    );
    try {
      final var output = File.createTempFile("thumbnail", ".jpg", getContext().getCacheDir());
      try (var stream = new FileOutputStream(output)) {
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, stream);
      }
      return new AssetFileDescriptor(
        ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_READ_ONLY),
        0,
        AssetFileDescriptor.UNKNOWN_LENGTH
      );
    } catch (IOException e) {
      throw new FileNotFoundException(e.getMessage());
    }
  }

  // MediaStore.createTrashRequest and createFavoriteRequest: the PendingIntent opens the system's
  // consent screen for the items in the clip, with the values that it sets once the user agrees.
  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    if (!MediaStore.CREATE_TRASH_REQUEST_CALL.equals(method) && !MediaStore.CREATE_FAVORITE_REQUEST_CALL.equals(method)) {
      throw new UnsupportedOperationException(method);
    }
    final var consent = new Intent(method)
      .putExtra(MediaStore.EXTRA_CONTENT_VALUES, extras.getParcelable(MediaStore.EXTRA_CONTENT_VALUES, ContentValues.class));
    consent.setClipData(extras.getParcelable(MediaStore.EXTRA_CLIP_DATA, ClipData.class));
    final var result = new Bundle();
    result.putParcelable(
      MediaStore.EXTRA_RESULT,
      PendingIntent.getActivity(getContext(), 0, consent, PendingIntent.FLAG_IMMUTABLE)
    );
    return result;
  }

  /** The system's part once the user agrees to a request from call: its values, on each item. */
  public void approve(Intent consent) {
    final var items = consent.getClipData();
    final ContentValues values = consent.getParcelableExtra(MediaStore.EXTRA_CONTENT_VALUES, ContentValues.class);
    for (var i = 0; i < items.getItemCount(); i++) {
      apply(items.getItemAt(i).getUri(), values);
    }
  }

  private int apply(Uri uri, ContentValues values) {
    final var where = new ArrayList<String>();
    final var args = new ArrayList<String>();
    where(uri, where, args);
    return db.update("files", values, String.join(" AND ", where), args.toArray(new String[0]));
  }

  // Robolectric calls the provider in the app's own process, with no binder to name the caller: the
  // app is the only one.
  private String caller() {
    return getContext().getPackageName();
  }

  private File file(Uri uri) throws FileNotFoundException {
    final var path = isItem(uri) ? column(uri, FileColumns.DATA) : null;
    if (path == null) throw new FileNotFoundException("No media item " + uri);
    return new File(path);
  }

  private String column(Uri uri, String column) {
    try (var cursor = query(uri, new String[] { column }, null, null, null)) {
      return cursor.moveToFirst() ? cursor.getString(0) : null;
    }
  }

  // content://media/<volume>/file, .../images/media and .../video/media, each with an optional id.
  private static void where(Uri uri, List<String> where, List<String> args) {
    final var mediaType = mediaType(uri);
    if (mediaType != null) {
      where.add(FileColumns.MEDIA_TYPE + "=?");
      args.add(String.valueOf(mediaType));
    }
    if (isItem(uri)) {
      where.add(FileColumns._ID + "=?");
      args.add(uri.getLastPathSegment());
    }
  }

  private static Integer mediaType(Uri uri) {
    final var segments = uri.getPathSegments();
    final var collection = segments.size() > 1 ? segments.get(1) : "";
    if (collection.equals("images")) return FileColumns.MEDIA_TYPE_IMAGE;
    if (collection.equals("video")) return FileColumns.MEDIA_TYPE_VIDEO;
    return null;
  }

  private static boolean isItem(Uri uri) {
    final var last = uri.getLastPathSegment();
    return last != null && last.matches("\\d+");
  }
}
