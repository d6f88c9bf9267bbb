/*
 * Serializable node of a cost-object tree: parent id, own id, material number, level, path and
 * leaf or expanded flags. Callers set the fields through setters, and the two key methods build
 * strings from the ids for matching or deduplicating nodes.
 */
package kd.macc.pct.algox.calc;

import java.io.Serializable;

public class PctCalcCostobjectLvl implements Serializable {


	private static final long serialVersionUID = 200000000;
	
    /**
     * A separate field from costobjectId, whose name differs only in letter case; toString,
     * toLogString and both keys read costobjectId, never this field.
     */
    private long costObjectId;
	
	// the parent item ID
	private  long parentId = 0;
	// the item id
	private  long costobjectId = 0;
		
	private  String materialNumber ;
	// the level of the item
	private int level = 0;
	// the path of items
	private String path = "";
	// if expand or not, only for UI
	private boolean isExpanded = false;
	// if is the leaf, for the tree
	private boolean isleaf = true;
	
	public boolean getIsleaf() {
		return isleaf;
	}

	public void setIsleaf(boolean isleaf) {
		this.isleaf = isleaf;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public long getCostobjectId() {
		return costobjectId;
	}

	public void setCostobjectId(long costobjectId) {
		this.costobjectId = costobjectId;
	}

	public String getMaterialNumber() {
		return materialNumber;
	}

	public void setMaterialNumber(String materialNumber) {
		this.materialNumber = materialNumber;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setIsExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	public boolean getIsExpanded() {
		return this.isExpanded;
	}
	
	@Override
	public String toString() {
		return "pId:" + getParentId() + "@mId:" + getCostobjectId() + "@lvl:" + getLevel() + "@isleaf:" + getIsleaf();
	}
	
	public String toLogString() {
		// Unlike toString, this form adds the material number, which prints as null when unset.
		return String.format("pId:%s@mId:%s@mNo:%s@lvl:%s@isleaf:%s", getParentId(), getCostobjectId(), getMaterialNumber(), getLevel(), getIsleaf());
	}

	public long getCostObjectId() {
		return costObjectId;
	}

	public void setCostObjectId(long costObjectId) {
		this.costObjectId = costObjectId;
	}

	/**
	 * Places the same id on both sides, so id 42 gives "42@42" whatever the parent is.
	 */
	public String getCommonKey() {
		return this.costobjectId + "@" + this.costobjectId;
	}
	
	/**
	 * Pairs the id with the parent, so id 42 under parent 7 gives "42@7" and the same node under
	 * two parents yields two keys.
	 */
	public String getUniqueKey() {
		return this.costobjectId + "@" + this.parentId;
	}

}
