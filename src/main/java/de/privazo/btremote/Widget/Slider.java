/*
 * A slider widget; this constructor does not set fg_color or max, so both stay 0.
 */
package de.privazo.btremote.Widget;

import java.util.ArrayList;
import java.util.HashMap;

public class Slider extends Widget {
    int fg_color;
    int max;

    Slider(Area parent,HashMap<String,char[]> src, ArrayList<HashMap<String,char[]>> statevalues) {
        super(parent, src, statevalues);
    }
}
