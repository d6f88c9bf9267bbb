/*
 * Serializable node of a material tree: parent id, material id, material number, level, path and
 * leaf or expanded flags, plus the cost object it belongs to. Callers fill it through setters, and
 * the two key methods build strings from the ids to match or deduplicate nodes.
 */
package kd.macc.pct.algox.calc;

import java.io.Serializable;

public class PctCalcMaterial implements Serializable {


	private static final long serialVersionUID = 200000000;
	
    private long costObjectId;
	
	// the parent item ID
	private  long parentId = 0;
	// the item id
	private  long materialId = 0;
		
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

	public long getMaterialId() {
		return materialId;
	}

	public void setMaterialId(long materialId) {
		this.materialId = materialId;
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
		return "pId:" + getParentId() + "@mId:" + getMaterialId() + "@lvl:" + getLevel() + "@isleaf:" + getIsleaf();
	}
	
	public String toLogString() {
		// Unlike toString, this form adds the material number, which prints as null when unset.
		return String.format("pId:%s@mId:%s@mNo:%s@lvl:%s@isleaf:%s", getParentId(), getMaterialId(), getMaterialNumber(), getLevel(), getIsleaf());
	}

	public long getCostObjectId() {
		return costObjectId;
	}

	public void setCostObjectId(long costObjectId) {
		this.costObjectId = costObjectId;
	}

	/**
	 * Places the material id on both sides, so 42 gives "42@42" whatever the parent is.
	 */
	public String getCommonKey() {
		return this.materialId + "@" + this.materialId;
	}
	
	/**
	 * Pairs material and parent, so material 42 under parent 7 gives "42@7"; a material used under
	 * two parents yields two keys.
	 */
	public String getUniqueKey() {
		return this.materialId + "@" + this.parentId;
	}

}
