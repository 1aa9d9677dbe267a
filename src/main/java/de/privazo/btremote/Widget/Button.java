/*
 * A button widget whose attributes and state values are all handled by the Widget base
 * constructor.
 */
package de.privazo.btremote.Widget;

import java.util.ArrayList;
import java.util.HashMap;

public class Button extends Widget {
    public Button(Area parent, HashMap<String, char[]> attr, ArrayList<HashMap<String, char[]>> statevalues) {
        super(parent, attr, statevalues);
    }
}
