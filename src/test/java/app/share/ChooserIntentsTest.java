/*
 * Calls ChooserIntents.ChooserIntentBuilder.createChooserIntent with several purposes and MIME
 * types and unpacks what it builds: an ACTION_CHOOSER intent that wraps the target in EXTRA_INTENT
 * and carries its initial intents and excluded components in array extras. The last test checks
 * the class-name filter isExcludedPackage on its own.
 */
package app.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The share chooser that the book export and the page share open. */
@RunWith(RobolectricTestRunner.class)
public class ChooserIntentsTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void sharedBookTargetCarriesTypeStreamAndReadGrant() {
        // Extras put into this bundle come out on the target intent, not on the chooser.
        Bundle stream = new Bundle();
        stream.putString(Intent.EXTRA_TEXT, "notes");
        ComponentName excluded = new ComponentName("some.app", "some.app.Share");
        // The excluded component and the read-grant flag passed here are the values that the
        // assertions below look for, on the chooser and on the target.
        Intent chooser = ChooserIntents.ChooserIntentBuilder.createChooserIntent(context, ChooserAction.PURPOSE_SEND,
                ChooserMimeType.PDF, 1838, "Share", stream, Collections.<Intent>emptyList(), new Bundle(),
                Collections.singletonList(excluded), Intent.FLAG_GRANT_READ_URI_PERMISSION);

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, target.getAction());
        assertEquals("application/pdf", target.getType());
        assertEquals("notes", target.getStringExtra(Intent.EXTRA_TEXT));
        // Checked with a bit mask, because the target may carry other flags as well.
        assertTrue((target.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(new Parcelable[]{excluded}, chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS));
        // An empty list of initial intents still yields an empty array rather than a missing
        // extra, so its length can be read directly.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        // The default of true makes this check fail if the extra is missing, so the builder must
        // set it to false explicitly.
        assertFalse(chooser.getBooleanExtra("android.intent.extra.AUTO_LAUNCH_SINGLE_CHOICE", true));
    }

    @Test
    public void implicitSaveOfAnImageAlsoOffersTheGalleryAndOtherFilesDoNot() {
        Intent image = ChooserIntents.ChooserIntentBuilder.createChooserIntent(context, ChooserAction.PURPOSE_SAVE_IMPLICIT,
                ChooserMimeType.IMAGE_PNG, 1, null, new Bundle(), Collections.<Intent>emptyList(), new Bundle(),
                Collections.<ComponentName>emptyList(), 0);
        // For a PNG saved without a named target, the builder adds an image pick intent, which the
        // chooser lists next to the usual targets.
        Parcelable[] offered = image.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, offered.length);
        assertEquals(Intent.ACTION_PICK, ((Intent) offered[0]).getAction());
        assertEquals("image/*", ((Intent) offered[0]).getType());

        Intent book = ChooserIntents.ChooserIntentBuilder.createChooserIntent(context, ChooserAction.PURPOSE_SAVE_IMPLICIT,
                ChooserMimeType.WILL, 1, null, new Bundle(), Collections.<Intent>emptyList(), new Bundle(),
                Collections.<ComponentName>emptyList(), 0);
        // The WILL type gets no such entry, although the array extra is still present.
        assertEquals(0, book.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    @Test
    public void blockedActivitiesAreLeftOutOfSendTargetsOnly() {
        // Each call takes a full activity class name. The platform's internal forwarding activity
        // and this app's own book activity are excluded, while an unrelated app's compose activity
        // is not.
        assertTrue(ChooserIntents.ChooserIntentBuilder.isExcludedPackage("com.android.internal.app.ForwardIntentToParent"));
        assertTrue(ChooserIntents.ChooserIntentBuilder.isExcludedPackage("com.renreria.bamboopapertab.BookActivity"));
        assertFalse(ChooserIntents.ChooserIntentBuilder.isExcludedPackage("com.example.mail.Compose"));
    }
}
