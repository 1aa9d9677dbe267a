/*
 * Tests the layout language and the widget tree built from it: tokenizing and its error messages,
 * Widget's colour, number and bool evaluators, padding and shape inheritance, the two sizing
 * passes, and where images land when drawn. parse writes the text to a file in the app's files
 * directory and reads it with Area.newRootViewFromFile. error returns the thrown message, or null
 * if parsing succeeded. layOut follows parse with calcLayoutSizes, which fills the min and best
 * sizes, and then setGeometry, which places every widget inside the given rectangle.
 */
package de.privazo.btremote.Widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import de.privazo.btremote.BtRemote;
import de.privazo.btremote.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules that the screen rests on: reading a layout file, its values, sizes and drawing. */
@RunWith(RobolectricTestRunner.class)
public class LayoutTest {

    static Area parse( String layout ) throws Exception {
        String fpath = RuntimeEnvironment.getApplication().getFilesDir() + "/test_layout.txt";
        Util.writeFile( fpath, layout );
        return Area.newRootViewFromFile( fpath );
    }

    static String error( String layout ) {
        try {
            parse( layout );
            return null;
        } catch( Exception e ) {
            return e.getMessage();
        }
    }

    /** both layout passes, as MyDrawView.onSizeChanged runs them */
    static Area layOut( String layout, int y, int width, int height ) throws Exception {
        Area root = parse( layout );
        root.calcLayoutSizes();
        root.setGeometry( 0, y, width, height );
        return root;
    }

    static int[] geometry( Widget w ) {
        // Position and size in the order x, y, w, h, for array asserts.
        return new int[] { w.x, w.y, w.w, w.h };
    }

    @Test
    public void the_tokenizer_reads_comments_strings_and_states_and_refuses_unknown_names() throws Exception {
        // The first line is a line comment, and '* /' with a space does not end the block comment.
        // The first button mixes ':' and '=', escapes a quote, a backslash and a newline, and sets
        // state-1 values with @1 while value=1.
        Area root = parse( "// area( { line comment\n"
                + "/* block * / comment */area(){\n"
                + "button( text:\"say \\\"a\\\\b\\\"\\nnow\" text@1=\"on\" bg@1 : f00 value=1 )\n"
                + "button( text=\"+\" ) label( text=\"\" ) }" );
        Widget button = root.childs.get( 0 );
        assertEquals( "+", root.childs.get( 1 ).default_values.text );
        assertEquals( "", root.childs.get( 2 ).default_values.text );
        assertEquals( "say \"a\\b\"\nnow", button.default_values.text );
        // With value=1, the current values cv take the @1 text and colour.
        assertEquals( "on", button.cv.text );
        assertEquals( 0xFFFF0000, button.cv.bg_color );
        // State 0 holds the defaults.
        assertEquals( button.default_values.bg_color, button.state_values.get( 0 ).bg_color );

        assertEquals( "unrecognized argument colour", error( "area( ) { label( colour=f00 ) }" ) );
        // A negative number is refused as a value.
        assertEquals( "value expected (at: -80)", error( "area( ) { label( w=-80 ) }" ) );
        assertEquals( "unrecognized argument size", error( "area( ) { label( size@1=3 ) }" ) );
        assertEquals( "widget expected (at: lable)", error( "area( ) { lable( ) }" ) );
        // The outermost widget must be an area.
        assertEquals( "root widget must be an area", error( "label( ) " ) );
        assertEquals( "unterminated string literal", error( "area( ) { label( text=\"Hi ) }" ) );
        assertEquals( "unterminated block comment", error( "area( ) { } /* end" ) );
        assertEquals( "end of file expected", error( "area( ) { } label( )" ) );
    }

    @Test
    public void values_colours_numbers_bools_paddings_and_shapes() throws Exception {
        // Three digits are each doubled and made opaque, and four put alpha first; six digits are
        // opaque, and eight carry their own alpha.
        assertEquals( 0xFFFF8800, Widget.evalColor( "f80".toCharArray() ) );
        assertEquals( 0x88FF8800, Widget.evalColor( "8F80".toCharArray() ) );
        assertEquals( 0xFF123456, Widget.evalColor( "123456".toCharArray() ) );
        assertEquals( 0x80123456, Widget.evalColor( "80123456".toCharArray() ) );
        // A lone 0 means transparent, while 000 is opaque black.
        assertEquals( Widget.TRANSPARENT, Widget.evalColor( "0".toCharArray() ) );
        assertEquals( 0xFF000000, Widget.evalColor( "000".toCharArray() ) );

        assertEquals( -5, Widget.evalInt( "-5".toCharArray() ) );
        assertEquals( 7, Widget.evalInt( "+7".toCharArray() ) );
        // A percentage comes back negative, the form the sizing tests use for soft sizes; an empty
        // value means inherit.
        assertEquals( -50, Widget.evalInt( "50%".toCharArray() ) );
        assertEquals( Widget.INHERITED, Widget.evalInt( "".toCharArray() ) );

        assertTrue( Widget.evalBool( "yes".toCharArray() ) );
        assertFalse( Widget.evalBool( "no".toCharArray() ) );
        assertFalse( Widget.evalBool( "".toCharArray() ) );

        Area root = parse( "area( padding=3 shape=rounded,8,AD ) {\n"
                + "  label( padding=4,,,8 shape=beveled )\n"
                + "  label( padding=5 shape=Rect,,BC )\n"
                + "  label( )\n"
                + "}" );
        Widget a = root.childs.get( 0 ), b = root.childs.get( 1 ), c = root.childs.get( 2 );
        // The first padding value goes to top and the last to bottom; the empty fields take the
        // parent's 3.
        assertArrayEquals( new int[] { 4, 3, 3, 8 }, new int[] { a.padding.top, a.padding.left, a.padding.right, a.padding.bottom } );
        // One value sets all four sides.
        assertArrayEquals( new int[] { 5, 5, 5, 5 }, new int[] { b.padding.top, b.padding.left, b.padding.right, b.padding.bottom } );
        // A widget without padding shares its parent's object.
        assertSame( root.padding, c.padding );

        // AD gives the top-left and bottom-right corners.
        assertSame( Widget.ShapeId.ROUNDED, root.shape.shape );
        assertEquals( 8, root.shape.radius );
        assertEquals( Widget.TL | Widget.BR, root.shape.corners );
        // A bare shape name keeps the parent's radius and corners.
        assertSame( Widget.ShapeId.BEVELED, a.shape.shape );
        assertEquals( 8, a.shape.radius );
        assertEquals( Widget.TL | Widget.BR, a.shape.corners );
        // The name ignores case, the empty radius inherits 8, and BC gives top-right and
        // bottom-left.
        assertSame( Widget.ShapeId.RECT, b.shape.shape );
        assertEquals( 8, b.shape.radius );
        assertEquals( Widget.TR | Widget.BL, b.shape.corners );
        // Without a shape, the widget shares its parent's.
        assertSame( root.shape, c.shape );
    }

    /** min width, min height, best width, best height of an area holding a hard 20x10 and a soft 30x40 widget */
    static int[] sizes( String area_attributes ) throws Exception {
        Area area = parse( "area( " + area_attributes + " padding=2 spacing=3 ) {\n"
                + "  label( w=20 h=10 )\n"
                + "  label( w=30% h=40% )\n"
                + "}" );
        area.calcLayoutSizes();
        return new int[] { area.min_width, area.min_height, area.best_width, area.best_height };
    }

    @Test
    public void sizes_of_vertical_horizontal_layered_and_scrolling_areas() throws Exception {
        // the soft widget's minimum is its padding and 1 px: 5x5
        assertArrayEquals( new int[] { 24, 22, 34, 57 }, sizes( "layout=vert" ) );
        // Horizontal swaps the roles: min width 20 + 5 + 3 + 4 = 32 and min height max(10, 5) + 4
        // = 14; best 20 + 30 + 3 + 4 = 57 by max(10, 40) + 4 = 44.
        assertArrayEquals( new int[] { 32, 14, 57, 44 }, sizes( "layout=hor" ) );
        // Layers stack the children, and both min and best are the largest minima plus padding:
        // 24x14.
        assertArrayEquals( new int[] { 24, 14, 24, 14 }, sizes( "layout=layers" ) );
        // Scrolling keeps the best sizes, but the minimum falls to the largest child minimum plus
        // padding, 24x14, in either direction.
        assertArrayEquals( new int[] { 24, 14, 34, 57 }, sizes( "layout=vert scroll=y" ) );
        assertArrayEquals( new int[] { 24, 14, 57, 44 }, sizes( "layout=hor scroll=y" ) );
        // A fixed w=100 sets both min and best width; the heights are as for vert.
        assertArrayEquals( new int[] { 100, 22, 100, 57 }, sizes( "layout=vert w=100" ) );
    }

    @Test
    public void set_geometry_shares_spare_pixels_by_each_widgets_spare() throws Exception {
        // minima 1 px, best 11 and 21: spares 10 and 20
        String vert = "area( padding=0 spacing=0 %s ) {\n"
                + "  label( w=30 h=20 )\n"
                + "  label( h=11%% )\n"
                + "  label( h=21%% )\n"
                + "}";
        // Minima of 20 + 1 + 1 = 22 out of 82 leave 60, split 10:20 by the spares into 20 and 40.
        // That gives heights 21 and 41 at y 20 and 41. The soft labels take the full 100 px width,
        // while the hard one keeps 30.
        Area area = layOut( String.format( vert, "" ), 0, 100, 20 + 2 + 60 ); // 60 px left to share
        assertArrayEquals( new int[] { 0, 0, 30, 20 }, geometry( area.childs.get( 0 ) ) );
        assertArrayEquals( new int[] { 0, 20, 100, 21 }, geometry( area.childs.get( 1 ) ) );
        assertArrayEquals( new int[] { 0, 41, 100, 41 }, geometry( area.childs.get( 2 ) ) );

        // Though the scrolling area is only 10 px high, it still stacks 20, 11 and 21.
        area = layOut( String.format( vert, "scroll=1" ), 0, 100, 10 ); // each widget gets its best height
        assertArrayEquals( new int[] { 0, 20, 100, 11 }, geometry( area.childs.get( 1 ) ) );
        assertArrayEquals( new int[] { 0, 31, 100, 21 }, geometry( area.childs.get( 2 ) ) );

        // Horizontal: minima of 22 out of 52 leave 30, split 10:20, so the widths are 11 and 21 at
        // x 20 and 31. The soft labels fill the 50 px height, while the hard one keeps 30.
        area = layOut( "area( layout=hor padding=0 spacing=0 ) {\n"
                + "  label( w=20 h=30 )\n"
                + "  label( w=11% )\n"
                + "  label( w=21% )\n"
                + "}", 0, 20 + 2 + 30, 50 ); // 30 px left to share
        assertArrayEquals( new int[] { 0, 0, 20, 30 }, geometry( area.childs.get( 0 ) ) );
        assertArrayEquals( new int[] { 20, 0, 11, 50 }, geometry( area.childs.get( 1 ) ) );
        assertArrayEquals( new int[] { 31, 0, 21, 50 }, geometry( area.childs.get( 2 ) ) );
    }

    static final int GREEN = 0xFF00C800; // the solid square of button_check_on.png, at 4..27 of its 32x32 px

    static void assertImageAt( Bitmap bitmap, int x, int y ) {
        // The two corner pixels of the green square, for an image whose top-left is at x, y.
        assertEquals( GREEN, bitmap.getPixel( x + 4, y + 4 ) );
        assertEquals( GREEN, bitmap.getPixel( x + 27, y + 27 ) );
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void images_sit_left_top_and_bottom_inside_the_padding() throws Exception {
        // A static path, shared by every later user of BtRemote; it points at the shipped images
        // so the image= path resolves.
        BtRemote.image_dir = "src/main/assets/btremote/images";
        String button = "  button( w=100 h=80 padding=4 bg=00f text=\"T\" image=\"32/button_check_on.png\" image_alignment=%s )\n";
        // Three 100x80 buttons side by side from y 10, each with a 32 px image and a different
        // alignment.
        Area root = layOut( "area( layout=hor padding=0 spacing=0 bg=000 ) {\n"
                + String.format( button, "left" ) + String.format( button, "top" ) + String.format( button, "bottom" )
                + "}", 10, 300, 80 );
        // 100 px high, so the row drawn from y 10 fits.
        Bitmap bitmap = Bitmap.createBitmap( 300, 100, Bitmap.Config.ARGB_8888 );
        root.draw( new Canvas( bitmap ) );

        // 80 px high with padding 4: centred at 24; 100 px wide: centred at 34
        assertImageAt( bitmap, 4, 10 + 24 );
        // top: centred across as (100 - 8 - 32) / 2 + 4 = 34, and at the top padding, 4.
        assertImageAt( bitmap, 100 + 34, 10 + 4 );
        // bottom: 80 - 4 - 32 = 44 below the row's top.
        assertImageAt( bitmap, 200 + 34, 10 + 80 - 4 - 32 );
    }
}
