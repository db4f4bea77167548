/* Stand-in of the host platform (kd.bos API) for building and running the plug-ins here; not the real platform. */
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.annotation.JSONType;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * A node of a tree view, with its children. Depths count from the node a search starts at (0):
 * depth 1 reaches its children, 2 their children, and so on.
 */
@JSONType(serialzeFeatures = SerializerFeature.DisableCircularReferenceDetect)
public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String parentid;
    private String id;
    private String text;
    private boolean isParent;
    private boolean isOpened;
    private String color;
    private String type;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean isParent) {
        this(parentid, id, text);
        this.isParent = isParent;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean getIsParent() {
        return isParent;
    }

    public void setIsParent(boolean isParent) {
        this.isParent = isParent;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children == null ? null : new ArrayList<>(children);
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    /** Appends the nodes (nothing for null). */
    public void addChildren(List<TreeNode> nodes) {
        if (nodes == null) {
            return;
        }
        for (TreeNode node : nodes) {
            addChild(node);
        }
    }

    /** This node or the first descendant with the id, looked for down to the given depth; null if none. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (depth > 0 && children != null) {
            for (TreeNode child : children) {
                TreeNode found = child.getTreeNode(nodeId, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds this node and the descendants with the id (down to the given depth) to the list, and returns it. */
    public List<TreeNode> getTreeNodeListById(List<TreeNode> found, String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            found.add(this);
        }
        if (depth > 0 && children != null) {
            for (TreeNode child : children) {
                child.getTreeNodeListById(found, nodeId, depth - 1);
            }
        }
        return found;
    }

    /**
     * Adds this node and the descendants whose text contains the given text (down to the given
     * depth) to the list, and returns it. Each descendant walked is first handed to the callback
     * (which may give it children), then its own children are walked.
     */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String searchText, Consumer<TreeNode> callback,
            int depth) {
        if (text != null && searchText != null && text.contains(searchText)) {
            found.add(this);
        }
        if (depth > 0 && children != null) {
            for (TreeNode child : new ArrayList<>(children)) {
                if (callback != null) {
                    callback.accept(child);
                }
                child.getTreeNodeListByText(found, searchText, callback, depth - 1);
            }
        }
        return found;
    }

    @Override
    public String toString() {
        return id + ":" + text;
    }
}
