package app.server;

import java.util.ArrayList;
import java.util.List;

/**
 * One group of the expandable target list: a tracked target, a fixed position or the connected
 * user's POIs. The title is the group label (for targets the "id/code" key of targetInfo), the
 * line texts are shown as given, and children holds the POI rows of the group.
 */
public class TargetItem {

    public final String title;
    public final String infoLine;
    public final String positionLine;
    public final String infoSuffix;
    public final String positionSuffix;
    public final String detailLine;
    public boolean visible;

    // Each row: 0 title, 1 distance, 2 bearing, 3 lat/lon, 4 UTM/MGRS, 5 visibility, 6 note,
    // 7 image URL, 8 URL.
    public final List<String[]> children = new ArrayList<>();

    /**
     * The fields do not follow the parameter names: infoLine holds the distance, positionLine the
     * bearing, infoSuffix the time ago, positionSuffix the lat/lon and detailLine the UTM/MGRS
     * text.
     */
    public TargetItem(String title, String distance, String bearing, String timeAgo, String latLon,
                      String utmMgrs, String visibility) {
        this.title = title;
        this.infoLine = distance;
        this.positionLine = bearing;
        this.infoSuffix = timeAgo;
        this.positionSuffix = latLon;
        this.detailLine = utmMgrs;
        // Only the exact text "visible" makes the group visible; null or any other value hides it.
        this.visible = "visible".equals(visibility);
    }
}
