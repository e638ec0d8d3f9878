/*
 * Gathers static helpers around notebook pages: notebook and sync fields become ContentValues
 * rows, points are mapped between screen pixels and page coordinates, key/value pairs become a
 * Bundle, and failed network Results become exceptions or ApiResult states. Small string, color,
 * hashing and compression helpers sit alongside them. No method keeps state between calls, and the
 * only fields are constant attribute-id arrays. screenToPage and pageToScreen undo each other
 * using display density, notebook scale and the LayerScaler center. The class is also a Gson
 * ObjectConstructor that hands out a new ConcurrentHashMap on each construct call.
 */
package app.pageutil;

import android.content.ContentValues;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Size;
import android.util.SizeF;
import android.view.View;

import androidx.activity.result.Buffers;
import androidx.appcompat.widget.SyncStatusCodes;

import com.renreria.bamboopapertab.R;

import app.cloud.nimbus.ApiResult;
import app.cloud.nimbus.BadRequestException;
import app.cloud.nimbus.HttpErrorException;
import app.cloud.nimbus.InternalServerErrorException;
import app.cloud.nimbus.LocalBookException;
import app.cloud.nimbus.LocalBookFailureException;
import app.cloud.nimbus.NoHostException;
import app.cloud.nimbus.NotFoundException;
import app.cloud.nimbus.UnauthorizedException;
import app.device.DeviceUtils;
import app.device.LayerScaler;
import app.ink.ImageItem;
import app.ink.Notebook;
import app.ink.Page;
import app.result.Result;
import app.storage.CursorUtils;
import settings.PreferenceSettings;
import com.google.gson.internal.ObjectConstructor;
import retrofit2.Response;
import okhttp3.ResponseBody;
import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.Reader;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;


public final class PageUtils implements ObjectConstructor {
    /**
     * Each array lists attribute ids in a fixed order, so an attribute's position here is the
     * index a TypedArray read with that array would use; reordering entries shifts those indexes.
     */
    public static final int[] STATE_LIST_DRAWABLE_ATTRS = {android.R.attr.dither, android.R.attr.visible, android.R.attr.variablePadding,
            android.R.attr.constantSize, android.R.attr.enterFadeDuration, android.R.attr.exitFadeDuration};
    /**
     * Holds zero attributes, for lookups that need an attribute array but read nothing from it.
     */
    public static final int[] EMPTY_ATTRS = {};
    public static final int[] TRANSITION_ATTRS = {android.R.attr.drawable, android.R.attr.toId, android.R.attr.fromId,
            android.R.attr.reversible};
    public static final int[] NAV_ACTION_ATTRS = {android.R.attr.id, R.attr.destination, R.attr.enterAnim, R.attr.exitAnim,
            R.attr.launchSingleTop, R.attr.popEnterAnim, R.attr.popExitAnim, R.attr.popUpTo, R.attr.popUpToInclusive};
    public static final int[] NAV_ARGUMENT_ATTRS = {android.R.attr.name, android.R.attr.defaultValue, R.attr.argType, R.attr.nullable};
    public static final int[] NAV_DEEP_LINK_ATTRS = {android.R.attr.autoVerify, R.attr.action, R.attr.mimeType, R.attr.uri};
    public static final int[] NAV_GRAPH_ATTRS = {R.attr.startDestination};
    public static final int[] NAVIGATOR_ATTRS = {android.R.attr.label, android.R.attr.id};

    // Clears the system property and deletes the matching ".SystemConfig" file on external storage.
    // Returns "" when a file was deleted, otherwise null.
    public static String clearConfigFile(String configFileName) {
        String str = null;
        try {
            // Any throwable from clearing the property is swallowed, so the file cleanup below
            // still runs even if the key is rejected.
            System.clearProperty(configFileName);
        } catch (Throwable th) {
        }
        if (isBlank("")) {
            // The path is relative, ".SystemConfig" plus the platform separator plus the given
            // name, and is resolved against the external storage root below.
            String strF = Buffers.appendBoth(new StringBuilder(".SystemConfig"), File.separator, configFileName);
            try {
                if (androidx.navigation.fragment.AppHelpers.isExternalStorageWritable()) {
                    File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), strF);
                    if (file.exists()) {
                        file.delete();
                        str = "";
                    }
                }
            } catch (Exception e) {
                // Any failure while checking or deleting leaves the result null, the same as when
                // no file existed.
                str = null;
            }
        }
        return str;
    }

    public static void appendObjectDescription(Object thisObj, StringBuilder sb) {
        if (thisObj == null) {
            sb.append("null");
            return;
        }
        String simpleName = thisObj.getClass().getSimpleName();
        // Anonymous classes have an empty simple name, so the code falls back to the full name cut
        // after its last '.' (char 46); for example "a.b.Foo$1" becomes "Foo$1".
        if (simpleName.length() <= 0) {
            simpleName = thisObj.getClass().getName();
            int iLastIndexOf = simpleName.lastIndexOf(46);
            if (iLastIndexOf > 0) {
                simpleName = simpleName.substring(iLastIndexOf + 1);
            }
        }
        sb.append(simpleName);
        // Only the class name, '{' and the identity hash in hex are written; no closing brace is
        // appended here.
        sb.append('{');
        sb.append(Integer.toHexString(System.identityHashCode(thisObj)));
    }

    public static final Bundle bundleOf(kotlin.Pair... pairArr) {
        // The Bundle is sized to the pair count, and each key is cast to String, so a non-String
        // key throws ClassCastException.
        Bundle bundle = new Bundle(pairArr.length);
        for (kotlin.Pair pair2 : pairArr) {
            String str = (String) pair2.getFirst();
            Object obj = pair2.getSecond();
            if (obj == null) {
                // A null value is stored with putString, which keeps the key present with a null
                // value whatever type the caller meant.
                bundle.putString(str, null);
            } else if (obj instanceof Boolean) {
                bundle.putBoolean(str, ((Boolean) obj).booleanValue());
            } else if (obj instanceof Byte) {
                bundle.putByte(str, ((Number) obj).byteValue());
            } else if (obj instanceof Character) {
                bundle.putChar(str, ((Character) obj).charValue());
            } else if (obj instanceof Double) {
                bundle.putDouble(str, ((Number) obj).doubleValue());
            } else if (obj instanceof Float) {
                bundle.putFloat(str, ((Number) obj).floatValue());
            } else if (obj instanceof Integer) {
                bundle.putInt(str, ((Number) obj).intValue());
            } else if (obj instanceof Long) {
                bundle.putLong(str, ((Number) obj).longValue());
            } else if (obj instanceof Short) {
                bundle.putShort(str, ((Number) obj).shortValue());
            } else if (obj instanceof Bundle) {
                bundle.putBundle(str, (Bundle) obj);
            } else if (obj instanceof CharSequence) {
                bundle.putCharSequence(str, (CharSequence) obj);
            } else if (obj instanceof Parcelable) {
                bundle.putParcelable(str, (Parcelable) obj);
            } else if (obj instanceof boolean[]) {
                bundle.putBooleanArray(str, (boolean[]) obj);
            } else if (obj instanceof byte[]) {
                bundle.putByteArray(str, (byte[]) obj);
            } else if (obj instanceof char[]) {
                bundle.putCharArray(str, (char[]) obj);
            } else if (obj instanceof double[]) {
                bundle.putDoubleArray(str, (double[]) obj);
            } else if (obj instanceof float[]) {
                bundle.putFloatArray(str, (float[]) obj);
            } else if (obj instanceof int[]) {
                bundle.putIntArray(str, (int[]) obj);
            } else if (obj instanceof long[]) {
                bundle.putLongArray(str, (long[]) obj);
            } else if (obj instanceof short[]) {
                bundle.putShortArray(str, (short[]) obj);
            } else if (obj instanceof Object[]) {
                Class<?> componentType = obj.getClass().getComponentType();
                if (componentType == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                if (Parcelable.class.isAssignableFrom(componentType)) {
                    bundle.putParcelableArray(str, (Parcelable[]) obj);
                } else if (String.class.isAssignableFrom(componentType)) {
                    bundle.putStringArray(str, (String[]) obj);
                } else if (CharSequence.class.isAssignableFrom(componentType)) {
                    bundle.putCharSequenceArray(str, (CharSequence[]) obj);
                } else {
                    if (!Serializable.class.isAssignableFrom(componentType)) {
                        // An array whose element type is not Parcelable, String, CharSequence or
                        // Serializable is rejected with the element type and key in the message.
                        throw new IllegalArgumentException("Illegal value array type " + componentType.getCanonicalName() + " for key \"" + str + '\"');
                    }
                    bundle.putSerializable(str, (Serializable) obj);
                }
            } else if (obj instanceof Serializable) {
                bundle.putSerializable(str, (Serializable) obj);
            } else if (obj instanceof IBinder) {
                bundle.putBinder(str, (IBinder) obj);
            } else if (obj instanceof Size) {
                bundle.putSize(str, (Size) obj);
            } else {
                if (!(obj instanceof SizeF)) {
                    // Only SizeF remains after all other types; any other value type ends here
                    // with an IllegalArgumentException.
                    throw new IllegalArgumentException("Illegal value type " + obj.getClass().getCanonicalName() + " for key \"" + str + '\"');
                }
                bundle.putSizeF(str, (SizeF) obj);
            }
        }
        return bundle;
    }

    public static int scaleColorAlpha(int i, int i2) {
        // Multiplies the existing alpha by i2/255 using integer division; for example alpha 200
        // with i2 128 gives 25600/255 = 100.
        return androidx.core.graphics.ColorUtils.setAlphaComponent(i, (Color.alpha(i) * i2) / 255);
    }

    public static int getViewColor(View view, int i) {
        // Resolves the theme attribute i from the view's context; the view's class name is passed
        // so a missing attribute can be reported against that view.
        return com.google.android.material.color.MaterialColors.getColor(view.getContext(), i, view.getClass().getCanonicalName());
    }

    public static ContentValues pageToContentValues(Notebook notebook, boolean includeSyncInfo, boolean includeDetails) {
        ContentValues contentValues = new ContentValues();
        Page page;
        long id;
        // The live lastViewedPage object is preferred only when pageCountCached is false and the
        // object exists; otherwise the stored lastViewedPageId is used.
        if (!notebook.pageCountCached && (page = notebook.lastViewedPage) != null) {
            id = page.id;
        } else {
            id = notebook.lastViewedPageId;
        }
        // A negative id means no page was viewed and is written as SQL NULL; for example
        // lastViewedPageId -1 with a cached count gives a null last_viewed_page_id.
        if (id < 0) {
            contentValues.putNull("last_viewed_page_id");
        } else {
            Page page2;
            if (!notebook.pageCountCached && (page2 = notebook.lastViewedPage) != null) {
                id = page2.id;
            } else {
                id = notebook.lastViewedPageId;
            }
            contentValues.put("last_viewed_page_id", Long.valueOf(id));
        }
        // The two flags allow partial rows: sync columns and detail columns are written only when
        // asked, while the columns from last_modified_date onward are always written.
        if (includeSyncInfo) {
            contentValues.put("sync_id", Long.valueOf(notebook.syncId));
            contentValues.put("sync_status", Integer.valueOf(SyncStatusCodes.toStored(notebook.syncStatus)));
            contentValues.put("nimbus_id", notebook.nimbusId);
            contentValues.put("nimbus_last_modified", Long.valueOf(notebook.nimbusLastModified));
        }
        if (includeDetails) {
            contentValues.put("cover_type", Integer.valueOf(notebook.width));
            contentValues.put("paper_type", Integer.valueOf(notebook.height));
            contentValues.put("title", notebook.title);
            contentValues.put("style", Integer.valueOf(notebook.bookId));
        }
        contentValues.put("last_modified_date", Long.valueOf(notebook.lastModified));
        contentValues.put("index_in_library", Integer.valueOf(notebook.indexInLibrary));
        // Booleans are stored as 1 or 0 integers, as is deleted below.
        contentValues.put("image_cache_generated", Integer.valueOf(notebook.imageCacheGenerated ? 1 : 0));
        contentValues.put("content_scale_factor", Float.valueOf(notebook.scale));
        CursorUtils.putUri(contentValues, "uri", notebook.imageUri);
        contentValues.put("flags", Integer.valueOf(notebook.stateFlags));
        contentValues.put("page_count", Integer.valueOf(notebook.pageCount()));
        contentValues.put("deleted", Integer.valueOf(notebook.deleted ? 1 : 0));
        return contentValues;
    }

    public static final PointF screenToPage(ImageItem pageImage, LayerScaler transformation, boolean z) {
        Intrinsics.checkNotNullParameter(transformation, "transformation");
        // fB is the notebook's scale for the chosen mode z and divides every coordinate below.
        float fB = DeviceUtils.scaleFor(pageImage.pageObject.notebook, z);
        PointF pointF = new PointF();
        PointF pointF2 = pageImage.position;
        float f = pointF2.x;
        float f2 = transformation.density;
        // Position is first divided by density, then by fB, then shifted by the center divided by
        // fB; for example position (200,100), density 2, fB 0.5, center (40,20) gives (120,60).
        pointF.x = f / f2;
        float f3 = pointF2.y / f2;
        pointF.x /= fB;
        float f4 = f3 / fB;
        pointF.y = f4;
        PointF pointF3 = transformation.center;
        pointF.x -= pointF3.x / fB;
        pointF.y = f4 - (pointF3.y / fB);
        return pointF;
    }

    public static final PointF pageToScreen(ImageItem imageItem, LayerScaler transformation, PointF postTransform, boolean z) {
        Intrinsics.checkNotNullParameter(imageItem, "pageImage");
        Intrinsics.checkNotNullParameter(transformation, "transformation");
        float fB = DeviceUtils.scaleFor(imageItem.pageObject.notebook, z);
        PointF pointF = new PointF(postTransform.x, postTransform.y);
        float f = pointF.x;
        PointF pointF2 = transformation.center;
        // Reverses screenToPage step by step: adds back center/fB, multiplies by fB, then by
        // density; the point (120,60) with the same numbers returns to (200,100).
        float f2 = (pointF2.x / fB) + f;
        float f3 = (pointF2.y / fB) + pointF.y;
        pointF.x = f2 * fB;
        pointF.y = f3 * fB;
        PointF pointF3 = new PointF();
        pointF3.x = pointF.x * transformation.density;
        pointF3.y = pointF.y * transformation.density;
        return pointF3;
    }

    public static final float getEffectiveScale(ImageItem imageItem, boolean z) {
        // With z the notebook scale multiplies the item scale, for example 2.0 times 1.5 gives
        // 3.0; without z only the item scale is returned.
        return (z ? imageItem.pageObject.notebook.scale / 1.0f : 1.0f) * imageItem.scale;
    }

    public static ContentValues syncToContentValues(long syncError, long lastModified, int status, String syncId) {
        // Writes the same four sync columns that pageToContentValues adds when includeSyncInfo is
        // set. The status passes through SyncStatusCodes.toStored in both places, so the stored
        // form stays the same.
        ContentValues contentValues = new ContentValues();
        contentValues.put("sync_id", Long.valueOf(syncError));
        contentValues.put("sync_status", Integer.valueOf(SyncStatusCodes.toStored(status)));
        contentValues.put("nimbus_id", syncId);
        contentValues.put("nimbus_last_modified", Long.valueOf(lastModified));
        return contentValues;
    }

    public static int withBlendedAlpha(float color, int i, int i2) {
        // Scales i2's alpha by the factor and rounds (alpha 255 at 0.4 becomes 102), then
        // composites that color over i.
        return androidx.core.graphics.ColorUtils.compositeColors(androidx.core.graphics.ColorUtils.setAlphaComponent(i2, Math.round(Color.alpha(i2) * color)), i);
    }

    public static final LocalBookException toErrorResult(Result receiver, String errorMessage) {
        try {
            Intrinsics.checkNotNullParameter(receiver, "<this>");
            Intrinsics.checkNotNullParameter(errorMessage, "errorMessage");
            if (receiver instanceof Result.Success) {
                // Only failed results can be converted; a Success is rejected outright.
                throw new IllegalArgumentException("Cannot convert success response to exception");
            }
            if (receiver instanceof Result.UnknownHostError) {
                return new NoHostException(errorMessage, ((Result.UnknownHostError) receiver).getE());
            }
            if (receiver instanceof Result.Failure) {
                Result.Failure failureVar = (Result.Failure) receiver;
                int i = failureVar.getHttpResponse().code();
                // A 400 response carries a JSON body; when there is no response or no error body,
                // "{}" is parsed instead, so BadRequestException always gets a JSONObject.
                if (i == 400) {
                    Response body2 = failureVar.getHttpResponse().response();
                    String body2Text = "{}";
                    if (body2 != null) {
                        ResponseBody body = body2.errorBody();
                        if (body != null) {
                            Reader content = body.charStream();
                            try {
                                // closeFinally closes the reader in both paths: with the read
                                // failure attached when reading throws, and with null after a
                                // successful read.
                                body2Text = kotlin.io.TextStreamsKt.readText(content);
                            } catch (Throwable th) {
                                try {
                                    throw th;
                                } finally {
                                    kotlin.io.CloseableKt.closeFinally(content, th);
                                }
                            }
                            kotlin.io.CloseableKt.closeFinally(content, null);
                        }
                    }
                    return new BadRequestException(new JSONObject(body2Text), failureVar.getHttpResponse());
                }
                // Maps 401 to UnauthorizedException, 404 to NotFoundException, 500 to
                // InternalServerErrorException, and any other code to HttpErrorException carrying
                // that code.
                return i != 401 ? i != 404 ? i != 500 ? new HttpErrorException(i, failureVar.getHttpResponse()) : new InternalServerErrorException(failureVar.getHttpResponse()) : new NotFoundException(failureVar.getHttpResponse()) : new UnauthorizedException(failureVar.getHttpResponse());
            }
            if (!(receiver instanceof Result.ExceptionError)) {
                throw new kotlin.NoWhenBranchMatchedException();
            }
            return new LocalBookFailureException(errorMessage, ((Result.ExceptionError) receiver).getE());
        } catch (Throwable th) {
            // Checked failures such as a JSONException from parsing the body leave this method
            // unchanged, without being declared.
            throw sneakyThrow(th);
        }
    }

    public static final ApiResult toHttpErrorState(Result.Failure failure) {
        try {
            Intrinsics.checkNotNullParameter(failure, "<this>");
            int i = failure.getHttpResponse().code();
            if (i == 400) {
                Response body2 = failure.getHttpResponse().response();
                String body2Text = "{}";
                if (body2 != null) {
                    ResponseBody body = body2.errorBody();
                    if (body != null) {
                        Reader content = body.charStream();
                        try {
                            body2Text = kotlin.io.TextStreamsKt.readText(content);
                        } catch (Throwable th) {
                            try {
                                throw th;
                            } finally {
                                kotlin.io.CloseableKt.closeFinally(content, th);
                            }
                        }
                        kotlin.io.CloseableKt.closeFinally(content, null);
                    }
                }
                // The 400 body is read and parsed exactly as in toErrorResult, with "{}" when no
                // error body exists.
                return new ApiResult.BadRequest(new JSONObject(body2Text));
            }
            // 401 maps to Idle, 404 to Loading and 500 to Empty; any other code becomes HttpError
            // with the code.
            if (i == 401) {
                return ApiResult.Idle.INSTANCE;
            }
            if (i == 404) {
                return ApiResult.Loading.INSTANCE;
            }
            if (i == 500) {
                return ApiResult.Empty.INSTANCE;
            }
            return new ApiResult.HttpError(i);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public static final PointF screenPointToPage(Resources res, PreferenceSettings preferencesManager, float f, float f2, float f3, boolean z) {
        Intrinsics.checkNotNullParameter(res, "resources");
        Intrinsics.checkNotNullParameter(preferencesManager, "preferencesManager");
        Point amount = new Point();
        // z selects the previously saved canvas size instead of the current one, and that size
        // builds the LayerScaler whose center is used below.
        if (z) {
            preferencesManager.loadPreviousCanvasSize(amount);
        } else {
            preferencesManager.loadCanvasSize(amount);
        }
        LayerScaler transformation = new LayerScaler(res, amount.x, amount.y);
        PointF pointF = new PointF();
        float f4 = transformation.density;
        // Same math as screenToPage, but the scale comes from the caller as f3 instead of the
        // notebook: divide by density, divide by f3, then subtract center/f3.
        pointF.x = f / f4 / f3;
        float f5 = (f2 / f4) / f3;
        pointF.y = f5;
        PointF pointF2 = transformation.center;
        pointF.x = pointF.x - (pointF2.x / f3);
        pointF.y = f5 - (pointF2.y / f3);
        return pointF;
    }

    @Override
    public Object construct() {
        // Gson calls this to create map instances, and each call returns a new, empty map.
        return new ConcurrentHashMap<>();
    }

    public static String getStringOrEmpty(String key, Map map) {
        String str;
        // A null map, a missing key and a null value all give ""; a non-String value throws
        // ClassCastException from the cast.
        if (map == null || (str = (String) map.get(key)) == null) {
            return "";
        }
        return str;
    }

    public static boolean isBlank(String channel) {
        // Null, empty and all-whitespace strings count as blank; for example " \t" is blank, while
        // " a" stops at 'a' and is not.
        if (channel != null) {
            int length = channel.length();
            if (length != 0) {
                for (int i = 0; i < length; i++) {
                    if (!Character.isWhitespace(channel.charAt(i))) {
                        return false;
                    }
                }
                return true;
            }
        }
        return true;
    }

    public static boolean equalsNullSafe(String jsonConfig, String xmlConfig) {
        // Two nulls are equal; one null and one non-null are not.
        return jsonConfig == null ? xmlConfig == null : jsonConfig.equals(xmlConfig);
    }

    public static boolean isNotBlank(String channel) {
        return !isBlank(channel);
    }

    public static String sha1Hex(String text) {
        try {
            // Blank input and any exception during hashing both return null rather than a digest
            // string.
            if (isBlank(text)) {
                return null;
            }
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(text.getBytes("UTF-8"));
            byte[] bytes = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // The SHA-1 digest has 20 bytes, and each byte is formatted and appended in turn.
                sb.append(String.format("", Byte.valueOf(bytes[i])));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // Gzips the text and prefixes it with its length as a little-endian int before Base64 encoding.
    public static String gzipBase64(String data) {
        try {
            // The prefix holds data.length(), the String's char count, which equals the UTF-8 byte
            // count only for ASCII text; for example "hello" gives bytes 05 00 00 00.
            byte[] bArrArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length()).array();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(data.length());
            GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gZIPOutputStream.write(data.getBytes("UTF-8"));
            // The gzip stream must be closed before the buffer is read so its trailer is written;
            // reading earlier would give a truncated stream.
            gZIPOutputStream.close();
            byteArrayOutputStream.close();
            byte[] bArr = new byte[byteArrayOutputStream.toByteArray().length + 4];
            System.arraycopy(bArrArray, 0, bArr, 0, 4);
            System.arraycopy(byteArrayOutputStream.toByteArray(), 0, bArr, 4, byteArrayOutputStream.toByteArray().length);
            // Flag 8 is Base64.URL_SAFE, so the output uses '-' and '_' instead of '+' and '/'.
            return Base64.encodeToString(bArr, 8);
        } catch (Exception e) {
            // Any failure gives an empty string rather than an exception.
            return "";
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so no checked exception needs
        // declaring. The RuntimeException return type lets callers write "throw sneakyThrow(th)"
        // and the compiler treats that path as ending.
        throw (T) thrown;
    }
}
