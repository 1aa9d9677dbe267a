package de.privazo.btremote;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * All show* methods and die() need activity to be set through setActivity() first.
 */
public class Util {

    static final String TAG = "BtR";
    static Activity activity;

    public static void setActivity( Activity a ) {
        activity = a;
    }

    /**
     * Shows the text, then throws an unchecked exception, so callers need no throws clause.
     */
    public static void die( String fehlertext ) {
        showAlert( fehlertext );
        throw new RuntimeException( fehlertext );
    }

    /** Abbruch durch eine Exception.
    */
    public static void die( String fehlertext, Exception e ) {
        showError( fehlertext, e );
        throw new RuntimeException( fehlertext, e );
    }

    /** Prüfung, ob Wert eine Bedingung erfüllt, sonst Abbruch.
    */
    public static void pruefe( boolean b ) {
        if( !b ) die( "Prüfung fehlgeschlagen!" );
    }

    /** Prüfung, ob Bedingung NICHT erfüllt ist, sonst Abbruch.
    */
    public static void pruefe( boolean b, String fehlertext ) {
        if( b ) die( "Prüfung fehlgeschlagen: " + fehlertext );
    }


    // ===============================================================

    /** Zeigt unten einen Text zur Information an.
    */
    public static void showToast( String text, boolean duration_long ) {
        Toast toast = Toast.makeText( activity, text,
                duration_long ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT );
        toast.setGravity( Gravity.BOTTOM, 0, 75 );
        toast.show();
    }

    static final boolean show_debug_info = false;

    /** Shows debug info in the log (debug builds only) */
    public static void showDebugInfo( String text ) {
        if( BuildConfig.DEBUG ) {
            if ( show_debug_info ) showToast( text, false );
            Log.d( TAG, text );
        }
    }

    /** Zeigt einen Text zur Information an.
    */
    public static void showInfo( String text ) {
        showToast( text, false );
        Log.i( TAG, text );
    }

    /** Zeigt einen Text zur Warnung an.
    */
    public static void showWarning( String text ) {
        showToast( text, true );
        Log.w( TAG, text );
    }

    /** Zeigt einen Text mit rotem Hintergrund in der Mitte des Bildschirms an.
    */
    public static void showAlert( String fehlertext ) {
        Toast toast = Toast.makeText( activity, fehlertext, Toast.LENGTH_LONG );
        toast.setGravity( Gravity.CENTER, 0, 0 );
        // Toast.getView() must return a view here for the colour to be set.
        toast.getView().setBackgroundColor( 0xFFFF3300 ); // opaque red background
        toast.show();
        Log.e( TAG, fehlertext );
    }

    /** Zeigt einen Text mit rotem Hintergrund in der Mitte des Bildschirms an.
    */
    public static void showError( String fehlertext ) {
        showAlert( fehlertext );
    }


    public static void showError( String text, Exception e ) {
        showAlert( text + ": " + e.getMessage() );
        e.printStackTrace();
    }


    // ===============================================================

    /** Text für Farbe
    */
    public static String colorString( int c ) {
        String a, r, g, b;
        if( ( c & 0xFFFFFF ) == 0 ) return "0";
        boolean a1 = c >>> 24 == 255;
        // Short form applies when both nibbles of every byte are equal. 0xFF112233 gives "123";
        // 0xFF123456 gives "123456"; alpha other than 255 is prefixed, so 0x80123456 gives
        // "80123456". Any colour with zero RGB gives "0", whatever its alpha.
        if( ( c & 0xF0F0F0F0 ) == ( c << 4 & 0xF0F0F0F0 ) ) { // kurzschreibweise ABC
            a = a1 ? "" : String.format( "%X", c >> 24 & 0xF );
            r = String.format( "%X", c >> 16 & 0xF );
            g = String.format( "%X", c >> 8 & 0xF );
            b = String.format( "%X", c      & 0xF );
            return a+r+g+b;
        } else {
            a = a1 ? "" : String.format( "%02X", c >>> 24 );
            return a + String.format( "%06X", c & 0xFFFFFF );
        }
    }

    public static int hexval( char c ) {
        if( c >= '0' && c <= '9' ) {
            return c - '0';
        } else {
            // OR with 32 lowercases ASCII letters, so 'C' gives 12. Any non-hex char gives -1.
            char l = (char)( c | 32 );
            if( l >= 'a' && l <= 'f' ) {
                return l + 10 - 'a';
            } else {
                return -1;
            }
        }
    }

    /** Hilfsroutine: Datei in einmal komplett in einen String einlesen
    */
    public static String readFileAsString( FileInputStream is ) throws IOException {
        // Files must be 1 to 100000 bytes and be returned by a single read. An empty file makes
        // read() return -1 and aborts through die() with a RuntimeException, not an IOException.
        byte[] bbu = new byte[ 100000 ];
        int n;
        try {
            n = is.read( bbu );
            pruefe( n > 0 ); // genau EIN read-Aufruf dürfte genügen
            pruefe( is.read(  bbu  ) == -1 ); // zweiter Aufruf muss -1 liefern 
        } finally {
            is.close();
        }
        return new String( bbu, 0, n, "UTF-8" );
    }


    /** Hilfsroutine: Datei in ein Zeichenfeld einlesen
    */
    public static char[] readFileAsChars( FileInputStream is ) throws IOException {
        return readFileAsString( is ).toCharArray();
    }


    /** Hilfsroutine: Datei in einmal komplett in einen String einlesen
    */
    public static String readFileAsString( String fname ) throws IOException {
        return readFileAsString( new FileInputStream( fname ) );
    }

    /** Convenience function.
    * same as readFileAsString( fname ).toCharArray()
    */
    public static char[] readFileAsChars( String fname ) throws IOException {
        return readFileAsString( new FileInputStream( fname ) ).toCharArray();
    }

    public static void writeFile( String fname, String text ) throws IOException {
        FileOutputStream os = new FileOutputStream( fname );
        // Replaces any existing file. The text is written as UTF-8, matching readFileAsString.
        os.write( text.getBytes( "UTF-8" ) );
        os.close();
    }


    /** Inhalt von InputStream in OutputStream kopieren
    */ 
    public static void copy( InputStream is, OutputStream os ) throws IOException {
        byte[] bu = new byte[ 10000 ];
        try {
            int n = is.read( bu );
            while( n > 0 ) {
                os.write( bu, 0, n );  
                n = is.read( bu );
            }
        } finally {
            // Both streams are closed here, also on an error, so callers pass fresh streams and
            // must not reuse them.
            is.close();
            os.close();
        }
    }

    /** Inhalt von InputStream in eine Datei kopieren
    */
    public static void copy( InputStream is, String zfname ) throws IOException {
        OutputStream os;
        try {
            os = new FileOutputStream( zfname );
        } catch( IOException e ) {
            is.close(); // the file cannot be created: the stream is closed all the same
            throw e;
        }
        copy( is, os );
    }

    /** Eine Datei kopieren
    */
    public static void copyFile( String qfname, String zfname ) throws IOException {
        copy( new FileInputStream( qfname ), zfname );
    }


    /** Ein Verzeichnis mit allem Inhalt (auch Unterverzeichnisse) kopieren.
     * Sollte die Zieldatei bereits existieren, so wird diese überschrieben.
    */
    public static void copyDir( String qdir, String zdir ) throws IOException {
        // Trailing slashes are stripped so joined paths never contain "//".
        if( qdir.endsWith( "/" ) ) qdir = qdir.substring( 0, qdir.length()-1 );
        if( zdir.endsWith( "/" ) ) zdir = zdir.substring( 0, zdir.length()-1 );
        String[] files = new File( qdir ).list();
        new File( zdir ).mkdirs(); // zieldir inkl parents anlegen
        for( String fname : files ) {
            // Anything that is not a plain file is treated as a directory and copied recursively.
            if( new File( qdir + "/" + fname ).isFile() ) {
                copyFile( qdir + "/" + fname, zdir + "/" + fname );
            } else {
                copyDir( qdir + "/" + fname, zdir + "/" + fname );
            }
        }
    }


    /** Eine Assetdatei kopieren.
    * <p>Sollte die Zieldatei bereits existieren, so wird diese überschrieben.
    */
    public static void copyAssetsFile( AssetManager ass, String qfname, String zfname ) throws IOException {
        copy( ass.open( qfname ), zfname );
    }

    /** Assetdateien mit allem Inhalt (auch Unterverzeichnisse) kopieren.
    * <p>Eventuell existierende Zieldateien werden überschrieben.
    */
    public static void copyAssets( AssetManager ass, String qdir, String zdir ) throws IOException {
        if( qdir.endsWith( "/" ) ) qdir = qdir.substring( 0, qdir.length()-1 );
        if( zdir.endsWith( "/" ) ) zdir = zdir.substring( 0, zdir.length()-1 );
        // This variant aborts when the condition is true, so only an empty qdir stops the copy.
        pruefe( qdir.equals( "" ), "Do Not Copy Asserts Root!" );
        String[] files = ass.list( qdir );
        // AssetManager.list() returns an empty array for a file, so a name without children is
        // copied as a single file.
        if( files.length == 0 ) { // qdir ist kein dir, sondern eine datei
            copyAssetsFile( ass, qdir, zdir );
        } else { // qdir existiert und ist ein dir
            new File( zdir ).mkdirs(); // zieldir inkl parents anlegen
            qdir += "/";
            zdir += "/";
            for( String fname : files ) {
                copyAssets( ass, qdir + fname, zdir + fname );
            }
        }
    }

    /** Den Inhalt eines Verzeichnisses löschen (auch Unterverzeichnisse).
    */
    public static void rmDir( String dir ) {
        if( dir.endsWith( "/" ) ) dir = dir.substring( 0, dir.length()-1 );
        rmDir( new File( dir ) );
    }


    /** Den Inhalt eines Verzeichnisses löschen (auch Unterverzeichnisse).
    */
    public static void rmDir( File dir ) {
        // Removes the contents only. The directory itself remains.
        String[] files = dir.list();
        for( String fname : files ) {
            File f = new File( dir + "/" + fname );
            if( f.isDirectory() ) rmDir( f );
            // Subdirectories were emptied just above, so their delete() can succeed.
            f.delete(); // Verzeichnis ist jetzt schon leer
        }
    }

}
