/*
 * One grid menu entry: label, icon suffix and the fully qualified class name of the activity that
 * GridMenuAdapter starts, handed to that activity as the "gridMenuItem" extra.
 */
package com.galrodor.resortnavigator.model;

import java.util.List;

public class GridMenuItem extends GsonParcelable {
    public static final Creator<GridMenuItem> CREATOR = creator(GridMenuItem.class);

    private String name, icon, activity, dbContext, uniqueId;
    private List<String> auth;
    private boolean grid;

    public GridMenuItem() {}

    public String getName() { return name; }
    public String getIcon() { return icon; }
    public String getActivity() { return activity; }
    public String getDbContext() { return dbContext; }
    public String getUniqueId() { return uniqueId; }
    public List<String> getAuth() { return auth; }
}
