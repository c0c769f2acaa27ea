/*
 * Holds attribute-id arrays for custom views, one array per view, where each array lists the
 * styled attributes that view uses.
 */
package com.torvofen;

import com.belneto.wifibabymonitor.free.R;

public final class StyleableIds {

    public static final int[] volumeButtonAttrs = new int[]{
            R.attr.volumeButtonMode
    };
    /**
     * R.attr.label sits at index 4, so inserting or reordering entries shifts the index of every
     * attribute after it.
     */
    public static final int[] labelAttrs = new int[]{
            2130968756, 2130968757, 2130968758, 2130968804, R.attr.label, 2130968908, 2130968920
    };
    public static final int[] cameraButtonAttrs = new int[]{
            R.attr.drawOnlyPressed, R.attr.drawingScale
    };
    public static final int[] rotateButtonAttrs = new int[]{
            R.attr.arrowStartAngle, R.attr.arrowSweepAngle
    };
    public static final int[] audioViewAttrs = new int[]{
            R.attr.levelVertical
    };
}
