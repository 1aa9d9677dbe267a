package de.privazo.btremote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts the app as a phone does: mvn -q test -Dtest=Start [-Dsdcard=DIR].
 * DIR's content goes to <external storage>/BtRemote first, as a user puts files on the phone.
 * The screen is drawn to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String sdcard = System.getProperty( "sdcard" );
        if( sdcard != null )
            Util.copyDir( sdcard, Environment.getExternalStorageDirectory() + "/BtRemote" );

        BtRemote activity = Robolectric.buildActivity( BtRemote.class ).setup().get();

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap( screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888 );
        screen.draw( new Canvas( bitmap ) );
        try( FileOutputStream os = new FileOutputStream( "target/screen.png" ) ) {
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, os );
        }
        String toast = ShadowToast.getTextOfLatestToast();
        System.out.println( "toast: " + ( toast == null ? "none" : toast ) );
        System.out.println( "finishing: " + activity.isFinishing() );
    }
}
