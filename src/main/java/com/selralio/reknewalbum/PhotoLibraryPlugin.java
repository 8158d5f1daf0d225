/*
 * Exposes the device media library to a Capacitor web layer. It checks and requests read
 * permissions, lists images and videos from MediaStore, and makes JPEG data-URI thumbnails. It
 * reads size, dimensions, capture time, EXIF data and optional place names, copies the embedded
 * video out of motion photos into the app cache, shares originals through the system chooser, and
 * trashes items or toggles favorites. Read methods check hasLibraryAccess first, and the slow ones
 * run on the bridge executor. Trash and favorite changes that need user consent keep the waiting
 * call in fields until handleOnActivityResult finishes it, so the fields hold one pending call of
 * each kind.
 */
package com.selralio.reknewalbum;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.util.Size;

import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Each alias groups the runtime permissions that are requested together, and requestPermissions
 * picks one by API level. The two request codes are registered so the trash and favorite consent
 * results reach handleOnActivityResult.
 */
@CapacitorPlugin(
    name = "PhotoLibrary",
    permissions = {
        @Permission(
            alias = "legacyPhotos",
            strings = { Manifest.permission.READ_EXTERNAL_STORAGE }
        ),
        @Permission(
            alias = "mediaPhotos",
            strings = {
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO
            }
        ),
        @Permission(
            alias = "selectedMediaPhotos",
            strings = {
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                "android.permission.READ_MEDIA_VISUAL_USER_SELECTED"
            }
        ),
        @Permission(
            alias = "mediaLocation",
            strings = { "android.permission.ACCESS_MEDIA_LOCATION" }
        )
    },
    requestCodes = {
        PhotoLibraryPlugin.TRASH_REQUEST_CODE,
        PhotoLibraryPlugin.FAVORITE_REQUEST_CODE
    }
)
public class PhotoLibraryPlugin extends Plugin {
    // These are passed to startIntentSenderForResult, and handleOnActivityResult tells the two
    // consent flows apart only by these values, so they must stay distinct.
    public static final int TRASH_REQUEST_CODE = 4107;
    public static final int FAVORITE_REQUEST_CODE = 4108;
    private static final String TAG = "RkaPhotoLibrary";

    // Matches the motion-photo attribute in XMP text, with or without the GCamera: prefix, in
    // single or double quotes, with spaces around '='. Group 1 holds the digits, which
    // extractMotionPhotoVideo treats as the byte length of the video at the end of the file.
    private static final Pattern MICRO_VIDEO_OFFSET_PATTERN = Pattern.compile(
        "(?:GCamera:)?MicroVideoOffset\\s*=\\s*[\\\"'](\\d+)[\\\"']",
        Pattern.CASE_INSENSITIVE
    );
    // Only the first 1 MiB, or the whole file if it is smaller, is scanned for that attribute, so
    // an attribute placed later is not found and the photo reads as not live.
    private static final int MOTION_PHOTO_METADATA_BYTES = 1024 * 1024;
    private static final int COPY_BUFFER_BYTES = 64 * 1024;

    // Set just before the trash consent intent is launched, and cleared on a launch error or when
    // the result arrives.
    private PluginCall pendingTrashCall;
    private PluginCall pendingFavoriteCall;
    // The result handler re-reads this URI's stored state and compares it with
    // pendingFavoriteValue before it resolves.
    private Uri pendingFavoriteUri;
    private boolean pendingFavoriteValue;

    // Opens the system share sheet for one library item, granting the chosen app read access to
    // its content URI.
    @PluginMethod
    public void shareOriginal(PluginCall call) {
        String identifier = call.getString("identifier");
        if (identifier == null || identifier.isEmpty()) {
            call.reject("Missing media identifier");
            return;
        }

        Uri uri = Uri.parse(identifier);
        if (
            !"content".equals(uri.getScheme()) ||
            !"media".equals(uri.getAuthority())
        ) {
            call.reject("Invalid library media identifier");
            return;
        }

        try {
            ContentResolver resolver = getContext().getContentResolver();
            String mimeType = resolver.getType(uri);
            if (
                mimeType == null ||
                (!mimeType.startsWith("image/") && !mimeType.startsWith("video/"))
            ) {
                call.reject("Original media is unavailable");
                return;
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // ClipData carries the URI alongside EXTRA_STREAM so that
            // FLAG_GRANT_READ_URI_PERMISSION applies to whichever app the user picks in the
            // chooser.
            intent.setClipData(ClipData.newRawUri("", uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser is started on the UI thread. The call resolves once the chooser is
            // launched, not when sharing ends, and a launch error is rejected from inside the
            // runnable.
            getActivity().runOnUiThread(() -> {
                try {
                    getActivity().startActivity(
                        Intent.createChooser(intent, null)
                    );
                    call.resolve();
                } catch (Exception error) {
                    call.reject("Unable to open system sharing", error);
                }
            });
        } catch (Exception error) {
            // Covers failures before the chooser is scheduled, such as an error from the resolver.
            call.reject("Unable to share original media", error);
        }
    }

    // Opens this app's details page in system settings, where the user can change permissions
    // after a denial, and resolves as soon as the activity starts.
    @PluginMethod
    public void openSettings(PluginCall call) {
        try {
            Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName())
            );
            getActivity().startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            call.reject("Unable to open app settings", error);
        }
    }

    // Skips the prompt when any library access already exists. Otherwise it picks the alias by API
    // level: 34 and up also asks for partial selection, 33 asks for READ_MEDIA_IMAGES and
    // READ_MEDIA_VIDEO, and older releases ask for READ_EXTERNAL_STORAGE. Both paths end in
    // resolvePermission.
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        if (hasLibraryAccess()) {
            resolvePermission(call);
            return;
        }

        String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            ? "selectedMediaPhotos"
            : Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "mediaPhotos" : "legacyPhotos";
        requestPermissionForAlias(alias, call, "photoPermissionCallback");
    }

    // Runs whether the user granted or denied, because resolvePermission reads the current grants
    // rather than the prompt outcome.
    @PermissionCallback
    private void photoPermissionCallback(PluginCall call) {
        resolvePermission(call);
    }

    // Returns every image and video row of the external files collection, newest first. Each row's
    // identifier is the image or video content URI that the other methods accept.
    @PluginMethod
    public void listMedia(PluginCall call) {
        if (!hasLibraryAccess()) {
            call.reject("需要系统相册读取权限");
            return;
        }

        ContentResolver resolver = getContext().getContentResolver();
        // The files collection holds both images and videos, so one query and one sort order cover
        // both.
        Uri filesUri = MediaStore.Files.getContentUri("external");
        // RELATIVE_PATH is new in API 29, so older releases give the file's full path instead;
        // IS_FAVORITE is new in API 30, so older releases ask for _ID in its place.
        String pathColumn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? MediaStore.Files.FileColumns.RELATIVE_PATH
            : MediaStore.Files.FileColumns.DATA;
        String favoriteColumn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? MediaStore.MediaColumns.IS_FAVORITE
            : MediaStore.Files.FileColumns._ID;

        String[] projection = new String[] {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.DATE_ADDED,
            MediaStore.Files.FileColumns.WIDTH,
            MediaStore.Files.FileColumns.HEIGHT,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            pathColumn,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.Files.FileColumns.DURATION,
            favoriteColumn
        };
        // Two placeholders, filled from selectionArgs, keep only image and video rows, so audio
        // and other file rows are excluded.
        String selection =
            MediaStore.Files.FileColumns.MEDIA_TYPE +
            "=? OR " +
            MediaStore.Files.FileColumns.MEDIA_TYPE +
            "=?";
        String[] selectionArgs = new String[] {
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
            String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
        };
        String sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC";

        try (
            Cursor cursor = resolver.query(
                filesUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
            )
        ) {
            if (cursor == null) {
                call.reject("系统相册没有返回内容");
                return;
            }

            // getColumnIndexOrThrow makes a missing column fail the whole listing through the
            // catch below; only the favorite lookup uses getColumnIndex, which returns -1 when
            // absent.
            int idIndex = cursor.getColumnIndexOrThrow(
                MediaStore.Files.FileColumns._ID
            );
            int typeIndex = cursor.getColumnIndexOrThrow(
                MediaStore.Files.FileColumns.MEDIA_TYPE
            );
            int dateIndex = cursor.getColumnIndexOrThrow(
                MediaStore.Files.FileColumns.DATE_ADDED
            );
            int widthIndex = cursor.getColumnIndexOrThrow(
                MediaStore.Files.FileColumns.WIDTH
            );
            int heightIndex = cursor.getColumnIndexOrThrow(
                MediaStore.Files.FileColumns.HEIGHT
            );
            int sizeIndex = cursor.getColumnIndexOrThrow(
                MediaStore.Files.FileColumns.SIZE
            );
            int nameIndex = cursor.getColumnIndexOrThrow(
                MediaStore.Files.FileColumns.DISPLAY_NAME
            );
            int pathIndex = cursor.getColumnIndexOrThrow(pathColumn);
            int mimeIndex = cursor.getColumnIndexOrThrow(
                MediaStore.Files.FileColumns.MIME_TYPE
            );
            int durationIndex = cursor.getColumnIndexOrThrow(
                MediaStore.Files.FileColumns.DURATION
            );
            // Below API 30 the projection holds _ID instead of IS_FAVORITE, so this index is -1
            // and every asset reports isFavorite as false.
            int favoriteIndex = cursor.getColumnIndex(
                MediaStore.MediaColumns.IS_FAVORITE
            );

            JSArray assets = new JSArray();
            // One formatter serves the whole loop and writes local time with a zone offset such as
            // +08:00.
            SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                Locale.US
            );

            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                int mediaType = cursor.getInt(typeIndex);
                // Rows whose media type maps to no collection give null and are left out of the
                // result.
                Uri uri = mediaUriFor(mediaType, id);
                if (uri == null) {
                    continue;
                }

                JSObject asset = new JSObject();
                asset.put("identifier", uri.toString());
                boolean isVideo =
                    mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                String displayName = cursor.getString(nameIndex);
                String path = cursor.getString(pathIndex);
                String mimeType = cursor.getString(mimeIndex);
                // Screenshot detection applies to images only. It is a case-insensitive substring
                // match on the display name or the path, such as "Pictures/Screenshots/".
                boolean isScreenshot =
                    !isVideo &&
                    ((displayName != null &&
                        displayName.toLowerCase(Locale.ROOT).contains("screenshot")) ||
                        (path != null &&
                            path.toLowerCase(Locale.ROOT).contains("screenshot")));
                // Video wins over screenshot, and screenshot wins over photo.
                asset.put(
                    "type",
                    isVideo ? "video" : isScreenshot ? "screenshot" : "photo"
                );
                // DATE_ADDED is in seconds, so toEpochMillis turns 1,700,000,000 into
                // 1,700,000,000,000 ms; zero or negative maps to the epoch.
                asset.put(
                    "createdAt",
                    formatter.format(new Date(toEpochMillis(
                        cursor.getLong(dateIndex)
                    )))
                );
                // A missing or zero dimension reads as 0 and is raised to 1, so the web layer
                // never gets a zero width or height; a null size becomes 0.
                asset.put("width", Math.max(1, cursor.getInt(widthIndex)));
                asset.put("height", Math.max(1, cursor.getInt(heightIndex)));
                long sizeBytes = cursor.isNull(sizeIndex)
                    ? 0
                    : cursor.getLong(sizeIndex);
                asset.put("sizeBytes", Math.max(0, sizeBytes));
                boolean isFavorite =
                    favoriteIndex >= 0 && cursor.getInt(favoriteIndex) != 0;
                asset.put("isFavorite", isFavorite);
                // Only GIF images are marked as animated; other animated formats are reported as
                // false.
                asset.put(
                    "isAnimated",
                    !isVideo && "image/gif".equalsIgnoreCase(mimeType)
                );
                asset.put("source", uri.toString());
                if (isVideo) {
                    // DURATION is in milliseconds and is sent as seconds, so 12,345 becomes
                    // 12.345; a null duration reads as 0.
                    asset.put("duration", cursor.getLong(durationIndex) / 1000.0);
                }
                assets.put(asset);
            }

            JSObject result = new JSObject();
            result.put("assets", assets);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("读取系统相册失败", error);
        }
    }

    // Validates on the calling thread, then builds the thumbnail on the bridge executor. Any null
    // from createThumbnailDataUri, whatever the cause, becomes a single rejection.
    @PluginMethod
    public void getMediaThumbnail(PluginCall call) {
        if (!hasLibraryAccess()) {
            call.reject("需要系统相册读取权限");
            return;
        }

        String identifier = call.getString("identifier");
        if (identifier == null || identifier.isEmpty()) {
            call.reject("缺少相册内容标识");
            return;
        }

        getBridge().execute(() -> {
            ContentResolver resolver = getContext().getContentResolver();
            String source = createThumbnailDataUri(resolver, Uri.parse(identifier));
            if (source == null) {
                call.reject("无法生成相册缩略图");
                return;
            }

            JSObject result = new JSObject();
            result.put("source", source);
            call.resolve(result);
        });
    }

    // On API 29 and up, images and items of unknown type need ACCESS_MEDIA_LOCATION for unredacted
    // GPS EXIF, so that permission is requested first when missing; videos go straight to
    // readMediaInfo.
    @PluginMethod
    public void getMediaInfo(PluginCall call) {
        if (!hasLibraryAccess()) {
            call.reject("需要系统相册读取权限");
            return;
        }

        String identifier = call.getString("identifier");
        if (identifier == null || identifier.isEmpty()) {
            call.reject("缺少相册内容标识");
            return;
        }

        Uri uri = Uri.parse(identifier);
        String mimeType = getContext().getContentResolver().getType(uri);
        // A null MIME type leaves videoOnly false, so an item of unknown type is handled as an
        // image here and in readMediaInfo.
        boolean videoOnly = mimeType != null && !mimeType.startsWith("image/");
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            !videoOnly &&
            !isGranted(Manifest.permission.ACCESS_MEDIA_LOCATION)
        ) {
            requestPermissionForAlias(
                "mediaLocation",
                call,
                "mediaLocationPermissionCallback"
            );
            return;
        }

        readMediaInfo(call, identifier, uri, mimeType);
    }

    // Runs after the location prompt whatever the answer. It looks the MIME type up again because
    // the earlier locals are gone, and readMediaInfo checks the grant itself before asking for the
    // original bytes.
    @PermissionCallback
    private void mediaLocationPermissionCallback(PluginCall call) {
        String identifier = call.getString("identifier");
        if (identifier == null || identifier.isEmpty()) {
            call.reject("缺少相册内容标识");
            return;
        }

        Uri uri = Uri.parse(identifier);
        String mimeType = getContext().getContentResolver().getType(uri);
        readMediaInfo(call, identifier, uri, mimeType);
    }

    // Builds the detail object in two stages on the bridge executor. MediaStore columns come
    // first, and a failure there rejects the call. EXIF follows for images only, and its failure
    // is swallowed so the base fields are still returned.
    private void readMediaInfo(
        PluginCall call,
        String identifier,
        Uri uri,
        String mimeType
    ) {
        // Read on the calling thread before the work moves to the executor; reverse geocoding runs
        // only when the caller sets this flag.
        boolean resolveLocationName = call.getBoolean("resolveLocationName", false);

        getBridge().execute(() -> {
            ContentResolver resolver = getContext().getContentResolver();
            JSObject result = new JSObject();
            result.put("identifier", identifier);

            boolean image = mimeType == null || mimeType.startsWith("image/");
            // DATE_TAKEN exists only in the image columns, so videos query just size and
            // dimensions.
            String[] projection = image
                ? new String[] {
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.WIDTH,
                    MediaStore.MediaColumns.HEIGHT,
                    MediaStore.Images.ImageColumns.DATE_TAKEN
                }
                : new String[] {
                    MediaStore.MediaColumns.SIZE,
                    MediaStore.MediaColumns.WIDTH,
                    MediaStore.MediaColumns.HEIGHT
                };

            try (
                Cursor cursor = resolver.query(
                    uri,
                    projection,
                    null,
                    null,
                    null
                )
            ) {
                // An empty or null cursor is not an error; the result then holds only the
                // identifier plus whatever EXIF adds.
                if (cursor != null && cursor.moveToFirst()) {
                    int sizeIndex = cursor.getColumnIndex(
                        MediaStore.MediaColumns.SIZE
                    );
                    int widthIndex = cursor.getColumnIndex(
                        MediaStore.MediaColumns.WIDTH
                    );
                    int heightIndex = cursor.getColumnIndex(
                        MediaStore.MediaColumns.HEIGHT
                    );
                    int dateTakenIndex = image
                        ? cursor.getColumnIndex(
                            MediaStore.Images.ImageColumns.DATE_TAKEN
                        )
                        : -1;

                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        result.put(
                            "sizeBytes",
                            Math.max(0, cursor.getLong(sizeIndex))
                        );
                    }
                    if (widthIndex >= 0 && !cursor.isNull(widthIndex)) {
                        result.put("width", Math.max(1, cursor.getInt(widthIndex)));
                    }
                    if (heightIndex >= 0 && !cursor.isNull(heightIndex)) {
                        result.put(
                            "height",
                            Math.max(1, cursor.getInt(heightIndex))
                        );
                    }
                    // DATE_TAKEN is in milliseconds, so toEpochMillis leaves values of
                    // 10,000,000,000 or more unchanged; 0 means unknown, and createdAt is then
                    // omitted.
                    if (dateTakenIndex >= 0 && !cursor.isNull(dateTakenIndex)) {
                        long dateTaken = cursor.getLong(dateTakenIndex);
                        if (dateTaken > 0) {
                            result.put(
                                "createdAt",
                                new SimpleDateFormat(
                                    "yyyy-MM-dd'T'HH:mm:ssXXX",
                                    Locale.US
                                ).format(new Date(toEpochMillis(dateTaken)))
                            );
                        }
                    }
                }
            } catch (Exception error) {
                call.reject("无法读取相册内容信息", error);
                return;
            }

            // EXIF is only read for images, and from API 24 on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !image) {
                call.resolve(result);
                return;
            }

            try {
                // setRequireOriginal asks for the unredacted bytes, since without it location tags
                // may be stripped from the stream; if the URI is refused, the plain URI is used.
                Uri metadataUri = uri;
                if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    isGranted(Manifest.permission.ACCESS_MEDIA_LOCATION)
                ) {
                    try {
                        metadataUri = MediaStore.setRequireOriginal(uri);
                    } catch (IllegalArgumentException | SecurityException ignored) {
                        // 无法获取原始文件时退回普通 URI。
                    }
                }
                // ExifInterface parses from the stream, and the try block closes the stream even
                // when parsing throws.
                try (
                    InputStream stream = resolver.openInputStream(metadataUri)
                ) {
                    if (stream != null) {
                        addExifInfo(
                            new ExifInterface(stream),
                            result,
                            resolveLocationName
                        );
                    }
                }
            } catch (Exception ignored) {
                // 无法读取 EXIF 时仍返回基础信息。
            }

            call.resolve(result);
        });
    }

    @PluginMethod
    public void pruneMediaCache(PluginCall call) {
        call.resolve(new JSObject().put("removed", 0));
    }

    @PluginMethod
    public void getLivePhotoVideoSource(PluginCall call) {
        if (!hasLibraryAccess()) {
            call.reject("需要系统相册读取权限");
            return;
        }

        String identifier = call.getString("identifier");
        if (identifier == null || identifier.isEmpty()) {
            call.reject("缺少相册内容标识");
            return;
        }

        getBridge().execute(() -> {
            Uri uri = Uri.parse(identifier);
            String source = extractMotionPhotoVideo(uri);
            JSObject result = new JSObject();
            result.put("isLivePhoto", source != null);
            if (source != null) {
                result.put("source", source);
            }
            call.resolve(result);
        });
    }

    // Moves items to trash through the system consent dialog, which exists only from API 30; below
    // that the call is rejected instead of deleting for good. An absent or empty list resolves at
    // once with an empty deleted array.
    @PluginMethod
    public void deleteAssets(PluginCall call) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            call.reject("为避免永久删除，当前版本仅支持 Android 11 及以上系统");
            return;
        }

        JSArray identifiers = call.getArray("identifiers");
        if (identifiers == null || identifiers.length() == 0) {
            JSObject result = new JSObject();
            result.put("deleted", new JSArray());
            call.resolve(result);
            return;
        }

        List<Uri> uris = new ArrayList<>();
        try {
            // Non-string entries are skipped, and if none remain the call is rejected; an array
            // that cannot be converted is rejected as malformed.
            for (Object value : identifiers.toList()) {
                if (value instanceof String) {
                    uris.add(Uri.parse((String) value));
                }
            }
        } catch (JSONException error) {
            call.reject("待删除列表格式错误", error);
            return;
        }
        if (uris.isEmpty()) {
            call.reject("没有可处理的相册内容");
            return;
        }

        try {
            // The true argument asks to trash rather than restore. The call is stored before the
            // launch so the result handler can find it, and both catch branches clear it again.
            PendingIntent request = MediaStore.createTrashRequest(
                getContext().getContentResolver(),
                uris,
                true
            );
            pendingTrashCall = call;
            getActivity().startIntentSenderForResult(
                request.getIntentSender(),
                TRASH_REQUEST_CODE,
                null,
                0,
                0,
                0
            );
        } catch (IntentSender.SendIntentException error) {
            pendingTrashCall = null;
            call.reject("无法打开系统删除确认", error);
        } catch (IllegalArgumentException | SecurityException error) {
            pendingTrashCall = null;
            call.reject("系统不接受其中一项相册内容", error);
        }
    }

    // Tries a direct update first, which succeeds only when the app can already write the row.
    // Zero rows, an argument error or a security error fall back to the system consent dialog. A
    // direct update counts only after IS_FAVORITE is read back.
    @PluginMethod
    public void setFavorite(PluginCall call) {
        String identifier = call.getString("identifier");
        if (identifier == null || identifier.isEmpty()) {
            call.reject("缺少相册内容标识");
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            call.reject("当前 Android 版本不支持系统收藏权限");
            return;
        }

        Uri uri = Uri.parse(identifier);
        boolean favorite = call.getBoolean("favorite", false);
        Log.i(TAG, "setFavorite requested uri=" + uri + ", favorite=" + favorite);
        try {
            int updated = updateFavorite(uri, favorite);
            Log.i(
                TAG,
                "direct favorite update rows=" + updated + " uri=" + uri
            );
            if (updated > 0) {
                resolveVerifiedFavorite(call, uri, favorite);
                return;
            }
            requestFavoriteChange(call, uri, favorite);
        } catch (IllegalArgumentException | SecurityException error) {
            requestFavoriteChange(call, uri, favorite);
        }
    }

    // Stores the call, URI and value before the launch so handleOnActivityResult can check the
    // outcome; the error paths clear the call and the URI.
    private void requestFavoriteChange(
        PluginCall call,
        Uri uri,
        boolean favorite
    ) {
        try {
            PendingIntent request = MediaStore.createFavoriteRequest(
                getContext().getContentResolver(),
                Collections.singletonList(uri),
                favorite
            );
            pendingFavoriteCall = call;
            pendingFavoriteUri = uri;
            pendingFavoriteValue = favorite;
            Log.i(
                TAG,
                "starting system favorite confirmation uri=" +
                    uri +
                    ", favorite=" +
                    favorite
            );
            getActivity().startIntentSenderForResult(
                request.getIntentSender(),
                FAVORITE_REQUEST_CODE,
                null,
                0,
                0,
                0
            );
        } catch (IntentSender.SendIntentException error) {
            pendingFavoriteCall = null;
            pendingFavoriteUri = null;
            call.reject("无法打开系统收藏确认", error);
        } catch (IllegalArgumentException | SecurityException error) {
            pendingFavoriteCall = null;
            pendingFavoriteUri = null;
            call.reject("系统不接受该相册内容", error);
        }
    }

    // Returns the provider's row count, which setFavorite uses to choose between reporting and
    // asking for consent; a row the app cannot write makes it throw instead.
    private int updateFavorite(Uri uri, boolean favorite) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.IS_FAVORITE, favorite ? 1 : 0);
        return getContext().getContentResolver().update(uri, values, null, null);
    }

    // Returns null rather than false when the row or column is missing, so callers can tell an
    // unknown state from a stored false.
    private Boolean readFavorite(Uri uri) {
        try (
            Cursor cursor = getContext().getContentResolver().query(
                uri,
                new String[] { MediaStore.MediaColumns.IS_FAVORITE },
                null,
                null,
                null
            )
        ) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.IS_FAVORITE);
            return index < 0 ? null : cursor.getInt(index) != 0;
        }
    }

    // Rejects unless the stored value equals the requested one; for example, expected true with
    // stored false or null fails. The resolved payload carries the value read back.
    private void resolveVerifiedFavorite(
        PluginCall call,
        Uri uri,
        boolean expected
    ) {
        Boolean current = readFavorite(uri);
        if (current == null || current != expected) {
            Log.w(
                TAG,
                "Favorite verification failed for " +
                    uri +
                    ", expected=" +
                    expected +
                    ", stored=" +
                    current
            );
            call.reject("系统收藏状态未更新");
            return;
        }
        Log.i(TAG, "Favorite verified for " + uri + ": " + current);
        JSObject result = new JSObject();
        result.put("favorite", current);
        call.resolve(result);
    }

    // Builds the typed image or video URI from a files-collection _ID, which stays the same across
    // collections; any other media type gives null.
    private Uri mediaUriFor(int mediaType, long id) {
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            Uri collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            return ContentUris.withAppendedId(collection, id);
        }
        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            Uri collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            return ContentUris.withAppendedId(collection, id);
        }
        return null;
    }

    // Both branches prefer the call kept in a field and fall back to getSavedCall. They clear the
    // fields before acting, so a later result cannot reuse them, and with no call found the result
    // is dropped.
    @Override
    protected void handleOnActivityResult(
        int requestCode,
        int resultCode,
        Intent data
    ) {
        if (requestCode == FAVORITE_REQUEST_CODE) {
            PluginCall call = pendingFavoriteCall;
            if (call == null) {
                call = getSavedCall();
            }
            Uri uri = pendingFavoriteUri;
            boolean favorite = pendingFavoriteValue;
            pendingFavoriteCall = null;
            pendingFavoriteUri = null;
            if (call == null) return;
            // Any result other than RESULT_OK counts as a cancellation. An approval is still
            // checked by reading the row back, because consent alone does not confirm the write.
            if (resultCode != Activity.RESULT_OK || uri == null) {
                Log.w(
                    TAG,
                    "system favorite confirmation cancelled resultCode=" +
                        resultCode +
                        ", uri=" +
                        uri
                );
                call.reject("已取消系统收藏操作");
                return;
            }
            Log.i(
                TAG,
                "system favorite confirmation approved uri=" +
                    uri +
                    ", favorite=" +
                    favorite
            );
            try {
                resolveVerifiedFavorite(call, uri, favorite);
            } catch (SecurityException | IllegalArgumentException error) {
                call.reject("系统收藏状态未更新", error);
            }
            return;
        }

        if (requestCode == TRASH_REQUEST_CODE) {
            PluginCall call = pendingTrashCall;
            if (call == null) {
                call = getSavedCall();
            }
            pendingTrashCall = null;
            if (call == null) return;

            // A cancelled trash dialog resolves rather than rejects, with cancelled true and
            // nothing listed as deleted.
            if (resultCode != Activity.RESULT_OK) {
                JSObject result = new JSObject();
                result.put("deleted", new JSArray());
                result.put("cancelled", true);
                call.resolve(result);
                return;
            }

            // On approval, the deleted list is the identifiers array exactly as passed in, with no
            // per-item check against the store.
            JSArray deleted = call.getArray("identifiers", new JSArray());
            JSObject result = new JSObject();
            result.put("deleted", deleted);
            call.resolve(result);
            return;
        }
    }

    // Below API 33 one permission covers both kinds, so videos follows images. limited is true
    // when only the user-selected grant exists on API 34 and up, or when exactly one of images and
    // videos is granted; images granted and videos denied gives authorized false and limited true.
    private void resolvePermission(PluginCall call) {
        boolean images;
        boolean videos;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            images = isGranted(Manifest.permission.READ_MEDIA_IMAGES);
            videos = isGranted(Manifest.permission.READ_MEDIA_VIDEO);
        } else {
            images = isGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
            videos = images;
        }

        JSObject result = new JSObject();
        result.put("authorized", images && videos);
        boolean selectedLimited =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            !(images && videos) &&
            isGranted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        result.put("limited", selectedLimited || images != videos);
        call.resolve(result);
    }

    // A looser check than the authorized flag in resolvePermission: on API 33 and up, either media
    // permission is enough, and on 34 and up the user-selected grant alone is enough too.
    private boolean hasLibraryAccess() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean allMedia =
                isGranted(Manifest.permission.READ_MEDIA_IMAGES) ||
                isGranted(Manifest.permission.READ_MEDIA_VIDEO);
            boolean selected =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                isGranted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
            return allMedia || selected;
        }
        return isGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private boolean isGranted(String permission) {
        return (
            ContextCompat.checkSelfPermission(getContext(), permission) ==
            PackageManager.PERMISSION_GRANTED
        );
    }

    // API 29 and up asks the resolver for a thumbnail of about 420x420. Older releases decode the
    // full stream at a quarter of each dimension, so 4000x3000 becomes 1000x750, and a video then
    // decodes to null. The bitmap is turned into a JPEG data URI at quality 70, Base64-encoded
    // without line breaks. Any exception gives null, and the bitmap is recycled on every path.
    private String createThumbnailDataUri(ContentResolver resolver, Uri uri) {
        Bitmap thumbnail = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                thumbnail = resolver.loadThumbnail(
                    uri,
                    new Size(420, 420),
                    null
                );
            } else {
                try (InputStream stream = resolver.openInputStream(uri)) {
                    BitmapFactory.Options options =
                        new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    thumbnail = BitmapFactory.decodeStream(stream, null, options);
                }
            }
            if (thumbnail == null) {
                return null;
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 70, stream);
            String encoded = Base64.encodeToString(
                stream.toByteArray(),
                Base64.NO_WRAP
            );
            return "data:image/jpeg;base64," + encoded;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (thumbnail != null) {
                thumbnail.recycle();
            }
        }
    }

    // Text tags are copied trimmed, and numeric tags only when positive. A default of 0 stands for
    // a missing tag, so absent values are left out instead of being sent as 0.
    private void addExifInfo(
        ExifInterface exif,
        JSObject result,
        boolean resolveLocationName
    ) {
        putIfPresent(result, "cameraMake", exif.getAttribute(ExifInterface.TAG_MAKE));
        putIfPresent(
            result,
            "cameraModel",
            exif.getAttribute(ExifInterface.TAG_MODEL)
        );
        putIfPresent(
            result,
            "lensModel",
            exif.getAttribute(ExifInterface.TAG_LENS_MODEL)
        );
        putPositive(
            result,
            "focalLength",
            exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0)
        );
        putPositive(
            result,
            "aperture",
            exif.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0)
        );
        putPositive(
            result,
            "exposureTime",
            exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0)
        );

        // The newer PhotographicSensitivity tag is preferred, and ISOSpeedRatings is read only
        // when that tag is missing or zero.
        int iso = exif.getAttributeInt(
            ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY,
            0
        );
        if (iso <= 0) {
            iso = exif.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, 0);
        }
        if (iso > 0) {
            result.put("iso", iso);
        }

        // getLatLong fills latitude then longitude and returns false when there are no GPS tags.
        // Coordinates are put in before any reverse lookup, so a geocoder failure loses only the
        // name.
        float[] location = new float[2];
        if (exif.getLatLong(location)) {
            result.put("latitude", location[0]);
            result.put("longitude", location[1]);
            if (resolveLocationName) {
                addReverseGeocodedLocation(
                    result,
                    location[0],
                    location[1]
                );
            }
        }
    }

    // Asks the platform geocoder for one address in the device locale, a blocking lookup that runs
    // here on the bridge executor thread. The first address line is preferred, and otherwise the
    // parts are joined from country down to street.
    private void addReverseGeocodedLocation(
        JSObject result,
        double latitude,
        double longitude
    ) {
        if (!Geocoder.isPresent()) {
            return;
        }

        try {
            Geocoder geocoder = new Geocoder(
                getContext(),
                Locale.getDefault()
            );
            List<Address> addresses = geocoder.getFromLocation(
                latitude,
                longitude,
                1
            );
            if (addresses == null || addresses.isEmpty()) {
                return;
            }

            Address address = addresses.get(0);
            String line = address.getMaxAddressLineIndex() >= 0
                ? address.getAddressLine(0)
                : null;
            if (line == null || line.trim().isEmpty()) {
                // Country, region and city give "Country, Region, City", and a part equal to one
                // already added appears only once.
                List<String> parts = new ArrayList<>();
                addLocationPart(parts, address.getCountryName());
                addLocationPart(parts, address.getAdminArea());
                addLocationPart(parts, address.getLocality());
                addLocationPart(parts, address.getSubLocality());
                addLocationPart(parts, address.getThoroughfare());
                line = String.join(", ", parts);
            }
            putIfPresent(result, "locationName", line);
        } catch (IOException | IllegalArgumentException ignored) {
            // 原始 EXIF 坐标已经返回；离线或暂时无法反查不应影响详情展示。
        }
    }

    // Blank parts are dropped, and repeats are detected by exact, case-sensitive comparison after
    // trimming.
    private void addLocationPart(List<String> parts, String part) {
        if (part == null) {
            return;
        }
        String value = part.trim();
        if (!value.isEmpty() && !parts.contains(value)) {
            parts.add(value);
        }
    }

    // Whitespace-only strings count as absent, and stored values are trimmed.
    private void putIfPresent(
        JSObject object,
        String key,
        String value
    ) {
        if (value != null && !value.trim().isEmpty()) {
            object.put(key, value.trim());
        }
    }

    // Leaves out NaN, infinities, zero and negatives.
    private void putPositive(JSObject object, String key, double value) {
        if (Double.isFinite(value) && value > 0) {
            object.put(key, value);
        }
    }

    // Treats the file as a still image followed by an MP4 whose byte length comes from the XMP
    // offset. It copies that tail to the app cache and returns its file URI, or null when any
    // check fails. For example, a 5,000,000-byte file with an offset of 1,200,000 has its video
    // starting at byte 3,800,000.
    private String extractMotionPhotoVideo(Uri sourceUri) {
        ContentResolver resolver = getContext().getContentResolver();
        long fileSize = mediaSize(resolver, sourceUri);
        if (fileSize <= 0) {
            return null;
        }

        long videoLength = readMicroVideoLength(
            resolver,
            sourceUri,
            fileSize
        );
        // A length of 16 or less, or one not smaller than the whole file, cannot hold both a still
        // and a video, so it is rejected.
        if (videoLength <= 16 || videoLength >= fileSize) {
            return null;
        }

        long videoStart = fileSize - videoLength;
        // The name is the URI's hash as unsigned hex, so the same identifier always maps to the
        // same file. A cached file of exactly the expected length is reused without copying.
        String fileName =
            "motion-" +
            Integer.toUnsignedString(sourceUri.toString().hashCode(), 16) +
            ".mp4";
        File cacheDirectory = new File(getContext().getCacheDir(), "rka-live-photos");
        File output = new File(cacheDirectory, fileName);
        if (output.isFile() && output.length() == videoLength) {
            return Uri.fromFile(output).toString();
        }
        // If the cache directory cannot be created there is nowhere to write, so the method
        // returns null.
        if (!cacheDirectory.exists() && !cacheDirectory.mkdirs()) {
            return null;
        }

        // Data goes to a .part file that is renamed only after its length checks out, so a partial
        // copy is never served from the cache; a leftover part from an earlier attempt is removed
        // first.
        File temporary = new File(cacheDirectory, fileName + ".part");
        if (temporary.exists()) {
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
        }

        try (
            InputStream input = resolver.openInputStream(sourceUri);
            FileOutputStream stream = new FileOutputStream(temporary)
        ) {
            // Reaching the end of the stream before the computed start means the size or the
            // offset was wrong.
            if (input == null || !skipFully(input, videoStart)) {
                return null;
            }

            // The first 12 bytes must carry 'ftyp' at offsets 4 to 7, the MP4 file-type box, or
            // the offset does not point at a video. They are then written out because they belong
            // to the video.
            byte[] header = new byte[12];
            if (!readFully(input, header, header.length) || !hasMp4FileTypeBox(header)) {
                return null;
            }
            stream.write(header);

            byte[] buffer = new byte[COPY_BUFFER_BYTES];
            // In the example, 1,200,000 − 12 = 1,199,988 bytes remain. Each read is capped at 64
            // KiB and at what is left, so copying stops exactly at the expected end.
            long remaining = videoLength - header.length;
            while (remaining > 0) {
                int read = input.read(
                    buffer,
                    0,
                    (int) Math.min(buffer.length, remaining)
                );
                if (read < 0) {
                    return null;
                }
                stream.write(buffer, 0, read);
                remaining -= read;
            }
        } catch (IOException | SecurityException error) {
            Log.w(TAG, "Unable to extract motion photo " + sourceUri, error);
            return null;
        }

        // The length check catches a short copy before the rename; on either failure the part file
        // is deleted.
        if (temporary.length() != videoLength || !temporary.renameTo(output)) {
            //noinspection ResultOfMethodCallIgnored
            temporary.delete();
            return null;
        }
        return Uri.fromFile(output).toString();
    }

    // Returns 0 when the row, the column or the value is missing or access is denied, which
    // extractMotionPhotoVideo treats as no video.
    private long mediaSize(ContentResolver resolver, Uri uri) {
        try (
            Cursor cursor = resolver.query(
                uri,
                new String[] { MediaStore.MediaColumns.SIZE },
                null,
                null,
                null
            )
        ) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                if (index >= 0 && !cursor.isNull(index)) {
                    return cursor.getLong(index);
                }
            }
        } catch (SecurityException ignored) {
        }
        return 0;
    }

    // Reads from the start of the file, looping because one read may return fewer bytes than
    // asked; a short file just ends the loop early. ISO-8859-1 maps each byte to one char, so
    // binary data always decodes and the ASCII XMP text stays matchable. Returns 0 on no match, an
    // I/O or access error, or digits too long for a long.
    private long readMicroVideoLength(
        ContentResolver resolver,
        Uri uri,
        long fileSize
    ) {
        // The buffer holds at most 1 MiB, so the int cast cannot overflow.
        byte[] metadata = new byte[
            (int) Math.min(MOTION_PHOTO_METADATA_BYTES, fileSize)
        ];
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) {
                return 0;
            }
            int total = 0;
            while (total < metadata.length) {
                int read = input.read(metadata, total, metadata.length - total);
                if (read < 0) {
                    break;
                }
                total += read;
            }

            String xml = new String(
                metadata,
                0,
                total,
                StandardCharsets.ISO_8859_1
            );
            Matcher matcher = MICRO_VIDEO_OFFSET_PATTERN.matcher(xml);
            if (!matcher.find()) {
                return 0;
            }
            return Long.parseLong(matcher.group(1));
        } catch (IOException | SecurityException | NumberFormatException error) {
            return 0;
        }
    }

    // skip may return 0 without reaching the end, so a single read() tells a stall from end of
    // stream. Returns false only when the stream ends before the count is reached.
    private boolean skipFully(InputStream input, long bytes)
        throws IOException {
        long remaining = bytes;
        while (remaining > 0) {
            long skipped = input.skip(remaining);
            if (skipped > 0) {
                remaining -= skipped;
                continue;
            }
            if (input.read() < 0) {
                return false;
            }
            remaining -= 1;
        }
        return true;
    }

    // Loops until length bytes are in, and returns false at end of stream; bytes read before the
    // end stay in the buffer.
    private boolean readFully(InputStream input, byte[] buffer, int length)
        throws IOException {
        int offset = 0;
        while (offset < length) {
            int read = input.read(buffer, offset, length - offset);
            if (read < 0) {
                return false;
            }
            offset += read;
        }
        return true;
    }

    // Examines only the box type in bytes 4 to 7; the size in bytes 0 to 3 and the brand in bytes
    // 8 to 11 are not checked.
    private boolean hasMp4FileTypeBox(byte[] header) {
        return (
            header.length >= 8 &&
            header[4] == 'f' &&
            header[5] == 't' &&
            header[6] == 'y' &&
            header[7] == 'p'
        );
    }

    // Values below 10,000,000,000 are taken as seconds and multiplied by 1000, and larger ones are
    // taken as milliseconds, so DATE_ADDED and DATE_TAKEN both pass through here; zero or negative
    // becomes 0.
    private long toEpochMillis(long value) {
        if (value <= 0) return 0;
        return value < 10_000_000_000L ? value * 1000L : value;
    }
}
