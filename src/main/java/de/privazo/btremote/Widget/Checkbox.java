/*
 * A checkbox: state 0 and state 1 get off and on check images unless the file already set images
 * for them, and a centred image is moved to the left.
 */
package de.privazo.btremote.Widget;

import java.util.ArrayList;
import java.util.HashMap;

public class Checkbox extends Widget {
    Checkbox(Area parent, HashMap<String,char[]> attr, ArrayList<HashMap<String,char[]>> statevalues) {
        super(parent, attr, statevalues);

        // Missing states are added as new StateValues built from default_values.
        while (state_values.size() < 2)
            state_values.add(new StateValues(default_values));
        if (state_values.get(0).image == null)
            state_values.get(0).image = readImage("32/button_check_off.png");
        if (state_values.get(1).image == null)
            state_values.get(1).image = readImage("32/button_check_on.png");

        if (image_alignment == ImageAlignment.CENTER)
            image_alignment = ImageAlignment.LEFT;

        setValue(value);
    }
}
