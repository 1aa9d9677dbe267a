/*
 * Reads a layout file into a tree of widgets and lays out and draws Area, the container that holds
 * child widgets. newAreaFromFile first splits the file into a token list, then reads declarations
 * of the form type(name=value ...), with each area followed by a {...} block of children; include
 * statements pull in further files recursively. Each widget constructor removes the attributes it
 * understands, and anything left over stops the load. Sizing has an order: calcLayoutSizes stores
 * the minimum and best sizes of the whole subtree first, then setGeometry uses those stored child
 * values to hand out space according to layout and scroll.
 */
package de.privazo.btremote.Widget;

import android.graphics.Canvas;
import android.util.Log;

import de.privazo.btremote.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Area extends Widget {
    public static final String TAG = "BtR";

    /**
     * Layout der Unteraufteilung
     */
    enum Layout {
        HOR,	//horizontal nebeneinander
        VERT,	//vertikal untereinander
        LAYERS	//als komplett gefuellte Layer uebereinander
    }

    /**
     * Anordnung der Unter-Widgets
     */
    Layout			layout = Layout.VERT;

    /**
     * ob der Bereich scrollen soll.
     * nur fuer vert oder hor layout erlaubt.
     */
    boolean			scroll = false;

    /**
     * enthaltene Subwidgets
     */
    List<Widget>	childs = new ArrayList<Widget>();

    /**
     * Scrolloffset
     */
    int				scroll_offs = 0;
    int				scroll_max = 0;	// max scroll offs

    /**
     * welche Layer aktiv ist.
     * nur fuer Layer Layout.
     */
    int				layer = 0;

    /**
     * Konstruiert nen leeren Placeholder
     */
    Area() {
    }

    /**
     * Konstruiert ein Widget mit Attributen.
     *  @param attr
     */
    Area(Area parent, HashMap<String,char[]> attr, ArrayList<HashMap<String, char[]>> statevalues) {
        //vorm Konstruktoraufruf kann nicht auf this zugegriffen werden, daher der Platzhalter fuer Konstruktion ohne Parent.
        super(parent==null ? new Area() : parent, attr, statevalues);

        // Each known attribute is removed from the map, not just read, so the leftover check in
        // newAreaFromFile does not report it as unrecognized.
        char[] buf = attr.remove("layout");
        if (buf!=null) { layout = evalLayout(buf); }
        buf = attr.remove("scroll");
        if (buf!=null) { scroll = evalBool(buf); }
        buf = attr.remove("onshow");
        if (buf!=null) { onshow_handler = new String(buf); }
        buf = attr.remove("onhide");
        if (buf!=null) { onhide_handler = new String(buf); }
    }

    /**
     * Only the first letter counts: "vertical" and "v" both give VERT, "horizontal" gives HOR,
     * "layers" gives LAYERS; anything else is logged and treated as VERT.
     */
    private static Layout evalLayout(char[] buf) {
        String str = new String(buf);
        Layout ret;

        if (str.startsWith("v"))
            ret = Layout.VERT;
        else if (str.startsWith("h"))
            ret = Layout.HOR;
        else if (str.startsWith("l"))
            ret = Layout.LAYERS;
        else {
            Log.e(TAG,"Area: ill. layout: "+str);
            ret = Layout.VERT;
        }
        return ret;
    }

    /**
     * Unescapes buf[spos..epos) into a new String; the output can only shrink, so epos - spos
     * chars are enough. An escaped char other than n, t or a line break is kept as is, so \" gives
     * " and \\ gives \. The tokenizer passes the whole literal including both quotes, so `"a\tb"`
     * becomes `"a<tab>b"`, still quoted.
     */
    protected static String evalString(char[] buf, int spos, int epos) {
        char[] out = new char[epos - spos];
        int pos = spos, out_pos = 0;
        for (; pos < epos; pos++) {
            char c = buf[pos];

            // \\ skip
            if (c == '\\') {
                if (++pos == epos) // trailing backslash is dropped
                    break;
                c = buf[pos];
                // Backslash before a line break joins the lines: `ab\<newline>   cd` yields
                // `abcd`, because every char up to ' ' after the break is skipped.
                if (c == '\n' || c == '\r') {
                    // LFCR mid-string skip. drop the linefeed characters and following leading space.
                    for (++pos; pos < epos; pos++)
                        if (buf[pos] > ' ')
                            break;
                    // Steps back onto the first non-blank char so that the loop's pos++ lands on
                    // it instead of skipping it.
                    pos--;
                    continue;
                } else if (c == 'n') {
                    c = '\n';
                } else if (c == 't') {
                    c = '\t';
                }
            }
            out[out_pos++] = c;
        }

        return new String(out, 0, out_pos);
    }

    /**
     * Liest eine geraetespezifische Oberflaechendatei ein
     * @return Wurzel-Area
     */
    public static Area newRootViewFromFile(String fpath) throws Exception {
        // A null parent makes the Area constructor use a fresh placeholder Area as the parent of
        // the root.
        return newAreaFromFile(null,  fpath);
    }

    /**
     * Liest eine geraetespezifische Untersichtsdatei ein
     * @param parent
     * @return
     */
    public static Area newAreaFromFile(Area parent, String fpath) throws Exception {
        // The whole file is read into memory at once; the tokenizer below works on this char array
        // by index.
        char[] buf = Util.readFileAsChars(fpath);

        // Token list with a read cursor: next and expect throw when the tokens run out, peek
        // returns null there, and test advances only when the token matches.
        class Tokens extends ArrayList<String> {
            private static final long serialVersionUID = 1L;
            int index = 0;

            Tokens() { super(1000); }

            boolean isAtEnd() {
                return index >= size();
            }

            String next() throws Exception {
                if (index >= size()) throw new Exception("unexpected end of file");
                return get(index++);
            }

            String peek() {
                if (index < size())
                    return get(index);
                return null;
            }

            void expect(String token) throws Exception {
                if (index >= size()
                  || !get(index++).equals(token)) {
                    throw new Exception("'"+token+"' expected");
                }
            }

            boolean test(String token) {
                if (index < size() && get(index).equals(token)) {
                    index++;
                    return true;
                }

                return false;
            }

            // A string token keeps its quotes (see below); a value or path is read without them.
            String unquote(String token) {
                // Strips the first and last char of a quoted token, e.g. `"img/a.png"` gives
                // img/a.png; bare words come back unchanged.
                return token.charAt(0) == '"' ? token.substring(1, token.length() - 1) : token;
            }
        }

        Tokens tokens = new Tokens();

        /* tokenize */
        char c;
        int end = buf.length;
        int open_brackets;
        // Whitespace here is any char up to ' ', which includes all control chars; tokens are
        // split on it and on the single-char symbols ( ) { } = : @.
        for (int pos = 0; pos < end; ) {
            if (buf[pos] <= ' ') { // skip whitespaces
                pos++;
                continue;
            }

            int spos = pos;
            c = buf[pos++];
            switch (c) {
            case '@':
            case '=':
            case ':':
            case '(':
            case ')':
            case '{':
            case '}':
                // Each of these symbols is always a token of its own, even with no blanks around
                // it, so "text=abc" gives three tokens.
                tokens.add(new String(buf, spos, 1));
                break;

            case '/':
                // Line comment: the loop stops with spos on the newline (or at the end), and that
                // newline is then skipped as whitespace on the next turn.
                if (pos < end && buf[pos] == '/') { // comment
                    do {
                        spos = pos++;
                    } while (spos < end && buf[spos] != '\n');
                    pos = spos;
                    break; // isn't a token
                }
                if (pos < end && buf[pos] == '*') { // block comment
                    for (;;) {
                        pos += 2; // skip the '*' resp. the non-closing '/' and the char after it
                        while (pos < end && buf[pos] != '/')
                            pos++;
                        if (pos == end)
                            throw new Exception("unterminated block comment");
                        if (buf[pos - 1] == '*')
                            break;
                    }
                    // Moves past the closing '/'.
                    pos++;
                    break; // isn't a token
                }
                // fall through for identifiers

            default:
                // A bare word runs up to whitespace or one of the symbols; a '/' not starting a
                // comment falls through to here, so "/dir/file" is read as one word. This case
                // must stay directly below the '/' case for that fall-through to work.
                while (pos < end && buf[pos] > ' ' && "(){}=:@".indexOf(buf[pos]) == -1)
                    pos++;
                tokens.add(new String(buf, spos, pos - spos));
                break;

            case '"':
                boolean hit = false;
                // Scans to the closing quote; the char after a backslash is stepped over so that
                // \" and \\ do not end the literal early.
                while (pos < end) {
                    c = buf[pos++];
                    if (c == '"') {
                        hit = true;
                        break;
                    }

                    // skip \\ and \"
                    if (c == '\\' && pos < end) {
                        pos++;
                    }
                }
                if (!hit)
                    throw new Exception("unterminated string literal");

                // Stored already unescaped but with its quotes, so a value can tell it from a bare
                // word.
                tokens.add(evalString(buf, spos, pos));
                break;
            }
        }

        /* evaluate tokens */
        open_brackets = 0;
        String token;

        // The first token must be the word area, so every file, included ones as well, describes a
        // single outer area.
        if (!tokens.peek().equals("area"))
            throw new Exception("root widget must be an area");

        for (;;) {
            String widget_type = tokens.next();
            // The spaces around the type make this a whole-word match: "are" is rejected although
            // "area" contains it.
            if (!" area slider tab label widget checkbox button ".contains(" "+widget_type+" "))
                throw new Exception("widget expected (at: " + widget_type + ")");

            // build map of attributes
            HashMap<String, char[]> attr = new HashMap<String, char[]>();
            ArrayList<HashMap<String, char[]>> statevalues = new ArrayList<HashMap<String, char[]>>();
            tokens.expect("(");
            // Attributes follow one another with only whitespace between them, e.g. (id=main
            // layout=hor scroll=1), up to the closing ')'.
            for (; !tokens.isAtEnd() && !tokens.peek().equals(")"); ) {
                token = tokens.next();
                if (!Character.isLetterOrDigit(token.charAt(0)))
                    throw new Exception("attribute name expected (at: " + token + ")");

                HashMap<String, char[]> map = attr;
                // name@N=value goes into the state map with index N instead of the plain
                // attributes; the list is padded with nulls up to N, so image@2 alone yields
                // [null, null, {image}].
                if (tokens.test("@")) {
                    String index = tokens.next();
                    int i = evalInt(tokens.unquote(index).toCharArray());
                    while (statevalues.size() <= i)
                        statevalues.add(null);
                    map = statevalues.get(i);
                    if (map == null) {
                        map = new HashMap<String, char[]>();
                        statevalues.set(i, map);
                    }
                }

                // '=' or ':' means the same
                if (!tokens.test("=") && !tokens.test(":"))
                    throw new Exception("'=' or ':' expected (at: " + tokens.peek() + ")");
                String value = tokens.next();
                char firstc = value.charAt(0);
                // A value must begin with a quote, letter or digit, so a value such as -5 has to
                // be written in quotes.
                if (firstc != '"'
                    && !Character.isLetterOrDigit(firstc))
                    throw new Exception("value expected (at: " + value + ")");

                // The raw chars, of a string without its quotes, are passed on. Each widget
                // constructor converts the attributes it knows and removes them.
                map.put(token, tokens.unquote(value).toCharArray());
            }
            tokens.expect(")");

            Widget widget;
            // The type word picks the class; label maps to TextWidget, and widget to a plain
            // Widget.
            if (widget_type.equals("area"))
                widget = new Area(parent, attr, statevalues);
            else if (widget_type.equals("slider"))
                widget = new Slider(parent, attr, statevalues);
            else if (widget_type.equals("tab"))
                widget = new Tab(parent, attr, statevalues);
            else if (widget_type.equals("label"))
                widget = new TextWidget(parent, attr, statevalues);
            else if (widget_type.equals("button"))
                widget = new Button(parent, attr, statevalues);
            else if (widget_type.equals("checkbox"))
                widget = new Checkbox(parent, attr, statevalues);
            else
                widget = new Widget(parent, attr, statevalues);
            if (!attr.isEmpty()) // note: unused arguments must be removed in the widget constructor.
                throw new Exception("unrecognized argument "+attr.keySet().iterator().next());
            if (statevalues != null) // same for the state values
                for (HashMap<String, char[]> map: statevalues)
                    if (map != null && !map.isEmpty())
                        throw new Exception("unrecognized argument "+map.keySet().iterator().next());

            // Only an area opens a {...} block; widgets declared after the '{' are built with this
            // area as parent until its '}' is read.
            if (widget instanceof Area) {
                tokens.expect("{");
                open_brackets++;
                parent = (Area)widget;
            }

            // Includes may follow any widget; each include starts a new token list and nesting
            // count of its own and must hold one complete area.
            while (tokens.test("include")) {
                token = tokens.next();
                // Include paths are relative to the directory of the current file; if fpath has no
                // '/', they are used as given. The included file's outer area becomes a child of
                // the current area: its constructor adds it.
                Area.newAreaFromFile(parent, fpath.substring(0, fpath.lastIndexOf('/') + 1) + tokens.unquote(token));
            }

            // Each '}' closes one area and moves back to its parent. When the outermost one
            // closes, the file must end there, and parent still holds that outermost area, which
            // is what is returned.
            while (tokens.test("}")) {
                if (--open_brackets > 0)
                    parent = parent.parent;
                else {
                    if (tokens.isAtEnd()) // end of file
                        return parent;
                    else
                        throw new Exception("end of file expected");
                }
            }
        }
    }

    /**
     * Konfiguriert die Sicht neu.
     * Bei LAYERS wird scroll abgeschaltet.
     * @param l
     */
    void setLayout(Layout l) {
        // Switching to LAYERS clears scroll, since scrolling is only kept for HOR and VERT.
        layout = l;
        if (l==Layout.LAYERS)
            scroll = false;
    }

    void setScroll(boolean s) {
        if (layout != Layout.LAYERS)
            scroll = s;
    }

    /**
     * With LAYERS the given flag is ignored and the previous scroll value is kept as it was.
     */
    void setLayout(Layout l, boolean s) {
        layout = l;
        if (l!=Layout.LAYERS)
            scroll = s;
    }

    /**
     * Fuegt der Sicht ein untergeordnetes Element hinzu
     * @param v
     */
    void addWidget(Widget v) {
        // Besides appending, the child's parent field is pointed at this area.
        childs.add(v);
        v.parent = this;
    }

    /**
     * Laesst das Widget sich zeichnen
     * @param canvas
     */
    @Override
    public void draw(Canvas canvas) {
        Log.d(TAG,"Area("+id+").draw");
        // The area itself is painted first, so its children are drawn over it.
        super.draw(canvas);
        if (layout==Layout.LAYERS) {
            // In LAYERS only the active layer is drawn, and only if layer is a valid index; the
            // other layers are not drawn at all.
            if (layer < childs.size())
                childs.get(layer).draw(canvas);
        } else {
            // Children that got zero width or height in setGeometry are not drawn.
            for (Widget w: childs)
                if (w.h > 0 && w.w > 0)
                    w.draw(canvas);
        }
    }

    @Override
    int calcMinHeight() {
        int n = 0;
        switch (layout) {
        case LAYERS:
            if (childs.size() > layer)
                n = childs.get(layer).calcMinHeight();
            break;

        // A non-scrolling VERT area must fit every child's minimum plus the gaps: mins 20 and 30
        // with spacing 5 give 55. A scrolling one falls through to the HOR case and needs only its
        // tallest child.
        case VERT:
            if (!scroll) {
                for (Widget w: childs)
                    n += w.calcMinHeight();
                if (n > 0)
                    n += spacing * (childs.size() - 1);
                break;
            }

        // Side by side, the height needed is the tallest child's minimum.
        case HOR:
            for (Widget w: childs)
                n = Math.max(n, w.calcMinHeight());
            break;
        }

        // An explicit height overrides the children; an area whose children need nothing gets 0
        // without padding, so it can collapse.
        if (height > 0)
            min_height = height;
        else if (n == 0)
            min_height = 0;
        else
            min_height = n + (padding.top + padding.bottom);
        return min_height;
    }

    @Override
    int calcMinWidth() {
        int n = 0;
        switch (layout) {
        case LAYERS:
            if (childs.size() > layer)
                n = childs.get(layer).calcMinWidth();
            break;

        // Mirror of calcMinHeight: a scrolling HOR area falls through to VERT and needs only its
        // widest child.
        case HOR:
            if (!scroll) {
                for (Widget w : childs)
                    n += w.calcMinWidth();
                if (n > 0)
                    n += spacing * (childs.size() - 1);
                break;
            }

        case VERT:
            for (Widget w: childs)
                n = Math.max(n, w.calcMinWidth());
            break;
        }

        if (width > 0)
            min_width = width;
        else if (n == 0)
            min_width = 0;
        else
            min_width = n + (padding.left + padding.right);
        return min_width;
    }

    @Override
    int calcBestHeight() {
        int n = 0;

        switch (layout) {
        // Unlike the minimum, the best height always sums the children, even when scrolling, so
        // best is never below min for the same children.
        case VERT:
            for (Widget w: childs)
                n += w.calcBestHeight();
            if (n > 0)
                n += spacing * (childs.size() - 1);
            break;

        case HOR:
            for (Widget w: childs)
                n = Math.max(n, w.calcBestHeight());
            break;

        case LAYERS:
            if (childs.size() > layer)
                n = childs.get(layer).calcBestHeight();
            break;
        }

        if (height > 0)
            best_height = height;
        else if (n == 0)
            best_height = 0;
        else
            best_height = n + (padding.top + padding.bottom);
        return best_height;
    }

    @Override
    int calcBestWidth() {
        int n = 0;

        // Best width is the widest child for VERT and the sum plus gaps for HOR, matching
        // calcBestHeight with the axes swapped.
        switch (layout) {
        case VERT:
            for (Widget w: childs)
                n = Math.max(n, w.calcBestWidth());
            break;

        case HOR:
            for (Widget w: childs)
                n += w.calcBestWidth();
            if (n > 0)
                n += spacing * (childs.size() - 1);
            break;

        case LAYERS:
            if (childs.size() > layer)
                n = childs.get(layer).calcBestWidth();
            break;
        }

        if (width > 0)
            best_width = width;
        else if (n == 0)
            best_width = 0;
        else
            best_width = n + (padding.left + padding.right);
        return best_width;
    }

    /**
     * Berechnet Mindest- und Wunschgroessen des Bereichs und seiner Unterwidgets
     */
    public void calcLayoutSizes() {
        // All four passes recurse into the children and store min_* and best_* there; setGeometry
        // reads these stored fields, so this must run before it, and again after children or layer
        // change.
        calcMinHeight();
        calcMinWidth();
        calcBestHeight();
        calcBestWidth();

        // Util.pruefe is given the rule that the best size is at least the minimum size.
        Util.pruefe(best_height >= min_height);
        Util.pruefe(best_width >= min_width);
    }

    /**
     * Setzt Position / Groesse des Widgets.
     * Hier stellen Unterklassen mit veraenderlichen Subwidgets dieses Widget neu auf.
     * @param x
     * @param y
     * @param width
     * @param height
     */
    @Override
    public void setGeometry(int x, int y, int width, int height) {
        int i, cx, cy;
        Widget w;

        Log.d(TAG,String.format("Area("+id+").setGeometry(%d,%d,%d,%d)",x,y,width,height));
        // A zero-sized area collapses to 0x0 and lays out no children, so they keep their earlier
        // geometry.
        if (width == 0 || height == 0) {
            super.setGeometry(x, y, 0, 0);
            return;
        }

        // unterelemente sizes setzen
        super.setGeometry(x, y, width, height);
        if (!childs.isEmpty()) {

            // distribute maximum "extra" pixels that we can distribute
            switch (layout) {
            case VERT:

                cx = x + padding.left;
                cy = y + padding.top;
                // Vertical space taken by the top and bottom padding and the gaps between
                // children; availx is the inner width.
                int usedy = padding.top + padding.bottom + (childs.size() - 1) * spacing;

                int availx = width - (padding.left + padding.right);
                int availy = height - usedy;
                // When scrolling, each child gets its best height and the stack may run past the
                // bottom; a child with its own width is capped at the available width, all others
                // are stretched to it.
                if (scroll) {
                    // each widget gets its best height
                    for (i = 0; i < childs.size(); i++) {
                        w = childs.get(i);
                        int w1 = w.width > 0 ? Math.min(availx, w.best_width) : availx;
                        int h1 = w.best_height;
                        w.setGeometry(cx, cy, w1, h1);
                        // The next child starts below this child's actual height w.h, which can be
                        // 0 if it collapsed, plus spacing.
                        cy += w.h + spacing;
                    }
                } else {
                    // calculate how many pixels are required and which widgets take them
                    int extra_pixels_y = 0;
                    int extra_pixels_y_min = 0; // measured against the already-fixed
                    // First pass: children with a fixed height take their best height out of the
                    // space; flexible children add up their best and min heights.
                    for (i = 0; i < childs.size(); i++) {
                        w = childs.get(i);
                        if (w.height > 0) {
                            availy -= w.best_height;
                        } else {
                            extra_pixels_y += w.best_height;
                            extra_pixels_y_min += w.min_height;
                        }
                    }
                    // What is left after every flexible child has its minimum, clamped at 0;
                    // extra_pixels_y becomes the total stretch, i.e. the sum of best minus min.
                    availy = Math.max(0, availy - extra_pixels_y_min);
                    extra_pixels_y -= extra_pixels_y_min;

                    for (i = 0; i < childs.size(); i++) {
                        w = childs.get(i);
                        int w1 = w.width > 0 ? Math.min(availx, w.best_width) : availx;
                        int h1 = availy;
                        if (w.height > 0)
                            h1 = w.best_height;
                        else {
                            int extra_pixels_for_this_widget = w.best_height - w.min_height;
                            if (extra_pixels_for_this_widget == 0)
                                h1 = w.min_height;
                            else {
                                // Shares out the leftover in proportion to each child's stretch,
                                // rounded. Taking the given share off availy and the child's
                                // stretch off the total keeps rounding errors from piling up: 10
                                // px over stretches 3 and 1 gives (10*3+2)/4 = 8, then (2*1+0)/1 =
                                // 2, using all 10. Leftover beyond the total stretch makes
                                // children taller than their best.
                                int n = (availy * extra_pixels_for_this_widget + extra_pixels_y / 2) / extra_pixels_y;
                                availy -= n;
                                h1 = w.min_height + n;
                                extra_pixels_y -= extra_pixels_for_this_widget;
                            }
                        }
                        w.setGeometry(cx, cy, w1, h1);
                        cy += w.h + spacing;
                    }
                }
                break;

            case HOR:

                cx = x + padding.left;
                cy = y + padding.top;
                // Mirror of the VERT case: gaps and padding are taken from the width, and each
                // child spans the inner height unless it sets its own height.
                int usedx = padding.left + padding.right + (childs.size() - 1) * spacing;
                availx = width - usedx;
                availy = height - (padding.top + padding.bottom);

                if (scroll) {
                    // each widget gets its best width
                    for (i = 0; i < childs.size(); i++) {
                        w = childs.get(i);
                        int w1 = w.best_width;
                        int h1 = w.height > 0 ? Math.min(availy, w.best_height) : availy;
                        w.setGeometry(cx, cy, w1, h1);
                        cx += w.w + spacing;
                    }
                } else {
                    // calculate how many pixels are required and which widgets take them
                    int extra_pixels_x = 0;
                    int extra_pixels_x_min = 0; // measured against the already-fixed
                    for (i = 0; i < childs.size(); i++) {
                        w = childs.get(i);
                        if (w.width > 0) {
                            availx -= w.best_width;
                        } else {
                            extra_pixels_x += w.best_width;
                            extra_pixels_x_min += w.min_width;
                        }
                    }
                    availx = Math.max(0, availx - extra_pixels_x_min);
                    extra_pixels_x -= extra_pixels_x_min;

                    for (i = 0; i < childs.size(); i++) {
                        w = childs.get(i);
                        int w1 = availx, h1 = availy;
                        // A child with its own height is capped at the available height, as in the
                        // scroll case.
                        if (w.height > 0)
                            h1 = Math.min(availy, w.best_height);
                        if (w.width > 0)
                            w1 = w.best_width;
                        else {
                            int extra_pixels_for_this_widget = w.best_width - w.min_width;
                            if (extra_pixels_for_this_widget == 0)
                                w1 = w.min_width;
                            else {
                                // Same rounded proportional share as in VERT: the shared-out
                                // pixels and the stretch are removed as the loop goes, so the last
                                // stretchable child gets whatever remains.
                                int n = (availx * extra_pixels_for_this_widget + extra_pixels_x / 2) / extra_pixels_x;
                                availx -= n;
                                w1 = w.min_width + n;
                                extra_pixels_x -= extra_pixels_for_this_widget;
                            }
                        }
                        w.setGeometry(cx, cy, w1, h1);
                        cx += w.w + spacing;
                    }
                }
                break;

            case LAYERS:
                // The active layer gets the full outer rectangle with no padding taken off; the
                // other layers keep their earlier geometry.
                childs.get(layer).setGeometry(x, y, width, height);
                break;
            }
        }
    }
}
