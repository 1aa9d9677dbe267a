package de.privazo.btremote.Widget;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Ein Widget, welches einfach nur Text anzeigt
 * und ansonsten passiv bleibt (ein Label halt)
 */
public class TextWidget extends Widget {
    /**
     * Adds no attributes of its own; all are handled by Widget.
     */
    TextWidget(Area parent, HashMap<String, char[]> source, ArrayList<HashMap<String, char[]>> statevalues) {
        super(parent, source, statevalues);
    }
}
