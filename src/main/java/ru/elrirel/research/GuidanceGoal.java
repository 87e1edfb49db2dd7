/*
 * Guidance goals, each mapped to button action id 300 plus its ordinal; byAction reverses this and
 * returns null outside that range.
 */
package ru.elrirel.research;

public enum GuidanceGoal {
    AUTO, TOWER, CAMP, REPAIRS, PROVISIONS, SAMPLES, HIDDEN, MINE, OBSERVATORY;

    public static final int FIRST_ACTION = 300;
    public int action() { return FIRST_ACTION + ordinal(); }
    public static GuidanceGoal byAction(int id) {
        int index = id - FIRST_ACTION;
        return index >= 0 && index < values().length ? values()[index] : null;
    }
}
