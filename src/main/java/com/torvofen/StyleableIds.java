package com.torvofen;

public final class StyleableIds {

    public static final int[] attrIdsA = new int[]{
            2130968875
    };
    public static final int[] attrIdsB = new int[]{
            2130968756, 2130968757, 2130968758, 2130968804, 2130968907, 2130968908, 2130968920
    };
    public static final int[] attrIdsC = new int[]{
            2130968751, 2130968857
    };
    public static final int[] attrIdsD = new int[]{
            2130968885, 2130968898
    };
    public static final int[] attrIdsE = new int[]{
            2130968951
    };
}
