/*
 * Robolectric checks that PackageQueries answers package-manager questions about the test app
 * itself: permission checks, application and package info, label and icon, instant-app status and
 * uid-to-package matching. An unknown package must raise an exception.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;

import androidx.core.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageQueriesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PackageQueries queries = new PackageQueries(app);
    private final String own = app.getPackageName();

    @Test
    public void packageQueriesAnswerForThisApp() throws Exception {
        // The storage permission starts denied, and granting it through the application's shadow
        // flips the result.
        assertEquals(PackageManager.PERMISSION_DENIED, queries.checkWriteExternalStoragePermission());
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        assertEquals(PackageManager.PERMISSION_GRANTED, queries.checkWriteExternalStoragePermission());
        // checkPermission takes a permission and a package name and reports on that package.
        assertEquals(PackageManager.PERMISSION_GRANTED, queries.checkPermission("android.permission.INTERNET", own));
        assertEquals(PackageManager.PERMISSION_DENIED, queries.checkPermission("android.permission.READ_CONTACTS", own));
        assertEquals(own, queries.getApplicationInfo(own, 0).packageName);
        assertEquals(own, queries.getPackageInfo(own, 0).packageName);
        CharSequence label = app.getPackageManager().getApplicationLabel(app.getApplicationInfo());
        assertEquals(label, queries.getApplicationLabel(own));
        Pair<CharSequence, ?> labelAndIcon = queries.getApplicationLabelAndIcon(own);
        assertEquals(label, labelAndIcon.first);
        assertNotNull(labelAndIcon.second);
        assertFalse(queries.isCallerInstantApp());
        // Only the process's own uid owns the package; an arbitrary uid such as 12345 does not.
        assertTrue(queries.uidHasPackageName(own, android.os.Process.myUid()));
        assertFalse(queries.uidHasPackageName(own, 12345));
        // An unknown package must raise PackageManager.NameNotFoundException rather than return
        // null.
        try {
            queries.getApplicationInfo("no.such.package", 0);
            fail();
        } catch (PackageManager.NameNotFoundException expected) {
        }
    }
}
