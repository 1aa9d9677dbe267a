/*
 * Checks that a first start of BtRemote copies its bundled data into the app's files and writes
 * version.txt, keeps a user's image that has the name of a shipped one, and that a second start
 * leaves an extra file in place.
 */
package de.privazo.btremote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The shipped 32 px images, read from the source tree.
     */
    static final String assets = "src/main/assets/btremote/images/32/";

    @Test
    public void a_first_start_copies_the_app_data_and_a_second_leaves_it_alone() throws Exception {
        // the user's own image, under the name of a shipped one
        String user_images = Environment.getExternalStorageDirectory() + "/BtRemote/images/32";
        new File( user_images ).mkdirs();
        // The off image under the on image's name, so the two files can be told apart by their
        // bytes.
        Util.copyFile( assets + "button_check_off.png", user_images + "/button_check_on.png" );

        BtRemote activity = Robolectric.buildActivity( BtRemote.class ).setup().get();
        assertFalse( activity.isFinishing() );
        assertNull( ShadowToast.getTextOfLatestToast() );
        assertTrue( new File( BtRemote.filesdir + "/layout.txt" ).isFile() );
        // The file under the on name still holds the off bytes, so the first start did not
        // overwrite the user's file.
        assertArrayEquals( Files.readAllBytes( Paths.get( assets + "button_check_off.png" ) ),
                Files.readAllBytes( Paths.get( BtRemote.image_dir + "/32/button_check_on.png" ) ) );
        assertEquals( BtRemote.app_version, Util.readFileAsString( BtRemote.filesdir + "/version.txt" ) );

        Util.writeFile( BtRemote.filesdir + "/mark.txt", "mark" );
        // A second start must not remove the marker written after the first.
        activity = Robolectric.buildActivity( BtRemote.class ).setup().get();
        assertFalse( activity.isFinishing() );
        assertTrue( new File( BtRemote.filesdir + "/mark.txt" ).isFile() );
    }
}
