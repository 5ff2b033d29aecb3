package cc.lanvario.model;

import java.io.Serializable;

/** The game the launcher serves: its package and version, its activity and its data package. */
public class GameObbInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String packageName;
    public int versionCode;
    public String activityClass;
    /** Where the data package is downloaded from. */
    public String url;
    /** The data package's size in bytes. */
    public long size;
}
