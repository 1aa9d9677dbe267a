/*
 * Parses attribute maps of character arrays into layout and drawing settings, fills unset values
 * from a parent Area, and draws the widget onto a Canvas. The constructor registers with the
 * parent, reads the geometry and layout keys, builds default StateValues on top of the parent's
 * defaults, then one StateValues per state; value picks the current one, cv. Layout must call
 * calcMinWidth/calcMinHeight before calcBestWidth/calcBestHeight, because the best sizes read the
 * cached min_width/min_height. setGeometry then fixes x, y, w and h, which draw uses. Bad input is
 * reported through showError and replaced by a fallback.
 */
package de.privazo.btremote.Widget;

import static de.privazo.btremote.Util.colorString;
import static de.privazo.btremote.Util.hexval;
import static de.privazo.btremote.Util.showError;
import static java.lang.Math.max;
import static java.lang.Math.min;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

import de.privazo.btremote.BtRemote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class Widget {
	public static final String TAG = "BtR";
	/**
	 * Corner bit masks used by Shape.corners. Through Shape.bits, letter A maps to 8 (TL), B to 4
	 * (TR), C to 2 (BL) and D to 1 (BR).
	 */
	public static final int TL = 8, TR = 4, BL = 2, BR = 1;

	String onclick_handler, ondrag_handler, onshow_handler, onhide_handler;
	int value;			// current state (index of active entry in state-arrays)
	StateValues cv;		// current values
	StateValues default_values;
	ArrayList<StateValues> state_values;
	/**
	 * width and height are the requested sizes: a positive value is a hard size, a negative one is
	 * a soft minimum, and 0 means none. w and h are the rectangle set by setGeometry. min_* and
	 * best_* cache the results of the calc methods.
	 */
	int id, w, h, x, y, min_width, min_height, width, height, best_width, best_height;
	Area parent;
	
	public static final Typeface
		typeface_normal = Typeface.DEFAULT, 
		typeface_bold   = Typeface.DEFAULT_BOLD, 
		typeface_mono   = Typeface.MONOSPACE;
	
	// default layout parameters - defaults are replaced with parent's values in ctor
	Padding padding = new Padding(1);
	int spacing = 2;
	/**
	 * Default is a rectangle with radius 12 and corner mask 0xf, so all four corners are selected.
	 */
	Shape shape = new Shape(ShapeId.RECT, 12, 0xf);
	TextAlignment text_alignment = TextAlignment.LEFT;
	ImageAlignment image_alignment = ImageAlignment.CENTER;

	enum ShapeId {
		RECT, ROUND, BEVELED, ROUNDED;
	}
	
	static class Shape {
		ShapeId shape;
		int radius, corners;
		/**
		 * Each four-character slot sits at index mask*4, so indexOf(corners)/4 gives the mask. For
		 * example, "BD" is found at 20, which gives 5 (TR|BR). Letters must be given in A..D
		 * order; a list that is not found gives -1/4 = 0, so no corners are selected.
		 */
		static final String bits =
			   "    " +
			   "D   " + "C   " + "CD  " +
			   "B   " + "BD  " + "BC  " + "BCD " +
			   "A   " + "AD  " + "AC  " + "ACD " +
			   "AB  " + "ABD " + "ABC " + "ABCD" +
			   "";
		Shape(ShapeId sh, int rad, int corners) {
			this.shape = sh;
			this.radius = rad;
			// Only the low four bits are kept, matching the TL..BR masks.
			this.corners = corners & 0xf;
		}
		Shape(ShapeId sh, int rad, String corners) {
			this.shape = sh;
			this.radius = rad;
			this.corners = bits.indexOf(corners) / 4;
		}
	}

	static class Padding {
		int top, left, right, bottom;
		Padding(int top, int left, int right, int bottom) {
			this.top = top; this.left = left; this.right = right; this.bottom = bottom;
		}
		/**
		 * Expects at least four entries, in the order top, left, right, bottom.
		 */
		Padding(int[] ii) {
			this.top = ii[0]; this.left = ii[1]; this.right = ii[2]; this.bottom = ii[3];
		}
		Padding(int i) {
			this.top = this.left = this.right = this.bottom = i;
		}
	}

	enum TextAlignment {
		LEFT, CENTER, RIGHT;
	}

	enum ImageAlignment {
		LEFT, CENTER, RIGHT, TOP, BOTTOM, FILL;
	}

	/**
	 * Appearance values for one state. Because this is an inner class, each instance is tied to a
	 * Widget.
	 */
	class StateValues {
		String text;
		Bitmap image;
		int border;
		int bg_color, fg_color, hilite_color;
		int textsize;			// from api doc: "Set the text size for rendering text in this Paint. The parameter must be greater than 0"
		int textcolor;
		Typeface typeface;

		private StateValues() {
			text = null;
			image = null;
			border = 0;
			bg_color    = 0xFF000088;
			fg_color    = 0xFFFFFFFF;
			hilite_color= 0xFFFFFF00;
			textsize = 16;
			textcolor = 0xFFFFFFFF;
			typeface = typeface_normal;
		}

		StateValues(StateValues q) {
			this.text    = q.text;
			this.image   = q.image;
			this.border = q.border;
			this.bg_color = q.bg_color;
			this.fg_color = q.fg_color;
			this.hilite_color = q.hilite_color;
			this.textsize = q.textsize;
			this.textcolor= q.textcolor;
			this.typeface = q.typeface;
		}

		/**
		 * Removes every key it reads, so it changes attr. text and image fall back to dflt only
		 * when use_dflt is set; otherwise they are null. The other fields always fall back to
		 * dflt.
		 */
		StateValues(StateValues dflt, HashMap<String,char[]> attr, boolean use_dflt) {
			char[] v;
			this.text = (v = attr.remove("text")) != null ? new String(v)
				: use_dflt ? dflt.text : null;
			this.image = (v = attr.remove("image")) != null ? evalImage(v)
				: use_dflt ? dflt.image : null;
			this.hilite_color = (v = attr.remove("hilite_color")) != null ? evalColor(v) : dflt.hilite_color;
			this.bg_color = (v = attr.remove("bg")) != null ? evalColor(v) : dflt.bg_color;
			this.fg_color = (v = attr.remove("fg")) != null ? evalColor(v) : dflt.fg_color;
			this.textcolor= (v = attr.remove("textcolor")) != null ? evalColor(v) : dflt.textcolor;
			this.textsize = (v = attr.remove("textsize")) != null ? evalInt(v)   : dflt.textsize;
			// evalInt returns INHERITED for an empty value, so "textsize=" keeps the default's
			// size.
			if (this.textsize == INHERITED) this.textsize = dflt.textsize;
			this.typeface = (v = attr.remove("typeface" )) != null ? evalTypeface(v) : dflt.typeface;
			this.border   = (v = attr.remove("border"   )) != null ? evalInt(v)      : dflt.border;
			if (this.border == INHERITED) this.border = dflt.border;
		}

	}

	/**
	 * Looks the image up in the shared cache first. A failed decode stores null, which get treats
	 * as a miss, so a later call decodes the file again and reports the error again.
	 */
	protected static Bitmap readImage(String filename) {
		Bitmap bmp = images.get(filename);
		if (bmp == null) {
			bmp = BitmapFactory.decodeFile(BtRemote.image_dir + "/" + filename, null);
			if (bmp == null) showError("Reading image failed: " + filename);
			images.put(filename, bmp);
		}
		return bmp;
	}

	private static Bitmap evalImage(char[] name) {
		return readImage(new String(name));
	}

	private static ImageAlignment evalImageAlignment(char[] s) {
		ImageAlignment i;
		// Only the first character counts, so "fill" and "f" both select FILL. An empty value
		// gives 0, which falls to the error branch.
		char ch = s.length != 0 ? s[0] : 0;
		if      (ch=='l') i = ImageAlignment.LEFT;
		else if (ch=='c') i = ImageAlignment.CENTER;
		else if (ch=='r') i = ImageAlignment.RIGHT;
		else if (ch=='t') i = ImageAlignment.TOP;
		else if (ch=='b') i = ImageAlignment.BOTTOM;
		else if (ch=='f') i = ImageAlignment.FILL;
		else {
			showError("unknown image alignment: " + new String(s) + " (allowed: left, center, right, top, bottom, fill)");
			i = ImageAlignment.CENTER;
		}
		return i;
	}

	private static TextAlignment evalTextAlignment(char[] s) {
		TextAlignment t;
		char ch = s.length != 0 ? s[0] : 0;
		if      (ch=='l') t = TextAlignment.LEFT;
		else if (ch=='c') t = TextAlignment.CENTER;
		else if (ch=='r') t = TextAlignment.RIGHT;
		else {
			showError("unknown text alignment: " + new String(s) + " (allowed: left, center, right)");
			t = TextAlignment.LEFT;
		}
		return t;
	}


	/**
	 * Unlike the alignment parsers, the whole word must match exactly.
	 */
	private static Typeface evalTypeface(char[] s) {
		Typeface t;
		     if ("bold"  .equals(new String(s))) t = Typeface.DEFAULT_BOLD;
		else if("normal" .equals(new String(s))) t = Typeface.DEFAULT;
		else if( "mono"  .equals(new String(s))) t = Typeface.MONOSPACE;
		else {
			showError("evalTypeface: unrecognized typeface: " + new String(s) + " (allowed: bold, normal, mono)");
			t = Typeface.DEFAULT;
		}
		return t;
	}

	/**
	 * Builds a root widget: there is no parent, and the state list is empty, so cv is the built-in
	 * defaults.
	 */
	Widget() {
		super();
		this.state_values = new ArrayList<StateValues>();
		this.parent = null;
		default_values = cv = new StateValues();
	}

	/**
	 * Every key consumed here is removed from attr. Layout values that are not given are copied
	 * from the parent's fields.
	 */
	Widget(Area parent, HashMap<String,char[]> attr, ArrayList<HashMap<String,char[]>> state_attrs) {
		super();
		this.state_values = new ArrayList<StateValues>();

		parent.addWidget(this);
		char[] v;

		if ((v = attr.remove("id"      )) != null) this.id      = evalInt(v);
		if ((v = attr.remove("w"       )) != null) this.width   = evalInt(v);
		if ((v = attr.remove("h"       )) != null) this.height  = evalInt(v);
		if ((v = attr.remove("value"   )) != null) this.value   = evalInt(v);
		// An explicit empty value parses to INHERITED and is then replaced by the parent's
		// spacing.
		if ((v = attr.remove("spacing" )) != null) this.spacing = evalInt(v); else this.spacing = parent.spacing;
		if (this.spacing == INHERITED) this.spacing = parent.spacing;
		if ((v = attr.remove("padding" )) != null) this.padding = evalPadding(v);
		else this.padding = parent.padding;
		if ((v = attr.remove("shape"   )) != null) this.shape   = evalShape(v);
		else this.shape = parent.shape;
		if ((v = attr.remove("text_alignment")) != null) this.text_alignment  = evalTextAlignment(v);
		else this.text_alignment = parent.text_alignment;
		if ((v = attr.remove("image_alignment")) != null) this.image_alignment  = evalImageAlignment(v);
		else this.image_alignment = parent.image_alignment;
		if ((v = attr.remove("onclick" )) != null) this.onclick_handler = new String(v);

		// use_dflt is false, so the widget's own text and image are not taken from the parent.
		this.default_values = new StateValues(parent.default_values, attr, false);

		// A null state map gives a plain copy of the widget defaults; otherwise the state's keys
		// override those defaults, including text and image.
		if (state_attrs != null)
			for (HashMap<String,char[]> state_attr : state_attrs)
				state_values.add(state_attr == null ?
					new StateValues(this.default_values)
				: new StateValues(this.default_values, state_attr, true));

		// A value past the end of the state list selects the widget defaults.
		this.cv = this.value < state_values.size() ? this.state_values.get(this.value) : this.default_values;
	}

	/**
	 * Sizes the array by counting commas, then parses each segment. For example, "2,,4" gives [2,
	 * INHERITED, 4], because an empty segment parses to INHERITED.
	 */
	private static int[] evalIntArray(char[] chars) {
		int n = 1;
		for (int i=0; i<chars.length; i++) if (chars[i] == ',') n++;
		int[] v = new int[n];
		int start = 0, k=0, end = chars.length;
		for (int i=start; i<end; i++) {
			if (chars[i] == ',') {
				v[k++] = evalInt(Arrays.copyOfRange(chars, start, i));
				start = i+1;
			}
		}
		v[k++] = evalInt(Arrays.copyOfRange(chars, start, end));
		return v;
	}

	/**
	 * One value applies to all sides; four values are top, left, right and bottom. Any INHERITED
	 * slot takes the parent's padding for that side. Any other count is reported, and the first
	 * value is used for all sides.
	 */
	private Padding evalPadding(char[] s) {
		int[] v = evalIntArray(s);
		// This replacement happens before the branch, so the single-value form inherits as well.
		if      (v[0] == INHERITED) v[0] = this.parent.padding.top;
		Padding p;
		if      (v.length == 1)     p = new Padding(v[0]);
		else if (v.length == 4) {
			if (v[1] == INHERITED)  v[1] = this.parent.padding.left;
			if (v[2] == INHERITED)  v[2] = this.parent.padding.right;
			if (v[3] == INHERITED)  v[3] = this.parent.padding.bottom;
			p = new Padding(v);
		}
		else {
			showError("padding: ill. arguments: " + new String(s) + " (must be 1 or 4 values)");
			p = new Padding(v[0]);
		}
		return p;
	}

	/**
	 * Upper-cases the input, so lowercase names work. For example, "rounded,8,ac" gives ROUNDED,
	 * radius 8 and corners A|C = 8|2 = 10 (TL and BL). split with -1 keeps empty fields, so
	 * "rect," has an empty radius, which becomes INHERITED and then the parent's radius.
	 */
	private Shape evalShape(char[] chars) {
		String s = new String(chars);
		String v[] = s.toUpperCase(Locale.US).split("\\,", -1);
		Shape sh;

		ShapeId shape_id;
		try { shape_id = ShapeId.valueOf(v[0]); } catch (IllegalArgumentException e) { shape_id = null; }
		if (shape_id == null) {
			showError("unknown shape: " + v[0] + " (allowed: rect, round, rounded, beveled)");
			sh = this.parent.shape;
		}
		else if (v.length == 1)
			sh = new Shape(shape_id, this.parent.shape.radius, this.parent.shape.corners);
		else {
			int radius = evalInt(v[1].toCharArray());
			if      (radius == INHERITED) radius = this.parent.shape.radius;
			if      (v.length == 2)
				sh = new Shape(shape_id, radius,             this.parent.shape.corners);
			else {
				String corners = v[2];
				// The shape is still built after an error; the unknown list then maps to mask 0.
				if (Shape.bits.indexOf(corners) == -1) showError("shape: ill. corner list: " + corners + " (allowed: A, B, C, D ... ABCD)");
				sh = new Shape(shape_id, radius, corners);
			}
		}
		return sh;
	}

	/**
	 * An empty input gives INHERITED. A leading '-' negates the value, and a trailing '%' (only
	 * when there is no '-') negates it as well. '+' is skipped only when there is no '%'. For
	 * example, "50%" gives -50 and "+7" gives 7, while "+5%" reports an error and returns 0.
	 */
	protected static int evalInt(char[] cc) {
		int n = 0, start = 0, end = cc.length;
		if (end == 0) return INHERITED;
		boolean neg = cc[0] == '-';
		boolean perc = false;
		if (neg) start++;
		else {
			perc = cc[end-1] == '%'; if (perc) end--;
			else if (cc[0] == '+')   start++;
		}

		for (int i=start; i<end; i++) {
			int m = cc[i] - '0';
			if (m < 0 || m > 9) { showError("evalInt: ill. char in number: " + new String(cc)); return 0; }

			// Ensures that n*10+m stays at or below Integer.MAX_VALUE before multiplying.
			if (n > (Integer.MAX_VALUE - m) / 10) { showError("evalInt: number too big: " + new String(cc)); return 0; }
			n = n*10 + m;
		}
		// percentages are returned negated, like negative numbers
		if (neg || perc) n = -n;
		return n;
	}

	/**
	 * Reads only the first character: 1, y, j or t give true; 0, n or f give false. Empty input
	 * gives false without an error.
	 */
	protected static boolean evalBool(char[] chars) {
		boolean b = false;
		if (chars.length != 0) {
			if      ("1yjt" .indexOf(chars[0])>=0) b = true;
			else if ("0nf"   .indexOf(chars[0])>=0) b = false;
			else showError("evalBool: ill. value: " + new String(chars));
		}
		return b;
	}

	/**
	 * INHERITED is the sentinel that evalInt returns for empty input. TRANSPARENT is the ARGB
	 * value with zero alpha, and draw skips drawing for it.
	 */
	public static final int TRANSPARENT = 0x0, INHERITED = 0xFF0001;

	/**
	 * A single "0" gives TRANSPARENT. Any non-hex digit aborts with TRANSPARENT. Lengths other
	 * than 3, 4, 6 or 8 give a fixed fallback color.
	 */
	protected static int evalColor(char[] digits) {
		int val = TRANSPARENT;
		if (!(digits.length == 1 && digits[0]=='0')) {
			int c[] = new int[digits.length];
			for (int i = 0; i<digits.length; i++) {
				c[i] = hexval(digits[i]);
				if (c[i] < 0) { showError("evalColor: ill. char in color definition: " + new String(digits)); return val; }
			}
			switch (c.length) {
			case 3: case 4:{
				// every digit is doubled; with 3 digits the leading 0xF gives an opaque alpha
				val = 15;
				for (int i=0; i<c.length; i++) val = (val << 8) + c[i];
				// Worked through, "f80" becomes 0xF0F0800 before this line and 0xFFFF8800 after
				// it. With four digits the leading 15 is shifted out, so the first digit becomes
				// the alpha: "8f80" gives 0x88FF8800.
				val += val << 4;
				break;}
			case 6: case 8:
				// Same idea with 4-bit steps: "336699" gives 0xFF336699. Eight digits shift the
				// 255 out, so the first two digits become the alpha.
				val = 255;
				for (int i=0; i<c.length; i++) val = (val << 4) + c[i];
				break;
			default:
				showError("evalColor: color definition has wrong length: " + new String(digits));
				val = 0xFF880000;
				break;
			}
		}
		return val;
	}



	/**
	 * A hard height is returned without updating min_height. Image and text share the height when
	 * the image sits to the side or center, and stack with spacing when it is at the top or
	 * bottom. FILL adds nothing, and with no content the result is 1 plus padding.
	 */
	int calcMinHeight() {
		if (this.height > 0) return this.height;
		int h = 1;
		if (cv.text != null) {
			h = calcTextRect().height();
			if (cv.image != null) {

				switch (image_alignment) {
				case LEFT: case CENTER: case RIGHT:
					h = max(h, cv.image.getHeight());
					break;
				case TOP: case BOTTOM:
					h = h + spacing + cv.image.getHeight();
					break;
				}
			}
		}
		else
			if (cv.image != null && image_alignment != ImageAlignment.FILL) h = cv.image.getHeight();
		return this.min_height = padding.top + h + padding.bottom;
	}

	/**
	 * Same as calcMinHeight on the other axis: a left or right image adds its width plus spacing,
	 * while center, top and bottom images take the larger of the two widths.
	 */
	int calcMinWidth() {
		if (this.width > 0) return this.width;
		int w = 1;
		if (cv.text != null) {
			w = calcTextRect().width();
			if (cv.image != null) {
				switch (image_alignment) {
				case LEFT: case RIGHT:
					w = w + spacing + cv.image.getWidth();
					break;
				case CENTER: case TOP: case BOTTOM:
					w = max(w, cv.image.getWidth());
					break;
				}
			}
		}
		else
			if (cv.image != null && image_alignment != ImageAlignment.FILL) w = cv.image.getWidth();
		return this.min_width = padding.left + w + padding.right;
	}


	/**
	 * A negative height acts as a soft minimum. For example, height -40 with min_height 30 gives
	 * 40, and height 0 gives min_height. This reads the cached min_height, so calcMinHeight must
	 * run first.
	 */
	int calcBestHeight() {
		if (this.height > 0)
			return this.best_height = this.height;
		return this.best_height = max(-this.height, this.min_height);
	}

	int calcBestWidth() {
		if (this.width > 0)
			return this.best_width = this.width;
		return this.best_width = max(-this.width, this.min_width);
	}

	boolean hasHardWidth()  { return this.width  > 0; }
	boolean hasHardHeight() { return this.height > 0; }
	boolean hasSoftWidth()  { return !hasHardWidth(); }
	boolean hasSoftHeight() { return !hasHardHeight(); }


	private static int text_width(Paint paint, String text) {
		Rect r = new Rect();
		paint.getTextBounds(text, 0, text.length(), r);
		return r.width();
	}

	private Rect calcTextRect() {
		Paint paint = new Paint();
		paint.setColor(cv.textcolor);
		paint.setTypeface(cv.typeface);
		paint.setTextSize(cv.textsize);
		paint.setAntiAlias(true);
		return calcTextRect(paint);
	}

	/**
	 * Height is the line count times (descent - ascent + leading), minus one leading after the
	 * last line. For example, with ascent -15, descent 4, leading 1 and two lines, this gives
	 * 20*2-1 = 39. Width is the widest line. split drops trailing empty lines.
	 */
	private Rect calcTextRect(Paint paint) {
		String[] v = cv.text.split("\n");
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		int h = (metrics.descent - metrics.ascent + metrics.leading) * v.length - metrics.leading;
		int w = 0;
		for (String s : v) w = max(w, text_width(paint, s));
		return new Rect(0, 0, w, h);
	}

	/**
	 * A cache shared by all widgets, keyed by file name relative to BtRemote.image_dir.
	 */
	public static final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

	void setValue(int new_value) {
		this.value = new_value;
		this.cv = new_value >= this.state_values.size() ? this.default_values : this.state_values.get(new_value);
	}

	/**
	 * Stores the assigned rectangle in x, y, w and h, leaving the requested width and height
	 * untouched.
	 */
	void setGeometry(int x, int y, int width, int height) {
		Log.d(TAG, String.format("Widget(" + this.id + ").setGeometry(%d,%d,%d,%d)", x,y,width,height));
		this.x = x;
		this.y = y;
		this.w = width;
		this.h = height;
	}

	/**
	 * Builds one path from the shape and reuses it for the background fill, the FILL image clip
	 * and the border. Drawing order is background, image, border, then text, so text ends up on
	 * top.
	 */
	void draw(Canvas canvas) {
		Log.d(TAG, "Widget(" + this.id + ").draw");

		RectF r = new RectF(this.x, this.y, this.x + this.w, this.y + this.h);
		Path p = new Path();
		switch (this.shape.shape) {
		case RECT:
			p.addRect(r, Path.Direction.CW);
			break;
		case ROUND:
			p.addOval(r, Path.Direction.CW);
			break;
		case BEVELED:{
			int c = this.shape.corners;
			// The radius is clamped to half the shorter side. For example, radius 12 on a 40x20
			// widget becomes 10.
			int rad = min(shape.radius, min(this.w, this.h)/2);
			int tl = (c & TL) != 0 ? rad : 0;
			int tr = (c & TR) != 0 ? rad : 0;
			int bl = (c & BL) != 0 ? rad : 0;
			int br = (c & BR) != 0 ? rad : 0;
			p.moveTo(x + tl, y);
			p.lineTo(x + w - tr, y);
			p.lineTo(x + w, y + tr);
			p.lineTo(x + w, y + h - br);
			p.lineTo(x + w - br, y + h);
			p.lineTo(x + bl, y + h);
			p.lineTo(x, y + h - bl);
			p.lineTo(x, y + tl);
			p.lineTo(x + tl, y);
			break;}
		case ROUNDED:{
			int c = this.shape.corners;
			int rad = min(shape.radius, min(this.w, this.h)/2);
			int tl = ((c & TL) != 0) ? rad : 0;
			int tr = ((c & TR) != 0) ? rad : 0;
			int bl = ((c & BL) != 0) ? rad : 0;
			int br = ((c & BR) != 0) ? rad : 0;
			// addRoundRect takes x/y radius pairs clockwise from top-left, hence the order TL, TR,
			// BR, BL.
			float[] rr = new float[] { tl,tl, tr,tr, br,br, bl,bl };
			p.addRoundRect(r, rr, Path.Direction.CW);
			break;}
		}

		if (this.cv.bg_color != TRANSPARENT) {
			Log.d(Widget.TAG,String.format("--> x=%d y=%d w=%d h=%d color=%s", x,y,w,h, colorString(cv.bg_color)));
			Paint s = new Paint();
			s.setColor(cv.bg_color);
			s.setStyle(Paint.Style.FILL);
			if (this.shape.shape == ShapeId.ROUND || this.shape.shape == ShapeId.ROUNDED) s.setAntiAlias(true);
			canvas.drawPath(p, s);
		}
		if (this.cv.image != null) {
			Paint s = new Paint();
			// Centers the image within the padded area. For example, with x=0, w=100, left and
			// right padding 1 and an image width of 20: (1+100-1-20)/2 = 40.
			int xc = this.x + (this.padding.left + this.w - this.padding.right  - this.cv.image.getWidth())  / 2;
			int yc = this.y + (this.padding.top  + this.h - this.padding.bottom - this.cv.image.getHeight()) / 2;
			switch (image_alignment) {
			case LEFT:
				canvas.drawBitmap(this.cv.image, this.x + this.padding.left, yc, s);
				break;
			case CENTER:
				canvas.drawBitmap(this.cv.image, xc, yc, s);
				break;
			case RIGHT:
				canvas.drawBitmap(this.cv.image, this.x + this.w - this.padding.right - this.cv.image.getWidth(), yc, s);
				break;
			case TOP:
				canvas.drawBitmap(this.cv.image, xc, this.y + this.padding.top, s);
				break;
			case BOTTOM:
				canvas.drawBitmap(this.cv.image, xc, this.y + this.h - this.padding.bottom - this.cv.image.getHeight(), s);
				break;
			case FILL: {
				Rect dst = new Rect(x, y, x+w, y+h);
				canvas.save();
				canvas.clipPath(p);
				// FILL stretches the image over the whole widget, ignoring padding, clipped to the
				// shape. save/restore keeps the clip from affecting the border and text.
				canvas.drawBitmap(this.cv.image, null, dst, s);
				canvas.restore();
				}
				break;
			}
		}

		if (this.cv.border > 0 && this.cv.fg_color != TRANSPARENT) {
			Paint s = new Paint();
			s.setColor(cv.fg_color);
			s.setStyle(Paint.Style.STROKE);
			s.setStrokeWidth(cv.border);

			if (this.shape.shape == ShapeId.ROUND || this.shape.shape == ShapeId.ROUNDED) s.setAntiAlias(true);

			canvas.drawPath(p, s);
		}
		if (cv.text != null) {
			Paint paint = new Paint();
			paint.setColor(cv.textcolor);
			paint.setTypeface(cv.typeface);
			paint.setTextSize(cv.textsize);
			paint.setAntiAlias(true);
			Rect txt_rect = calcTextRect(paint);

			int left   = this.x + this.padding.left;
			int top    = this.y + this.padding.top;
			int right  = this.x + this.w - this.padding.right;
			int bottom = this.y + this.h - this.padding.bottom;
			// Text space shrinks by the image plus spacing on the image's side. CENTER and FILL
			// keep the full padded area, so the text overlaps the image.
			if (cv.image != null) {
				switch (image_alignment) {
				case LEFT:
					left  += spacing + this.cv.image.getWidth();
					break;
				case RIGHT:
					right -= spacing + this.cv.image.getWidth();
					break;
				case TOP:
					top   += spacing + this.cv.image.getHeight();
					break;
				case BOTTOM:
					bottom-= spacing + this.cv.image.getHeight();
					break;
				case CENTER:
					break;
				}
			}

			// reduce font size when discretionary space left for drawing text is vertically to small
			if (txt_rect.height() > bottom - top) {
				// Integer scaling of the size. For example, size 16, 30 px available and a text
				// height of 40 give 16*30/40 = 12. The text is then measured again.
				paint.setTextSize(this.cv.textsize * (bottom - top) / txt_rect.height());
				txt_rect = calcTextRect(paint);
			}
			// reduce scale when discretionary space left for drawing text is horizontally to small
			if (txt_rect.width() > right - left) {
				// Width is fitted by horizontal scaling rather than size. For example, 80 px
				// available for 100 px of text gives a scale of 0.8.
				paint.setTextScaleX((float)(right - left) / txt_rect.width());
				txt_rect = calcTextRect(paint);
			}
			Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
			int ascent  = -metrics.ascent;
			int descent = metrics.descent;
			int leading = metrics.leading;
			int lineheight = ascent + descent + leading;

			String[] lines = this.cv.text.split("\n");
			int n_lines = lines.length;
			// Baseline of the first line, chosen so that the block of lines is centered
			// vertically. For example, with one line, top 0, bottom 40, ascent 15 and descent 4:
			// (40+15-4)/2 = 25.
			int y = (top + bottom + ascent - descent - (n_lines-1) * lineheight) / 2;
			int x = 0;
			// The x anchor must match the Paint alignment, because drawText positions the text
			// relative to x according to that alignment.
			switch (this.text_alignment) {
			case LEFT:
				paint.setTextAlign(Paint.Align.LEFT);
				x = left;
				break;
			case CENTER:
				paint.setTextAlign(Paint.Align.CENTER);
				x = (right + left) / 2;
				break;
			case RIGHT:
				paint.setTextAlign(Paint.Align.RIGHT);
				x = right;
				break;
			}
			for (String line : lines) {
				canvas.drawText(line, x, y, paint);
				y += lineheight;
			}
		}
	}


}
