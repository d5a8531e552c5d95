/*
 * Category tree node: children holds sub-nodes and group points at a related node. It also carries
 * a selection flag and lastIndex, which starts at -1.
 */
package com.allaren.ficc.model;

import java.io.Serializable;
import java.util.List;

public class CategoryModel implements Serializable,Cloneable {

    public String id;
    public String name;
    public String icon;
    public String level;
    public int parent;
    public String order;
    public String itime;
    public String utime;

    public List<CategoryModel> children;

    public CategoryModel group;
    public boolean isSelected;
    
    public int lastIndex = -1;


    /**
     * super.clone copies fields shallowly, so a clone shares the same children list and group
     * object.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
