/*
 * Abstract click listener holding a position, two image ids, a kind and a selection flag.
 */
package de.quataro.lattoflex.lattoflex;

import android.view.View;

abstract class MyPosListener implements View.OnClickListener {

    int pos;
    int activeImgID;
    int inactivImgID;
    int memoryKind;
    boolean selected;
}
