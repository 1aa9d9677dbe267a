/*
 * Starts BtRemote with a layout.txt written into the BtRemote directory of external storage and
 * checks what it shows. An included file becomes one child area, laid out in place. A syntax error
 * gives an alert and finishes the activity. Bad values give one alert each, while the screen falls
 * back to defaults. rootview reads the Area tree by reflection from a private field of the content
 * view's first child.
 */
package de.privazo.btremote.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import de.privazo.btremote.BtRemote;
import de.privazo.btremote.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

/** The screen that the user's layout.txt describes, as BtRemote shows it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    static void userFile( String name, String text ) throws Exception {
        File file = new File( Environment.getExternalStorageDirectory() + "/BtRemote/" + name );
        // Creates BtRemote and any subdirectory, such as sub, first.
        file.getParentFile().mkdirs();
        Util.writeFile( file.getPath(), text );
    }

    static BtRemote start( String layout ) throws Exception {
        userFile( "layout.txt", layout );
        // setup runs the whole start, so the layout has been read and sized when this returns.
        return Robolectric.buildActivity( BtRemote.class ).setup().get();
    }

    /** the Area tree of the activity's MyDrawView */
    static Area rootview( BtRemote activity ) throws Exception {
        View draw_view = ( (ViewGroup) activity.findViewById( android.R.id.content ) ).getChildAt( 0 );
        // The field is looked up by name on the view's runtime class, so renaming rootview makes
        // this throw at run time.
        Field field = draw_view.getClass().getDeclaredField( "rootview" );
        field.setAccessible( true );
        return (Area) field.get( draw_view );
    }

    @Test
    public void the_screen_shows_the_layout_with_its_include_once() throws Exception {
        // The include path is relative to the BtRemote directory.
        userFile( "sub/part.txt", "area( h=50 ) { label( text=\"inside\" ) }" );
        BtRemote activity = start( "area( padding=0 spacing=4 ) {\n"
                + "  label( text=\"Title\" h=60 )\n"
                + "  include \"sub/part.txt\"\n"
                + "  button( text=\"Go\" h=30 )\n"
                + "}\n" );
        assertFalse( activity.isFinishing() );

        Area root = rootview( activity );
        // The include adds one child, the part's area, between the label and the button.
        assertEquals( 3, root.childs.size() );
        Widget label = root.childs.get( 0 ), button = root.childs.get( 2 );
        Area part = (Area) root.childs.get( 1 );
        assertSame( root, part.parent );
        assertEquals( "inside", part.childs.get( 0 ).cv.text );
        assertEquals( "Go", button.cv.text );

        assertTrue( root.w > 0 );
        assertEquals( 60, label.h );
        // With spacing 4, each widget starts 4 px after the previous one ends: the part at label.y
        // + 64, the button at part.y + 54.
        assertEquals( label.y + 60 + 4, part.y );
        assertEquals( 50, part.h );
        assertEquals( part.y + 50 + 4, button.y );
        // The button takes the whole width.
        assertEquals( root.w, button.w );
    }

    @Test
    public void a_syntax_error_gives_its_alert_and_finishes() throws Exception {
        BtRemote activity = start( "area( ) { label( text \"Hi\" ) }" );
        // A parse error is shown with the prefix 'create DrawView: ', and the activity finishes.
        assertEquals( "create DrawView: '=' or ':' expected (at: \"Hi\")", ShadowToast.getTextOfLatestToast() );
        assertTrue( activity.isFinishing() );
    }

    @Test
    public void a_bad_value_gives_its_alert_and_the_screen_shows_the_fallback() throws Exception {
        BtRemote activity = start( "area( bg=xyz ) { label( text=\"Hi\" typeface=fancy shape=circle ) }" );
        // Each bad value gets its own alert in one start.
        assertTrue( ShadowToast.showedToast( "evalColor: ill. char in color definition: xyz" ) );
        assertTrue( ShadowToast.showedToast( "evalTypeface: unrecognized typeface: fancy (allowed: bold, normal, mono)" ) );
        assertTrue( ShadowToast.showedToast( "unknown shape: CIRCLE (allowed: rect, round, rounded, beveled)" ) );
        assertFalse( activity.isFinishing() );

        Area root = rootview( activity );
        // The bad colour falls back to transparent, the unknown typeface to the default, and the
        // unknown shape to the parent's.
        assertEquals( Widget.TRANSPARENT, root.cv.bg_color );
        assertSame( Typeface.DEFAULT, root.childs.get( 0 ).cv.typeface );
        assertSame( root.shape, root.childs.get( 0 ).shape );
    }
}
