/*
 * Stand-in for RxDownload3 (zlc.season:rxdownload3), which no registry here serves.
 */
package zlc.season.rxdownload3.core;

/**
 * One download: the url (which also identifies the mission), the file name and folder to save it
 * under (empty means derived from the url / the configured default path), a tag and a group.
 */
public class Mission {
    private final String url;
    private final String saveName;
    private final String savePath;
    private final String tag;
    private final int group;

    public Mission(String url, String saveName, String savePath, String tag, int group) {
        this.url = url;
        this.saveName = saveName;
        this.savePath = savePath;
        this.tag = tag;
        this.group = group;
    }

    public Mission(String url, String saveName, int group) {
        this(url, saveName, "", url, group);
    }

    public Mission(Mission other) {
        this(other.url, other.saveName, other.savePath, other.tag, other.group);
    }

    public String getUrl() {
        return url;
    }

    public String getSaveName() {
        return saveName;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getTag() {
        return tag;
    }

    public int getGroup() {
        return group;
    }
}
