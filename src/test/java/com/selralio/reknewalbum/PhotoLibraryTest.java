/*
 * Runs every PhotoLibrary method through the bridge against the six items that Library inserts.
 * Access is given by granting permissions on the application, or by WebLayer answering permission
 * and consent prompts after send. Calls that open nothing use call, which waits for the reply.
 * Dates are compared as ISO strings in UTC, so the default time zone is fixed first. Shared
 * helpers unwrap successful replies and check the fields of listed assets.
 */
package com.selralio.reknewalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Each job through the bridge, on a library of several items that the run makes. */
@RunWith(RobolectricTestRunner.class)
public class PhotoLibraryTest {
  /**
   * READ_MEDIA_IMAGES and READ_MEDIA_VIDEO together grant the full library; the tests grant or
   * answer with these.
   */
  private static final String IMAGES = Manifest.permission.READ_MEDIA_IMAGES;
  private static final String VIDEOS = Manifest.permission.READ_MEDIA_VIDEO;

  private final WebLayer page = new WebLayer();
  private Library library;

  @Before
  public void makeLibrary() throws Exception {
    // Makes the expected createdAt strings independent of the machine's zone.
    TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    library = new Library(page.activity);
  }

  @Test
  public void requestPermissionsAsksOnlyWhenAccessIsMissing() throws Exception {
    // Sent first so the prompt can be answered while the call waits.
    final var first = page.send("PhotoLibrary", "requestPermissions", "{}");
    // Full access: the system grants the user-selected permission as well.
    page.answerPermissions(IMAGES, VIDEOS, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
    // The first call resolves only after the answer, as authorized and not limited.
    assertPermission(true, false, data(first));

    // With access now held, a second call must not prompt. The last request must stay the same
    // object, compared by identity.
    final var asked = shadowOf(page.activity).getLastRequestedPermission();
    assertPermission(true, false, data(page.call("PhotoLibrary", "requestPermissions", "{}")));
    assertTrue(asked == shadowOf(page.activity).getLastRequestedPermission());
  }

  @Test
  public void requestPermissionsWithImagesAloneIsLimited() throws Exception {
    final var call = page.send("PhotoLibrary", "requestPermissions", "{}");
    // Only images granted: the reply must be limited and not authorized.
    page.answerPermissions(IMAGES);
    assertPermission(false, true, data(call));
  }

  @Test
  public void listMediaGivesEveryItemNewestFirst() throws Exception {
    grantLibrary();
    final var assets = data(page.call("PhotoLibrary", "listMedia", "{}")).getJSONArray("assets");
    assertEquals(6, assets.length());
    assertAsset(assets.getJSONObject(0), library.screenshot, "screenshot", "2023-11-14T22:21:40Z", 1080, 1920, false);
    assertAsset(assets.getJSONObject(1), library.video, "video", "2023-11-14T22:20:00Z", 1920, 1080, false);
    assertEquals(2.5, assets.getJSONObject(1).getDouble("duration"), 0);
    // The video file is just the 36 MP4 bytes, so sizeBytes must equal that length.
    assertEquals(Library.MP4.length, assets.getJSONObject(1).getLong("sizeBytes"));
    assertAsset(assets.getJSONObject(2), library.photo, "photo", "2023-11-14T22:18:20Z", 1200, 800, false);
    assertEquals(library.file("IMG_1.jpg").length(), assets.getJSONObject(2).getLong("sizeBytes"));
    // Photos carry no duration; only the video has one.
    assertFalse(assets.getJSONObject(2).has("duration"));
    assertAsset(assets.getJSONObject(3), library.othersPhoto, "photo", "2023-11-14T22:16:40Z", 600, 600, false);
    assertAsset(assets.getJSONObject(4), library.gif, "photo", "2023-11-14T22:15:00Z", 1, 1, true);
    assertAsset(assets.getJSONObject(5), library.motionPhoto, "photo", "2020-09-13T12:26:40Z", 400, 300, false);
  }

  @Test
  public void listMediaBeforeApi29FindsScreenshotsByTheirFilePath() throws Exception {
    // The media store of API 28 has neither relative_path nor is_favorite.
    final SQLiteDatabase db = ReflectionHelpers.getField(page.media, "db");
    // Removing the columns makes the provider's table look like the older one the plug-in must
    // query.
    db.execSQL("ALTER TABLE files DROP COLUMN relative_path");
    db.execSQL("ALTER TABLE files DROP COLUMN is_favorite");
    // With relative_path gone, the screenshot can only be told apart by the Screenshots folder in
    // its _data path.
    db.execSQL("UPDATE files SET _data=? WHERE _display_name=?", new Object[] { "/sdcard/Pictures/Screenshots/Shot_1.jpg", "Shot_1.jpg" });
    // Below API 33 the read permission is READ_EXTERNAL_STORAGE, not the per-media ones.
    shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    // The plug-in reads the SDK level at run time, so setting it here takes the pre-29 path.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    final var assets = data(page.call("PhotoLibrary", "listMedia", "{}")).getJSONArray("assets");
    assertEquals(6, assets.length());
    assertAsset(assets.getJSONObject(0), library.screenshot, "screenshot", "2023-11-14T22:21:40Z", 1080, 1920, false);
  }

  @Test
  public void jobsThatReadTheLibraryRejectWithoutAccess() throws Exception {
    // Every call carries a valid identifier, so each rejection comes from missing access alone.
    for (final var method : new String[] { "listMedia", "getMediaThumbnail", "getMediaInfo", "getLivePhotoVideoSource" }) {
      assertRejected(page.call("PhotoLibrary", method, "{\"identifier\":\"" + library.photo + "\"}"));
    }
  }

  @Test
  public void getMediaThumbnailGivesAJpegWithin420() throws Exception {
    grantLibrary();
    final var source = data(page.call("PhotoLibrary", "getMediaThumbnail", identifier(library.photo))).getString("source");
    assertTrue(source.startsWith("data:image/jpeg;base64,"));
    // 23 is the length of the data URL prefix checked above.
    final var bytes = Base64.decode(source.substring(23), Base64.DEFAULT);
    final var thumbnail = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    // The 1200 by 800 photo scaled so its long side is 420: 800 × 420 / 1200 = 280.
    assertEquals(420, thumbnail.getWidth());
    assertEquals(280, thumbnail.getHeight());

    // A missing identifier and an item that does not exist must both reject.
    assertRejected(page.call("PhotoLibrary", "getMediaThumbnail", "{}"));
    assertRejected(page.call("PhotoLibrary", "getMediaThumbnail", identifier(Uri.withAppendedPath(library.photo, "0"))));
  }

  @Test
  public void getMediaInfoAsksForMediaLocationThenGivesExifAndPlace() throws Exception {
    grantLibrary();
    // resolveLocationName asks for a place name, which needs the original GPS tags and so the
    // media location permission.
    final var call = page.send("PhotoLibrary", "getMediaInfo", "{\"identifier\":\"" + library.photo + "\",\"resolveLocationName\":true}");
    page.answerPermissions(Manifest.permission.ACCESS_MEDIA_LOCATION);
    // Only that one permission may be asked for here.
    assertArrayEquals(new String[] { Manifest.permission.ACCESS_MEDIA_LOCATION }, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions);
    final var info = data(call);
    assertEquals(library.photo.toString(), info.getString("identifier"));
    assertEquals(library.file("IMG_1.jpg").length(), info.getLong("sizeBytes"));
    assertEquals(1200, info.getInt("width"));
    assertEquals(800, info.getInt("height"));
    // From DATE_TAKEN, not DATE_ADDED; compare with the listed createdAt of the same photo.
    assertEquals("2023-11-14T21:56:40Z", info.getString("createdAt"));
    assertEquals("Pixel Maker", info.getString("cameraMake"));
    assertEquals("Pixel 9", info.getString("cameraModel"));
    assertEquals("Main camera", info.getString("lensModel"));
    assertEquals(26, info.getDouble("focalLength"), 0);
    assertEquals(1.8, info.getDouble("aperture"), 0.001);
    assertEquals(0.01, info.getDouble("exposureTime"), 0.0001);
    assertEquals(200, info.getInt("iso"));
    assertEquals(48.8606, info.getDouble("latitude"), 0.0001);
    assertEquals(2.3376, info.getDouble("longitude"), 0.0001);
    // The Address fields are joined with commas, from country down to street.
    assertEquals("France, Île-de-France, Paris, Rue de Rivoli", info.getString("locationName"));

    // A library.video has no EXIF and needs no media location; without the option no place is looked up.
    final var clip = data(page.call("PhotoLibrary", "getMediaInfo", identifier(library.video)));
    assertEquals(1920, clip.getInt("width"));
    assertFalse(clip.has("createdAt"));
    assertFalse(data(page.call("PhotoLibrary", "getMediaInfo", identifier(library.photo))).has("locationName"));
  }

  @Test
  public void getLivePhotoVideoSourceCopiesTheEmbeddedMp4() throws Exception {
    grantLibrary();
    final var live = data(page.call("PhotoLibrary", "getLivePhotoVideoSource", identifier(library.motionPhoto)));
    assertTrue(live.getBoolean("isLivePhoto"));
    // The source is a file URI. Its bytes must equal the 36 bytes appended after the JPEG, so the
    // copy stops neither early nor late.
    assertArrayEquals(Library.MP4, Files.readAllBytes(new File(Uri.parse(live.getString("source")).getPath()).toPath()));

    // A plain photo resolves, with isLivePhoto false, rather than rejecting.
    assertFalse(data(page.call("PhotoLibrary", "getLivePhotoVideoSource", identifier(library.photo))).getBoolean("isLivePhoto"));
    assertRejected(page.call("PhotoLibrary", "getLivePhotoVideoSource", "{}"));
  }

  @Test
  public void shareOriginalOpensTheChooserWithTheItem() throws Exception {
    // No library permission is granted: sharing only hands the Uri on, with a read grant.
    data(page.call("PhotoLibrary", "shareOriginal", identifier(library.video)));
    final var chooser = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("video/mp4", send.getType());
    assertEquals(library.video, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    // The Uri is in the ClipData as well as the extra, and the read-grant flag below applies to
    // it.
    assertEquals(library.video, send.getClipData().getItemAt(0).getUri());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

    // A file URI and an item that does not exist are both rejected before any activity is started.
    assertRejected(page.call("PhotoLibrary", "shareOriginal", "{\"identifier\":\"file:///sdcard/a.jpg\"}"));
    assertRejected(page.call("PhotoLibrary", "shareOriginal", identifier(Uri.withAppendedPath(library.video, "0"))));
    // The chooser was already taken off the queue, so anything left here came from the rejected
    // calls.
    assertNull(shadowOf(page.activity).getNextStartedActivity());
  }

  @Test
  public void openSettingsOpensTheAppsDetails() throws Exception {
    data(page.call("PhotoLibrary", "openSettings", "{}"));
    final var settings = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    // The URI names the app's own package.
    assertEquals(Uri.parse("package:com.selralio.reknewalbum"), settings.getData());
  }

  @Test
  public void deleteAssetsTrashesWhatTheUserApproves() throws Exception {
    grantLibrary();
    final var both = "{\"identifiers\":[\"" + library.photo + "\",\"" + library.gif + "\"]}";
    var call = page.send("PhotoLibrary", "deleteAssets", both);
    // Declining the consent screen resolves, not rejects, with nothing deleted and cancelled set.
    page.answerConsent(false);
    final var cancelled = data(call);
    assertEquals(0, cancelled.getJSONArray("deleted").length());
    assertTrue(cancelled.getBoolean("cancelled"));

    call = page.send("PhotoLibrary", "deleteAssets", both);
    page.answerConsent(true);
    // Deleted ids come back in the order they were sent.
    assertEquals(new JSONArray().put(library.photo.toString()).put(library.gif.toString()).toString(), data(call).getJSONArray("deleted").toString());
    // After the approved trash, listMedia must show four of the six items.
    assertEquals(4, data(page.call("PhotoLibrary", "listMedia", "{}")).getJSONArray("assets").length());
  }

  @Test
  public void deleteAssetsOfNothingShowsNoDialog() throws Exception {
    // With an empty list, the call resolves with no deletions and opens no consent screen.
    assertEquals(0, data(page.call("PhotoLibrary", "deleteAssets", "{\"identifiers\":[]}")).getJSONArray("deleted").length());
    assertNull(shadowOf(page.activity).getLastIntentSenderRequest());
  }

  @Test
  public void setFavoriteUpdatesTheAppsOwnItemDirectly() throws Exception {
    grantLibrary();
    assertTrue(data(page.call("PhotoLibrary", "setFavorite", "{\"identifier\":\"" + library.photo + "\",\"favorite\":true}")).getBoolean("favorite"));
    // Index 2 is the camera photo in the newest-first order.
    assertTrue(data(page.call("PhotoLibrary", "listMedia", "{}")).getJSONArray("assets").getJSONObject(2).getBoolean("isFavorite"));
    assertFalse(data(page.call("PhotoLibrary", "setFavorite", "{\"identifier\":\"" + library.photo + "\",\"favorite\":false}")).getBoolean("favorite"));
    // The photo was inserted by this app, so no consent screen was needed.
    assertNull(shadowOf(page.activity).getLastIntentSenderRequest());
  }

  @Test
  public void setFavoriteOfAnotherAppsItemAsksTheUser() throws Exception {
    final var favorite = "{\"identifier\":\"" + library.othersPhoto + "\",\"favorite\":true}";
    // The other app's item needs the consent screen; declining it rejects the call.
    var call = page.send("PhotoLibrary", "setFavorite", favorite);
    page.answerConsent(false);
    assertRejected(page.reply(call));

    call = page.send("PhotoLibrary", "setFavorite", favorite);
    page.answerConsent(true);
    // Once approved, the call resolves with the new value.
    assertTrue(data(call).getBoolean("favorite"));
  }

  @Test
  public void pruneMediaCacheRemovesNothing() throws Exception {
    // Nothing is cached in this run, so the count is 0.
    assertEquals(0, data(page.call("PhotoLibrary", "pruneMediaCache", "{}")).getInt("removed"));
  }

  private void grantLibrary() {
    shadowOf(page.activity.getApplication()).grantPermissions(IMAGES, VIDEOS);
  }

  /**
   * Waits for the reply to a call that was already sent.
   */
  private JSONObject data(String callbackId) throws Exception {
    return data(page.reply(callbackId));
  }

  /**
   * Fails with the whole reply as the message unless it succeeded. A reply without data gives an
   * empty object, so calls that return nothing can still be checked.
   */
  private static JSONObject data(JSONObject reply) throws Exception {
    assertTrue(reply.toString(), reply.getBoolean("success"));
    return reply.optJSONObject("data") == null ? new JSONObject() : reply.getJSONObject("data");
  }

  /**
   * Uri.toString goes into the JSON unescaped; the content URIs here contain no quote.
   */
  private static String identifier(Uri uri) {
    return "{\"identifier\":\"" + uri + "\"}";
  }

  private static void assertPermission(boolean authorized, boolean limited, JSONObject data) throws Exception {
    assertEquals(authorized, data.getBoolean("authorized"));
    assertEquals(limited, data.getBoolean("limited"));
  }

  /**
   * identifier and source must both be the content Uri itself. isFavorite is always expected
   * false, since the list tests favour nothing first.
   */
  private static void assertAsset(JSONObject asset, Uri uri, String type, String createdAt, int width, int height, boolean animated)
    throws Exception {
    assertEquals(uri.toString(), asset.getString("identifier"));
    assertEquals(uri.toString(), asset.getString("source"));
    assertEquals(type, asset.getString("type"));
    assertEquals(createdAt, asset.getString("createdAt"));
    assertEquals(width, asset.getInt("width"));
    assertEquals(height, asset.getInt("height"));
    assertFalse(asset.getBoolean("isFavorite"));
    assertEquals(animated, asset.getBoolean("isAnimated"));
  }

  private static void assertRejected(JSONObject reply) throws Exception {
    assertFalse(reply.toString(), reply.getBoolean("success"));
  }
}
