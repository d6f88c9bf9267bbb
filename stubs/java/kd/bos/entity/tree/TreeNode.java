// Stand-in for the host platform's TreeNode.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

/** A tree node: parent id, id, text, expanded flag and children. */
public class TreeNode {

    private final String parentId;
    private final String id;
    private final String text;
    private final boolean opened;
    private final List<TreeNode> children = new ArrayList<>();

    public TreeNode(String parentId, String id, String text) {
        this(parentId, id, text, false);
    }

    public TreeNode(String parentId, String id, String text, boolean opened) {
        this.parentId = parentId;
        this.id = id;
        this.text = text;
        this.opened = opened;
    }

    public void addChild(TreeNode child) {
        children.add(child);
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }
}
