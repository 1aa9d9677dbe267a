/*
 * A tab widget built entirely by the Widget base constructor from the parsed attribute and state
 * maps.
 */
package de.privazo.btremote.Widget;

import java.util.ArrayList;
import java.util.HashMap;

public class Tab extends Widget {
    Tab(Area parent, HashMap<String,char[]> source, ArrayList<HashMap<String,char[]>> statevalues) {
        super(parent, source, statevalues);
    }
}
