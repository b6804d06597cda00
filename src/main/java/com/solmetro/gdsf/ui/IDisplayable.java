/*
 * Serializable contract for entries shown in a listing, whether files, folders or data sources,
 * with local and remote ids typed as boxed Long so they can hold null.
 */
package com.solmetro.gdsf.ui;

import java.io.Serializable;

public interface IDisplayable extends Serializable {
    public static enum DisplayableType {FILE, FOLDER, DATA_SOURCE, USER_DATA_SOURCE};

    public String getName();
    public void setName(String name);
    public DisplayableType getDisplayableType();
    public Long getId();
    public void setId(Long newId);

    public long getCreationTime();
    public long getModificationTime();
    public Long getRemoteId();
    public void setRemoteId(Long id);

    public boolean isFile();

    public long getSize();
    public int getIcon();

    boolean isDataSource();
}
