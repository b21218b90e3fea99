/**
 * What MapScreen.getBuildData reports for one map cell: whether it is a plot, its owner, and the
 * building standing on it.
 */
public final class BuildInfo {
    public int row;
    public int col;
    public boolean isBuilding = false;
    // Owner index from terrain 22 to 24; -1 for a plot nobody owns.
    public int buKind = -1;
    public int imageId = 0;
    public int buType = 0;
    public int buFloor = 0;
}
